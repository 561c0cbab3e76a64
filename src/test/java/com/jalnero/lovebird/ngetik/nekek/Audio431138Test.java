/*
 * Starts Audio431138 through AppHost and shows dialog 3 with no pending track. It then settles the
 * main looper and expects the unable-to-get-track-info toast.
 */
package com.jalnero.lovebird.ngetik.nekek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The job that only Audio431138 has: its track-info wait with no pending track closes with a toast. */
@RunWith(RobolectricTestRunner.class)
public class Audio431138Test {

    @Test
    public void trackInfoWithoutAPendingTrackShowsTheToast() {
        AppHost host = new AppHost();
        ActivityController<Audio431138> controller = host.start(Audio431138.class, null);
        Audio431138 screen = controller.get();
        // Shown directly, with no row chosen, so no track is pending.
        screen.showDialog(3);
        host.settle();
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Passes whether the dialog was removed or only dismissed, as long as it is not showing.
        assertFalse(shadowOf(screen).getDialogById(3) != null && shadowOf(screen).getDialogById(3).isShowing());
        controller.pause().stop().destroy();
    }
}
