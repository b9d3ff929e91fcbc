package com.zenrimex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.justalk.cloud.zmf.ZmfVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JCMediaDeviceVideoTest {

    private final List<JCMediaDeviceVideoCanvas> started = new ArrayList<>();

    @Test
    public void cameraCanvasShowsViewUntilStopped() {
        JCClient client = JCClient.create(RuntimeEnvironment.getApplication(), "key", new JCClientCallback() {
            @Override public void onClientStateChange(int state, int oldState) {}
            @Override public void onLogout(int reason) {}
            @Override public void onLogin(boolean success, int reason) {}
        }, null);
        JCMediaDevice device = JCMediaDevice.create(client, new JCMediaDeviceCallback() {
            @Override public void onRenderStart(JCMediaDeviceVideoCanvas canvas) { started.add(canvas); }
            @Override public void onRenderReceived(JCMediaDeviceVideoCanvas canvas) {}
            @Override public void onAudioOutputTypeChange(int type) {}
            @Override public void onCameraUpdate() {}
        });

        JCMediaDeviceVideoCanvas canvas = device.startCameraVideo(JCMediaDevice.RENDER_FULL_SCREEN);
        assertNotNull(canvas.getVideoView());
        assertTrue(device.isCameraOpen());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(canvas, started.get(0));

        // The canvas follows a camera switch, and stopVideo takes its source off the engine's renders.
        assertTrue(device.switchCamera());
        assertEquals(device.getCamera().cameraId, canvas.getVideoSource());
        String shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png").getPath();
        assertEquals(0, ZmfVideo.renderSnapshot(canvas.getVideoSource(), 2, 2, shot));
        device.stopVideo(canvas);
        assertEquals(-1, ZmfVideo.renderSnapshot(canvas.getVideoSource(), 2, 2, shot));
        assertFalse(device.isCameraOpen());
    }
}
