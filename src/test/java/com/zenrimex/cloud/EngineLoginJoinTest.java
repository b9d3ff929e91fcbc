package com.zenrimex.cloud;

import static com.zenrimex.cloud.SdkTestSupport.calls;
import static com.zenrimex.cloud.SdkTestSupport.idle;
import static com.zenrimex.cloud.SdkTestSupport.last;
import static com.zenrimex.cloud.SdkTestSupport.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login and the media channel on the engine stand-in (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class EngineLoginJoinTest {

    /** Logs in afresh (the methods share the client). */
    private static JCClient login(String user, String password) {
        JCClient client = JCClient.create(RuntimeEnvironment.getApplication(), "key", recorder(JCClientCallback.class), null);
        if (client.getState() == JCClient.STATE_LOGINED) {
            client.logout();
            idle();
        }
        calls.clear();
        assertTrue(client.login(user, password, null));
        idle();
        return client;
    }

    @Test
    public void firstLoginCreatesTheAccountAndLogoutEndsIt() {
        JCClient client = login("vera", "pw1");
        assertArrayEquals(new Object[]{"onLogin", true, JCClient.REASON_NONE}, last("onLogin"));
        assertEquals(JCClient.STATE_LOGINED, client.getState());

        client.logout();
        idle();
        assertArrayEquals(new Object[]{"onLogout", JCClient.REASON_NONE}, last("onLogout"));
        assertEquals(JCClient.STATE_IDLE, client.getState());

        // The account stays: the next login with its password succeeds without creating it.
        calls.clear();
        client.login("vera", "pw1", null);
        idle();
        assertArrayEquals(new Object[]{"onLogin", true, JCClient.REASON_NONE}, last("onLogin"));
    }

    @Test
    public void mediaChannelJoinLeaveAndStop() {
        JCClient client = login("wes", "pw2");
        JCMediaDevice device = JCMediaDevice.create(client, recorder(JCMediaDeviceCallback.class));
        JCMediaChannel channel = JCMediaChannel.create(client, device, recorder(JCMediaChannelCallback.class));

        assertTrue(channel.join("stage", null));
        idle();
        assertArrayEquals(new Object[]{"onJoin", true, 0, "stage"}, last("onJoin"));
        assertEquals(2, channel.getState());
        // Self is listed with what the join sent: video uploaded, audio not.
        JCMediaChannelParticipant self = channel.getParticipant("wes");
        assertTrue(self.isVideo());
        assertFalse(self.isAudio());
        int number = channel.getChannelNumber();

        channel.leave();
        idle();
        assertEquals(8, last("onLeave")[1]);
        assertEquals(0, channel.getState());

        // The room outlives the leave; stopping it ends it for everyone.
        channel.join("stage", null);
        idle();
        assertEquals(number, channel.getChannelNumber());
        channel.stop();
        idle();
        assertArrayEquals(new Object[]{"onStop", true, 0}, last("onStop"));
        assertEquals(9, last("onLeave")[1]);
        assertEquals(0, channel.getState());
    }
}
