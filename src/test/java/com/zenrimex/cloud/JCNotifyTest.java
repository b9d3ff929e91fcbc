package com.zenrimex.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.zenrimex.cloud.SdkTestSupport.client;
import static com.zenrimex.cloud.SdkTestSupport.deliver;
import static com.zenrimex.cloud.SdkTestSupport.idle;
import static com.zenrimex.cloud.SdkTestSupport.last;
import static com.zenrimex.cloud.SdkTestSupport.recorder;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.justalk.cloud.lemon.MtcCallConstants;
import com.justalk.cloud.lemon.MtcCliConstants;
import com.justalk.cloud.lemon.MtcConfConstants;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each listener branch fed by JCNotify, reached from the engine stand-in's notifications (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class JCNotifyTest implements MtcConfConstants, MtcCallConstants {

    private static JCMediaDevice device() {
        return JCMediaDevice.create(client(), recorder(JCMediaDeviceCallback.class));
    }

    /** Logs in as user, creating the account the first time. */
    private static void loginAs(String user) {
        JCClient client = client();
        if (client.getState() == JCClient.STATE_LOGINED) {
            client.logout();
            idle();
        }
        client.login(user, "pw", null);
        idle();
    }

    @Test
    public void loginOkAndFailed() {
        loginAs("kim");
        assertArrayEquals(new Object[]{"onLogin", true, JCClient.REASON_NONE}, last("onLogin"));
        client().logout();
        idle();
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
        loginAs("lee");
        JCMediaChannel channel = JCMediaChannel.create(client(), device(), recorder(JCMediaChannelCallback.class));
        channel.join("hall", null);
        idle();
        int number = channel.getChannelNumber();

        deliver(MtcConfParticipantJoinedNotification, new JSONObject().put(MtcConfNumberKey, number)
                .put(MtcConfUserUriKey, "user:max").put(MtcConfDisplayNameKey, "Max")
                .put(MtcConfRoleKey, 7).put(MtcConfStateKey, 7));
        JCMediaChannelParticipant max = channel.getParticipant("max");
        assertSame(max, last("onParticipantJoin")[1]);
        assertEquals("Max", max.getDisplayName());
        assertTrue(max.isVideo());

        // The peer's video tile: its render starts and receives.
        JCMediaDeviceVideoCanvas tile = device().startVideo(max.getRenderId(), JCMediaDevice.RENDER_FULL_CONTENT);
        idle();
        assertSame(tile, last("onRenderStart")[1]);
        assertSame(tile, last("onRenderReceived")[1]);

        // The server answers a custom state with the peer's changed record.
        channel.setCustomState(0x2000, max);
        idle();
        assertSame(max, last("onParticipantUpdate")[1]);
        assertTrue(((JCMediaChannelParticipant.ChangeParam) last("onParticipantUpdate")[2]).customState);
        assertEquals(0x2000, max.getCustomState());

        channel.sendMessage("chat", "hi", null);
        idle();
        assertArrayEquals(new Object[]{"onMessageReceive", "chat", "hi", "lee"}, last("onMessageReceive"));
        deliver(MtcConfMessageDidReceiveNotification, new JSONObject().put(MtcConfNumberKey, number)
                .put(MtcConfUserUriKey, "user:max").put(MtcConfContentKey, "rose")
                .put(MtcConfMessageTypeKey, "{\"MESSAGE_TYPE\":\"gift\",\"MESSAGE_SENDER\":\"max\"}"));
        assertArrayEquals(new Object[]{"onMessageReceive", "gift", "rose", "max"}, last("onMessageReceive"));

        // Rejoining, the join OK lists the peer the room now holds.
        channel.leave();
        idle();
        channel.join("hall", null);
        idle();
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
    public void callStates() throws Exception {
        loginAs("ned");
        JCCall call = JCCall.create(client(), device(), recorder(JCCallCallback.class));
        call.call("olga", false, "");
        idle();
        JCCallItem out = call.getCallItems().get(0);
        assertFalse(out.getServerCallId().isEmpty());
        assertEquals(JCCall.STATE_PENDING, out.getState());
        call.term(out, JCCall.REASON_NONE, "");
        idle();
        assertTrue(call.getCallItems().isEmpty());

        deliver(MtcCallIncomingNotification, new JSONObject().put(MtcCallIdKey, 77)
                .put(MtcCallUserUriKey, "user:pia").put(MtcCallInfoDisplayNameKey, "Pia")
                .put(MtcCallInfoHasVideoKey, false).put(MtcCallInfoUserDataKey, "")
                .put(MtcCallServerCallIdKey, "srv-77"));
        // The call item waits 100 ms (on the wall clock) in case the call ends at once.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        JCCallItem in = (JCCallItem) last("onCallItemAdd")[1];
        assertEquals("pia", in.getUserId());
        assertEquals("srv-77", in.getServerCallId());
        call.answer(in, false);
        idle();
        assertEquals(JCCall.STATE_TALKING, in.getState());

        deliver(MtcCallTermedNotification, new JSONObject().put(MtcCallIdKey, 77)
                .put(MtcCallStatusCodeKey, 1000).put(MtcCallDescKey, "bye"));
        assertArrayEquals(new Object[]{"onCallItemRemove", in, JCCall.REASON_NONE, "bye"}, last("onCallItemRemove"));
    }

    @Test
    public void groupRepliesTellTheListFromOneGroup() {
        loginAs("quinn");
        JCGroup group = JCGroup.create(client(), recorder(JCGroupCallback.class));
        group.createGroup(Collections.singletonList(new JCGroupMember(null, "rita", "Rita",
                JCGroup.GROUP_MEMBER_TYPE_MEMBER, JCGroup.GROUP_CHANGE_STATE_ADD)), "crew");
        idle();
        String groupId = ((JCGroupItem) last("onCreateGroup")[4]).groupId;

        group.fetchGroups(0);
        idle();
        List<?> groups = (List<?>) last("onFetchGroups")[4];
        assertEquals(groupId, ((JCGroupItem) groups.get(groups.size() - 1)).groupId);

        group.fetchGroupInfo(groupId, 0);
        idle();
        Object[] info = last("onFetchGroupInfo");
        assertEquals(true, info[2]);
        assertEquals("crew", ((JCGroupItem) info[4]).name);
        assertEquals(2, ((List<?>) info[5]).size());

        group.fetchGroupInfo("nogroup", 0);
        idle();
        info = last("onFetchGroupInfo");
        assertEquals(false, info[2]);
        assertEquals("nogroup", ((JCGroupItem) info[4]).groupId);
    }

    @Test
    public void fileProgressAndResult() throws Exception {
        loginAs("sam");
        JCStorage storage = JCStorage.create(client(), recorder(JCStorageCallback.class));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("hello");
        }
        JCStorageItem item = storage.uploadFile(file.getPath());
        idle();
        assertEquals(100, item.getProgress());
        assertSame(item, last("onFileResult")[1]);
        assertEquals(JCStorage.ITEM_STATE_OK, item.getState());
        assertEquals(5, item.getFileSize());
        assertFalse(item.getUri().isEmpty());
    }

    @Test
    public void userStatus() {
        loginAs("tess");
        loginAs("uma");
        JCAccount account = JCAccount.create(recorder(JCAccountCallback.class));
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
