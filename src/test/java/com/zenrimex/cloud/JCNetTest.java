package com.zenrimex.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class JCNetTest {

    private final List<int[]> changes = new ArrayList<>();

    @Test
    public void reportsNetworkLostAndBack() {
        Context context = RuntimeEnvironment.getApplication();
        JCClient.create(context, "key", new JCClientCallback() {
            @Override public void onClientStateChange(int state, int oldState) {}
            @Override public void onLogout(int reason) {}
            @Override public void onLogin(boolean success, int reason) {}
        }, null);
        JCNet net = JCNet.getInstance();
        net.addCallback((newType, oldType) -> changes.add(new int[]{newType, oldType}));
        ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        assertTrue(net.hasNet());

        connectivity.setActiveNetworkInfo(null);
        connectivityChanged(context);
        assertFalse(net.hasNet());
        assertArrayEquals(new int[]{0, 2}, changes.get(0));

        // A broadcast that leaves the type as it was reports nothing.
        connectivityChanged(context);
        assertEquals(1, changes.size());

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        connectivityChanged(context);
        assertTrue(net.hasNet());
        assertArrayEquals(new int[]{1, 0}, changes.get(1));
    }

    private static void connectivityChanged(Context context) {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
