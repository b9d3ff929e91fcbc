package com.zenrimex.cloud.live;

import static com.zenrimex.cloud.live.LiveTestSupport.click;
import static com.zenrimex.cloud.live.LiveTestSupport.idleUntil;
import static com.zenrimex.cloud.live.LiveTestSupport.startMain;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.zenrimex.cloud.JCClient;
import com.zenrimex.cloud.live.data.CustomData;
import com.zenrimex.cloud.live.data.Data;
import com.zenrimex.cloud.live.data.LiveDataOperation;
import com.zenrimex.cloud.live.helper.JCLive;
import com.zenrimex.cloud.live.helper.JCLiveConstants;
import com.zenrimex.cloud.live.helper.JCLiveUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 8 and jobs 2, 3 and 6: the room list against the room service. Methods run by name, so the
 * offline test runs first: the network callback is bound to the first app of the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomListJobsTest {

    private static final String SETTINGS = new Gson().toJson(new CustomData("24", "1350", "1", ""));

    private final List<Object> screens = new ArrayList<>();
    private MainActivity main;

    @After
    public void closeScreens() {
        // Robolectric destroys no activity: the next test must not hear this one's screens or channel.
        for (Object screen : screens) {
            EventBus.getDefault().unregister(screen);
        }
        JCLive.Companion.get().getMediaChannel().leave();
        LiveTestSupport.idle();
    }

    @Test
    public void offlineRefreshShowsTheTipAndSendsNoRequest() throws Exception {
        signIn();
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        LiveTestSupport.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNetTip).getVisibility());

        RequestQueue queue = ReflectionHelpers.getField(LiveDataOperation.Companion.get(), "mRequestQueue");
        List<Request<?>> sent = new ArrayList<>();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                sent.add(request);
            }
        };
        queue.addRequestEventListener(listener);
        click(main, R.string.live_refresh_text);
        queue.removeRequestEventListener(listener);
        assertEquals(main.getString(R.string.live_no_net), ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());

        // Back online for the later tests, whose apps the network callback does not hear.
        ShadowToast.reset();
        shadowOf(manager).setActiveNetworkInfo(network);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void roomsCreatedAreListedWithTitleOwnerAndLock() throws Exception {
        signIn();
        // Another user's room without a password, made through the app's own create call.
        LiveDataOperation.Companion.get().createRoom(new Data("open-room", "peer", "路人", SETTINGS, false, "公开房间"));
        idleUntil(() -> "open-room".equals(JCLiveUtils.INSTANCE.getLastCreateChannelId()));

        click(main, R.string.live_create_room);
        CreateActivity create = startedActivity(main, CreateActivity.class);
        screens.add(create);
        click(create, R.string.live_start);
        assertEquals(create.getString(R.string.live_no_blank), text(create.findViewById(R.id.tvErrorTip)));
        ((EditText) create.findViewById(R.id.etRoomName)).setText(" 夜场 ");
        ((EditText) create.findViewById(R.id.etRoomPwd)).setText("123");
        click(create, R.string.live_start);
        idleUntil(create::isFinishing);
        assertEquals(JCLiveConstants.INSTANCE.getROLE_BROASCASTER(), JCLive.Companion.get().getMediaChannel().getCustomRole());
        assertEquals(LiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Refresh queries the list again.
        String me = text(main.findViewById(R.id.tvUserName));
        click(main, R.string.live_refresh_text);
        idleUntil(() -> rows().contains("公开房间 路人 open") && rows().contains("夜场 " + me + " lock"));
    }

    @Test
    public void ownLastRoomIsOfferedOthersAreStoppedAndStoppedRoomsLeaveTheList() throws Exception {
        signIn();
        createOwnRoom("旧房间");
        createOwnRoom("上次的房间");
        shadowOf(main).clearNextStartedActivities();
        click(main, R.string.live_refresh_text);
        // The other own room is stopped on the service, and the list refreshed after that lacks it.
        idleUntil(() -> titles().contains("上次的房间") && !titles().contains("旧房间"));
        PopupActivity offer = startedActivity(main, PopupActivity.class);
        assertEquals(main.getString(R.string.live_continue, "上次的房间"),
                text(offer.findViewById(R.id.tvContinueBroadcastTip)));
        click(offer, R.string.live_cancel);
        idleUntil(() -> !titles().contains("上次的房间"));

        createOwnRoom("继续的房间");
        shadowOf(main).clearNextStartedActivities();
        click(main, R.string.live_refresh_text);
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        click(startedActivity(main, PopupActivity.class), R.string.live_continue_ok);
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(JCLiveConstants.INSTANCE.getROLE_BROASCASTER(), JCLive.Companion.get().getMediaChannel().getCustomRole());
    }

    private void signIn() throws Exception {
        main = startMain();
        screens.add(main);
        idleUntil(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A room of the signed-in user, as an earlier create of theirs left it on the service. */
    private void createOwnRoom(String title) throws Exception {
        JCClient client = JCLive.Companion.get().getClient();
        String id = UUID.randomUUID().toString();
        LiveDataOperation.Companion.get().createRoom(
                new Data(id, client.getUserId(), client.getDisplayName(), SETTINGS, false, title));
        idleUntil(() -> id.equals(JCLiveUtils.INSTANCE.getLastCreateChannelId()));
    }

    /** Title, owner and lock of each row that the room list shows. */
    private List<String> rows() {
        RecyclerView list = main.findViewById(R.id.rvRoomList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int lock = shadowOf(((ImageView) row.findViewById(R.id.ivLock)).getDrawable()).getCreatedFromResId();
            rows.add(text(row.findViewById(R.id.tvRoomId)) + " " + text(row.findViewById(R.id.tvRoomOwner))
                    + (lock == R.mipmap.ic_home_lock ? " lock" : " open"));
        }
        return rows;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (String row : rows()) {
            titles.add(row.substring(0, row.indexOf(' ')));
        }
        return titles;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
