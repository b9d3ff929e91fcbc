/*
 * Exercises the media device: camera video rendered onto canvases that follow a camera switch,
 * render removal by stopVideo, frames fed from a file source, and audio output moving between
 * speaker and receiver. Each test gets its device through device(), and callback checks read the
 * newest recorded call of a name through last(), whose element 0 is the method name and the rest
 * its arguments.
 */
package com.zenrimex.cloud;

import static com.zenrimex.cloud.SdkTestSupport.client;
import static com.zenrimex.cloud.SdkTestSupport.idle;
import static com.zenrimex.cloud.SdkTestSupport.last;
import static com.zenrimex.cloud.SdkTestSupport.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.justalk.cloud.zmf.ZmfVideo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JCMediaDeviceVideoTest {

    private static JCMediaDevice device() {
        return JCMediaDevice.create(client(), recorder(JCMediaDeviceCallback.class));
    }

    @Test
    public void cameraCanvasShowsViewUntilStopped() {
        // Creating, destroying and creating again leaves the rest of the test on a device made
        // right after destroy.
        device();
        JCMediaDevice.destroy();
        JCMediaDevice device = device();
        assertEquals(JCMediaDevice.CAMERA_FRONT, device.getCameraType(0));
        // An engine with no listener yet takes the render notification too.
        JCParam.Init init = new JCParam.Init();
        init.context = RuntimeEnvironment.getApplication();
        new ZmfEngine().initialize(init);
        JCMediaDeviceVideoCanvas canvas = device.startCameraVideo(JCMediaDevice.RENDER_FULL_SCREEN);
        assertNotNull(canvas.getVideoView());
        assertTrue(device.isCameraOpen());
        idle();
        // The render start is recorded only once idle() has run; element 1 is the canvas that
        // startCameraVideo returned.
        assertSame(canvas, last("onRenderStart")[1]);

        // The canvas follows a camera switch, and stopVideo takes its source off the engine's renders.
        assertTrue(device.switchCamera());
        assertEquals(device.getCamera().cameraId, canvas.getVideoSource());
        String shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png").getPath();
        // Snapshotting the canvas's source into a 2 by 2 image returns 0 while the engine still
        // renders it; the same call is used below to see that the render is gone.
        assertEquals(0, ZmfVideo.renderSnapshot(canvas.getVideoSource(), 2, 2, shot));
        // A canvas started after the switch shows the camera that captures.
        JCMediaDeviceVideoCanvas second = device.startCameraVideo(JCMediaDevice.RENDER_FULL_SCREEN);
        assertEquals(device.getCamera().cameraId, second.getVideoSource());
        device.stopVideo(second);
        device.stopVideo(canvas);
        // With both canvases on that source stopped, the snapshot returns -1 and the camera
        // reports closed.
        assertEquals(-1, ZmfVideo.renderSnapshot(canvas.getVideoSource(), 2, 2, shot));
        assertFalse(device.isCameraOpen());

        // File capture reuses its direct frame buffer for the next frame.
        assertTrue(device.startVideoFile());
        device.setVideoFileFrame(new byte[8], 100, 2, 2, 0, 0, true);
        // The second frame has the same size as the first; the test passes if neither call throws.
        device.setVideoFileFrame(new byte[8], 100, 2, 2, 0, 1, false);
    }

    @Test
    public void audioRoutesToTheSpeakerAndBack() {
        JCMediaDevice device = device();
        assertTrue(device.startAudio());
        device.enableSpeaker(true);
        assertTrue(device.isSpeakerOn());
        // Turning the speaker on changes the route and reports it through onAudioOutputTypeChange;
        // turning it off gives the receiver route.
        assertEquals(JCMediaDevice.AUDIO_ROUTE_SPEAKER, device.getAudioRouteType());
        assertArrayEquals(new Object[]{"onAudioOutputTypeChange", JCMediaDevice.AUDIO_ROUTE_SPEAKER},
                last("onAudioOutputTypeChange"));
        device.enableSpeaker(false);
        assertFalse(device.isSpeakerOn());
        assertEquals(JCMediaDevice.AUDIO_ROUTE_RECEIVER, device.getAudioRouteType());
    }
}
