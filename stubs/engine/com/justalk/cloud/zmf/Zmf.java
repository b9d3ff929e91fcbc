// Stand-in for the native media engine: its observers.
package com.justalk.cloud.zmf;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Zmf {
    private static final List<ZmfObserver> sObservers = new ArrayList<>();
    private static Handler sHandler;

    public static void addObserver(ZmfObserver observer) {
        if (!sObservers.contains(observer)) {
            sObservers.add(observer);
        }
    }

    public static void removeObserver(ZmfObserver observer) {
        sObservers.remove(observer);
    }

    static void post(Runnable r) {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        sHandler.post(r);
    }

    /** Tells every observer at once; the callers post it to the main looper. */
    static void notify(int type, JSONObject info) {
        for (ZmfObserver observer : new ArrayList<>(sObservers)) {
            observer.handleNotification(type, info);
        }
    }
}
