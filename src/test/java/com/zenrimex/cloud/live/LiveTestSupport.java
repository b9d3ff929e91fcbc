package com.zenrimex.cloud.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrimex.cloud.live.helper.JCLive;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import roomservice.RoomService;

/** Drives the app the way Android and the servers would, for the tests and the launcher. */
public final class LiveTestSupport {

    // Activities built here, destroyed by closeAll so that none stays subscribed to the events
    private static final List<ActivityController<?>> controllers = new ArrayList<>();

    private LiveTestSupport() {
    }

    /**
     * Registers the controller so that closeAll destroys its activity later, and returns that
     * activity.
     */
    static <T extends Activity> T track(ActivityController<T> controller) {
        controllers.add(controller);
        return controller.get();
    }

    /** Destroys every activity built here, the last one first, and leaves the channel; for @After. */
    public static void closeAll() {
        // Goes backwards because an activity is tracked after the one that started it, so the
        // started one is destroyed first.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            // A test may have destroyed an activity itself already; it is not destroyed a second
            // time.
            if (!controllers.get(i).get().isDestroyed()) {
                controllers.get(i).destroy();
            }
        }
        // The list is static and outlives each test, so it is emptied for the next one.
        controllers.clear();
        // JCLive is shared by every test, so the channel is left here or the next test would start
        // inside it.
        JCLive.Companion.get().getMediaChannel().leave();
        idle();
    }

    /** Starts the room service and MainActivity, and grants the permissions it asks for. */
    public static MainActivity startMain() throws Exception {
        RoomService.start();
        MainActivity activity = track(Robolectric.buildActivity(MainActivity.class).setup());
        grantRequestedPermissions(activity);
        return activity;
    }

    /** Starts MainActivity and waits until the login is done. */
    public static MainActivity signedIn() throws Exception {
        MainActivity main = startMain();
        idleUntil(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
        return main;
    }

    /** Answers the last permission request of the activity with every permission granted. */
    public static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] grants = new int[request.requestedPermissions.length];
        for (int i = 0; i < grants.length; i++) {
            grants[i] = PackageManager.PERMISSION_GRANTED;
        }
        // The application is granted the permissions before the result comes in, so a permission
        // check made inside onRequestPermissionsResult agrees with it. With no earlier request,
        // the request is null and this throws.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        idle();
    }

    /** Takes the network away or gives it back, and tells the app as Android would. */
    public static void setNetwork(Context context, boolean on) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the manager reports no network at all.
        shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, true) : null);
        // Receivers of CONNECTIVITY_ACTION learn of the change only through this broadcast.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for replies that come from other threads. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 s of wall time, because the replies come from other threads in real
        // time and not on the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        // A condition already met through queued work passes without sleeping.
        idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The pause gives the other threads time to post their replies, and the idle that
            // follows runs them.
            Thread.sleep(20);
            idle();
        }
    }

    /** Builds the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startedActivity(Activity from, Class<T> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // built only once.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + intent);
        }
        return track(Robolectric.buildActivity(type, intent).setup());
    }

    /** Delivers a notification through the engine's notify entry, as the engine would. */
    public static void deliver(String name, int cookie, String info) throws Exception {
        // notified is static, so it is invoked with a null target. setAccessible lets the call go
        // through even though the method is not public.
        Method notified = Class.forName("com.zenrimex.cloud.MtcEngine")
                .getDeclaredMethod("notified", String.class, int.class, String.class);
        notified.setAccessible(true);
        notified.invoke(null, name, cookie, info);
        idle();
    }

    /** Clicks the view of the activity that shows the given string, as a tap on it would. */
    public static void click(Activity activity, int textRes) {
        String text = activity.getString(textRes);
        // Only visible text views take part, and the first match in layout order gets the click.
        // contentEquals also matches a styled CharSequence.
        shownTexts(activity.getWindow().getDecorView()).stream().filter(view -> text.contentEquals(view.getText()))
                .findFirst().orElseThrow(() -> new AssertionError("nothing shows " + text)).performClick();
        idle();
    }

    /** The text views shown in the view's tree, in layout order. */
    public static List<TextView> shownTexts(View view) {
        List<TextView> texts = new ArrayList<>();
        // A view that is not visible hides its whole subtree, so nothing under it counts.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add((TextView) view);
        }
        // The instanceof check in the condition stops a plain view from being read as a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** What the text view shows. */
    static String text(TextView view) {
        return view.getText().toString();
    }
}
