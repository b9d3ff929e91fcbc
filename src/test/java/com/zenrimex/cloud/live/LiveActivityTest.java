/*
 * Covers the live room screen for both roles. Each test signs in, enters a room through
 * LiveRoomSupport, then has peers join and send in-room messages as the engine would report them.
 * It checks the tiles in flVideo, the PopupActivity intents started, and the channel's participant
 * and upload state. Events records what the app posts on the EventBus, so results with no visible
 * trace, such as stopping a room or refreshing the list, can be checked. Both tests end by leaving
 * through the back button and waiting for channel state 0.
 */
package com.zenrimex.cloud.live;

import static com.zenrimex.cloud.live.LiveRoomSupport.AUDIENCE;
import static com.zenrimex.cloud.live.LiveRoomSupport.AV;
import static com.zenrimex.cloud.live.LiveRoomSupport.BROADCASTER;
import static com.zenrimex.cloud.live.LiveRoomSupport.assertTile;
import static com.zenrimex.cloud.live.LiveRoomSupport.channel;
import static com.zenrimex.cloud.live.LiveRoomSupport.extra;
import static com.zenrimex.cloud.live.LiveRoomSupport.peerJoins;
import static com.zenrimex.cloud.live.LiveRoomSupport.peerSends;
import static com.zenrimex.cloud.live.LiveRoomSupport.selfId;
import static com.zenrimex.cloud.live.LiveRoomSupport.serverSetsState;
import static com.zenrimex.cloud.live.LiveTestSupport.click;
import static com.zenrimex.cloud.live.LiveTestSupport.idleUntil;
import static com.zenrimex.cloud.live.LiveTestSupport.signedIn;
import static com.zenrimex.cloud.live.LiveTestSupport.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.zenrimex.cloud.live.helper.JCLive;
import com.zenrimex.cloud.live.helper.JCLiveEvent;
import com.zenrimex.cloud.live.helper.JCLiveParticipantKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 7: the live room, as broadcaster and as audience. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    /**
     * Hands teardown to LiveTestSupport.closeAll after each test, pass or fail.
     */
    @After
    public void closeAll() {
        LiveTestSupport.closeAll();
    }

    /**
     * As broadcaster: one own tile with video on entry, and no tile for audience members. Requests
     * are answered one popup at a time, accepting audio adds a tile without video, and closing the
     * room stops it with response code 0.
     */
    @Test
    public void broadcasterSeesOwnCameraTakesRequestsOneAtATimeAndClosesTheRoom() throws Exception {
        MainActivity main = signedIn();
        LiveActivity live = LiveRoomSupport.enterAsBroadcaster(main, "主播的房间", "");
        LiveRoomSupport.Events events = LiveRoomSupport.Events.record();
        ViewGroup tiles = live.findViewById(R.id.flVideo);
        // Before anyone joins, only the broadcaster's own camera tile exists. It shows the
        // client's display name and carries video.
        assertEquals(1, tiles.getChildCount());
        assertTile(tiles.getChildAt(0), JCLive.Companion.get().getClient().getDisplayName(), true);

        // Peers with the audience role and state 3 get no tile, as the count below stays at one.
        peerJoins("p1", "观众一", AUDIENCE, 3);
        peerJoins("p2", "观众二", AUDIENCE, 3);
        assertEquals(1, tiles.getChildCount());
        // A message from oneself is ignored.
        peerSends(selfId(), "request_audio");
        assertFalse(LiveRoomSupport.popupStarted(live));
        // Two requests arrive, but only the first opens a popup. The second waits, so no further
        // popup is started until the first is answered.
        peerSends("p1", "request_audio");
        peerSends("p2", "request_video");
        PopupActivity request = startedActivity(live, PopupActivity.class);
        assertEquals("type_request_receive", extra(request, "type"));
        assertEquals("p1", extra(request, "userId"));
        assertEquals("观众一", extra(request, "displayName"));
        assertFalse(LiveRoomSupport.popupStarted(live));

        // Accepting makes p1 an audio joiner while its role stays audience. It adds a tile with
        // the name only, one child, as audio brings no video view. The queued request from p2 then
        // starts, marked as video.
        click(request, R.string.live_accept);
        assertTrue(JCLiveParticipantKt.isAudioJoiner(channel().getParticipant("p1")));
        assertEquals(AUDIENCE, channel().getParticipant("p1").getCustomRole());
        assertEquals(2, tiles.getChildCount());
        assertTile(tiles.getChildAt(1), "观众一", false);
        Intent next = shadowOf(live).getNextStartedActivity();
        assertEquals("p2", next.getStringExtra("userId"));
        assertTrue(next.getBooleanExtra("isVideo", false));

        // Back, as broadcaster, asks to close the room rather than leaving at once.
        live.onBackPressed();
        PopupActivity close = startedActivity(live, PopupActivity.class);
        assertEquals("type_broadcaster_close", extra(close, "type"));
        click(close, R.string.live_close);
        // Waits until the activity is finishing and a StopRoom event has been recorded. The test
        // expects code 0 in its response.
        idleUntil(() -> live.isFinishing() && events.last(JCLiveEvent.StopRoom.class) != null);
        assertEquals(0, events.last(JCLiveEvent.StopRoom.class).getResponse().getCode());
        // The own camera tile let its video go.
        assertEquals(1, ((ViewGroup) tiles.getChildAt(0)).getChildCount());
        assertEquals(0, channel().getState());
    }

    /**
     * As audience: no tile until the broadcaster joins. An invite is answered with audio but takes
     * effect only when the server sets state 0x1000. Leaving refreshes the room list.
     */
    @Test
    public void audienceSeesTheBroadcasterJoinBecomesAnAudioJoinerByInviteAndLeaves() throws Exception {
        MainActivity main = signedIn();
        LiveActivity live = LiveRoomSupport.enterAsAudience(main, "room-b");
        LiveRoomSupport.Events events = LiveRoomSupport.Events.record();
        ViewGroup tiles = live.findViewById(R.id.flVideo);
        // An audience member starts with no tile of its own.
        assertEquals(0, tiles.getChildCount());
        // The audience's top bar fits the screen, its close button too.
        View close = live.findViewById(R.id.btnClose);
        assertTrue(close.getWidth() > 0 && close.getRight() <= ((View) close.getParent()).getWidth());
        // The broadcaster joining with AV state gets a tile with video.
        peerJoins("host", "主播", BROADCASTER, AV);
        assertEquals(1, tiles.getChildCount());
        assertTile(tiles.getChildAt(0), "主播", true);
        // The tile asked for the peer's video at its size.
        assertNotEquals(0, channel().getParticipant("host").getPictureSize());

        peerSends("host", "invite");
        PopupActivity invite = startedActivity(live, PopupActivity.class);
        assertEquals("type_invite_broadcaster_to_audience", extra(invite, "type"));
        assertEquals("host", extra(invite, "userId"));
        // Choosing audio joiner only answers the invite and closes the popup. The upload state
        // changes below, once the server sets the state.
        click(invite, R.string.live_audio_joiner);
        assertTrue(invite.isFinishing());
        // The broadcaster, told of the acceptance, makes this user an audio joiner.
        serverSetsState(selfId(), 0x1000);
        // With state 0x1000 the channel uploads audio but not video, and a second tile appears for
        // this user.
        assertTrue(channel().getUploadLocalAudio());
        assertFalse(channel().getUploadLocalVideo());
        assertEquals(2, tiles.getChildCount());

        // Back, as audience, asks to leave rather than to close the room.
        live.onBackPressed();
        PopupActivity leave = startedActivity(live, PopupActivity.class);
        assertEquals("type_leave_room", extra(leave, "type"));
        click(leave, R.string.live_leave);
        // Leaving finishes the live room, and the recorded QueryRooms and Refresh events show the
        // list being reloaded. MainActivity itself stays open.
        idleUntil(() -> live.isFinishing() && events.last(JCLiveEvent.QueryRooms.class) != null);
        assertTrue(events.last(JCLiveEvent.Refresh.class) != null);
        assertFalse(main.isFinishing());
        assertEquals(0, channel().getState());
    }
}
