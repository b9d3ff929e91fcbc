/*
 * Wraps the native audio and video engine as one process-wide instance. initialize stores the
 * context, initializes audio and video and registers an observer, and uninitialize undoes those
 * steps. The observer maps each engine event code to a name, wraps it and its JSON info in a
 * JCNotify, and passes it to every registered listener. The deal methods turn a request
 * parameter's type into capture, audio or render calls. initialize must run before createView,
 * which needs the stored context.
 */
package com.zenrimex.cloud;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceView;

import com.justalk.cloud.zmf.Zmf;
import com.justalk.cloud.zmf.ZmfAudio;
import com.justalk.cloud.zmf.ZmfObserver;
import com.justalk.cloud.zmf.ZmfVideo;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

class ZmfEngine {

    public static final String ZmfVideoCaptureRequestStart = "ZmfVideoCaptureRequestStart";
    public static final String ZmfVideoCaptureRequestStop = "ZmfVideoCaptureRequestStop";
    public static final String ZmfVideoCaptureStatus = "ZmfVideoCaptureStatus";
    public static final String ZmfVideoCaptureDidStart = "ZmfVideoCaptureDidStart";
    public static final String ZmfVideoCaptureRequestChange = "ZmfVideoCaptureRequestChange";

    public static final String ZmfVideoRenderRequestAdd = "ZmfVideoRenderRequestAdd";
    public static final String ZmfVideoRenderRequestRemove = "ZmfVideoRenderRequestRemove";
    public static final String ZmfVideoRenderDidReceive = "ZmfVideoRenderDidReceive";
    public static final String ZmfVideoRenderDidStart = "ZmfVideoRenderDidStart";
    public static final String ZmfVideoRenderDidResize = "ZmfVideoRenderDidResize";
    public static final String ZmfVideoErrorOccurred = "ZmfVideoErrorOccurred";

    private ZmfObserver mZmfObserver = new ZmfObserver() {
        @Override
        public void handleNotification(int type, JSONObject info) {
            // A null info becomes an empty object, so the notify payload is always JSON object
            // text.
            if (info == null) {
                info = new JSONObject();
            }
            JCNotify notify = JCNotify.create(typeToName(type), -1, info.toString());
            // Codes that typeToName does not map arrive at create as an empty name, and a null
            // result is dropped instead of being delivered.
            if (notify == null) return;
            for (ZmfNotifyListener listener : mZmfNotifyListeners) {
                listener.onZmfNotify(notify);
            }
        }
    };

    private Context context;
    /**
     * Listeners are held in a set, so a listener added twice still gets each notify once, and
     * delivery order is not fixed.
     */
    private Set<ZmfNotifyListener> mZmfNotifyListeners = new HashSet<ZmfNotifyListener>();

    static ZmfEngine getInstance() {
        // The holder class is loaded only on the first call, so the instance is created lazily and
        // exactly once, and JVM class initialization guards concurrent first calls.
        return ZmfEngineHolder.INSTANCE;
    }

    public JCResult initialize(JCParam.Init param) {
        // The context is kept for createView, which builds render views from it.
        this.context = param.context;
        ZmfAudio.initialize(context);
        ZmfVideo.initialize(context);
        Zmf.addObserver(mZmfObserver);
        return new JCResult(true);
    }

    public void uninitialize() {
        // The observer is removed first so no events reach listeners while audio and video are
        // stopped and terminated.
        Zmf.removeObserver(mZmfObserver);
        ZmfAudio.inputStopAll();
        ZmfAudio.outputStopAll();
        ZmfAudio.terminate();
        ZmfVideo.terminate();
    }

    void addZmfNotifyListener(ZmfNotifyListener listener) {
        if (mZmfNotifyListeners == null) {
            mZmfNotifyListeners = new HashSet<ZmfNotifyListener>();
        }
        mZmfNotifyListeners.add(listener);
    }

    void removeZmfNotifyListener(ZmfNotifyListener listener) {
        if (mZmfNotifyListeners != null) {
            mZmfNotifyListeners.remove(listener);
        }
    }

    public SurfaceView createView() {
        // This uses the context stored by initialize; before initialize runs, the field is still
        // null.
        return ZmfVideo.renderNew(context);
    }

    public JCResult dealCamera(JCParam.CameraDeal param) {
        // SWITCH switches cameras: stop switchedCamera, then start camera with the requested size
        // and frame rate. START starts, STOP stops.
        if (param.type == JCParam.CameraDeal.SWITCH) {
            ZmfVideo.captureStop(param.switchedCamera);
            ZmfVideo.captureStart(param.camera, param.width, param.height, param.framerate);
        } else if (param.type == JCParam.CameraDeal.START) {
            ZmfVideo.captureStart(param.camera, param.width, param.height, param.framerate);
        } else if (param.type == JCParam.CameraDeal.STOP) {
            ZmfVideo.captureStop(param.camera);
        }

        // Success is reported whatever the capture calls do.
        return new JCResult(true);
    }

    public JCResult dealAudio(JCParam.AudioDeal param) {
        if (param.start) {
            String outputType = getAudioOutput();
            // Output is opened first at 16000 Hz and retried at 44100 Hz if the engine returns
            // non-zero; input is attempted only after output succeeds.
            int ret = ZmfAudio.outputStart(outputType,
                                           16000, 0);
            if (ret != 0) {
                ret = ZmfAudio.outputStart(outputType,
                                           44100, 0);
            }
            if (ret == 0) {
                String inputType = getAudioInput();
                // Capture uses the same 16000-then-44100 fallback on its own, so output may end up
                // at 44100 Hz while input still starts at 16000 Hz.
                ret = ZmfAudio.inputStart(inputType,
                                          16000, 0, 1, 1);
                if (ret != 0) {
                    ret = ZmfAudio.inputStart(inputType,
                                                 44100, 0, 1, 1);
                }
            }
            // On any failure both directions are stopped so audio is never left half started.
            if (ret != 0) {
                ZmfAudio.inputStopAll();
                ZmfAudio.outputStopAll();
                return new JCResult(false);
            }
        } else {
            ZmfAudio.inputStopAll();
            ZmfAudio.outputStopAll();
        }
        return new JCResult(true);
    }

    public JCResult dealRender(JCParam.RenderDeal param) {
        // Types: START starts and attaches source, STOP stops and detaches all, REPLACE swaps
        // source, ROTATE rotates to the given angle.
        if (param.type == JCParam.RenderDeal.START) {
            ZmfVideo.renderStart(param.view);
            ZmfVideo.renderAdd(param.view, param.videoSource, 0,
                    param.renderType);
            // Each START applies rotation -2 after the source is added; a later ROTATE request
            // replaces it with an explicit angle.
            ZmfVideo.renderRotate(param.view, -2);
        } else if (param.type == JCParam.RenderDeal.STOP) {
            // Rendering is stopped before sources are detached, which is the reverse of the START
            // order.
            ZmfVideo.renderStop(param.view);
            ZmfVideo.renderRemoveAll(param.view);
        } else if (param.type == JCParam.RenderDeal.REPLACE) {
            ZmfVideo.renderReplace(param.view, param.oldVideoSource, param.videoSource);
        } else if (param.type == JCParam.RenderDeal.ROTATE) {
            ZmfVideo.renderRotate(param.view, param.angle);
        }

        return new JCResult(true);
    }

    public JCResult videoSnapshot(JCParam.Snapshot param) {
        // The result is true only when the engine returns 0 for a snapshot of the source written
        // to filePath.
        return new JCResult(ZmfVideo.renderSnapshot(param.videoSource, param.width,
                param.height, param.filePath) == 0);
    }

    /**
     * @return 返回音频输出通道类型
     */
    private static String getAudioOutput() {
        // Playback is always opened on the voice-call stream, whatever the device.
        return "STREAM_VOICE_CALL";
    }

    /**
     * @return 返回音频采集类型，MIC为话筒
     */
    private static String getAudioInput() {
        // The VOICE_COMMUNICATION audio source exists only from API 11, so older systems capture
        // from the plain microphone.
        if (Build.VERSION.SDK_INT < 11) {
            return "MIC";
        } else {
            return "VOICE_COMMUNICATION";
        }
    }

    private String typeToName(int type) {
        // Codes without a case keep this empty name, which the observer still passes to
        // JCNotify.create.
        String name = "";
        switch (type) {

            case 20:
                name = ZmfVideoCaptureRequestStart;
                break;
            case 21:
                name = ZmfVideoCaptureRequestStop;
                break;
            case 22:
                name = ZmfVideoCaptureDidStart;
                break;
            case 33:
                name = ZmfVideoCaptureStatus;
                break;
            case 30:
                name = ZmfVideoCaptureRequestChange;
                break;

            case 25:
                name = ZmfVideoRenderRequestAdd;
                break;
            case 29:
                name = ZmfVideoRenderRequestRemove;
                break;
            case 26:
                name = ZmfVideoRenderDidReceive;
                break;
            case 27:
                name = ZmfVideoRenderDidStart;
                break;
            case 28:
                name = ZmfVideoRenderDidResize;
                break;
            case 31:
                name = ZmfVideoErrorOccurred;
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Registered through addZmfNotifyListener; onZmfNotify gets each engine event as a JCNotify
     * with cookie -1.
     */
    interface ZmfNotifyListener {
        void onZmfNotify(JCNotify notify);
    }

    private static final class ZmfEngineHolder {
        private static final ZmfEngine INSTANCE = new ZmfEngine();
    }
}
