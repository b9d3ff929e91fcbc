// Stand-in for the native media engine: cameras, capture and the renders that show video sources.
package com.justalk.cloud.zmf;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two cameras, front and back. Each render view shows the sources added to it; once a view is
 * started and shows a source, the observers are told that the render started (27) and received
 * data (26), with the source id under RenderIdKey.
 */
public class ZmfVideo {
    public static final String CaptureScreen = "Screen";
    /** Key of the source id in the render notifications. */
    public static final String RenderIdKey = "RenderId";

    static final int RENDER_RECEIVED = 26;
    static final int RENDER_STARTED = 27;
    private static final String[] CAMERAS = {"Front", "Back"};
    private static final String[] CAMERA_NAMES = {"Front Camera", "Back Camera"};

    private static final class Render {
        boolean started;
        final List<String> sources = new ArrayList<>();
    }

    private static final Map<SurfaceView, Render> sRenders = new HashMap<>();

    public static void initialize(Context context) {
    }

    public static void terminate() {
        sRenders.clear();
    }

    public static String CaptureFront() {
        return CAMERAS[0];
    }

    public static String CaptureBack() {
        return CAMERAS[1];
    }

    public static int cameraGetCount() {
        return CAMERAS.length;
    }

    public static void cameraGetName(int index, String[] out) {
        out[0] = CAMERAS[index];
        out[1] = CAMERA_NAMES[index];
    }

    /** out[0] is 1 for the front camera, 2 for the back camera. */
    public static void captureGetOrient(String captureId, int[] out) {
        out[0] = CAMERAS[0].equals(captureId) ? 1 : CAMERAS[1].equals(captureId) ? 2 : 0;
    }

    public static void captureStart(String captureId, int width, int height, int frameRate) {
    }

    public static void captureStop(String captureId) {
    }

    public static void captureListenRotation(int mode, int angle) {
    }

    public static void renderListenRotation(int mode, int angle) {
    }

    public static SurfaceView renderNew(Context context) {
        return new SurfaceView(context);
    }

    private static Render render(SurfaceView view) {
        Render render = sRenders.get(view);
        if (render == null) {
            render = new Render();
            sRenders.put(view, render);
        }
        return render;
    }

    private static boolean shown(String source) {
        for (Render render : sRenders.values()) {
            if (render.started && render.sources.contains(source)) {
                return true;
            }
        }
        return false;
    }

    /** Tells the observers, later on the main looper, if a started view still shows the source. */
    private static void tell(final String source, final int... types) {
        Zmf.post(() -> {
            for (int type : types) {
                if (!shown(source)) {
                    return;
                }
                try {
                    Zmf.notify(type, new JSONObject().put(RenderIdKey, source));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public static void renderStart(SurfaceView view) {
        Render render = render(view);
        if (!render.started) {
            render.started = true;
            for (String source : render.sources) {
                tell(source, RENDER_STARTED, RENDER_RECEIVED);
            }
        }
    }

    public static void renderAdd(SurfaceView view, String source, int unused, int renderType) {
        Render render = render(view);
        render.sources.add(source);
        if (render.started) {
            tell(source, RENDER_STARTED, RENDER_RECEIVED);
        }
    }

    public static void renderRotate(SurfaceView view, int angle) {
    }

    public static void renderStop(SurfaceView view) {
        render(view).started = false;
    }

    public static void renderRemoveAll(SurfaceView view) {
        sRenders.remove(view);
    }

    public static void renderReplace(SurfaceView view, String oldSource, String newSource) {
        Render render = render(view);
        int index = render.sources.indexOf(oldSource);
        if (index >= 0) {
            render.sources.set(index, newSource);
            if (render.started) {
                tell(newSource, RENDER_STARTED, RENDER_RECEIVED);
            }
        }
    }

    /** Writes a PNG of the source's size when a started view shows the source; 0 on success. */
    public static int renderSnapshot(String source, int width, int height, String filePath) {
        if (!shown(source) || width <= 0 || height <= 0) {
            return -1;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Copies the frame as is; the frames are not looked at here. */
    public static void convertToI420(ByteBuffer dst, int srcPixelFormat, ByteBuffer src, int width, int height,
                                     int angle, int[] size) {
        ByteBuffer from = src.duplicate();
        from.rewind();
        ByteBuffer to = dst.duplicate();
        to.clear();
        from.limit(Math.min(from.remaining(), to.remaining()));
        to.put(from);
    }

    /** A frame from a capture source reaches the views that show it. */
    public static void onVideoCapture(String captureId, int timeStamp, int angle, int angle2, int[] size,
                                      ByteBuffer data, String codec, int[] h264Info) {
        tell(captureId, RENDER_RECEIVED);
    }
}
