/*
 * Drives JCNet through Robolectric's shadow ConnectivityManager: the test swaps the active
 * network, sends the connectivity broadcast and checks hasNet() together with the recorded
 * onNetChange call, whose arguments are the new network type and then the old one.
 * connectivityChanged pairs each broadcast with idle() so the receiver has run before the
 * assertions.
 */
package com.zenrimex.cloud;

import static com.zenrimex.cloud.SdkTestSupport.calls;
import static com.zenrimex.cloud.SdkTestSupport.client;
import static com.zenrimex.cloud.SdkTestSupport.idle;
import static com.zenrimex.cloud.SdkTestSupport.last;
import static com.zenrimex.cloud.SdkTestSupport.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class JCNetTest {

    @Test
    public void reportsNetworkLostAndBack() {
        Context context = RuntimeEnvironment.getApplication();
        // Called for its side effect; the returned client is not used.
        client();
        JCNet net = JCNet.getInstance();
        net.addCallback(recorder(JCNetCallback.class));
        ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        assertTrue(net.hasNet());

        // A null active network is treated as no connection: the type goes from 2 to 0 and
        // hasNet() turns false.
        connectivity.setActiveNetworkInfo(null);
        connectivityChanged(context);
        assertFalse(net.hasNet());
        assertArrayEquals(new Object[]{"onNetChange", 0, 2}, last("onNetChange"));

        // A broadcast that leaves the type as it was reports nothing.
        calls.clear();
        connectivityChanged(context);
        assertNull(last("onNetChange"));

        // A connected Wi-Fi network brings the type from 0 to 1.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        connectivityChanged(context);
        assertTrue(net.hasNet());
        assertArrayEquals(new Object[]{"onNetChange", 1, 0}, last("onNetChange"));
    }

    private static void connectivityChanged(Context context) {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }
}
