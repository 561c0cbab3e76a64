/*
 * Points playlist item 0 of the bound AudioService at an asset name that cannot be opened, then
 * selects track info for it through a group-6 menu item. After settling, it checks that dialog 3
 * is gone, that no other dialog or toast appeared, and that the screen's pending track and showing
 * flag are cleared. The controller is kept in a field so that the After method ends the screen
 * even when an assertion fails.
 */
package com.jalnero.lovebird.ngetik.nekek;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The job only Audio431146 has: track info of an asset that can't be opened only closes the
 * progress dialog, with no fallback info dialog and no toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio431146Test {
    private ActivityController<Audio431146> controller;

    /** Stopping the screen unregisters its receivers from LocalBroadcastManager, whose instance outlives the test. */
    @After
    public void stopScreen() {
        controller.pause().stop().destroy();
    }

    @Test
    public void trackInfoOfAMissingAssetOnlyClosesTheProgressDialog() {
        AppHost host = new AppHost();
        controller = host.start(Audio431146.class, null);
        Audio431146 activity = controller.get();
        host.audioService.getPlaylist().getItem(0).uri = "missing.mp3";
        // Id 0 matches the playlist position changed just above.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Captured before settle, so the assertSame below shows that no later dialog replaced it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        host.settle();
        // removeDialog(3) ran (Robolectric's activity drops the managed dialog without dismissing it)
        assertNull(shadowOf(activity).getDialogById(3));
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
        // Both the pending track and the showing flag must be reset, or the next track-info
        // request would see stale state.
        assertNull(activity.pendingTrackItem);
        assertFalse(activity.showingTrackInfo);
    }
}
