/*
 * Runs the app's main activity under Robolectric and prints what it shows. The room service is
 * started first. If the room property is set, a guest room is posted to it. A Progress subscriber
 * is then registered on the default EventBus, the main activity is started, and the main looper is
 * idled until Progress reports that login, and the room query after it, are done. Last, it prints
 * the non-empty texts and the toasts, and writes a PNG of the whole window under target.
 */
package com.zenrimex.cloud.live;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zenrimex.cloud.live.data.CustomData;
import com.zenrimex.cloud.live.data.Data;
import com.zenrimex.cloud.live.data.LiveDataOperation;
import com.zenrimex.cloud.live.helper.JCLiveEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import roomservice.RoomService;

/**
 * Starts the app as Android would, with Robolectric as its host, and shows what its first screen
 * shows. -Droom=title (and -Droom.password=...) first lists a guest's room on the room service.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // Started before postRoom so the POST has a service to reach.
        RoomService.start();
        String title = System.getProperty("room");
        if (title != null) {
            String password = System.getProperty("room.password");
            // Without the password property, password stays null here and the hasPassword-style
            // flag passed to Data below is false.
            String customData = new Gson().toJson(new CustomData("24", "1350", "1", password));
            // customData is already a JSON string, so it is passed into Data as a string value.
            // The room id is a fresh random UUID on each run.
            postRoom(new Gson().toJson(new Data(UUID.randomUUID().toString(), "guest", "guest", customData,
                    password != null, title)));
        }

        Progress progress = new Progress();
        // Registered before the activity starts so no login event posted during startup is missed.
        EventBus.getDefault().register(progress);
        MainActivity main = LiveTestSupport.startMain();
        // Returns only once Progress.done is true: at once after a failed login, or after a
        // QueryRooms event that follows a successful one.
        LiveTestSupport.idleUntil(() -> progress.done);

        // The decor view holds the whole window, so both the text search and the screenshot cover
        // the full screen.
        View screen = main.getWindow().getDecorView();
        System.out.println("Screen:");
        for (TextView text : LiveTestSupport.shownTexts(screen)) {
            if (text.length() > 0) {
                System.out.println("  " + text.getText());
            }
        }
        System.out.println("Toasts:");
        // The shadow application records every toast shown. Each toast's text is read by
        // reflection from a field named text on its shadow.
        for (Toast toast : shadowOf(main.getApplication()).getShownToasts()) {
            System.out.println("  " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        // Sized from the laid-out decor view; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/launcher-main.png");
        // The path is relative to the working directory; mkdirs creates target so FileOutputStream
        // can open the file.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Tells when the login is done and, if it succeeded, the room query after it. */
    public static class Progress {
        /**
         * Stays null until a Login event arrives, so a QueryRooms event seen before any login does
         * not end the wait.
         */
        JCLiveEvent.Login login;
        boolean done;

        /**
         * MAIN delivery runs this on the main thread, the same thread whose looper idleUntil
         * drives.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(JCLiveEvent event) {
            if (event.getEvent() instanceof JCLiveEvent.Login) {
                login = (JCLiveEvent.Login) event.getEvent();
                // A failed login ends the wait at once; a successful one keeps waiting for the
                // room query.
                done = !login.getResult();
            } else if (login != null && event.getEvent() instanceof JCLiveEvent.QueryRooms) {
                done = true;
            }
        }
    }

    /**
     * Setting doOutput makes HttpURLConnection send a POST. The response body is printed as UTF-8;
     * an error status makes getInputStream throw, which fails launch.
     */
    private static void postRoom(String data) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(LiveDataOperation.createRoomUrl).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        post.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
        System.out.println("Room service: " + new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
