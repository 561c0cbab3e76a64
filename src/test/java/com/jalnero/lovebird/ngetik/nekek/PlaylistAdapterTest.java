package com.jalnero.lovebird.ngetik.nekek;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsForwardTheirTapAndContextMenuWithTheirPosition() {
        final List<String> calls = new ArrayList<>();
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist playlist = new Playlist.PlaylistBuilder("list", "List").addTracks(new String[]{"a.mp3", "b.mp3"},
                new String[]{"A", "B"}, new String[]{"", "Second"}, new String[]{"asset", "asset"}).build();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        }, new PlaylistAdapter.ItemLongClickListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
                menu.add(1, position, 0, "Ringtone");
            }
        }, playlist, R.layout.audio_list_row_audio431148));
        activity.setContentView(recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View second = recycler.getChildAt(1);
        second.performClick();
        second.performLongClick();
        assertEquals(Arrays.asList("click 1", "menu 1"), calls);
    }
}
