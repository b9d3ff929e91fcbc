/*
 * Covers the broadcaster's settings and member list and the audience's joiner requests. The
 * broadcaster test reads the room name and password in LiveSettingActivity and uploads a log. It
 * then taps rows in MemberActivity's two lists to open per-member popups for inviting, stopping
 * and kicking. The audience test requests to join, hears the broadcaster's answers, quits, is cut
 * off, refuses an invite, and sees the room end. Peers act through LiveRoomSupport helpers that
 * inject engine notifications or set states on the conference side. Each step builds on the room
 * state the previous one left, so the order inside each test must be kept.
 */
package com.zenrimex.cloud.live;

import static com.zenrimex.cloud.live.LiveRoomSupport.AUDIENCE;
import static com.zenrimex.cloud.live.LiveRoomSupport.AV;
import static com.zenrimex.cloud.live.LiveRoomSupport.BROADCASTER;
import static com.zenrimex.cloud.live.LiveRoomSupport.channel;
import static com.zenrimex.cloud.live.LiveRoomSupport.extra;
import static com.zenrimex.cloud.live.LiveRoomSupport.peerJoins;
import static com.zenrimex.cloud.live.LiveRoomSupport.peerSends;
import static com.zenrimex.cloud.live.LiveRoomSupport.row;
import static com.zenrimex.cloud.live.LiveRoomSupport.selfId;
import static com.zenrimex.cloud.live.LiveRoomSupport.serverSetsState;
import static com.zenrimex.cloud.live.LiveTestSupport.click;
import static com.zenrimex.cloud.live.LiveTestSupport.signedIn;
import static com.zenrimex.cloud.live.LiveTestSupport.startedActivity;
import static com.zenrimex.cloud.live.LiveTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrimex.cloud.live.helper.JCLive;
import com.zenrimex.cloud.live.helper.JCLiveEvent;
import com.zenrimex.cloud.live.helper.JCLiveParticipantKt;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7, 8 and 9 in the live room, beyond what LiveActivityTest covers. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomJobsTest {

    /**
     * Hands teardown to LiveTestSupport.closeAll after each test, pass or fail.
     */
    @After
    public void closeAll() {
        LiveTestSupport.closeAll();
    }

    /** Types the reason into the log dialog and confirms it; returns the toast it shows. */
    private static String uploadLog(LiveSettingActivity settings, String reason) {
        // Tapping the upload-log entry opens an AlertDialog, taken as the latest dialog. The first
        // child of its custom view is the reason field.
        click(settings, R.string.live_upload_log_title);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(reason);
        // Confirming and then idling lets the result toast show before it is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LiveTestSupport.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * As broadcaster of a room with password 1234, with one viewer and one joiner present.
     * Settings show the name and password. Members split into a joiner list and a viewer list, and
     * each row's popup offers the operation that fits that member.
     */
    @Test
    public void broadcasterUsesSettingsAndMembersToInviteStopAndKick() throws Exception {
        MainActivity main = signedIn();
        LiveActivity live = LiveRoomSupport.enterAsBroadcaster(main, "成员房间", "1234");
        peerJoins("v1", "观众", AUDIENCE, 3);
        // State AV plus 0x1000 makes j1 a joiner with a tile beside the broadcaster's. v1, with
        // state 3, gets none.
        peerJoins("j1", "连麦者", AUDIENCE, AV | 0x1000);
        ViewGroup tiles = live.findViewById(R.id.flVideo);
        assertEquals(2, tiles.getChildCount());

        // The settings screen shows the room name and password the room was created with.
        click(live, R.string.live_text_create_setting);
        LiveSettingActivity settings = startedActivity(live, LiveSettingActivity.class);
        assertEquals("成员房间", text(settings.findViewById(R.id.tvRoomNameValue)));
        assertEquals("1234", text(settings.findViewById(R.id.tvRoomPwdValue)));
        // An empty reason is refused with the input-reason toast, while a given reason gives the
        // success toast.
        assertEquals(settings.getString(R.string.live_input_reason), uploadLog(settings, ""));
        assertEquals(settings.getString(R.string.live_upload_success), uploadLog(settings, "卡顿"));

        click(live, R.string.live_member);
        MemberActivity members = startedActivity(live, MemberActivity.class);
        assertEquals(JCLive.Companion.get().getClient().getDisplayName(), text(members.findViewById(R.id.tvBroadcaster)));
        RecyclerView joiners = members.findViewById(R.id.rvJoiner);
        RecyclerView viewers = members.findViewById(R.id.rvViewer);
        // The broadcaster heads the member screen, j1 is listed as a joiner and v1 as a viewer,
        // each list holding one row.
        assertEquals(1, joiners.getAdapter().getItemCount());
        assertEquals(1, viewers.getAdapter().getItemCount());

        // A viewer's popup offers invite and hides the member status icon. Inviting closes it, and
        // the viewer's reject comes back as a tip on the live room.
        row(viewers, 0).performClick();
        PopupActivity operation = startedActivity(members, PopupActivity.class);
        assertEquals(operation.getString(R.string.live_invite), text(operation.findViewById(R.id.btnInvite)));
        assertEquals(View.INVISIBLE, operation.findViewById(R.id.ivMemberStatus).getVisibility());
        click(operation, R.string.live_invite);
        assertTrue(operation.isFinishing());
        peerSends("v1", "reject");
        assertEquals(live.getString(R.string.live_invite_rejected), extra(startedActivity(live, PopupActivity.class), "tip_text"));

        // A joiner's popup offers stop invite with the status icon shown, and stopping closes it.
        row(joiners, 0).performClick();
        operation = startedActivity(members, PopupActivity.class);
        assertEquals(operation.getString(R.string.live_stop_invite), text(operation.findViewById(R.id.btnInvite)));
        assertEquals(View.VISIBLE, operation.findViewById(R.id.ivMemberStatus).getVisibility());
        click(operation, R.string.live_stop_invite);
        assertTrue(operation.isFinishing());
        // Kicking the joiner removes its tile and empties the joiner list.
        row(joiners, 0).performClick();
        click(startedActivity(members, PopupActivity.class), R.string.live_kick);
        assertEquals(1, tiles.getChildCount());
        assertEquals(0, joiners.getAdapter().getItemCount());

        // Rejecting a request closes the popup and leaves the viewer's custom state at 0.
        peerSends("v1", "request_video");
        PopupActivity request = startedActivity(live, PopupActivity.class);
        click(request, R.string.live_reject);
        assertTrue(request.isFinishing());
        assertEquals(0, channel().getParticipant("v1").getCustomState());
        // A tap outside the popup rejects once, on its down and up alike.
        peerSends("v1", "request_video");
        PopupActivity outside = startedActivity(live, PopupActivity.class);
        // Events are recorded only around the two touches, so a FinishDealMessage count of one
        // belongs to the outside tap alone.
        LiveRoomSupport.Events events = LiveRoomSupport.Events.record();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Sends a down then an up at (1, 1), at time 0 with no meta state. The test expects
            // the popup to take this point as outside its content.
            outside.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        // Unregistering before counting keeps later events out of the count.
        EventBus.getDefault().unregister(events);
        assertTrue(outside.isFinishing());
        assertEquals(1, events.seen.stream().filter(e -> e instanceof JCLiveEvent.FinishDealMessage).count());

        // Invited again, the viewer accepts with audio and becomes a joiner with a tile.
        row(viewers, 0).performClick();
        // A fresh invite to the same viewer row. Its accept follows as a message.
        click(startedActivity(members, PopupActivity.class), R.string.live_invite);
        peerSends("v1", "invite_accept_audio");
        assertTrue(JCLiveParticipantKt.isAudioJoiner(channel().getParticipant("v1")));
        assertEquals(2, tiles.getChildCount());
    }

    /**
     * As audience: asks the broadcaster to join with video, gets a reject tip and then an accept
     * tip, and uploads video once the server sets 0x2000. Then it quits, is cut off as an audio
     * joiner by a reject, refuses an invite, and is closed out when the room ends.
     */
    @Test
    public void audienceRequestsHearsTheAnswersQuitsIsStoppedAndSeesTheRoomEnd() throws Exception {
        MainActivity main = signedIn();
        LiveActivity live = LiveRoomSupport.enterAsAudience(main, "room-d");
        peerJoins("host", "主播", BROADCASTER, AV);

        // Without joiner state, the joiner button opens a request popup addressed to the
        // broadcaster.
        click(live, R.string.live_joiner);
        PopupActivity request = startedActivity(live, PopupActivity.class);
        assertEquals("type_request_joiner", extra(request, "type"));
        assertEquals("host", extra(request, "userId"));
        // Choosing video closes the popup, and nothing changes on the channel until the
        // broadcaster answers.
        click(request, R.string.live_video_joiner);
        assertTrue(request.isFinishing());
        // Each answer from the broadcaster shows as a tip. Even the accept does not start
        // uploading, which waits for the server's state 0x2000 below.
        peerSends("host", "request_reject_video");
        assertEquals(live.getString(R.string.live_request_rejected), extra(startedActivity(live, PopupActivity.class), "tip_text"));
        peerSends("host", "request_accept_video");
        assertEquals(live.getString(R.string.live_request_accepted), extra(startedActivity(live, PopupActivity.class), "tip_text"));
        serverSetsState(selfId(), 0x2000);
        assertTrue(channel().getUploadLocalVideo());

        // Now a joiner, the same button offers quitting instead of requesting.
        click(live, R.string.live_joiner);
        PopupActivity quit = startedActivity(live, PopupActivity.class);
        assertEquals("type_quit_joiner", extra(quit, "type"));
        // Quitting clears this user's custom state to 0 and stops the video upload.
        click(quit, R.string.live_stop_invite);
        assertEquals(0, channel().getCustomState());
        assertFalse(channel().getUploadLocalVideo());

        // Made an audio joiner by the server, this user is cut off by a reject message from the
        // broadcaster: state back to 0 and audio upload stopped.
        serverSetsState(selfId(), 0x1000);
        assertTrue(channel().getUploadLocalAudio());
        peerSends("host", "reject");
        assertEquals(0, channel().getCustomState());
        assertFalse(channel().getUploadLocalAudio());

        // Rejecting the broadcaster's invite only closes the popup.
        peerSends("host", "invite");
        PopupActivity invite = startedActivity(live, PopupActivity.class);
        click(invite, R.string.live_reject);
        assertTrue(invite.isFinishing());

        // The room ending with reason 2005 finishes the live room and shows the stopped tip.
        LiveRoomSupport.serverStopsRoom();
        assertTrue(live.isFinishing());
        assertEquals(live.getString(R.string.live_stopped), extra(startedActivity(live, PopupActivity.class), "tip_text"));
    }
}
