package com.jalnero.lovebird.ngetik.nekek;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Start harness, not a test (surefire's default names leave it out): starts one screen the way Android does, on
 * Robolectric as the host, prints what it shows and writes target/screenshot-SCREEN.png.
 * {@code mvn -B test -Dtest=StartApp -Dscreen=Audio431148}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio431148");
        AppHost host = new AppHost();
        Activity activity = host.start((Class<Activity>) Class.forName(getClass().getPackage().getName() + "." + screen), null).get();

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen: " + screen);
        System.out.println("Title: " + firstOf(root, Toolbar.class).getTitle());
        RecyclerView list = firstOf(root, RecyclerView.class);
        System.out.println("Rows: " + (list.getAdapter() != null ? list.getAdapter().getItemCount() : 0));
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + texts(list.getChildAt(i)));
        }
        System.out.println("Player: " + host.audioService.getState() + ", shows " + texts(activity.findViewById(R.id.music_controls))
                + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " [play]" : " [pause]"));

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screenshot-" + screen + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    private static <T extends View> T firstOf(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = firstOf(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the visible TextViews under view, in layout order, separated by " | ". */
    static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (text.length() > 0) {
                all.append(all.length() > 0 ? " | " : "").append(text);
            }
        }
        return all.toString();
    }
}
