package com.zenrimex.cloud;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public abstract class JCMediaDevice {
    public static final int CAMERA_NONE = 0;
    public static final int CAMERA_FRONT = 1;
    public static final int CAMERA_BACK = 2;
    public static final int CAMERA_UNKNOWN = 3;

    @IntDef({CAMERA_NONE, CAMERA_FRONT, CAMERA_BACK, CAMERA_UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraType {}

    public static class JCMediaDeviceCamera {
        public String cameraId;
        public String cameraName;
        @CameraType
        public int cameraType;
    }

    public static final int VIDEO_ANGLE_0 = 0;
    public static final int VIDEO_ANGLE_90 = 90;
    public static final int VIDEO_ANGLE_180 = 180;
    public static final int VIDEO_ANGLE_270 = 270;
    public static final int VIDEO_ANGLE_AUTO = -1;

    @IntDef({VIDEO_ANGLE_0, VIDEO_ANGLE_90, VIDEO_ANGLE_180, VIDEO_ANGLE_270, VIDEO_ANGLE_AUTO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface VideoAngle {}

    public static final int I420 = 1;
    public static final int IYUV = 2;
    public static final int RGB24 = 3;
    public static final int ABGR = 4;
    public static final int ARGB = 5;
    public static final int ARGB444 = 6;
    public static final int RGB565 = 7;
    public static final int ARGB1555 = 8;
    public static final int YUY2 = 9;
    public static final int YV12 = 10;
    public static final int UYVY = 11;
    public static final int MJPG = 12;
    public static final int NV21 = 13;
    public static final int NV12 = 14;
    public static final int BGRA = 15;
    public static final int H264 = 100;

    @IntDef({I420, IYUV, RGB24, ABGR, ARGB, ARGB444, RGB565, ARGB1555, YUY2, YV12, UYVY, MJPG, NV21, NV12, BGRA, H264})
    @Retention(RetentionPolicy.SOURCE)
    public @interface VideoPixelFormat {}

    public static final int RENDER_FULL_SCREEN = 0;
    public static final int RENDER_FULL_CONTENT = 1;
    public static final int RENDER_FULL_AUTO = 2;

    @IntDef({RENDER_FULL_SCREEN, RENDER_FULL_CONTENT, RENDER_FULL_AUTO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RenderType {}

    public final static int AUDIO_ROUTE_RECEIVER    = 0;
    public final static int AUDIO_ROUTE_SPEAKER     = 1;
    public final static int AUDIO_ROUTE_HEADSET     = 2;
    public final static int AUDIO_ROUTE_BLUETOOTH   = 3;

    @IntDef({AUDIO_ROUTE_RECEIVER, AUDIO_ROUTE_SPEAKER, AUDIO_ROUTE_HEADSET, AUDIO_ROUTE_BLUETOOTH})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AudioRouteType {};

    /**
     * Process-wide instance. create sets it and destroy clears it.
     */
    private static JCMediaDevice sMediaDevice;
    private static JCMediaDevice sDestroyedDevice;

    // 应用配置: 是否默认免提, 默认false
    public boolean defaultSpeakerOn = false;
    //是否使用SDK内部的audio设备管理逻辑，默认true
    public boolean useInternalAudioDeviceLogic = true;
    // 应用配置: 默认相机
    public JCMediaDeviceCamera defaultCamera;

    /**
     * Returns the existing device if there is one. A second call ignores the client and callback
     * passed in, so that callback is never registered by this call. A teardown still queued by
     * destroy runs first, so it can't uninitialize the engine under the new device.
     */
    public static JCMediaDevice create(JCClient client, JCMediaDeviceCallback callback) {
        if (sMediaDevice != null) {
            return sMediaDevice;
        }
        if (sDestroyedDevice != null) {
            sDestroyedDevice.destroyObj();
            sDestroyedDevice = null;
        }
        sMediaDevice = new JCMediaDeviceImpl(client, callback);
        return sMediaDevice;
    }

    /**
     * The field is cleared at once, so a later create makes a new device; the destroyObj call runs
     * later on the client thread, unless create runs it first.
     */
    public static void destroy() {
        if (sMediaDevice != null) {
            sDestroyedDevice = sMediaDevice;
            sMediaDevice = null;
        }
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // This check handles destroy being posted more than once, and a destroy when
                // create was never called.
                if (sDestroyedDevice != null) {
                    sDestroyedDevice.destroyObj();
                    sDestroyedDevice = null;
                }
            }
        });
    }

    protected abstract void addCallback(JCMediaDeviceCallback callback);

    /**
     * Start the camera for preview.
     * @return
     */
    public abstract boolean startCamera();

    /**
     * Get the current video direction supported by the camera.
     * @return
     */
    public abstract int getVideoAngle();

    /**
     * Set the video direction of the current device.
     * @param angle
     */
    public abstract void setlVideoAngle(@VideoAngle int angle);

    /**
     * Stop camera preview.
     * @return
     */
    public abstract boolean stopCamera();

    /**
     * Start livestream video file.
     * @return
     */
    public abstract boolean startVideoFile();

    /**
     * Stop livestream video file.
     * @return
     */
    public abstract boolean stopVideoFile();

    //视频流
    /**
     * Start playing video.
     *
     * @param videoId   Video stream identification ID.
     * @param renderType  Image size adaptive mode.
     * @return jcMediaDeviceVideoCanvas
     */
    public abstract JCMediaDeviceVideoCanvas startVideo(String videoId, @RenderType int renderType);

    /**
     * Start playing local camera preview.
     *
     * @param renderType  Image size adaptive mode.
     * @return jcMediaDeviceVideoCanvas
     */
    public abstract JCMediaDeviceVideoCanvas startCameraVideo(@RenderType int renderType);

    /**
     * Stop playing video.
     *
     * @param jcMediaDeviceVideoCanvas  Video Canvas
     */
    public abstract void stopVideo(JCMediaDeviceVideoCanvas jcMediaDeviceVideoCanvas);

    /**
     * Set the default hands-free opening.
     * @param on The default value of on is false, that is, the default does not open hands-free. If true, the hands-free will be opened by default.
     */
    public abstract void enableSpeaker(boolean on);

    /**
     * To get the current hands-free status, true means it is open, false means it is not open.
     * @return
     */
    public abstract boolean isSpeakerOn();

    /**
     * To get the current device type of audio.
     * @return
     */
    public abstract int getAudioRouteType();

    /**
     * Turn on audio.
     * @return
     */
    public abstract boolean startAudio();

    /**
     * Turn off audio.
     * @return
     */
    public abstract boolean stopAudio();

    /**
     * Get the audio switch status.
     * @return
     */
    public abstract boolean isAudioStart();

    /**
     * To get the list of cameras available for current equipment.
     * @return
     */
    public abstract List<JCMediaDeviceCamera> getCameras();

    /**
     * Get the type of camera with the index number cameraIndex in the camera Manager.
     * @param cameraIndex
     * @return
     */
    public abstract @CameraType int getCameraType(int cameraIndex);

    /**
     * Get the currently using camera.
     * @return
     */
    public abstract JCMediaDeviceCamera getCamera();

    /**
     * Determine whether the camera is on and running.
     * @return
     */
    public abstract boolean isCameraOpen();

    /**
     * Judging whether the file stream is started or not.
     * @return
     */
    public abstract boolean isVideoFileOpen();

    /**
     * Set parameter properties for cameras.
     * @param width
     * @param height
     * @param framerate
     */
    public abstract void setCameraProperty(int width, int height, int framerate);

    /**
     * Not public, like the other protected members, so only the SDK itself calls these.
     */
    protected abstract void stopAllVideos();

    /**
     * Switch front and rear cameras.
     * @return
     */
    public abstract boolean switchCamera();

    /**
     * Specify the camera to be used.
     * @param camera
     * @return
     */
    public abstract boolean switchCamera(JCMediaDeviceCamera camera);

    protected abstract void removeCallback(JCMediaDeviceCallback callback);

    /**
     * Set parameter properties for screen share.
     * @param width
     * @param height
     * @param framerate
     */
    public abstract void setScreenCaptureProperty(int width, int height, int framerate);

    protected abstract boolean enableScreenCapture(boolean enable);

    protected abstract void destroyObj();

    /**
     * angle takes a VideoAngle value. VIDEO_ANGLE_AUTO is -1, not an angle in degrees.
     */
    public abstract void setVideoFileFrame(byte[] data, int type, int width, int height, @VideoAngle int angle,
                                           int timeStamp, boolean keyFrame);

    public abstract String getVideoFileId();
}
