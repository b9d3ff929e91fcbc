/*
 * Drives the audience's join path in one Robolectric test. A password room is put on the list and
 * joined through MainActivity.onJoin, which opens a PopupActivity asking for the password. The
 * test checks the tip that each failure starts from MainActivity, and the LiveActivity that a good
 * join starts. Every step shares one signed-in MainActivity, its room list and the single media
 * channel, so the order matters. The network is switched back on before the later joins, and the
 * channel is left before the room is stopped and listed again.
 */
package com.zenrimex.cloud.live;

import static com.zenrimex.cloud.live.LiveRoomSupport.channel;
import static com.zenrimex.cloud.live.LiveTestSupport.click;
import static com.zenrimex.cloud.live.LiveTestSupport.idleUntil;
import static com.zenrimex.cloud.live.LiveTestSupport.setNetwork;
import static com.zenrimex.cloud.live.LiveTestSupport.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zenrimex.cloud.live.data.Data;
import com.zenrimex.cloud.live.data.LiveDataOperation;
import com.zenrimex.cloud.live.helper.JCLive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: join a room as audience. One test, as the network callback is bound to the first app. */
@RunWith(RobolectricTestRunner.class)
public class AudienceJoinJobTest {

    /**
     * Hands teardown to LiveTestSupport.closeAll after the test, which JUnit does whether the test
     * passed or failed.
     */
    @After
    public void closeAll() {
        LiveTestSupport.closeAll();
    }

    /**
     * Opens the password popup by joining room from the list, types password and taps join. It
     * returns the popup so the caller can check whether it showed the error tip or finished.
     */
    private static PopupActivity enterPassword(MainActivity main, Data room, String password) throws Exception {
        main.onJoin(room);
        PopupActivity popup = startedActivity(main, PopupActivity.class);
        ((EditText) popup.findViewById(R.id.etPwd)).setText(password);
        click(popup, R.string.live_join);
        return popup;
    }

    /**
     * Takes the next activity main started, consuming it, and checks that it is the tip popup
     * carrying the text of tip. It fails with a NullPointerException if nothing was started.
     */
    private static void assertTip(MainActivity main, int tip) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("type_tip", intent.getStringExtra("type"));
        assertEquals(main.getString(tip), intent.getStringExtra("tip_text"));
    }

    @Test
    public void passwordIsCheckedAndJoinFailuresShowTheirTips() throws Exception {
        MainActivity main = LiveTestSupport.signedIn();
        Data room = LiveRoomSupport.listRoom(main, "pwd-room", "8888");
        // Both the empty password and a wrong one show the error tip on the popup. Cancel
        // dismisses it before the next try.
        for (String wrong : new String[]{"", "1111"}) {
            PopupActivity popup = enterPassword(main, room, wrong);
            assertEquals(View.VISIBLE, popup.findViewById(R.id.tvPwdErrorTip).getVisibility());
            click(popup, R.string.live_cancel);
        }

        // With the network reported off, even the right password finishes the popup, and the
        // network tip follows.
        setNetwork(main, false);
        assertTrue(enterPassword(main, room, "8888").isFinishing());
        assertTip(main, R.string.live_net_wrong);
        setNetwork(main, true);

        // A reason that nothing here produces, as the channel reports it to the app.
        JCLive.Companion.get().onJoin(false, 4, room.getChannelId());
        // Idling lets the app handle the failure before the tip intent is read.
        LiveTestSupport.idle();
        assertTip(main, R.string.live_join_fail);

        // With the network on, the right password joins. The test waits for channel state 2, the
        // same state enterAsAudience waits for, and the next activity started is LiveActivity.
        enterPassword(main, room, "8888");
        idleUntil(() -> channel().getState() == 2);
        assertEquals(LiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        channel().leave();

        // The room is listed again with another password than it runs with: the server refuses it (11).
        LiveDataOperation.Companion.get().stopRoom(room.getChannelId());
        // Waits until the stopped room has dropped off the main list. Otherwise listRoom, which
        // matches by channel id alone, could return the old Data at once.
        idleUntil(() -> !main.getMRoomList().contains(room));
        enterPassword(main, LiveRoomSupport.listRoom(main, room.getChannelId(), "9999"), "9999");
        assertTip(main, R.string.live_pwd_wrong);

        // A stale listing of a room that this client created and closed: the server says it ended (9).
        LiveActivity live = LiveRoomSupport.enterAsBroadcaster(main, "关闭的房间", "");
        // Reads the room data of the room just created before it is closed, so it can be joined
        // later as a stale listing.
        Data closed = UIHelper.INSTANCE.getRoomData();
        live.onBackPressed();
        click(startedActivity(live, PopupActivity.class), R.string.live_close);
        // State 0 is the channel after closing, so the join below targets a room that has ended.
        idleUntil(() -> channel().getState() == 0);
        main.onJoin(closed);
        LiveTestSupport.idle();
        assertTip(main, R.string.live_refresh);
    }
}
