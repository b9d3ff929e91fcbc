package com.zenrimex.cloud;

import static com.zenrimex.cloud.SdkTestSupport.calls;
import static com.zenrimex.cloud.SdkTestSupport.client;
import static com.zenrimex.cloud.SdkTestSupport.idle;
import static com.zenrimex.cloud.SdkTestSupport.last;
import static com.zenrimex.cloud.SdkTestSupport.login;
import static com.zenrimex.cloud.SdkTestSupport.logout;
import static com.zenrimex.cloud.SdkTestSupport.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login and the media channel on the engine stand-in (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class EngineLoginJoinTest {

    @Test
    public void firstLoginCreatesTheAccountAndLogoutEndsIt() {
        // Logs out first so the login below starts from STATE_IDLE, whatever earlier tests left
        // behind.
        logout();
        // A client created right after destroy is new, and the queued teardown leaves it working.
        JCClient.destroy();
        JCClient client = client();
        // Cleared after client() so that last() sees only callbacks from this login onward.
        calls.clear();
        assertTrue(client.login("vera", "pw", null));
        // Login answers through queued callbacks; idle() lets them run before the asserts.
        idle();
        assertArrayEquals(new Object[]{"onLogin", true, JCClient.REASON_NONE}, last("onLogin"));
        assertEquals(JCClient.STATE_LOGINED, client().getState());

        logout();
        assertArrayEquals(new Object[]{"onLogout", JCClient.REASON_NONE}, last("onLogout"));
        assertEquals(JCClient.STATE_IDLE, client().getState());

        // The account stays: the next login with its password succeeds without creating it.
        calls.clear();
        // Same id and password as the first login, so this login checks that the account outlived
        // the logout.
        client().login("vera", "pw", null);
        idle();
        assertArrayEquals(new Object[]{"onLogin", true, JCClient.REASON_NONE}, last("onLogin"));
        // The state callbacks come in order, the last one with the state reached.
        assertArrayEquals(new Object[]{"onClientStateChange", JCClient.STATE_LOGINED, JCClient.STATE_LOGINING},
                last("onClientStateChange"));
    }

    @Test
    public void mediaChannelJoinAndLeave() {
        JCClient client = login("wes");
        JCMediaDevice device = JCMediaDevice.create(client, recorder(JCMediaDeviceCallback.class));
        JCMediaChannel channel = JCMediaChannel.create(client, device, recorder(JCMediaChannelCallback.class));

        // join() only starts the request; the result comes through onJoin after idle().
        assertTrue(channel.join("stage", null));
        idle();
        assertArrayEquals(new Object[]{"onJoin", true, 0, "stage"}, last("onJoin"));
        assertEquals(2, channel.getState());
        // Self is listed with what the join sent: video uploaded, audio not.
        JCMediaChannelParticipant self = channel.getParticipant("wes");
        assertTrue(self.isVideo());
        assertFalse(self.isAudio());

        channel.leave();
        idle();
        // Element 1 is the first callback argument; a leave the client asked for reports 8.
        assertEquals(8, last("onLeave")[1]);
        assertEquals(0, channel.getState());
    }
}
