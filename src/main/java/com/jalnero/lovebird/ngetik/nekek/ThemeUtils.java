/*
 * Turns theme attributes into resource ids and colours, and wraps a context in an extra style. The
 * three colour getters all go through getColor, which reads one attribute and uses the caller's
 * fallback when the theme leaves it unset. resolveColor falls back to 0.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils {
    /** The resource an attribute of the theme points to (such as a style), 0 if unset. */
    public static int getAttributeResourceId(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, resolveAttribute follows references, so resourceId is the final
        // resource. A failed lookup yields 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A context themed with the given style laid over the current theme. */
    public static Context obtainTheme(Context context, @StyleRes int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The main text colour of a (toolbar) theme: the colour of active controls. */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The secondary text colour of a theme: the colour of inactive controls. */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour value of a theme attribute, such as colorPrimary. */
    public static int resolveColor(Context context, @AttrRes int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * The styled array holds only this attribute, so index 0 is it. The array is recycled in
     * finally even when getColor throws.
     */
    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
