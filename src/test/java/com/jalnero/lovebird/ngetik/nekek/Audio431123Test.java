/*
 * Starts Audio431123 through AppHost and shows its dialog 3 with no track pending. It then checks
 * that settling the main looper replaces that dialog with the unable-to-get-track-info toast.
 */
package com.jalnero.lovebird.ngetik.nekek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The job only Audio431123 has: its "getting track info" dialog with no pending track is removed
 * by its helper Audio431123ErrorRunnable, which tells the user that no track info can be had.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio431123Test {

    @Test
    public void trackInfoWithoutPendingTrackShowsTheToast() {
        AppHost host = new AppHost();
        ActivityController<Audio431123> controller = host.start(Audio431123.class, null);
        Audio431123 activity = controller.get();
        activity.showDialog(3);
        // Checked before settle, to prove the dialog existed and was removed by posted work rather
        // than never being created.
        assertNotNull(shadowOf(activity).getDialogById(3));
        host.settle();
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // A null lookup means the managed dialog was removed, not merely dismissed.
        assertNull(shadowOf(activity).getDialogById(3));
        controller.pause().stop().destroy();
    }
}
