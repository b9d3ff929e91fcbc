package com.zenrimex.cloud.live;

import static com.zenrimex.cloud.live.LiveTestSupport.idleUntil;
import static com.zenrimex.cloud.live.LiveTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrimex.cloud.live.data.Data;
import com.zenrimex.cloud.live.data.LiveDataOperation;
import com.zenrimex.cloud.live.helper.JCLiveUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

/** Job 11: network lost and back. Alone in its class, as the network callback is bound to the first app. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobTest {

    @Test
    public void networkLostAndBackShowsTheTipLogsInAgainAndRefreshes() throws Exception {
        MainActivity main = startMain();
        idleUntil(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
        RecyclerView list = main.findViewById(R.id.rvRoomList);
        int rooms = list.getAdapter().getItemCount();
        // A room that the list has not fetched yet.
        LiveDataOperation.Companion.get().createRoom(new Data("net-room", "peer", "主播", "{}", false, "网络测试"));
        idleUntil(() -> "net-room".equals(JCLiveUtils.INSTANCE.getLastCreateChannelId()));
        ConnectivityManager manager = (ConnectivityManager) main.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);

        connectivity.setActiveNetworkInfo(null);
        main.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        LiveTestSupport.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNetTip).getVisibility());

        ShadowToast.reset();
        connectivity.setActiveNetworkInfo(network);
        main.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast())
                && list.getAdapter().getItemCount() == rooms + 1);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tvNetTip).getVisibility());
    }
}
