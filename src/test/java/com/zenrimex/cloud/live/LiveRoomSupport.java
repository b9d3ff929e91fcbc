package com.zenrimex.cloud.live;

import static com.justalk.cloud.lemon.MtcConfConstants.MtcConfContentKey;
import static com.justalk.cloud.lemon.MtcConfConstants.MtcConfDidLeaveNotification;
import static com.justalk.cloud.lemon.MtcConfConstants.MtcConfMessageDidReceiveNotification;
import static com.justalk.cloud.lemon.MtcConfConstants.MtcConfMessageTypeKey;
import static com.justalk.cloud.lemon.MtcConfConstants.MtcConfNumberKey;
import static com.justalk.cloud.lemon.MtcConfConstants.MtcConfReasonKey;
import static com.justalk.cloud.lemon.MtcConfConstants.MtcConfUserUriKey;
import static com.zenrimex.cloud.live.LiveTestSupport.click;
import static com.zenrimex.cloud.live.LiveTestSupport.deliver;
import static com.zenrimex.cloud.live.LiveTestSupport.idleUntil;
import static com.zenrimex.cloud.live.LiveTestSupport.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.justalk.cloud.lemon.MtcConf;
import com.zenrimex.cloud.JCMediaChannel;
import com.zenrimex.cloud.live.data.CustomData;
import com.zenrimex.cloud.live.data.Data;
import com.zenrimex.cloud.live.data.LiveDataOperation;
import com.zenrimex.cloud.live.helper.JCLive;
import com.zenrimex.cloud.live.helper.JCLiveEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/** Steps in the live room: entering it, and what peers and the conference server do there. */
public final class LiveRoomSupport {
    /**
     * Custom roles for peerJoins, which ORs them with 7 into the peer's role.
     */
    static final int BROADCASTER = 0x1000;
    static final int AUDIENCE = 0x2000;
    /** Engine state bits of a peer sending audio and video. */
    static final int AV = 3 | 4 | 8;

    private LiveRoomSupport() {
    }

    /** The app's events from registration on, for what leaves no trace on screen. */
    public static final class Events {
        /**
         * Copy-on-write, as EventBus delivers on the posting thread while the test thread reads
         * the list.
         */
        final List<Object> seen = new CopyOnWriteArrayList<>();

        static Events record() {
            Events events = new Events();
            // Stays registered until unregistered; callers that do not unregister keep collecting
            // into it.
            EventBus.getDefault().register(events);
            return events;
        }

        @Subscribe
        public void onEvent(JCLiveEvent event) {
            // The wrapped event is stored, so last and filters match on its own type.
            seen.add(event.getEvent());
        }

        <T> T last(Class<T> type) {
            // Keeps the last match, so the newest event of that type wins; null if none came.
            T found = null;
            for (Object event : seen) {
                found = type.isInstance(event) ? type.cast(event) : found;
            }
            return found;
        }
    }

    static JCMediaChannel channel() {
        return JCLive.Companion.get().getMediaChannel();
    }

    static String selfId() {
        return JCLive.Companion.get().getClient().getUserId();
    }

    /** Creates a room through CreateActivity and returns the live room that opens. */
    static LiveActivity enterAsBroadcaster(MainActivity main, String title, String password) throws Exception {
        click(main, R.string.live_create_room);
        CreateActivity create = startedActivity(main, CreateActivity.class);
        ((EditText) create.findViewById(R.id.etRoomName)).setText(title);
        ((EditText) create.findViewById(R.id.etRoomPwd)).setText(password);
        click(create, R.string.live_start);
        idleUntil(create::isFinishing);
        return startedActivity(main, LiveActivity.class);
    }

    /** Puts a room on the room service through the app's own create call, and waits for the answer. */
    static void putRoom(String channelId, String creatorId, String creatorName, String password, String title)
            throws Exception {
        Events events = Events.record();
        // The password goes into the custom data, and the password flag is set only when it is not
        // empty.
        String customData = new Gson().toJson(new CustomData("24", "1350", "1", password));
        LiveDataOperation.Companion.get().createRoom(
                new Data(channelId, creatorId, creatorName, customData, !password.isEmpty(), title));
        idleUntil(() -> events.last(JCLiveEvent.CreateRoom.class) != null);
        // Unregistered once the answer is in, so this recorder does not keep collecting events.
        EventBus.getDefault().unregister(events);
    }

    /** Puts another user's room on the room service and waits until MainActivity lists it. */
    static Data listRoom(MainActivity main, String channelId, String password) throws Exception {
        putRoom(channelId, "host", "主播", password, "房间" + channelId);
        // Refreshes through the icon's handler, so the list reloads from the room service.
        main.onRefresh(main.findViewById(R.id.ivRefresh));
        idleUntil(() -> main.getMRoomList().stream().anyMatch(d -> d.getChannelId().equals(channelId)));
        // Returns the listed instance, so later contains checks on getMRoomList find it.
        return main.getMRoomList().stream().filter(d -> d.getChannelId().equals(channelId)).findFirst().get();
    }

    /** Joins another user's room from the list, as audience, and returns the live room. */
    static LiveActivity enterAsAudience(MainActivity main, String channelId) throws Exception {
        // With an empty password the join opens no password popup.
        main.onJoin(listRoom(main, channelId, ""));
        idleUntil(() -> channel().getState() == 2);
        return startedActivity(main, LiveActivity.class);
    }

    /** A peer joins the room, through the conference server, which reports it. */
    static void peerJoins(String userId, String name, int customRole, int state) {
        // The "user:" prefix must match the one in peerSends and serverSetsState so the same
        // member is meant.
        MtcConf.peerJoins(channel().getChannelNumber(), "user:" + userId, name, 7 | customRole, state);
        LiveTestSupport.idle();
    }

    /** A peer's in-room message of that type reaches this user, as the engine reports it. */
    static void peerSends(String userId, String type) throws Exception {
        // Type and sender travel as JSON inside the message type field; a sender equal to selfId
        // is ignored by the room.
        String typeJson = new JSONObject().put("MESSAGE_TYPE", type).put("MESSAGE_SENDER", userId).toString();
        deliver(MtcConfMessageDidReceiveNotification, 0, new JSONObject()
                .put(MtcConfNumberKey, channel().getChannelNumber()).put(MtcConfUserUriKey, "user:" + userId)
                .put(MtcConfMessageTypeKey, typeJson).put(MtcConfContentKey, "{}").toString());
    }

    /**
     * The conference server sets a member's custom state, in the stand-in, which holds its record of this user:
     * a delivered change would leave that record stale, and the stand-in's next answer would undo it.
     */
    static void serverSetsState(String userId, int customState) {
        MtcConf.Mtc_ConfSetState(channel().getConfId(), "user:" + userId, 0xF000, customState);
        LiveTestSupport.idle();
    }

    /** The broadcaster ends the room, as the engine reports it to the audience (2005: the room ended). */
    static void serverStopsRoom() throws Exception {
        deliver(MtcConfDidLeaveNotification, 0, new JSONObject()
                .put(MtcConfNumberKey, channel().getChannelNumber()).put(MtcConfReasonKey, 2005).toString());
    }

    /** Checks a video tile: the name it shows, and whether it renders video under the name. */
    static void assertTile(View tile, String name, boolean video) {
        ViewGroup layout = (ViewGroup) tile;
        assertEquals(name, LiveTestSupport.text(layout.findViewById(R.id.txtInfo)));
        // A tile holds its name view, plus one video view while it renders video.
        assertEquals(video ? 2 : 1, layout.getChildCount());
    }

    /** The row of a list, laid out so that it can be tapped. */
    static View row(RecyclerView list, int position) {
        // Exact 1000 by 2000 bounds create the rows; a smaller height could leave the asked
        // position unbound and fail the assert.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        assertTrue(list.getChildCount() > position);
        return list.getChildAt(position);
    }

    /** Whether the last activity started is a popup not yet opened. */
    static boolean popupStarted(Activity from) {
        // Peek leaves the intent in place, so a later startedActivity still finds it.
        Intent next = shadowOf(from).peekNextStartedActivity();
        return next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(PopupActivity.class.getName());
    }

    static String extra(PopupActivity popup, String key) {
        return popup.getIntent().getStringExtra(key);
    }
}
