/*
 * Covers the paths by which engine notifications reach SDK callbacks: a failed login, conference
 * peers with their renders, custom state and messages, an incoming call answered and then ended
 * from the peer's side, a failed group fetch and a user status query. Events start from SDK calls,
 * from MtcConf helpers that make a peer join or leave, or from deliver() with a notification name
 * and its fields. Each test logs in first and reads the newest recorded callback with last() after
 * idle() or waitIncoming().
 */
package com.zenrimex.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.zenrimex.cloud.SdkTestSupport.client;
import static com.zenrimex.cloud.SdkTestSupport.deliver;
import static com.zenrimex.cloud.SdkTestSupport.idle;
import static com.zenrimex.cloud.SdkTestSupport.last;
import static com.zenrimex.cloud.SdkTestSupport.login;
import static com.zenrimex.cloud.SdkTestSupport.logout;
import static com.zenrimex.cloud.SdkTestSupport.recorder;
import static com.zenrimex.cloud.SdkTestSupport.waitIncoming;

import com.justalk.cloud.lemon.MtcCallConstants;
import com.justalk.cloud.lemon.MtcCliConstants;
import com.justalk.cloud.lemon.MtcConf;
import com.justalk.cloud.lemon.MtcConfConstants;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each listener branch fed by JCNotify, reached from the engine stand-in's notifications (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class JCNotifyTest implements MtcConfConstants, MtcCallConstants {

    private static JCMediaDevice device() {
        return JCMediaDevice.create(client(), recorder(JCMediaDeviceCallback.class));
    }

    @Test
    public void loginFailed() {
        // kim logs in and out first so the account already exists when the wrong password is
        // tried.
        login("kim");
        logout();
        client().login("kim", "wrong", null);
        idle();
        assertArrayEquals(new Object[]{"onLogin", false, JCClient.REASON_AUTH}, last("onLogin"));

        // Never null for a login failure or an incoming call, whatever the info; null when unknown.
        assertNotNull(JCNotify.create(MtcCliConstants.MtcCliServerLoginDidFailNotification, 0, null).cliNotify.loginFail);
        assertNotNull(JCNotify.create(MtcCallIncomingNotification, 0, "not json").callNotify.incoming);
        assertNull(JCNotify.create("NoSuchNotification", 0, "{}"));
    }

    @Test
    public void conferenceParticipantsMessagesAndRender() throws Exception {
        login("lee");
        JCMediaChannel channel = JCMediaChannel.create(client(), device(), recorder(JCMediaChannelCallback.class));
        channel.join("hall", null);
        idle();
        // The channel number, read once the join has completed, is what the peer helpers and
        // deliver() use to address this conference.
        int number = channel.getChannelNumber();

        // The peer's URI is user:max, and the channel lists it under user id max, without the
        // prefix.
        MtcConf.peerJoins(number, "user:max", "Max", 7, 7);
        idle();
        JCMediaChannelParticipant max = channel.getParticipant("max");
        assertSame(max, last("onParticipantJoin")[1]);
        assertEquals("Max", max.getDisplayName());
        assertTrue(max.isVideo());

        // The peer's video tile: its render starts and receives.
        JCMediaDeviceVideoCanvas tile = device().startVideo(max.getRenderId(), JCMediaDevice.RENDER_FULL_CONTENT);
        idle();
        assertSame(tile, last("onRenderStart")[1]);
        assertSame(tile, last("onRenderReceived")[1]);

        // The server answers a custom state with the peer's changed record, which keeps its name.
        channel.setCustomState(0x2000, max);
        idle();
        assertSame(max, last("onParticipantUpdate")[1]);
        // Element 2 of the update is the ChangeParam, whose customState flag marks which part of
        // the record changed.
        assertTrue(((JCMediaChannelParticipant.ChangeParam) last("onParticipantUpdate")[2]).customState);
        assertEquals(0x2000, max.getCustomState());
        assertEquals("Max", max.getDisplayName());

        channel.sendMessage("chat", "hi", null);
        idle();
        // The sender's own message comes back to it, with lee as the sender.
        assertArrayEquals(new Object[]{"onMessageReceive", "chat", "hi", "lee"}, last("onMessageReceive"));
        // Here the message type field holds JSON; the callback reports gift from its MESSAGE_TYPE,
        // the content rose as given, and max as sender.
        deliver(MtcConfMessageDidReceiveNotification, new JSONObject().put(MtcConfNumberKey, number)
                .put(MtcConfUserUriKey, "user:max").put(MtcConfContentKey, "rose")
                .put(MtcConfMessageTypeKey, "{\"MESSAGE_TYPE\":\"gift\",\"MESSAGE_SENDER\":\"max\"}"));
        assertArrayEquals(new Object[]{"onMessageReceive", "gift", "rose", "max"}, last("onMessageReceive"));

        // Rejoining, the join OK lists the peer the room now holds.
        channel.leave();
        idle();
        channel.join("hall", null);
        idle();
        // Two participants, lee and max, and max's record still holds the custom state set before
        // leaving.
        assertEquals(2, channel.getParticipants().size());
        assertEquals(0x2000, channel.getParticipant("max").getCustomState());

        channel.kick(channel.getParticipant("max"));
        idle();
        assertEquals("max", ((JCMediaChannelParticipant) last("onParticipantLeft")[1]).getUserId());
        assertNull(channel.getParticipant("max"));
        channel.leave();
        idle();
    }

    @Test
    public void incomingCallAnsweredAndTermedByThePeer() throws Exception {
        login("ned");
        JCCall call = JCCall.create(client(), device(), recorder(JCCallCallback.class));
        // Call id 77 is how the termed notification below finds this call.
        deliver(MtcCallIncomingNotification, MtcCallIdKey, 77, MtcCallUserUriKey, "user:pia",
                MtcCallInfoDisplayNameKey, "Pia", MtcCallInfoHasVideoKey, false, MtcCallInfoUserDataKey, "",
                MtcCallServerCallIdKey, "srv-77");
        waitIncoming();
        // The item's user id is the URI without its user: prefix, here pia, and the server call id
        // is passed through.
        JCCallItem in = (JCCallItem) last("onCallItemAdd")[1];
        assertEquals("pia", in.getUserId());
        assertEquals("srv-77", in.getServerCallId());
        call.answer(in, false);
        idle();
        assertEquals(JCCall.STATE_TALKING, in.getState());

        // Status code 1000 with description bye removes the item with REASON_NONE, and the
        // description reaches the callback unchanged.
        deliver(MtcCallTermedNotification, MtcCallIdKey, 77, MtcCallStatusCodeKey, 1000, MtcCallDescKey, "bye");
        assertArrayEquals(new Object[]{"onCallItemRemove", in, JCCall.REASON_NONE, "bye"}, last("onCallItemRemove"));
    }

    @Test
    public void groupInfoFailureNamesTheGroup() {
        login("quinn");
        // No group named nogroup was created, so the fetch fails; element 2 is the result flag and
        // element 4 still carries an item naming the group asked for.
        JCGroup.create(client(), recorder(JCGroupCallback.class)).fetchGroupInfo("nogroup", 0);
        idle();
        Object[] info = last("onFetchGroupInfo");
        assertEquals(false, info[2]);
        assertEquals("nogroup", ((JCGroupItem) info[4]).groupId);
    }

    @Test
    public void userStatus() {
        login("tess");
        // Logging in as uma after tess leaves tess an existing but offline account, so the query
        // can tell offline apart from not found.
        login("uma");
        // create right after destroy gives a new account, which the queued teardown leaves alive.
        JCAccount.create(recorder(JCAccountCallback.class));
        JCAccount.destroy();
        JCAccount account = JCAccount.create(recorder(JCAccountCallback.class));
        // The operation id returned here comes back as element 1 of the result, and element 3
        // lists the users in the order asked.
        int op = account.queryUserStatus(Arrays.asList("uma", "tess", "nobody"));
        idle();
        Object[] result = last("onQueryUserStatusResult");
        assertEquals(op, result[1]);
        List<?> items = (List<?>) result[3];
        int[] statuses = {JCAccount.ACCOUNT_USER_STATUS_ONLINE, JCAccount.ACCOUNT_USER_STATUS_OFFLINE,
                JCAccount.ACCOUNT_USER_STATUS_NOT_FOUND};
        for (int i = 0; i < statuses.length; i++) {
            assertEquals(Arrays.asList("uma", "tess", "nobody").get(i), ((JCAccountItem) items.get(i)).userId);
            assertEquals(statuses[i], ((JCAccountItem) items.get(i)).status);
        }
    }
}
