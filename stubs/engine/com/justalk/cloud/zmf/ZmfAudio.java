// Stand-in for the native media engine: audio input and output, which always start here.
package com.justalk.cloud.zmf;

import android.content.Context;

public class ZmfAudio {
    public static void initialize(Context context) {
    }

    public static void terminate() {
    }

    public static int outputStart(String type, int sampleRate, int unused) {
        return 0;
    }

    public static int inputStart(String type, int sampleRate, int unused, int channels, int unused2) {
        return 0;
    }

    public static int inputStopAll() {
        return 0;
    }

    public static int outputStopAll() {
        return 0;
    }
}
