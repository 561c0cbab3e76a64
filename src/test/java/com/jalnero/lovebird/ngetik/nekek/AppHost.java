/*
 * Stands in for the device under Robolectric. The constructor makes the shadow media player report
 * TRACK_MS for any source, creates AudioService and AudioCacheService once, and registers their
 * binders, so a screen that binds them gets the very instances the tests inspect. start launches a
 * screen, and settle then drains the main looper and runs each intent given to startService, so
 * work a screen triggers is done before the assertions. The services map keeps one instance per
 * class, shared by binding and starting. rotate, answerPermissions and waitFor build on settle,
 * and row forces a layout to reach list rows.
 */
package com.jalnero.lovebird.ngetik.nekek;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part, for the start harness and the screen-job tests on Robolectric: a media decoder (the shadow
 * MediaPlayer gets media info for any data source), AudioService and AudioCacheService bound when a screen binds them, and every
 * started service run with its intent, as Android would run them.
 */
final class AppHost {
    /** Length in ms that the decoder reports for every track. */
    static final int TRACK_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Map<Class<?>, Service> services = new HashMap<>();

    AppHost() {
        // The second argument is a preparation delay of 0, so every source prepares at once as a
        // 3000 ms track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        audioService = Robolectric.setupService(AudioService.class);
        services.put(AudioService.class, audioService);
        // Binding by component returns this service's binder, so a bound screen talks to the
        // instance kept in audioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        // The screens bind the cache service with its START action
        cacheService = Robolectric.setupService(AudioCacheService.class);
        services.put(AudioCacheService.class, cacheService);
        // Registered for this exact intent, START action included, to match how the screens bind
        // the cache service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioCacheService.ACTION_START, null, app,
                AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Starts a screen with its launcher intent (plus the given extras), as the launcher does. */
    <T extends Activity> ActivityController<T> start(Class<T> screen, Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup runs create, start, postCreate, resume and visible. settle then finishes whatever
        // those callbacks posted or started.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Runs what is posted to the main thread and each started service, until nothing is left. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled after each service, so its posts, and any services those posts
        // start, are handled in the same loop. The loop ends only when no started intent is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Answers a screen's permission request the way the system's permission dialog does. */
    void answerPermissions(Activity activity, ShadowActivity.PermissionsRequest request, int result) {
        // Every requested permission gets the same answer. For example, two permissions answered
        // with PERMISSION_GRANTED give {0, 0}.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Activity's hidden dispatchActivityResult, called with the permission-request who prefix,
        // passes the answer on to onRequestPermissionsResult, as the system's reply does.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer),
                ClassParameter.from(String.class, "permissions"));
        // Settling lets anything the screen posts or starts in response finish.
        settle();
    }

    /**
     * Recreates the screen as a rotation does. Android then shows again the managed dialogs that were showing;
     * Robolectric's activity keeps them out of the saved state, so the host does that part.
     */
    <T extends Activity> T rotate(ActivityController<T> controller) {
        List<Integer> showing = new ArrayList<>();
        // Only ids 0 to 99 are checked, so a dialog with a higher id is not shown again after
        // recreation.
        for (int id = 0; id < 100; id++) {
            Dialog dialog = shadowOf(controller.get()).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                showing.add(id);
                // Dismissed before recreate, so the only copy left showing is the one the new
                // activity shows below.
                dialog.dismiss();
            }
        }
        T activity = controller.recreate().get();
        for (int id : showing) {
            // showDialog builds the dialog afresh on the recreated activity.
            activity.showDialog(id);
        }
        settle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        Class<?> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Each IntentService intent gets a fresh instance that handles it once and is then
        // destroyed.
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
            return;
        }
        // Other services are created on their first start and then reused, so later starts of
        // AudioService or AudioCacheService reach the instances that screens are bound to.
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.setupService((Class<Service>) cls);
            services.put(cls, service);
        }
        // Every start passes flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
    }

    /** Row view of a list position of a screen, laid out on a 480 x 800 screen. */
    View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        View root = screen.getWindow().getDecorView();
        // Scrolling alone binds no row. The measure and layout pass below makes the list create
        // and bind the holder for the position.
        list.scrollToPosition(position);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lets background tasks finish and their results reach the main thread, until done holds. */
    void waitFor(BooleanSupplier done) {
        // At most 500 rounds of settle plus a 10 ms sleep, about 5 s in all, give background
        // threads time to post their results. The final settle and assert fail the test if done
        // still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        settle();
        assertTrue(done.getAsBoolean());
    }
}
