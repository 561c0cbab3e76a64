package com.jalnero.lovebird.ngetik.nekek;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {

    private static AspectRatioImageView imageView(Activity activity, String adjust, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void glideAppliesTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableProportions() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView both = imageView(activity, "width|height", null, null);
        measure(both, 300, 400);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView heightFollows = imageView(activity, "width", null, null);
        heightFollows.setPadding(5, 5, 5, 5);
        heightFollows.measure(View.MeasureSpec.makeMeasureSpec(210, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(210, heightFollows.getMeasuredWidth());
        assertEquals(110, heightFollows.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout outer = new FrameLayout(activity);
        outer.setId(android.R.id.content);
        outer.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
        FrameLayout inner = new FrameLayout(activity);
        outer.addView(inner);
        AspectRatioImageView view = imageView(activity, "width|height", "@android:id/content", "0.5");
        inner.addView(view);
        measure(view, 300, 400);
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());

        // No ancestor carries the id: the walk ends at the window root without a ClassCastException.
        AspectRatioImageView orphan = imageView(activity, "width|height", "@android:id/list", "0.5");
        activity.setContentView(orphan);
        measure(orphan, 300, 400);
        assertEquals(300, orphan.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewReleasesItsAdapter() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        DetachingRecyclerView recycler = new DetachingRecyclerView(controller.get());
        recycler.setLayoutManager(new LinearLayoutManager(controller.get()));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        controller.get().setContentView(recycler);
        controller.pause().stop().destroy();
        assertNull(recycler.getAdapter());
    }
}
