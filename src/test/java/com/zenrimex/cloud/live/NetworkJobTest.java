/*
 * Signs in, then puts a room on the service that the list has not fetched yet. It then takes the
 * network away and checks three things: the tip is visible, a refresh click gives the no-network
 * toast, and no request reaches the Volley queue. It then gives the network back and waits for a
 * fresh login toast and a list one room longer. Last, it checks that the tip is hidden again.
 */
package com.zenrimex.cloud.live;

import static com.zenrimex.cloud.live.LiveTestSupport.click;
import static com.zenrimex.cloud.live.LiveTestSupport.idleUntil;
import static com.zenrimex.cloud.live.LiveTestSupport.setNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.zenrimex.cloud.live.data.LiveDataOperation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 11: network lost and back. Alone in its class, as the network callback is bound to the first app. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobTest {

    @Test
    public void networkLostAndBackShowsTheTipLogsInAgainAndRefreshes() throws Exception {
        MainActivity main = LiveTestSupport.signedIn();
        RecyclerView list = main.findViewById(R.id.rvRoomList);
        // The count taken before the extra room is put; after reconnecting the list must hold
        // rooms + 1 (3 becomes 4), which only a new fetch can give.
        int rooms = list.getAdapter().getItemCount();
        // A room that the list has not fetched yet.
        LiveRoomSupport.putRoom("net-room", "peer", "主播", "", "网络测试");

        setNetwork(main, false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNetTip).getVisibility());
        // A refresh without network sends no request.
        RequestQueue queue = ReflectionHelpers.getField(LiveDataOperation.Companion.get(), "mRequestQueue");
        List<Request<?>> sent = new ArrayList<>();
        queue.addRequestEventListener((request, event) -> sent.add(request));
        click(main, R.string.live_refresh_text);
        assertEquals(main.getString(R.string.live_no_net), ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());

        // Clearing the toasts makes sure the login toast awaited below comes from the login after
        // reconnecting, not from the first sign-in.
        ShadowToast.reset();
        setNetwork(main, true);
        idleUntil(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast())
                && list.getAdapter().getItemCount() == rooms + 1);
        // The tip is expected as INVISIBLE, not GONE, once the network is back.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tvNetTip).getVisibility());
    }
}
