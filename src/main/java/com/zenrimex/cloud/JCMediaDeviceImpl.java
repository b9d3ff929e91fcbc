/*
 * Adapts a native media engine to the SDK's media-device API: it tracks local capture sources
 * (camera, app-fed video file frames, screen), the render canvases that show them, audio
 * start/stop and speaker routing. Camera and video-file capture exclude each other, because
 * starting either one first stops the other. Each canvas goes into one of three lists by its
 * source, and stopping the last canvas of the camera or file list also stops that source. Engine
 * notifications and state changes reach registered callbacks through tasks posted to the client
 * thread, and the canvas is looked up only when each task runs.
 */
package com.zenrimex.cloud;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import com.justalk.cloud.zmf.ZmfVideo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as a client callback and as an engine notify listener in the constructor, and
 * unregisters both in destroyObj.
 */
class JCMediaDeviceImpl extends JCMediaDevice implements JCClientCallback, ZmfEngine.ZmfNotifyListener {
    static final String TAG = JCMediaDeviceImpl.class.getSimpleName();

    private JCClient mClient;
    /**
     * Callbacks are read inside posted runnables on the client thread, so changes made from
     * another thread can overlap an iteration.
     */
    private List<JCMediaDeviceCallback> mCallbacks = new ArrayList<JCMediaDeviceCallback>();

    private boolean mCameraOpen;
    private boolean mVideoFileOpen;
    private boolean mAudioStart;
    private AudioManager mAudioManager;
    private AndroidAudioManager mAndroidAudioManager;
    /**
     * Canvases showing the local camera; when this list becomes empty through stopVideo, the
     * camera is closed.
     */
    private List<JCMediaDeviceVideoCanvas> mCameraCanvas = new ArrayList<JCMediaDeviceVideoCanvas>();
    /**
     * Canvases whose source id equals mVideoFileId; the last one removed through stopVideo stops
     * file capture.
     */
    private List<JCMediaDeviceVideoCanvas> mVideoFileCanvas = new ArrayList<JCMediaDeviceVideoCanvas>();
    /**
     * Canvases for any other source id, such as remote streams; removing them never stops a local
     * source.
     */
    private List<JCMediaDeviceVideoCanvas> mOtherCanvas = new ArrayList<JCMediaDeviceVideoCanvas>();
    /**
     * Camera capture size and rate, sent to the engine only when a camera starts or switches, so
     * setCameraProperty has no effect on a running camera.
     */
    private int mWidth;
    private int mHeight;
    private int mFramerate;
    private int mScreenCaptureWidth;
    private int mScreenCaptureHeight;
    private int mScreenCaptureFrameRate;
    private List<JCMediaDeviceCamera> mCameraDevices = new ArrayList<JCMediaDeviceCamera>();
    /**
     * Camera currently in use; defaultCamera is the choice kept across refreshes, and mCamera is
     * reset to it whenever the camera starts or stops.
     */
    private JCMediaDeviceCamera mCamera;
    private String mVideoFileId;
    /**
     * Direct buffer reused across frames and grown only when a frame needs more capacity; it is
     * dropped when file capture stops.
     */
    private ByteBuffer mVideoFileFrameBuffer;
    private int mVideoAngle;

    JCMediaDeviceImpl(JCClient client, JCMediaDeviceCallback callback) {
        JCParam.Init init = new JCParam.Init();
        init.context = client.getContext();
        // The engine is initialized before refreshCameras, which queries it for the camera count
        // and names.
        ZmfEngine.getInstance().initialize(init);

        mCameraOpen = false;
        mVideoFileOpen = false;
        mAudioStart = false;
        mWidth = 640;
        mHeight = 360;
        mFramerate = 30;
        mScreenCaptureWidth = 640;
        mScreenCaptureHeight = 360;
        mScreenCaptureFrameRate = 10;
        mVideoAngle = VIDEO_ANGLE_AUTO;
        refreshCameras();
        // Fixed source id under which app-supplied frames are captured and rendered; startVideo
        // recognizes canvases for this source by comparing against it.
        mVideoFileId = "6e946949562a5cee94987c91ae53162b";

        mClient = client;
        mCallbacks.add(callback);
        mClient.addCallback(this);

        ZmfEngine.getInstance().addZmfNotifyListener(this);

        mAudioManager = (AudioManager)mClient.getContext().getSystemService(Context.AUDIO_SERVICE);
        // The route callback ignores the new audio type, and the posted task reads the current
        // type from mAndroidAudioManager when it runs.
        mAndroidAudioManager = new AndroidAudioManager(mClient.getContext(), new AndroidAudioManager.ICallback() {
            @Override
            public void onAudioRouteChange(int audioType) {
                notifyAudioOutputTypeChange(false);
            }
        });
    }

    /**
     * Rebuilds the camera list from the engine and classifies each camera from the first value of
     * its orientation data: 1 is front, 2 is back, anything else is unknown. When several cameras
     * share a class, the last one listed wins. An existing default camera is kept if its id is
     * still listed; otherwise front is preferred over back, then any other camera, and with no
     * cameras both the default and the current camera become null.
     */
    private void refreshCameras() {
        mCameraDevices.clear();
        int count = ZmfVideo.cameraGetCount();
        JCMediaDeviceCamera frontCamera = null;
        JCMediaDeviceCamera backCamera = null;
        JCMediaDeviceCamera anotherCamera = null;
        for (int i = 0; i < count; ++i) {
            String[] cameraInfo = new String[2];
            ZmfVideo.cameraGetName(i, cameraInfo);
            JCMediaDeviceCamera c = new JCMediaDeviceCamera();
            c.cameraId = cameraInfo[0];
            c.cameraName = cameraInfo[1];
            int[] orients = new int[4];
            ZmfVideo.captureGetOrient(c.cameraId, orients);
            if (orients[0] == 1) {
                c.cameraType = CAMERA_FRONT;
                frontCamera = c;
            } else if (orients[0] == 2) {
                c.cameraType = CAMERA_BACK;
                backCamera = c;
            } else {
                c.cameraType = CAMERA_UNKNOWN;
                anotherCamera = c;
            }
            mCameraDevices.add(c);
        }

        if (hasCamera(defaultCamera) == false) {
            if (frontCamera != null) {
                defaultCamera = frontCamera;
                mCamera = frontCamera;
            } else if (backCamera != null) {
                defaultCamera = backCamera;
                mCamera = backCamera;
            } else if (anotherCamera != null) {
                defaultCamera = anotherCamera;
                mCamera = anotherCamera;
            } else {
                defaultCamera = null;
                mCamera = null;
            }
        } else {
            mCamera = defaultCamera;
        }
    }

    /**
     * Matches by cameraId only, so a different object with the same id counts as present.
     */
    boolean hasCamera(JCMediaDeviceCamera camera) {
        if (camera == null) {
            return false;
        }
        for (JCMediaDeviceCamera c : mCameraDevices) {
            if (TextUtils.equals(c.cameraId, camera.cameraId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void destroyObj() {
        // The notify listener is removed before the engine is uninitialized, so no notification
        // arrives for an object whose client is already null.
        mCameraDevices.clear();
        mCallbacks.clear();
        mClient.removeCallback(this);
        mClient = null;

        ZmfEngine.getInstance().removeZmfNotifyListener(this);
        ZmfEngine.getInstance().uninitialize();
    }

    @Override
    public boolean isCameraOpen() {
        return mCameraOpen;
    }

    @Override
    public boolean isVideoFileOpen() {
        return mVideoFileOpen;
    }

    @Override
    public boolean isSpeakerOn() {
        // useInternalAudioDeviceLogic selects between the internal route tracker and the system
        // AudioManager; enableSpeaker uses the same switch, so both methods report and set the
        // same route.
        if (useInternalAudioDeviceLogic) {
            return mAndroidAudioManager.getAudioType() == AUDIO_ROUTE_SPEAKER;
        } else {
            return mAudioManager.isSpeakerphoneOn();
        }
    }

    @Override
    public JCMediaDeviceCamera getCamera() {
        return mCamera;
    }

    @Override
    public List<JCMediaDeviceCamera> getCameras() {
        // Returns the live internal list, so the next refreshCameras changes what callers hold.
        return mCameraDevices;
    }

    @Override
    public String getVideoFileId() {
        return mVideoFileId;
    }

    @Override
    public boolean startVideoFile() {
        if (mVideoFileOpen) {
            JCLog.info(TAG, "Video file capture is turned on");
            return true;
        }

        stopCamera();

        mVideoFileOpen = true;
        notifyCameraUpdate(true);

        return true;
    }

    @Override
    public void setVideoFileFrame(byte[] data, int type, int width, int height, int angle, int timeStamp, boolean keyFrame) {
        if (false == mVideoFileOpen) {
            JCLog.error(TAG, "Video file capture is not open");
            return;
        }
        int[] h264KeyFrames = null;
        // Portrait frames are rotated by 90 degrees
        int renderAngle = width >= height ? 0 : 90;
        if (type == H264) {
            h264KeyFrames = new int[]{data.length, 0, 0, 1, 0, (keyFrame ? 1 : 0), 0, 0, 0, 0, 0};
            // The buffer is reallocated only when it is too small for the encoded payload, so a
            // larger earlier buffer is reused as is.
            if (mVideoFileFrameBuffer == null || mVideoFileFrameBuffer.capacity() < data.length) {
                mVideoFileFrameBuffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
            }
            mVideoFileFrameBuffer.position(0);
            mVideoFileFrameBuffer.put(data);
        } else {
            // Raw input is copied into a fresh direct buffer on every frame because the engine
            // converter takes ByteBuffer arguments.
            ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
            buffer.position(0);
            buffer.put(data);

            // Four bytes per pixel leaves room for the converted output; 640x360 needs 921,600
            // bytes.
            int size = 4 * width * height;
            if (mVideoFileFrameBuffer == null || mVideoFileFrameBuffer.capacity() < size) {
                mVideoFileFrameBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
            }
            ZmfVideo.convertToI420(mVideoFileFrameBuffer, type, buffer, width, height, renderAngle, new int[]{width, height});
        }

        int captureAngle = angle + 360 - renderAngle;
        ZmfVideo.onVideoCapture(getVideoFileId(), timeStamp, captureAngle, captureAngle, renderAngle == 0 ? new int[]{width, height} : new int[]{height, width}, mVideoFileFrameBuffer, type == H264 ? "H264" : null, h264KeyFrames);
    }

    @Override
    public boolean stopVideoFile() {
        if (mVideoFileOpen == false) {
            JCLog.info(TAG, "Video file capture is off");
            return true;
        }

        // Stopping uses the same CameraDeal STOP path as a real camera, with the file source id in
        // place of a camera id.
        JCParam.CameraDeal param = new JCParam.CameraDeal();
        param.type = JCParam.CameraDeal.STOP;
        param.camera = mVideoFileId;
        ZmfEngine.getInstance().dealCamera(param);

        mVideoFileOpen = false;
        mVideoFileFrameBuffer = null;
        notifyCameraUpdate(true);

        return true;
    }

    @Override
    public int getAudioRouteType() {
        return mAndroidAudioManager.getAudioType();
    }

    @Override
    public void setlVideoAngle(int videoAngle) {
        mVideoAngle = videoAngle;
        if (mVideoAngle == VIDEO_ANGLE_AUTO) {
            ZmfVideo.captureListenRotation(15, 0);
            ZmfVideo.renderListenRotation(15, 0);
        } else {
            ZmfVideo.captureListenRotation(0, mVideoAngle);
            ZmfVideo.renderListenRotation(0, mVideoAngle);
        }
    }

    @Override
    public int getVideoAngle() {
        return mVideoAngle;
    }

    @Override
    public JCMediaDeviceVideoCanvas startCameraVideo(int renderType) {
        if (defaultCamera == null) {
            return null;
        }
        startCamera();
        JCMediaDeviceVideoCanvas canvas = new JCMediaDeviceVideoCanvas(mClient.getContext(), mCamera.cameraId, renderType);
        canvas.resume();
        mCameraCanvas.add(canvas);
        return canvas;
    }

    @Override
    public JCMediaDeviceVideoCanvas startVideo(String videoSource, int renderType) {
        // The canvas is created and resumed before the source check, so every source gets a
        // running canvas; the file source also turns on file capture.
        JCMediaDeviceVideoCanvas canvas = new JCMediaDeviceVideoCanvas(mClient.getContext(), videoSource, renderType);
        canvas.resume();
        if (TextUtils.equals(videoSource, mVideoFileId)) {
            startVideoFile();
            mVideoFileCanvas.add(canvas);
        } else {
            mOtherCanvas.add(canvas);
        }
        return canvas;
    }

    @Override
    public void stopVideo(JCMediaDeviceVideoCanvas canvas) {
        if (canvas == null) {
            JCLog.error(TAG, "canvas is empty");
            return;
        }

        JCLog.info(TAG, "stopVideo");
        // The canvas is paused before leaving its list, so a canvas found in no list is still
        // paused.
        canvas.pause();
        if (mCameraCanvas.contains(canvas)) {
            mCameraCanvas.remove(canvas);
            if (mCameraCanvas.size() == 0) {
                JCLog.info(TAG, "No local video object");
                stopCamera();
            }
        } else if (mVideoFileCanvas.contains(canvas)) {
            mVideoFileCanvas.remove(canvas);
            if (mVideoFileCanvas.size() == 0) {
                JCLog.info( TAG, "Fileless video object");
                stopVideoFile();
            }
        } else {
            mOtherCanvas.remove(canvas);
        }
    }

    @Override
    public boolean isAudioStart() {
        return mAudioStart;
    }

    @Override
    public boolean startAudio() {
        // Calling again while audio is running returns true with no engine call. If the engine
        // fails, the method returns false and mAudioStart stays false.
        if (mAudioStart) {
            JCLog.info(TAG, "Audio is turned on");
        } else {
            JCParam.AudioDeal param = new JCParam.AudioDeal();
            param.start = true;
            if (ZmfEngine.getInstance().dealAudio(param).succ) {
                JCLog.info(TAG, "Turn on the audio");
            } else {
                JCLog.info(TAG, "Turn on the audio failed");
                return false;
            }

            mAudioStart = true;

            if (useInternalAudioDeviceLogic) {
                // The internal route manager starts only after the engine reports success,
                // applying defaultSpeakerOn as the first route.
                mAndroidAudioManager.start(defaultSpeakerOn);
            }
        }
        return mAudioStart;
    }

    @Override
    public boolean stopAudio() {
        if (mAudioStart) {
            JCParam.AudioDeal param = new JCParam.AudioDeal();
            param.start = false;
            if (ZmfEngine.getInstance().dealAudio(param).succ) {
                JCLog.info(TAG, "Turn off audio");
            } else {
                JCLog.info(TAG, "Turn off audio failed");
            }

            // State is cleared even when the engine reports failure, so the method returns true
            // once audio was running; the route manager is stopped whatever the audio logic mode.
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioStart = false;
            mAndroidAudioManager.stop();
        } else {
            JCLog.info(TAG, "Audio has been turned off");
        }

        return !mAudioStart;
    }

    @Override
    public boolean startCamera() {
        // A null default camera is checked before the open flag, so with no cameras this returns
        // false even if called twice.
        if (defaultCamera == null) {
            JCLog.error(TAG, "no default camera");
            return false;
        }

        if (mCameraOpen) {
            JCLog.info(TAG, "Camera is on");
            return true;
        }

        // Stops app-fed video capture first, keeping camera and file capture exclusive.
        stopVideoFile();

        // Reopening always uses the default camera, not one chosen by an earlier switch, because
        // stopCamera resets mCamera.
        mCamera = defaultCamera;

        JCParam.CameraDeal param = new JCParam.CameraDeal();
        param.type = JCParam.CameraDeal.START;
        param.camera = mCamera.cameraId;
        param.width = mWidth;
        param.height = mHeight;
        param.framerate = mFramerate;

        if (ZmfEngine.getInstance().dealCamera(param).succ) {
            JCLog.info(TAG, "open camera");
            mCameraOpen = true;
            notifyCameraUpdate(true);
            return true;
        } else {
            JCLog.error(TAG, "open camera failed");
            return false;
        }
    }

    @Override
    public boolean stopCamera() {
        // The camera is marked closed and mCamera reset to the default even when the engine fails
        // to stop it, and the method returns true in every case.
        if (mCameraOpen) {
            JCParam.CameraDeal param = new JCParam.CameraDeal();
            param.type = JCParam.CameraDeal.STOP;
            param.camera = mCamera.cameraId;

            if (ZmfEngine.getInstance().dealCamera(param).succ) {
                JCLog.info(TAG, "close camera");
            } else {
                JCLog.error(TAG, "close camera failed");
            }

            mCameraOpen = false;
            mCamera = defaultCamera;
            notifyCameraUpdate(true);
        } else {
            JCLog.info(TAG, "camera is off");
        }

        return true;
    }

    @Override
    public boolean switchCamera() {
        // Picks the camera after the current one in list order and wraps to the first. With [A, B,
        // C] and C current, the loop ends without a successor and A is chosen; if the current id
        // is not listed, the first camera is chosen as well.
        if (mCameraOpen) {
            if (mCameraDevices.size() <= 1) {
                JCLog.info(TAG, "no camera switch");
                return true;
            }
            JCMediaDeviceCamera next = null;
            boolean findCurrent = false;
            for (JCMediaDeviceCamera camera : mCameraDevices) {
                if (findCurrent) {
                    next = camera;
                    break;
                }
                if (TextUtils.equals(camera.cameraId, mCamera.cameraId)) {
                    findCurrent = true;
                }
            }
            if (next == null) {
                next = mCameraDevices.get(0);
            }
            return switchCamera(next);
        }

        JCLog.error(TAG, "Switching camera is not turned on");
        return false;
    }

    @Override
    public boolean switchCamera(JCMediaDeviceCamera camera) {
        if (mCameraOpen) {
            JCParam.CameraDeal param = new JCParam.CameraDeal();
            param.type = JCParam.CameraDeal.SWITCH;
            param.switchedCamera = mCamera.cameraId;
            param.camera = camera.cameraId;

            // With exactly one camera this reports success without asking the engine, so mCamera
            // and the canvases stay unchanged.
            if (mCameraDevices.size() == 0) {
                return false;
            } else if (mCameraDevices.size() == 1) {
                JCLog.info(TAG, "Only one camera");
                return true;
            }

            // The switch request carries the current capture properties, so values set by
            // setCameraProperty since the last start take effect here.
            param.width = mWidth;
            param.height = mHeight;
            param.framerate = mFramerate;

            if (ZmfEngine.getInstance().dealCamera(param).succ) {
                // mCamera follows only a switch that the engine made.
                mCamera = camera;
                // Each camera canvas is moved to the new source id so the local preview follows
                // the switch.
                for (JCMediaDeviceVideoCanvas canvas : mCameraCanvas) {
                    canvas.switchCamera(param.camera);
                }
                notifyCameraUpdate(true);
                return true;
            } else {
                JCLog.error(TAG, "Switching camera failed");
            }
        } else {
            JCLog.error(TAG, "Switching camera is not turned on");
        }

        return false;
    }

    @Override
    public void stopAllVideos() {
        // Lists are paused and cleared before their sources stop, so the later stop calls run with
        // no canvas still registered.
        for (JCMediaDeviceVideoCanvas canvas : mCameraCanvas) {
            canvas.pause();
        }
        mCameraCanvas.clear();

        for (JCMediaDeviceVideoCanvas canvas : mVideoFileCanvas) {
            canvas.pause();
        }

        mVideoFileCanvas.clear();
        // Called even when file capture is off; stopVideoFile then only logs and returns.
        stopVideoFile();

        for (JCMediaDeviceVideoCanvas canvas : mOtherCanvas) {
            canvas.pause();
        }
        mOtherCanvas.clear();

        if (mCameraOpen) {
            stopCamera();
        }
    }

    @Override
    public void setCameraProperty(int width, int height, int framerate) {
        // Values are only stored; a running camera keeps its old settings until the next start or
        // switch.
        mWidth = width;
        mHeight = height;
        mFramerate = framerate;
    }

    @Override
    public void setScreenCaptureProperty(int width, int height, int framerate) {
        // Used only by enableScreenCapture when screen capture starts.
        mScreenCaptureWidth = width;
        mScreenCaptureHeight = height;
        mScreenCaptureFrameRate = framerate;
    }

    @Override
    public int getCameraType(int index) {
        // An index outside the camera list returns CAMERA_NONE.
        if (index < 0 || index >= mCameraDevices.size()) {
            return CAMERA_NONE;
        }

        // Compares camera ids to engine capture identifiers, not the cameraType set in
        // refreshCameras; index outside the list returns 0.
        if (mCameraDevices.get(index).cameraId.equals(ZmfVideo.CaptureFront())) {
            return CAMERA_FRONT;
        } else if (mCameraDevices.get(index).cameraId.equals(ZmfVideo.CaptureBack())) {
            return CAMERA_BACK;
        } else {
            return CAMERA_UNKNOWN;
        }
    }

    @Override
    public void enableSpeaker(boolean enabled) {
        if (useInternalAudioDeviceLogic) {
            mAndroidAudioManager.setSpeakerphoneOn(enabled);
        } else {
            mAudioManager.setSpeakerphoneOn(enabled);
        }
    }

    @Override
    protected void addCallback(JCMediaDeviceCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    protected void removeCallback(JCMediaDeviceCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * The async flag is passed to the client thread's post and is also logged.
     */
    private void notifyCameraUpdate(boolean async) {
        JCLog.info(TAG, "async:%b notifyCameraUpdate", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "Camera change");
                for (JCMediaDeviceCallback l : mCallbacks) {
                    l.onCameraUpdate();
                }
            }
        }, async);
    }

    private void notifyAudioOutputTypeChange(boolean async) {
        JCLog.info(TAG, "async:%b notifyAudioOutputTypeChange", async);
        // The route type is read when the task runs, not when the change was reported.
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "audio route change "+mAndroidAudioManager.getAudioType());
                for (JCMediaDeviceCallback l : mCallbacks) {
                    l.onAudioOutputTypeChange(mAndroidAudioManager.getAudioType());
                }
            }
        }, async);
    }

    /**
     * The canvas is looked up when the task runs, so a canvas stopped before then is skipped with
     * an error log and no callback.
     */
    private void notifyRenderReceived(final String renderId, boolean async) {
        JCLog.info(TAG, "async:%b notifyRenderReceived", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCMediaDeviceVideoCanvas canvas = getCanvasByRenderId(renderId);
                if (canvas == null) {
                    JCLog.error(TAG, "Render object not found");
                    return;
                }
                JCLog.info(TAG, "Received rendering data "+renderId);
                for (JCMediaDeviceCallback l : mCallbacks) {
                    l.onRenderReceived(canvas);
                }
            }
        }, async);
    }

    private void notifyRenderStart(final String renderId, boolean async) {
        JCLog.info(TAG, "async:%b notifyRenderStart", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCMediaDeviceVideoCanvas canvas = getCanvasByRenderId(renderId);
                if (canvas == null) {
                    JCLog.error(TAG, "Render object not found");
                    return;
                }
                JCLog.info(TAG, "Start of rendering");
                for (JCMediaDeviceCallback l : mCallbacks) {
                    l.onRenderStart(canvas);
                }
            }
        }, async);
    }

    @Override
    protected boolean enableScreenCapture(boolean enabled) {
        JCParam.CameraDeal param = new JCParam.CameraDeal();
        if (enabled) {
            param.type = JCParam.CameraDeal.START;
            param.camera = ZmfVideo.CaptureScreen;
            param.width = mScreenCaptureWidth;
            param.height = mScreenCaptureHeight;
            param.framerate = mScreenCaptureFrameRate;

            if (ZmfEngine.getInstance().dealCamera(param).succ) {
                JCLog.info(TAG, "Screen sharing Capture is successfully turned on");
                return true;
            } else {
                JCLog.error(TAG, "Screen sharing Capture failed to open");
                return false;
            }
        } else {
            param.type = JCParam.CameraDeal.STOP;
            param.camera = ZmfVideo.CaptureScreen;

            if (ZmfEngine.getInstance().dealCamera(param).succ) {
                JCLog.info(TAG, "Screen sharing Capture closed successfully");
                return true;
            } else {
                JCLog.error(TAG, "Screen sharing Capture close failed");
                return false;
            }
        }
    }

    /**
     * Searches camera canvases first, then other sources, then file canvases, and returns the
     * first canvas whose source id equals the render id; if several canvases share that id, only
     * the first found gets callbacks.
     */
    private JCMediaDeviceVideoCanvas getCanvasByRenderId(String renderId) {
        for (JCMediaDeviceVideoCanvas canvas : mCameraCanvas) {
            if (TextUtils.equals(canvas.getVideoSource(), renderId)) {
                return canvas;
            }
        }
        for (JCMediaDeviceVideoCanvas canvas : mOtherCanvas) {
            if (TextUtils.equals(canvas.getVideoSource(), renderId)) {
                return canvas;
            }
        }
        for (JCMediaDeviceVideoCanvas canvas : mVideoFileCanvas) {
            if (TextUtils.equals(canvas.getVideoSource(), renderId)) {
                return canvas;
            }
        }
        return null;
    }

    /**
     * Client events arrive through the registration made in the constructor but cause no action
     * here.
     */
    @Override
    public void onClientStateChange(int state, int oldState) {
    }

    @Override
    public void onLogin(boolean success, int reason) {
    }

    @Override
    public void onLogout(int reason) {
    }

    @Override
    public void onZmfNotify(JCNotify notify) {
        if (notify.type == 9) {
            JCNotify.Media notifyMedia = notify.mediaNotify;
            if (notifyMedia.type == 1) {
                notifyRenderReceived(notifyMedia.renderReceived.renderId, false);
            } else if (notifyMedia.type == 2) {
                notifyRenderStart(notifyMedia.renderStart.renderId, false);
            }
        }
    }
}
