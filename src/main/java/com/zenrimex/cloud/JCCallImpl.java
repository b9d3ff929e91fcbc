/*
 * Tracks the calls of one logged-in client: it keeps a list of call items, turns API requests into
 * engine requests, and turns engine notifications back into item state changes and listener
 * callbacks. Outgoing calls are created in call() and added at once. Incoming calls arrive through
 * onNotify, wait briefly in a cache, and are then accepted or rejected in dealCallAdd. Every end
 * of a call, whether from term, a remote hang-up, a rejection or logout, goes through
 * notifyCallItemRemove, which settles the final state, picks a new active call and releases media
 * once the list is empty. becomeActive gives one item focus and puts the previous one on hold, and
 * hold and audio-answer commands travel to the peer as small JSON messages.
 */
package com.zenrimex.cloud;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to three sources: engine notifications (onNotify), client login state (onLogin,
 * onLogout, onClientStateChange) and media device events (camera and audio route changes). The
 * constructor makes all three registrations and destroyObj undoes them.
 */
class JCCallImpl extends JCCall implements MtcEngine.MtcNotifyListener,
        JCClientCallback, JCMediaDeviceCallback {

    /**
     * Keys and values of the JSON payload exchanged with the peer over callMessage.
     * sendHoldCommand and sendAudioAnswerCommand build it, and dealMessage reads it back when a
     * message arrives on tunnel 0. This class reads the interrupt command but does not send it.
     */
    private static final String COMMANDKEY = "CommandKey";
    private static final String COMMAND_HOLD = "CommandType_Hold";
    private static final String COMMAND_HOLDKEY = "CommandType_HoldKey";
    private static final String COMMAND_AUDIO_ANSWER = "CommandType_AudioAnswer";
    private static final String COMMAND_AUDIO_INTERRUPT = "CommandType_AudioInterrupt";
    private static final String COMMAND_AUDIO_INTERRUPT_KEY = "CommandType_AudioInterruptKey";
    /**
     * Used both as the delay of the runnable posted for each incoming call and as the minimum age
     * a cached item must reach before dealCallAdd handles it.
     */
    private static final int CALL_ADD_INTERVAL = 100; // 100ms，判断时留 10ms 余量

    /**
     * Listeners for add, update, remove, message and missed-call events. The constructor
     * guarantees at least one, and the runnables posted by the notify methods iterate this list.
     */
    private List<JCCallCallback> mCallbacks = new ArrayList<>();

    private JCClient mClient;
    private JCMediaDevice mMediaDevice;
    /**
     * Live calls, in the order they were added. An item stays here from its add until
     * notifyCallItemRemove removes it. getCallItems returns this list itself, and the first
     * element is the one autoChooseActive promotes.
     */
    private List<JCCallItem> mCallItems = new ArrayList<>();
    /**
     * Incoming calls not yet accepted or rejected. An item waits here for about CALL_ADD_INTERVAL,
     * so a hang-up that arrives in that window is reported as missed without the call ever being
     * announced as added.
     */
    private List<JCCallItem> mCacheAddCallItems = new ArrayList<>();

    /**
     * The callback is mandatory and becomes the first listener. A null callback throws before any
     * registration, so a failed construction leaves nothing registered on the client, the media
     * device or the engine.
     */
    JCCallImpl(JCClient client, JCMediaDevice mediaDevice, JCCallCallback callback) {
        if (callback == null) {
            throw new RuntimeException("JCCallCallback cannot be null!");
        }
        mCallbacks.add(callback);
        mClient = client;
        mMediaDevice = mediaDevice;
        mClient.addCallback(this);
        mMediaDevice.addCallback(this);
        MtcEngine.getInstance().addMtcNotifyListener(this);
    }

    /**
     * Drops all listeners and unregisters from all three sources. The removal runnable in
     * notifyCallItemRemove checks mMediaDevice for null, so one that runs after this only logs
     * instead of touching the device.
     */
    @Override
    protected void destroyObj() {
        mCallbacks.clear();
        mClient.removeCallback(this);
        mMediaDevice.removeCallback(this);
        MtcEngine.getInstance().removeMtcNotifyListener(this);
        mMediaDevice = null;
        mClient = null;
    }

    /**
     * Places an outgoing call. It returns false only for rejections decided here. Once the item is
     * added it returns true even if the engine refuses the call; that failure reaches listeners
     * later as a removal.
     */
    @Override
    public boolean call(String userId, boolean uploadVideoStream, String extraParam) {
        // Checks run in a fixed order: empty id, an existing call with the same user, the video
        // rules, calling oneself, then the call limit.
        if (TextUtils.isEmpty(userId)) {
            JCLog.error(TAG, "userId empty");
            return false;
        }

        //判断呼叫列表中是否存在该呼叫
        JCCallItem callItem = getCallByUserId(userId);
        if (callItem != null) {
            //是否直接接起
            if (callItem.getState() == JCCall.STATE_PENDING &&
                    callItem.getDirection() == JCCall.DIRECTION_IN) {
                JCLog.info(TAG, "call The user has already called in and answered directly");
                // Video is used only if the incoming call offers it and the caller asked for it.
                // For example, a pending incoming video call with uploadVideoStream false is
                // answered as audio, and answer() then tells the peer.
                answer(callItem, callItem.getVideo() && uploadVideoStream);
                return true;
            }
            JCLog.error(TAG, "call This user call already exists");
            return false;
        }

        //判断是否存在呼叫特殊情况，存在呼叫且存在视频呼叫
        if (mCallItems.size() > 0) {
            // Reached only when at least one call exists. A video request is refused outright, and
            // an audio request is refused if the first call is video. The rules here and in
            // dealCallAdd admit a video call only into an empty list, so element 0 is the only one
            // to check.
            if (uploadVideoStream) {
                JCLog.error(TAG, "call An existing call can no longer initiate a video call");
                return false;
            } else if (mCallItems.get(0).getVideo()) {
                JCLog.error(TAG, "call An existing video call can no longer initiate a call");
                return false;
            }
        }

        //判断当前呼叫是否呼叫本身
        if (userId.equals(mClient.getUserId())) {
            JCLog.error(TAG, "call Can't call yourself");
            return false;
        }

        //判断当前呼叫是否大于最大呼叫数
        if (mCallItems.size() >= maxCallNum) {
            JCLog.error(TAG, "call More than the maximum number of calls");
            return false;
        }
        // create call item
        final JCCallItem item = new JCCallItem();
        item.setUserId(userId);
        item.setDisplayName(userId);
        item.setVideo(uploadVideoStream);
        item.setDirection(JCCall.DIRECTION_OUT);
        item.setUploadVideoStreamSelf(uploadVideoStream);
        item.setUploadVideoStreamOther(uploadVideoStream);
        item.setExtraParam(extraParam);
        // A temporary id taken from the wall clock, so the item can be looked up before the engine
        // returns its own id. On failure the item keeps this id, and the delayed removal uses it.
        item.setCallId(System.currentTimeMillis());
        item.setAudioOutputType(mMediaDevice.getAudioRouteType());
        // The item joins the list and hasCalls is set before dialling starts, so listeners see the
        // add before any engine notification. hasCalls is cleared again only by the removal
        // runnable once the list is empty.
        mCallItems.add(item);
        MtcEngine.getInstance().hasCalls = true;

        // A second call takes focus: becomeActive marks the new item active and puts the
        // previously active call on hold. The first call is simply marked active.
        if (mCallItems.size() > 1) {
            becomeActive(item);
        } else {
            item.setActive(true);
        }

        // notify call item add
        notifyCallItemAdd(item, true);

        //正式开始呼叫
        JCParam.Call request = new JCParam.Call();
        request.userId = userId;
        request.video = uploadVideoStream;
        // The name sent to the callee falls back to the user's own id when no display name is set.
        request.displayName = TextUtils.isEmpty(mClient.getDisplayName()) ? mClient.getUserId() : mClient.getDisplayName();
        request.extraParam = extraParam;
        JCResult result = MtcEngine.getInstance().call(request);
        if (result.succ) {
            // The engine's call id replaces the temporary one. getCallItem and every later
            // notification match on this id.
            item.setCallId(result.longValue);
            item.setRenderId(result.strValue);
            JCLog.info(TAG, "call %s", userId);
        } else {
            // On failure the ERROR state is kept through notifyCallItemRemove. The removal with
            // REASON_CALL_FUNCTION_ERROR is posted 1000 ms later and finds the item by its
            // temporary id.
            item.setState(JCCall.STATE_ERROR);
            JCLog.error(TAG, "call Call failed");
            JCClientThreadImpl.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyCallItemRemove(item.getCallId(), JCCall.REASON_CALL_FUNCTION_ERROR, "", false);
                }
            }, 1000);
        }
        return true;
    }

    /**
     * Ends a call from this side. Engine failures are only logged: the item is removed and
     * listeners get REASON_TERM_BY_SELF whatever the engine answered. The caller's reason and text
     * go only to the engine.
     */
    @Override
    public boolean term(JCCallItem item, int reason, String reasonText) {
        if (item == null) {
            return false;
        }
        if (!mCallItems.contains(item)) {
            JCLog.error(TAG, "term Call object not found");
            return false;
        }
        JCParam.Term request = new JCParam.Term();
        request.callId = item.getCallId();
        // Only BUSY and DECLINE have their own engine codes; any other reason is sent as the
        // default code. A null text is sent as an empty string.
        request.reason = translateToMtcReason(reason);
        request.desc = reasonText == null ? "" : reasonText;
        JCResult result = MtcEngine.getInstance().term(request);
        if (result.succ) {
            JCLog.info(TAG, "term %s", item.getUserId());
        } else {
            JCLog.info(TAG, "term %s function call failed force to term", item.getUserId());
        }
        // A second engine call from the same user, recorded in dealCallAdd, is ended too.
        // secondCallId must be cleared before the removal. Otherwise notifyCallItemRemove would
        // promote the second id to primary and return without removing the item.
        if (item.getSecondCallId() != -1) {
            request.callId = item.getSecondCallId();
            result = MtcEngine.getInstance().term(request);
            if (result.succ) {
                JCLog.info(TAG, "term %s", item.getUserId());
            } else {
                JCLog.info(TAG, "term %s function call failed force to term", item.getUserId());
            }
            item.setSecondCallId(-1);
        }
        notifyCallItemRemove(item.getCallId(), JCCall.REASON_TERM_BY_SELF, "", true);
        return true;
    }

    /**
     * Accepts an incoming call, with or without own video. If the engine fails, the item is
     * removed with REASON_ANSWER_FAIL and false is returned. On success the item becomes active,
     * which holds the previous active call, and it stays CONNECTING until the engine reports
     * connecting and then talking.
     */
    @Override
    public boolean answer(JCCallItem item, boolean uploadVideoStream) {
        if (item == null) {
            return false;
        }
        if (!mCallItems.contains(item)) {
            JCLog.error(TAG, "answer %s Call object not found",
                    item.getUserId());
            return false;
        }
        item.setUploadVideoStreamSelf(uploadVideoStream);
        JCParam.Answer answer = new JCParam.Answer();
        answer.callId = item.getCallId();
        //视频来电以语音接听
        if (item.getVideo() && item.getVideo() != uploadVideoStream) {
            answer.video = uploadVideoStream;
            item.setVideo(uploadVideoStream);
            item.setUploadVideoStreamSelf(uploadVideoStream);
            sendAudioAnswerCommand(item);
            notifyCallItemUpdate(item, true);
        } else {
            answer.video = uploadVideoStream;
        }
        JCResult result = MtcEngine.getInstance().answer(answer);
        if (result.succ) {
            // An incoming call is built inactive when other calls exist, so answering it is what
            // moves focus to it.
            if (!item.getActive()) {
                becomeActive(item);
            }
            item.setState(JCCall.STATE_CONNECTING);
            JCLog.info(TAG, "answer %s", item.getUserId());
        } else {
            JCLog.error(TAG, "answer %s failed", item.getUserId());
            // If the engine refuses the answer, the item is removed at once with async true, and
            // its state is then derived from its still-pending incoming state.
            notifyCallItemRemove(item.getCallId(), JCCall.REASON_ANSWER_FAIL, "", true);
            return false;
        }
        return true;
    }

    /**
     * Toggles the user's own mute flag, only while talking. internalMute applies the combined
     * state, so unmuting while on hold still keeps the microphone off.
     */
    @Override
    public boolean mute(JCCallItem item) {
        if (item == null) {
            return false;
        }
        if (!mCallItems.contains(item)) {
            JCLog.error(TAG, "mute %s Call object not found",
                    item.getUserId());
            return false;
        }
        if (item.getState() != JCCall.STATE_TALKING) {
            JCLog.error(TAG, "Mute during a call");
            return false;
        }
        item.setMute(!item.getMute());
        internalMute(item);
        notifyCallItemUpdate(item, true);
        return true;
    }

    /**
     * Toggles this side's hold, only while talking and not held by the peer. Each successful
     * toggle updates local media, sends the new flag to the peer and notifies listeners.
     * becomeActive and autoChooseActive use it both to hold and to release. Outside TALKING it
     * returns false and leaves the flag unchanged.
     */
    @Override
    public boolean hold(JCCallItem item) {
        if (item == null) {
            return false;
        }
        if (!mCallItems.contains(item)) {
            JCLog.error(TAG, "hold Call object not found");
            return false;
        }
        // Held means the peer put this call on hold, and that blocks any local hold change until
        // the peer releases it.
        if (item.getHeld()) {
            JCLog.error(TAG, "Being held, unable to operate");
            return false;
        }
        if (item.getState() != JCCall.STATE_TALKING) {
            JCLog.error(TAG, "Can only be held during a call");
            return false;
        }
        item.setHold(!item.getHold());
        internalMute(item);
        sendHoldCommand(item);
        notifyCallItemUpdate(item, true);
        JCLog.info(TAG, "hold %s %b", item.getUserId(), item.getHold());
        return true;
    }

    /**
     * Records the call's audio to path. At most one call records at a time: starting on one call
     * first stops recording on any other. Starting a call that is already recording, or stopping
     * one that is not, returns false. Flags change only when the engine succeeds.
     */
    @Override
    public boolean audioRecord(JCCallItem item, boolean start, String path) {
        if (item == null) {
            return false;
        }
        if (!mCallItems.contains(item)) {
            JCLog.error(TAG, "mute %s Call object not found",
                    item.getUserId());
            return false;
        }
        if (start) {
            //正在录音则直接返回
            if (item.getAudioRecord()) {
                JCLog.error(TAG, "With %s being recorded", item.getUserId());
                return false;
            }
            //如果有其他呼叫正在录音，则先关闭其录音
            for (JCCallItem callItem : mCallItems) {
                if (callItem.getAudioRecord()) {
                    audioRecord(callItem, false, "");
                }
            }
        } else {
            if (!item.getAudioRecord()) {
                JCLog.error(TAG, "Not recording with %s", item.getUserId());
                return false;
            }
        }

        JCParam.CallMedia request = new JCParam.CallMedia();
        request.type = JCParam.CallMedia.AUDIO_RECORD;
        request.callId = item.getCallId();
        request.enable = start;
        request.optionalValue = path;
        JCResult result = MtcEngine.getInstance().callMedia(request);
        if (result.succ) {
            JCLog.info(TAG, "audioRecord");
            item.setAudioRecord(start);
            // The stored path is cleared on stop, so an item carries a path only while it records.
            item.setAudioRecordFilePath(start ? path : "");
            notifyCallItemUpdate(item, true);
        } else {
            JCLog.error(TAG, "audioRecord failed");
            return false;
        }
        return true;
    }

    /**
     * Works like audioRecord but with two separate slots, remote and local. Starting a remote
     * recording stops any other remote recording and leaves local ones alone, and the same holds
     * the other way. Width, height and bothAudio go to the engine unchanged. A failed engine call
     * returns false without logging.
     */
    @Override
    public boolean videoRecord(JCCallItem item, boolean start, boolean isRemote, int width, int height, String path, boolean bothAudio) {
        if (item == null) {
            return false;
        }
        if (!mCallItems.contains(item)) {
            JCLog.error(TAG, "with %s Call object not found in video record", item.getUserId());
            return false;
        }
        if (start) {
            //正在录制则直接返回
            if (isRemote && item.getRemoteVideoRecord()) {
                JCLog.error(TAG, "Recording %s video", item.getUserId());
                return false;
            } else if (!isRemote && item.getLocalVideoRecord()) {
                JCLog.error(TAG, "Recording local video");
                return false;
            }
            //如果有其他呼叫正在录像，则先关闭录像
            for (JCCallItem call : mCallItems) {
                if (isRemote && call.getRemoteVideoRecord() || !isRemote && call.getLocalVideoRecord()) {
                    // A stop request passes zero size and an empty path, since these values matter
                    // only when starting.
                    videoRecord(call, false, isRemote, 0, 0, "", false);
                }
            }
        } else {
            if (isRemote && !item.getRemoteVideoRecord()) {
                JCLog.error(TAG, "Not recording video with %s,Turn off video recording failed ", item.getUserId());
                return false;
            } else if (!isRemote && !item.getLocalVideoRecord()) {
                JCLog.error(TAG, "The local video is not being recorded, Turn off video recording failed ");
                return false;
            }
        }
        JCParam.CallMedia request = new JCParam.CallMedia();
        request.callId = item.getCallId();
        request.type = JCParam.CallMedia.VIDEO_RECORD;
        request.remote = isRemote;
        request.enable = start;
        request.optionalValue = path;
        request.videoRecordWidth = width;
        request.videoRecordHeight = height;
        request.bothAudio = bothAudio;
        JCResult result = MtcEngine.getInstance().callMedia(request);
        if (result.succ) {
            JCLog.info(TAG, "videoRecord");
            if (isRemote) {
                item.setRemoteVideoRecord(start);
                item.setRemoteVideoRecordFilePath(start ? path : "");
            } else {
                item.setLocalVideoRecord(start);
                item.setLocalVideoRecordFilePath(start ? path : "");
            }
            notifyCallItemUpdate(item, true);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves focus to item. The currently active item loses the flag and is put on hold if it was
     * not already. Then item gains the flag and any hold it had is released. Both changes are
     * announced. An item that is already active returns true with no change. When item is not
     * active, some other item must be active.
     */
    @Override
    public boolean becomeActive(JCCallItem item) {
        if (item == null) {
            return false;
        }
        //已激活则直接返回
        if (item.getActive()) {
            JCLog.info(TAG, "switchActive Already activated");
            return true;
        }

        JCCallItem active = getActiveCallItem();
        active.setActive(false);
        // Both hold changes go through hold(), which acts only on talking calls. A call that is
        // not yet talking therefore changes focus without its hold flag changing.
        if (!active.getHold()) {
            hold(active);
        }
        notifyCallItemUpdate(active, true);
        item.setActive(true);
        if (item.getHold()) {
            hold(item);
        }
        notifyCallItemUpdate(item, true);
        return true;
    }

    /**
     * Toggles whether own video is sent on a video call; audio calls return false. The local flag
     * flips only after the engine accepts the opposite value.
     */
    @Override
    public boolean enableUploadVideoStream(JCCallItem item) {
        if (item == null) {
            return false;
        }
        if (!item.getVideo()) {
            JCLog.error(TAG, "enableUploadVideoStream Voice call cannot be operated");
            return false;
        }
        JCParam.CallMedia request = new JCParam.CallMedia();
        request.type = JCParam.CallMedia.UPLOAD_VIDEO_STREAM;
        request.callId = item.getCallId();
        request.enable = !item.getUploadVideoStreamSelf();
        JCResult result = MtcEngine.getInstance().callMedia(request);
        if (result.succ) {
            item.setUploadVideoStreamSelf(!item.getUploadVideoStreamSelf());
            JCLog.info(TAG, "enableUploadVideoStream");
            notifyCallItemUpdate(item, true);
        } else {
            JCLog.error(TAG, "enableUploadVideoStream failed");
            return false;
        }
        return true;
    }

    /**
     * Returns the internal list itself, so changes made through it change the calls tracked here.
     */
    @Override
    public List<JCCallItem> getCallItems() {
        return mCallItems;
    }

    /**
     * Sends an app-defined type and content over callStreamData, which is a different engine path
     * from the callMessage used for hold and answer commands. Returns the engine's success flag.
     */
    @Override
    public boolean sendMessage(JCCallItem item, String type, String msg) {
        if (item == null) {
            return false;
        }
        if (!mCallItems.contains(item)) {
            JCLog.error(TAG, "sendMessage failed：No such call");
            return false;
        }
        JCParam.CallMessage request = new JCParam.CallMessage();
        request.callId = item.getCallId();
        request.messageType = type;
        request.content = msg;
        return MtcEngine.getInstance().callStreamData(request).succ;
    }

    /**
     * Returns statistics for the active call only, as the engine's string, or an empty string when
     * no call is active.
     */
    @Override
    public String getStatistics() {
        JCCallItem activeCall = getActiveCallItem();
        if (activeCall != null) {
            JCParam.CallStatistics statistics = new JCParam.CallStatistics();
            statistics.callId = activeCall.getCallId();
            return MtcEngine.getInstance().callStatistics(statistics).strValue;
        } else {
            return "";
        }
    }

    @Override
    protected void addCallback(JCCallCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    protected void removeCallback(JCCallCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Returns the first item flagged active and logs an error when there is none. getStatistics
     * and startSendMediaIfNeed handle the null result.
     */
    @Override
    public JCCallItem getActiveCallItem() {
        for (JCCallItem item : mCallItems) {
            if (item.getActive()) {
                return item;
            }
        }
        JCLog.error(TAG, "Active call object not found");
        return null;
    }

    /**
     * Exact match on user id. call() and dealCallAdd use it to find an existing call with the same
     * user.
     */
    private JCCallItem getCallByUserId(String userId) {
        for (JCCallItem item : mCallItems) {
            if (item.getUserId().equals(userId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Matches either the primary or the secondary engine id, so notifications for a second call
     * from the same user resolve to the same item.
     */
    private JCCallItem getCallItem(long callId) {
        for (JCCallItem item : mCallItems) {
            if (item.getCallId() == callId || item.getSecondCallId() == callId) {
                return item;
            }
        }
        JCLog.error(TAG, "Call object not found");
        return null;
    }

    /**
     * 当前激活的通话挂断时，从其他通话中自动选择一个
     */
    private void autoChooseActive() {
        // Takes the first remaining item in list order, or does nothing when the list is empty. If
        // that item is on hold, hold() releases it and sends the update; otherwise it is notified
        // directly. It runs after the removed item has already left mCallItems.
        for (JCCallItem item : mCallItems) {
            // get the first
            item.setActive(true);
            if (item.getHold()) {
                hold(item);
            } else {
                notifyCallItemUpdate(item, true);
            }
            break;
        }
    }

    /**
     * Applies the combined media state. The microphone is muted when the peer holds, when this
     * side holds, or when the user muted. The speaker is muted only in the two hold cases. For
     * example, held true and mute false mutes both.
     */
    void internalMute(JCCallItem item) {
        JCParam.CallMedia request = new JCParam.CallMedia();

        request.callId = item.getCallId();
        request.type = JCParam.CallMedia.MUTE;
        request.enable = item.getHeld() || item.getHold() || item.getMute();
        MtcEngine.getInstance().callMedia(request);

        // The same request object is sent again with only type and enable changed, so the second
        // request still carries item's call id.
        request.type = JCParam.CallMedia.SPEAKER_MUTE;
        request.enable = item.getHeld() || item.getHold();
        MtcEngine.getInstance().callMedia(request);
    }

    /**
     * True when any item is a video call. dealCallAdd uses it to refuse further incoming calls
     * while a video call exists.
     */
    boolean hasVideo() {
        for (JCCallItem c : mCallItems) {
            if (c.getVideo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the hold command with the current hold flag over callMessage. A failed send is only
     * logged, and the local hold state stays changed either way.
     */
    void sendHoldCommand(JCCallItem item) {
        try {
            JSONObject json = new JSONObject();
            json.put(COMMANDKEY, COMMAND_HOLD);
            json.put(COMMAND_HOLDKEY, item.getHold());

            JCParam.CallMessage request = new JCParam.CallMessage();
            request.callId = item.getCallId();
            request.content = json.toString();

            JCResult result = MtcEngine.getInstance().callMessage(request);

            if (result.succ) {
                JCLog.info(TAG, "Send hold command");
            } else {
                JCLog.error(TAG, "Send hold command failed");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the peer that a video call was answered as audio; the peer's dealMessage then clears
     * video on its own item. Failures are only logged.
     */
    void sendAudioAnswerCommand(JCCallItem item) {
        try {
            JSONObject json = new JSONObject();
            json.put(COMMANDKEY, COMMAND_AUDIO_ANSWER);

            JCParam.CallMessage request = new JCParam.CallMessage();
            request.callId = item.getCallId();
            request.content = json.toString();

            JCResult result = MtcEngine.getInstance().callMessage(request);

            if (result.succ) {
                JCLog.info(TAG, "Send AudioAnswer command");
            } else {
                JCLog.error(TAG, "Send AudioAnswer command failed");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles an in-call message. Tunnel 0 carries the JSON commands built above. Messages on any
     * other tunnel go to listeners unchanged. Unknown command keys are ignored, and content that
     * does not parse as JSON is caught and only printed.
     */
    private void dealMessage(JCNotify.Call.Message msg) {
        JCCallItem item = getCallItem(msg.callId);
        if (item == null) {
            return;
        }
        try {
            if (msg.tunnel == 0) {
                JSONObject json = new JSONObject(msg.content);
                String commandKey = json.optString(COMMANDKEY);
                if (TextUtils.equals(commandKey, COMMAND_HOLD)) {
                    JCLog.info(TAG, "Handling the hold command");
                    // Handles the case where both sides hold at once. If this side's user id sorts
                    // at or below the peer's, the command is ignored and this side keeps its hold.
                    // Otherwise this side drops its hold and takes the peer's flag. For example,
                    // with ids "u1" and "u2", u1 keeps its hold because "u1".compareTo("u2") < 0,
                    // while u2 releases.
                    if (item.getHold()) {
                        if (mClient.getUserId().compareTo(item.getUserId()) <= 0) {
                            return;
                        } else {
                            item.setHold(false);
                        }
                    }
                    item.setHeld(json.optBoolean(COMMAND_HOLDKEY));
                    internalMute(item);
                    notifyCallItemUpdate(item, false);
                } else if (TextUtils.equals(commandKey, COMMAND_AUDIO_ANSWER)) {
                    JCLog.info(TAG, "Handling the AudioAnswer command");
                    item.setVideo(false);
                    item.setUploadVideoStreamSelf(false);
                    notifyCallItemUpdate(item, false);
                } else if (TextUtils.equals(commandKey, COMMAND_AUDIO_INTERRUPT)) {
                    JCLog.info(TAG, "deal audio interrupt command");
                    // Listeners are notified only when the flag actually changes. The same flag
                    // also decides, in onNotify, whether losing audio reception ends the call.
                    if (item.getOtherAudioInterrupt() != json.optBoolean(COMMAND_AUDIO_INTERRUPT_KEY)) {
                        item.setOtherAudioInterrupt(json.optBoolean(COMMAND_AUDIO_INTERRUPT_KEY));
                        notifyCallItemUpdate(item, false);
                    }
                }
            } else {
                notifyCallMessageReceived(item, msg.type, msg.content, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * pickChangeParam is called before posting and its result is dropped. The async flag is passed
     * through to the client thread's post. Call-side methods pass true, and handlers of engine
     * notifications pass false.
     */
    private void notifyCallItemAdd(final JCCallItem item, boolean async) {
        item.pickChangeParam();
        JCLog.info(TAG, "async:%b notifyCallItemAdd", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "notifyCallItemAdd, userId:%s", item.getUserId());
                for (JCCallCallback callback : mCallbacks) {
                    callback.onCallItemAdd(item);
                }
            }
        }, async);
    }

    /**
     * The single exit point for every call end. For an item with two engine ids, ending one id
     * only detaches that id: ending the primary promotes the secondary, ending the secondary
     * clears it, and the item stays. Otherwise the item leaves the list, a new active call is
     * chosen if needed, the final state is derived and listeners are told. Media is released when
     * no call remains.
     */
    private void notifyCallItemRemove(final long callId, final int reason,
                                      final String reasonText, boolean async) {
        final JCCallItem item = getCallItem(callId);
        if (item != null) {
            if (item.getCallId() == callId && item.getSecondCallId() != -1) {
                item.setCallId(item.getSecondCallId());
                item.setSecondCallId(-1);
                return;
            }
            if (item.getSecondCallId() == callId) {
                item.setSecondCallId(-1);
                return;
            }
            // The item is removed before autoChooseActive runs, so the removed item cannot be
            // chosen again.
            mCallItems.remove(item);
            if (item.getActive()) {
                autoChooseActive();
            }
            // The final state comes from the current state and direction. An incoming call at or
            // below PENDING becomes MISSED. ERROR and MISSED are kept. Anything at or above
            // CONNECTING becomes OK. Everything else becomes CANCEL when the reason is
            // TERM_BY_SELF, and CANCELED otherwise. For example, an incoming call still ringing
            // when the peer hangs up ends as MISSED.
            if (item.getState() <= JCCall.STATE_PENDING &&
                    item.getDirection() == JCCall.DIRECTION_IN) {
                item.setState(JCCall.STATE_MISSED);
            } else if (item.getState() == JCCall.STATE_ERROR || item.getState() == JCCall.STATE_MISSED) {
                // 保持已有的结束状态
            } else if (item.getState() >= JCCall.STATE_CONNECTING) {
                item.setState(JCCall.STATE_OK);
            } else {
                if (reason == JCCall.REASON_TERM_BY_SELF) {
                    item.setState(JCCall.STATE_CANCEL);
                } else {
                    item.setState(JCCall.STATE_CANCELED);
                }
            }

            item.setReason(reason);
            JCLog.info(TAG, "async:%b notifyCallItemRemove", async);
            JCClientThreadImpl.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    JCLog.info(TAG, "notifyCallItemRemove %s reason:%d", item.getUserId(), reason);
                    for (JCCallCallback callback : mCallbacks) {
                        callback.onCallItemRemove(item, reason, reasonText);
                    }
                    //没有通话时释放媒体
                    if (mCallItems.size() == 0) {
                        if (mMediaDevice != null) {
                            mMediaDevice.stopAudio();
                            mMediaDevice.enableSpeaker(false);
                            mMediaDevice.stopAllVideos();
                        } else {
                            JCLog.info(TAG, "Destroyed");
                        }
                        MtcEngine.getInstance().hasCalls = false;
                    }
                }
            }, async);
        } else {
            JCLog.info(TAG, "notifyCallItemRemove, item not found");
        }
    }

    /**
     * The change set is picked inside the runnable, so it reflects the item as it is when the
     * runnable runs.
     */
    private void notifyCallItemUpdate(final JCCallItem item, boolean async) {
        JCLog.info(TAG, "async:%b notifyCallItemUpdate", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "notifyCallItemUpdate, userId:%s", item.getUserId());
                JCCallItem.ChangeParam param = item.pickChangeParam();
                for (JCCallCallback callback : mCallbacks) {
                    callback.onCallItemUpdate(item, param);
                }
            }
        }, async);
    }

    private void notifyCallMessageReceived(final JCCallItem item, final String type, final String msg, boolean async) {
        JCLog.info(TAG, "async:%b notifyCallMessageReceived", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "notifyCallMessageReceived, from:%s, type:%s, content:%s", item.getUserId(), type, msg);
                for (JCCallCallback callback : mCallbacks) {
                    callback.onMessageReceive(type, msg, item);
                }
            }
        }, async);
    }

    /**
     * Reports a missed call that never entered mCallItems: either an incoming call that ended
     * while still cached, or one fetched from the server.
     */
    private void notifyMissedCallItem(final JCCallItem item, boolean async) {
        JCLog.info(TAG, "async:%b notifyMissedCallItem", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "notifyMissedCallItem, from:%s", item.getUserId());
                for (JCCallCallback callback : mCallbacks) {
                    callback.onMissedCallItem(item);
                }
            }
        }, async);
    }

    @Override
    public void onLogin(boolean succ, int reason) {

    }

    @Override
    public void onLogout(int reason) {
        // 遍历副本，notifyCallItemRemove 会修改 mCallItems
        for (JCCallItem item : new ArrayList<>(mCallItems)) {
            // Each removal passes REASON_NOT_LOGIN and async false.
            notifyCallItemRemove(item.getCallId(), JCCall.REASON_NOT_LOGIN, "", false);
        }
    }

    @Override
    public void onClientStateChange(int state, int oldState) {
        // Entering the logged-in client state triggers a fetch of calls from the server. Missed
        // calls come back as type 9 notifications.
        if (state == JCClient.STATE_LOGINED) {
            JCLog.info(TAG, "fetch missed calls");
            MtcEngine.getInstance().fetchCalls(new JCParam.CallFetch());
        }
    }

    @Override
    public void onRenderReceived(JCMediaDeviceVideoCanvas videoCanvas) {

    }

    @Override
    public void onRenderStart(JCMediaDeviceVideoCanvas videoCanvas) {

    }

    /**
     * A change of camera or video file may attach the new source to the active call.
     */
    @Override
    public void onCameraUpdate() {
        startSendMediaIfNeed();
    }

    /**
     * A route change applies to every call, and each item gets its own update.
     */
    @Override
    public void onAudioOutputTypeChange(int type) {
        for (JCCallItem item : mCallItems) {
            item.setAudioOutputType(type);
            notifyCallItemUpdate(item, false);
        }
    }

    /**
     * Attaches the open video source to the active call only when it is a video call, sends its
     * own video, is between CONNECTING and TALKING inclusive, and a camera or video file is open.
     * An open video file takes precedence over the camera. Runs on camera updates and when a call
     * reaches CONNECTING.
     */
    private void startSendMediaIfNeed() {
        JCCallItem activeItem = getActiveCallItem();
        if (activeItem == null) {
            return;
        }
        if (activeItem.getVideo() && activeItem.getUploadVideoStreamSelf()
                && activeItem.getState() >= JCCall.STATE_CONNECTING
                && activeItem.getState() <= JCCall.STATE_TALKING
                && (mMediaDevice.isCameraOpen() || mMediaDevice.isVideoFileOpen())) {
            JCParam.CallMedia request = new JCParam.CallMedia();
            request.type = JCParam.CallMedia.ATTACH_CAMERA;
            request.callId = activeItem.getCallId();
            request.enable = true;
            if (mMediaDevice.isVideoFileOpen()) {
                request.optionalValue = mMediaDevice.getVideoFileId();
            } else {
                request.optionalValue = mMediaDevice.getCamera().cameraId;
            }
            MtcEngine.getInstance().callMedia(request);
        }
    }

    /**
     * 来电先进入缓存list
     * 根据list中的call 经过拒接判断等处理
     */
    private void dealCallAdd(JCCallItem item) {
        boolean receiveCall = true;
        int reason = JCCall.REASON_NONE;

        // A second incoming call from a user already in the list does not create a new item. Its
        // engine id is stored as the item's secondCallId, so term() and notifyCallItemRemove
        // handle both ids.
        JCCallItem existing = getCallByUserId(item.getUserId());
        if (existing != null) {
            JCLog.info(TAG, "The same user calls in");
            existing.setSecondCallId(item.getCallId());
            return;
        }
        //已有通话时拒绝视频来电，已有视频通话时拒绝其他来电
        if (mCallItems.size() > 0 && item.getVideo()) {
            JCLog.info(TAG, "There is already a call, %s video call is rejected", item.getUserId());
            // The first matching rule sets the reason. An incoming video call while any call
            // exists reports this reason even when the limit is also reached.
            receiveCall = false;
            reason = JCCall.REASON_REJECT_VIDEO_WHEN_HAS_CALL;
        } else if (mCallItems.size() > 0 && hasVideo()) {
            JCLog.info(TAG, "Existing video call, %s call rejected", item.getUserId());
            receiveCall = false;
            reason = JCCall.REASON_REJECT_WHEN_HAS_VIDEO_CALL;
        } else if (mCallItems.size() >= maxCallNum) {
            // reject the new incoming
            JCLog.info(TAG, "Call exceeded limit, %s call rejected", item.getUserId());
            receiveCall = false;
            reason = JCCall.REASON_OVER_LIMIT;
        }
        // Rejected calls are added too, because notifyCallItemRemove finds items only in
        // mCallItems. For a rejected call, listeners see a removal with no add before it.
        mCallItems.add(item); //添加到呼叫列表
        MtcEngine.getInstance().hasCalls = true;

        if (!receiveCall) {
            //拒绝来电
            JCParam.Term request = new JCParam.Term();
            request.callId = item.getCallId();
            // The engine always gets the BUSY code for a rejection, and the specific reason goes
            // only to listeners. The state is set to MISSED before removal, and
            // notifyCallItemRemove keeps it.
            request.reason = translateToMtcReason(JCCall.REASON_BUSY);
            JCResult result = MtcEngine.getInstance().term(request);
            if (result.succ) {
                JCLog.info(TAG, "term %s", item.getUserId());
            }
            item.setState(JCCall.STATE_MISSED);
            notifyCallItemRemove(item.getCallId(), reason, "", false);
        } else {
            //正常处理呼叫
            item.setState(JCCall.STATE_PENDING);
            // The active flag was set when onNotify built the item, from the list size at that
            // moment.
            notifyCallItemAdd(item, false);
        }
    }

    private boolean isOtherUploadVideo(int status) {
        // True for any status other than this one value.
        return status != 1668245094;
    }

    private int translateToMtcReason(int termReason) {
        // Maps the three reasons that have engine codes; every other reason falls to the default
        // code.
        switch (termReason) {
            case JCCall.REASON_BUSY:
                return 1001;
            case JCCall.REASON_DECLINE:
                return 1002;
            default:
                return 1000;
        }
    }

    private int translateFromMtcReason(int mtcReason) {
        // Unknown engine codes become REASON_OTHER. Reasons other than NONE, BUSY and DECLINE are
        // sent as the default code and come back as NONE.
        switch (mtcReason) {
            case 1000:
                return JCCall.REASON_NONE;
            case 1001:
                return JCCall.REASON_BUSY;
            case 1002:
                return JCCall.REASON_DECLINE;
            case 1100:
                return JCCall.REASON_TIMEOUT;
            case 1101:
                return JCCall.REASON_USER_OFFLINE;
            case 1102:
                return JCCall.REASON_NOT_FOUND;
            default:
                return JCCall.REASON_OTHER;
        }
    }

    @Override
    public void onNotify(JCNotify param) {
        // Only notifications of type 2 are handled, and the call sub-type selects the branch.
        // Notifications whose id matches no item are ignored, except in the branches that build a
        // new item.
        if (param.type == 2) {
            JCNotify.Call call = param.callNotify;
            if (call.type == 1) {
                // An engine report that this side's own termination finished ends the item with
                // REASON_TERM_BY_SELF.
                notifyCallItemRemove(call.didTerm.callId, JCCall.REASON_TERM_BY_SELF, "", false);
            } else if (call.type == 2) {
                // A termination for a call still in the cache means it ended before being
                // announced. It is reported as missed and dropped, with no add or remove callback.
                // Otherwise the engine status code is translated and the item is removed.
                boolean cancel = false;
                Iterator<JCCallItem> ite = mCacheAddCallItems.iterator();
                while (ite.hasNext()) {
                    JCCallItem cacheItem = ite.next();
                    if (cacheItem.getCallId() == call.termed.callId) {
                        JCLog.info(TAG, "call ended in %d notify missed", CALL_ADD_INTERVAL);
                        cacheItem.setState(JCCall.STATE_MISSED);
                        notifyMissedCallItem(cacheItem, false);
                        mCacheAddCallItems.remove(cacheItem);
                        cancel = true;
                        break;
                    }
                }
                if (!cancel) {
                    notifyCallItemRemove(call.termed.callId,
                            translateFromMtcReason(call.termed.statusCode), call.termed.desc,
                            false);
                }
            } else if (call.type == 3) {
                // The incoming item is built and cached, not added. It becomes active only if no
                // call exists at this moment. Own upload defaults to true, and the peer's upload
                // follows the offered video.
                JCCallItem item = new JCCallItem();
                item.setCallId(call.incoming.callId);
                item.setUserId(call.incoming.userId);
                item.setDisplayName(call.incoming.displayName);
                item.setVideo(call.incoming.video);
                item.setRenderId(call.incoming.renderId);
                item.setDirection(JCCall.DIRECTION_IN);
                item.setActive(mCallItems.size() == 0);
                item.setUploadVideoStreamSelf(true);
                item.setUploadVideoStreamOther(call.incoming.video);
                item.setServerCallId(call.incoming.serverCallId);
                item.setExtraParam(call.incoming.extraParam);
                item.setAudioOutputType(mMediaDevice.getAudioRouteType());
                mCacheAddCallItems.add(item);
                JCLog.info(TAG, "callItem add cache");
                // Each incoming call posts its own runnable after CALL_ADD_INTERVAL. The runnable
                // handles the first cached item that is old enough, not necessarily the one that
                // posted it, and handles only one. For example, an item created at 5000 ms is
                // handled by a run at 5100 because 5100 >= 5000 + 100 - 10 = 5090.
                JCClientThreadImpl.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JCLog.info(TAG, "deal cache " + mCacheAddCallItems.size());
                        for (JCCallItem cacheItem : mCacheAddCallItems) {
                            if ((double) System.currentTimeMillis() >= (double) cacheItem.getCreateTime() + CALL_ADD_INTERVAL - 10) {
                                dealCallAdd(cacheItem);
                                // The item is removed inside the for-each and the loop breaks at
                                // once, so iteration does not continue over the changed list.
                                mCacheAddCallItems.remove(cacheItem);
                                break;
                            }
                        }
                    }
                }, CALL_ADD_INTERVAL);
            } else if (call.type == 11) {
                JCCallItem item = getCallItem(call.trying.callId);
                if (item != null) {
                    item.setServerCallId(call.trying.serverCallId);
                    notifyCallItemUpdate(item, false);
                }
            } else if (call.type == 4) {
                JCCallItem item = getCallItem(call.talking.callId);
                if (item != null) {
                    item.setState(JCCall.STATE_TALKING);
                    // The talking start time is stored in seconds.
                    item.setTalkingBeginTime(System.currentTimeMillis() / 1000);
                    notifyCallItemUpdate(item, false);
                }
            } else if (call.type == 5) {
                JCCallItem item = getCallItem(call.connecting.callId);
                if (item != null) {
                    // Audio starts when the engine reports connecting. startSendMediaIfNeed may
                    // then attach video, because the active item can now be in its state range.
                    mMediaDevice.startAudio();
                    item.setState(JCCall.STATE_CONNECTING);
                    notifyCallItemUpdate(item, false);
                    startSendMediaIfNeed();
                }
            } else if (call.type == 6) {
                JCCallItem item = getCallItem(call.alerted.callId);
                if (item != null) {
                    item.setState(JCCall.STATE_PENDING);
                    notifyCallItemUpdate(item, false);
                }
            } else if (call.type == 7) {
                dealMessage(call.message);
            } else if (call.type == 8) {
                JCCallItem item = getCallItem(call.otherVideoStatus.callId);
                if (item != null) {
                    // The peer's upload flag comes from the status value through
                    // isOtherUploadVideo.
                    item.setUploadVideoStreamOther(isOtherUploadVideo(call.otherVideoStatus.status));
                    notifyCallItemUpdate(item, false);
                }
            } else if (call.type == 9) {
                JCCallItem item = new JCCallItem();
                // A missed call fetched from the server. The new item is never placed in
                // mCallItems, gets a clock-based id, and takes its begin time from the
                // notification.
                item.setCallId(System.currentTimeMillis());
                item.setUserId(call.missCall.userId);
                item.setState(JCCall.STATE_MISSED);
                item.setVideo(call.missCall.video);
                item.setDisplayName(call.missCall.displayName);
                item.setDirection(JCCall.DIRECTION_IN);
                item.setBeginTime(call.missCall.time);
                item.setServerCallId(call.missCall.serverCallId);
                notifyMissedCallItem(item, false);
            } else if (call.type == 10) {
                JCCallItem item = getCallItem(call.netStatus.callId);
                if (item != null) {
                    // Send and receive status are kept separately for audio and video.
                    if (call.netStatus.send) {
                        if (call.netStatus.video) {
                            item.setVideoNetSendStatus(call.netStatus.status);
                        } else {
                            item.setAudioNetSendStatus(call.netStatus.status);
                        }
                    } else {
                        if (call.netStatus.video) {
                            item.setVideoNetReceiveStatus(call.netStatus.status);
                        } else {
                            item.setAudioNetReceiveStatus(call.netStatus.status);
                            // Losing audio reception ends the call with REASON_NETWORK when
                            // termWhenNetDisconnected is set, unless the peer has reported an
                            // audio interrupt through the interrupt command.
                            if (call.netStatus.status == JCCall.NET_STATUS_DISCONNECTED) {
                                if (termWhenNetDisconnected && !item.getOtherAudioInterrupt()) {
                                    term(item, JCCall.REASON_NETWORK, "");
                                }
                            }
                        }
                    }
                    notifyCallItemUpdate(item, false);
                }
            }
        }
    }
}
