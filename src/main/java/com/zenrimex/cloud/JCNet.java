package com.zenrimex.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Network type of the device, one instance per process. The type is 0 no network, 1 wifi,
 * 2 mobile or 3 ethernet; callbacks hear each change.
 */
public class JCNet {

    /**
     * Made on first getInstance and kept for the process.
     */
    private static JCNet sNet;

    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    private int mNetType;
    private List<JCNetCallback> mCallbacks = new ArrayList<JCNetCallback>();

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity broadcast rereads the type; a broadcast that leaves the type the
            // same tells no one.
            updateNetType();
        }
    };

    public static JCNet getInstance() {
        if (sNet == null) {
            sNet = new JCNet();
        }
        return sNet;
    }

    /**
     * Reads the current type and listens for connectivity broadcasts until uninitialize.
     */
    void initialize(Context context) {
        // Must run before hasNet or updateNetType; until then the type reads as 0 and
        // updateNetType has no connectivity manager.
        mContext = context;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetType = readNetType();
        // CONNECTIVITY_ACTION is sticky, so the receiver hears the current state at once; since
        // the type was just read, that first broadcast changes nothing.
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    void uninitialize() {
        // Must follow initialize once; a second call finds mContext null.
        mContext.unregisterReceiver(mReceiver);
        mContext = null;
    }

    public void addCallback(JCNetCallback callback) {
        // Duplicates are kept, so a callback added twice hears each change twice; removeCallback
        // drops one copy.
        mCallbacks.add(callback);
    }

    public void removeCallback(JCNetCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Reads the type again and tells the callbacks when it changed.
     */
    void updateNetType() {
        int netType = readNetType();
        if (netType != mNetType) {
            // The old type is saved before the overwrite so callbacks get both.
            int oldNetType = mNetType;
            mNetType = netType;
            // A callback that adds or removes callbacks inside onNetChange makes this loop throw
            // ConcurrentModificationException.
            for (JCNetCallback callback : mCallbacks) {
                callback.onNetChange(netType, oldNetType);
            }
        }
    }

    public boolean hasNet() {
        return mNetType != 0;
    }

    /**
     * A connected network other than wifi or ethernet counts as mobile.
     */
    private int readNetType() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // An active network that is not connected counts as no network.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_ETHERNET:
                return 3;
            default:
                return 2;
        }
    }
}
