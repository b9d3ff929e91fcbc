/*
 * Two tests drive the room list against the room service that signedIn starts. The first creates a
 * room through CreateActivity, checking the blank-name tip and the failed-create tip, then
 * refreshes and reads each row's title, owner and lock. The second puts rooms owned by the
 * signed-in user on the service. It checks that the one created last is offered in PopupActivity
 * while the older one leaves the list, that cancel removes the offered room, and that continue
 * opens LiveActivity as broadcaster. rows turns the attached rows into "title owner lock|open"
 * strings, and titles keeps their first word.
 */
package com.zenrimex.cloud.live;

import static com.zenrimex.cloud.live.LiveTestSupport.click;
import static com.zenrimex.cloud.live.LiveTestSupport.idleUntil;
import static com.zenrimex.cloud.live.LiveTestSupport.signedIn;
import static com.zenrimex.cloud.live.LiveTestSupport.startedActivity;
import static com.zenrimex.cloud.live.LiveTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrimex.cloud.JCClient;
import com.zenrimex.cloud.live.helper.JCLive;
import com.zenrimex.cloud.live.helper.JCLiveConstants;
import com.zenrimex.cloud.live.helper.JCLiveEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 8 and jobs 2, 3 and 6: the room list against the room service. */
@RunWith(RobolectricTestRunner.class)
public class RoomListJobsTest {

    /**
     * Kept in a field because rows and titles read the list from it.
     */
    private MainActivity main;

    @After
    public void closeAll() {
        LiveTestSupport.closeAll();
    }

    @Test
    public void roomsCreatedAreListedWithTitleOwnerAndLock() throws Exception {
        main = signedIn();
        // Another user's room without a password, made through the app's own create call.
        LiveRoomSupport.putRoom("open-room", "peer", "路人", "", "公开房间");

        click(main, R.string.live_create_room);
        CreateActivity create = startedActivity(main, CreateActivity.class);
        // With the name field still empty, start only shows the blank-name tip and sends no
        // create.
        click(create, R.string.live_start);
        assertEquals(create.getString(R.string.live_no_blank), text(create.findViewById(R.id.tvErrorTip)));
        // A create that fails gives the form back with the error tip.
        EventBus.getDefault().post(new JCLiveEvent(new JCLiveEvent.CreateRoom(false, null)));
        assertEquals(create.getString(R.string.live_join_error), text(create.findViewById(R.id.tvErrorTip)));
        ((EditText) create.findViewById(R.id.etRoomName)).setText(" 夜场 ");
        ((EditText) create.findViewById(R.id.etRoomPwd)).setText("123");
        // The name is typed with spaces around it and a password is set, so the row checked below
        // tests both trimming and the lock icon.
        click(create, R.string.live_start);
        // The create reply comes from another thread, so the test polls until the form finishes
        // instead of idling once.
        idleUntil(create::isFinishing);
        // The creator joins the media channel in the broadcaster role.
        assertEquals(JCLiveConstants.INSTANCE.getROLE_BROASCASTER(), JCLive.Companion.get().getMediaChannel().getCustomRole());
        assertEquals(LiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Refresh queries the list again.
        String me = text(main.findViewById(R.id.tvUserName));
        click(main, R.string.live_refresh_text);
        // While the query runs, another refresh sends none and the icon stays off.
        main.onRefresh(main.findViewById(R.id.ivRefresh));
        assertFalse(main.findViewById(R.id.ivRefresh).isClickable());
        // The expected row "夜场 <me> lock" matches only if the title was trimmed of the typed
        // spaces; the other user's room has no password, so it shows as open.
        idleUntil(() -> rows().contains("公开房间 路人 open") && rows().contains("夜场 " + me + " lock"));
    }

    @Test
    public void ownLastRoomIsOfferedOthersAreStoppedAndStoppedRoomsLeaveTheList() throws Exception {
        main = signedIn();
        createOwnRoom("旧房间");
        createOwnRoom("上次的房间");
        // Clears what earlier steps started, so the next started activity is the one this refresh
        // starts.
        shadowOf(main).clearNextStartedActivities();
        click(main, R.string.live_refresh_text);
        // The other own room is stopped on the service, and the list refreshed after that lacks it.
        idleUntil(() -> titles().contains("上次的房间") && !titles().contains("旧房间"));
        // startedActivity fails unless the next started intent names PopupActivity, so this also
        // checks that the offer was made.
        PopupActivity offer = startedActivity(main, PopupActivity.class);
        assertEquals(main.getString(R.string.live_continue, "上次的房间"),
                text(offer.findViewById(R.id.tvContinueBroadcastTip)));
        click(offer, R.string.live_cancel);
        // After cancel, the offered room must also drop out of the list.
        idleUntil(() -> !titles().contains("上次的房间"));

        createOwnRoom("继续的房间");
        shadowOf(main).clearNextStartedActivities();
        click(main, R.string.live_refresh_text);
        // The popup is started only once the refresh reply arrives from another thread, so the
        // test waits for it before building it.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        click(startedActivity(main, PopupActivity.class), R.string.live_continue_ok);
        // A second wait, this time for the LiveActivity start that the continue choice triggers.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(JCLiveConstants.INSTANCE.getROLE_BROASCASTER(), JCLive.Companion.get().getMediaChannel().getCustomRole());
    }

    /** A room of the signed-in user, as an earlier create of theirs left it on the service. */
    private static void createOwnRoom(String title) throws Exception {
        JCClient client = JCLive.Companion.get().getClient();
        // A random id makes each call a distinct room. Owner id and name come from the signed-in
        // client, so the app sees the room as its own.
        LiveRoomSupport.putRoom(UUID.randomUUID().toString(), client.getUserId(), client.getDisplayName(), "", title);
    }

    /** Title, owner and lock of each row that the room list shows. */
    private List<String> rows() {
        RecyclerView list = main.findViewById(R.id.rvRoomList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The lock is judged by the resource id the icon drawable was built from; any icon
            // other than ic_home_lock counts as open.
            int lock = shadowOf(((ImageView) row.findViewById(R.id.ivLock)).getDrawable()).getCreatedFromResId();
            rows.add(text(row.findViewById(R.id.tvRoomId)) + " " + text(row.findViewById(R.id.tvRoomOwner))
                    + (lock == R.mipmap.ic_home_lock ? " lock" : " open"));
        }
        return rows;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (String row : rows()) {
            // Keeps the text up to the first space, which is the title as long as the title has no
            // space; every row has one, because rows joins its parts with spaces.
            titles.add(row.substring(0, row.indexOf(' ')));
        }
        return titles;
    }
}
