package com.zenrimex.cloud.live;

import static com.zenrimex.cloud.live.LiveTestSupport.click;
import static com.zenrimex.cloud.live.LiveTestSupport.idleUntil;
import static com.zenrimex.cloud.live.LiveTestSupport.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.zenrimex.cloud.live.data.Data;
import com.zenrimex.cloud.live.helper.JCLive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Job 5: join a room as audience. One test, as the network callback is bound to the first app. */
@RunWith(RobolectricTestRunner.class)
public class AudienceJoinJobTest {

    @After
    public void closeAll() {
        LiveTestSupport.closeAll();
    }

    private static PopupActivity enterPassword(MainActivity main, Data room, String password) throws Exception {
        main.onJoin(room);
        PopupActivity popup = startedActivity(main, PopupActivity.class);
        ((EditText) popup.findViewById(R.id.etPwd)).setText(password);
        click(popup, R.string.live_join);
        return popup;
    }

    private static void assertTip(MainActivity main, int tip) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("type_tip", intent.getStringExtra("type"));
        assertEquals(main.getString(tip), intent.getStringExtra("tip_text"));
    }

    @Test
    public void passwordIsCheckedAndJoinFailuresShowTheirTips() throws Exception {
        MainActivity main = LiveRoomSupport.signedIn();
        Data room = LiveRoomSupport.listRoom(main, "pwd-room", "8888");
        for (String wrong : new String[]{"", "1111"}) {
            PopupActivity popup = enterPassword(main, room, wrong);
            assertEquals(View.VISIBLE, popup.findViewById(R.id.tvPwdErrorTip).getVisibility());
            click(popup, R.string.live_cancel);
        }

        ConnectivityManager manager = (ConnectivityManager) main.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        connectivity.setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        LiveTestSupport.idle();
        assertTrue(enterPassword(main, room, "8888").isFinishing());
        assertTip(main, R.string.live_net_wrong);
        connectivity.setActiveNetworkInfo(network);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        LiveTestSupport.idle();

        // Failures the conference server answers with, as the channel reports them to the app.
        int[][] failures = {{9, R.string.live_refresh}, {11, R.string.live_pwd_wrong}, {4, R.string.live_join_fail}};
        for (int[] failure : failures) {
            JCLive.Companion.get().onJoin(false, failure[0], room.getChannelId());
            LiveTestSupport.idle();
            assertTip(main, failure[1]);
        }

        enterPassword(main, room, "8888");
        idleUntil(() -> LiveRoomSupport.channel().getState() == 2);
        assertEquals(LiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
