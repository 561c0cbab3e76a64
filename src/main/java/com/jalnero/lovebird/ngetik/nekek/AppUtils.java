/*
 * Turns the app's label into a string id and back, using -1 for a label that is not a string
 * resource.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.content.Context;

/**
 * The app's name as a label, for texts that need one.
 */
public class AppUtils {
    /** The string id of the app's label, or -1 when the app has none. */
    public static int getDefaultTitleId(Context context) {
        int id = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the manifest label is not a string resource, so -1 marks that case
        // for getAppTitle.
        return id != 0 ? id : -1;
    }

    /** The label with the given string id; the app's own label for -1. */
    public static String getAppTitle(Context context, int id) {
        if (id == -1) {
            // loadLabel works whether or not the label is a resource, so the -1 case still yields
            // text.
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(id);
    }
}
