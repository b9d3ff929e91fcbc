package com.zenrimex.cloud.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import roomservice.RoomService;

/** Drives the app the way Android and the servers would, for the tests and the launcher. */
public final class LiveTestSupport {

    private LiveTestSupport() {
    }

    /** Starts the room service and MainActivity, and grants the permissions it asks for. */
    public static MainActivity startMain() throws Exception {
        RoomService.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grantRequestedPermissions(activity);
        return activity;
    }

    /** Answers the last permission request of the activity with every permission granted. */
    public static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] grants = new int[request.requestedPermissions.length];
        for (int i = 0; i < grants.length; i++) {
            grants[i] = PackageManager.PERMISSION_GRANTED;
        }
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        idle();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for replies that come from other threads. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** Builds the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startedActivity(Activity from, Class<T> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Delivers a notification through the engine's notify entry, as the engine would. */
    public static void deliver(String name, int cookie, String info) throws Exception {
        Method notified = Class.forName("com.zenrimex.cloud.MtcEngine")
                .getDeclaredMethod("notified", String.class, int.class, String.class);
        notified.setAccessible(true);
        notified.invoke(null, name, cookie, info);
        idle();
    }
}
