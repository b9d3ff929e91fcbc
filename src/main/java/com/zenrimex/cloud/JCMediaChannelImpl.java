/*
 * Implements a conference media channel that turns the app's join, leave, media, messaging and
 * role requests into JCParam requests on the MtcEngine singleton, then rebuilds channel state from
 * engine notifications in onNotify. mState moves from 0 to 1 when a join request is accepted, to 2
 * when the join result succeeds, and back to 0 on failure or leave; setState runs doWhenJoin or
 * doWhenIdle on those transitions. Every callback to the app goes through JCClientThreadImpl.post,
 * and most callbacks are dropped unless the channel is joined. Property changes build up as flags
 * in mPropChangeParam until a delivered notification replaces it. Participants, the delivery
 * member used for CDN and recording, and pending query cookies are held in fields that doWhenIdle
 * resets.
 */
package com.zenrimex.cloud;

import android.text.TextUtils;

import com.justalk.cloud.zmf.ZmfVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to three sources: engine notifications, client login events and media device events. The
 * constructor registers with all three and destroyObj removes all three registrations, so an
 * instance that is never destroyed stays referenced by those sources.
 */
class JCMediaChannelImpl extends JCMediaChannel implements MtcEngine.MtcNotifyListener,
        JCClientCallback, JCMediaDeviceCallback {

    private static final String TAG = JCMediaChannelImpl.class.getSimpleName();

    /**
     * JSON key for the message type. sendMessage writes it into the ConfMessage type field, and
     * the message-received branch of onNotify reads it back.
     */
    private static final String MESSAGE_TYPE = "MESSAGE_TYPE";
    /**
     * JSON key for the sender's user id. sendMessage writes it, but the receiving branch reads
     * only MESSAGE_TYPE and takes the sender from the notification itself.
     */
    private static final String MESSAGE_SENDER = "MESSAGE_SENDER";
    /**
     * Used when JoinParam.password is empty and restored by doWhenIdle after every return to idle.
     * SIP invites pass the current value on through inviteSipUser.
     */
    private static final String DEFAULT_PASSWORD = "123456";

    /**
     * Upper bounds for translateFromMtcVolumeStatus. A value of exactly 1 maps to 1, 2 to 30 maps
     * to 2, 31 to 60 maps to 3, and anything else except 0 maps to 4.
     */
    private static final int VOLUME_ZERO = 1;
    private static final int VOLUME_LOW = 30;
    private static final int VOLUME_MID = 60;

    private static final int MAX_CAPACITY = 16;
    private static final int MIN_CAPACITY = 0;

    /**
     * enableCdn sends the keyframe-interval message to the delivery member only when switching on
     * with keyInterval of at least 1000. Smaller values, including the -1 passed from the reply
     * handler, go straight to the CDN media request.
     */
    private static final int KEY_INTERVAL_LIMIT = 1000;


    /**
     * The constructor adds the first handler and destroyObj clears the list. Each notify method
     * walks the list inside the posted runnable, so handlers run wherever JCClientThreadImpl runs
     * them.
     */
    private List<JCMediaChannelCallback> mCallbacks = new ArrayList<JCMediaChannelCallback>();
    private JCClient mClient;
    private JCMediaDevice mMediaDevice;

    /**
     * join fills exactly one of mChannelUri and mChannelId, depending on uriMode. The join-ok
     * notification then overwrites mChannelUri with the conference URI, and doWhenIdle resets both
     * to "".
     */
    private String mChannelUri;
    private String mChannelId;
    private String mPassword = DEFAULT_PASSWORD;
    /**
     * Engine id taken from the joinConf result's longValue, cast to int. Outgoing requests use it,
     * and join-ok and join-fail notifications are matched against it, because the channel number
     * is unknown until join-ok arrives.
     */
    private int mConfId;
    /**
     * Filled from the join-ok notification. Leave, stop, participant, volume, property, message
     * and network notifications are accepted only when their number equals this value. doWhenIdle
     * sets it to -1.
     */
    private int mChannelNumber;
    private String mTitle;
    /**
     * 0 is idle, and entering it runs doWhenIdle. 1 is set once a join request is accepted, or
     * briefly when it fails at once. 2 is joined, and entering it runs doWhenJoin.
     */
    private int mState;
    /**
     * 0 until a delivery member joins while mCdnUri is set, then 1. A successful enableCdn swaps
     * it between 1 and 2. doWhenIdle resets it to 0.
     */
    private int mCdnState;
    /**
     * Who shares the screen and which render id shows it. Set from join-ok and replaced by
     * property-change notifications when the sharing user changes.
     */
    private String mScreenUserId;
    private String mScreenRenderId;
    /**
     * Local media preferences. Outside state 2 the enable methods just store them, and join sends
     * the upload flags with the request. In state 2 they change only after the engine accepts the
     * media request.
     */
    private boolean mUploadLocalAudio;
    private boolean mUploadLocalVideo;
    private boolean mAudioOutput;
    /**
     * The entry in mParticipants whose user id matches the client's. It is assigned only while the
     * join-ok participant list is processed; doWhenJoin and the media methods read it.
     */
    private JCMediaChannelParticipant mSelfParticipant;
    private List<JCMediaChannelParticipant> mParticipants = new ArrayList<JCMediaChannelParticipant>();
    /**
     * Change flags that build up until notifyMediaChannelPropertyChange delivers them while joined
     * and then swaps in a fresh instance.
     */
    private PropChangeParam mPropChangeParam;
    /**
     * URI of the member whose role translates to 3. That member is never put in mParticipants and
     * is the target of CDN and recording commands sent as messages.
     */
    private String mDeliveryUri;
    private String mCdnUri;
    /**
     * Comes from JoinParam.record, or from enableRecord when switching on with a non-null param.
     * dealDeliveryJoin uses it to decide whether recording becomes available.
     */
    private RecordParam mRecordParam;
    private int mRecordState;
    private String mCustomProperty;
    private int mCustomRole;
    private int mCustomState;
    /**
     * Maps the cookie returned by queryConf to the queried channel id, so query-ok and query-fail
     * notifications can report which channel they belong to. Entries stay until doWhenIdle clears
     * the map.
     */
    private Map<Integer, String> mMapQuery = new HashMap<Integer, String>();

    /**
     * All three null checks run before any listener is registered, so a throw here leaves nothing
     * registered. Defaults after construction: video upload on, audio upload off, audio output on,
     * custom role and state 0.
     */
    JCMediaChannelImpl(JCClient client, JCMediaDevice mediaDevice, JCMediaChannelCallback eventHandler) {

        mPropChangeParam = new PropChangeParam();

        if (client == null) {
            throw new RuntimeException("JCMediaChannel client cannot be null!");
        }
        if (mediaDevice == null) {
            throw new RuntimeException("JCMediaChannel mediaDevice cannot be null!");
        }
        if (eventHandler == null) {
            throw new RuntimeException("JCMediaChannel eventHandler cannot be null!");
        }

        mCallbacks.add(eventHandler);
        this.mClient = client;
        this.mMediaDevice = mediaDevice;
        // Registration order here has no dependency. Each call hands this object to a source that
        // calls back on its own.
        this.mClient.addCallback(this);
        this.mMediaDevice.addCallback(this);
        MtcEngine.getInstance().addMtcNotifyListener(this);

        this.mTitle ="";
        this.mUploadLocalVideo = true;
        this.mUploadLocalAudio = false;
        this.mAudioOutput = true;
        mCustomRole = 0;
        mCustomState = 0;
    }

    /**
     * 摄像头更新
     */
    @Override
    public void onCameraUpdate() {
        // Rebinds the capture source only when joined, with the own participant present and
        // sending video, and with either a camera or a video file open. When both are open, the
        // video file id wins over the camera id.
        if (this.mState == 2 && mSelfParticipant != null
                && mSelfParticipant.isVideo() && (mMediaDevice.isCameraOpen() || mMediaDevice.isVideoFileOpen())) {
            JCParam.ConfMedia param = new JCParam.ConfMedia();
            param.type = JCParam.ConfMedia.BIND_CAMERA;
            param.confId = mConfId;

            if (mMediaDevice.isVideoFileOpen()) {
                param.camera = mMediaDevice.getVideoFileId();
            } else {
                param.camera = mMediaDevice.getCamera().cameraId;
            }
            MtcEngine.getInstance().confMedia(param);
        }
    }

    @Override
    public void onAudioOutputTypeChange(int type) {
        // The route flag is delivered with async false. Outside state 2 the notify drops it
        // without resetting, so the flag rides along with the next delivered property change.
        mPropChangeParam.audioRouteType = true;
        notifyMediaChannelPropertyChange(false);
    }

    @Override
    public void onLogin(boolean result, int reason) {
        // Ignore ...
    }

    @Override
    public void onLogout(int reason) {
        // A logout while joining or joined ends the channel locally with reason 1. No leave
        // request goes to the engine.
        if (mState != 0) {
            notifyLeave(1, false);
        }
    }

    @Override
    public void onClientStateChange(int state, int oldState) {
        // Ignore ...
    }

    @Override
    public void onRenderReceived(JCMediaDeviceVideoCanvas canvas) {
        // Ignore ...
    }

    @Override
    public void onRenderStart(JCMediaDeviceVideoCanvas canvas) {
        // Ignore ...
    }

    @Override
    protected void destroyObj() {

        // After this, mMediaDevice and mClient are null. doWhenJoin and doWhenIdle check the
        // device and log instead of using it; the other methods use both without a check.
        mCallbacks.clear();
        mClient.removeCallback(this);
        mMediaDevice.removeCallback(this);
        MtcEngine.getInstance().removeMtcNotifyListener(this);

        mMediaDevice = null;
        mClient = null;
    }

    @Override
    protected void addCallback(JCMediaChannelCallback callback) {
        // Duplicates are allowed, and a handler added twice receives each event twice.
        // removeCallback drops only the first matching entry, per ArrayList.remove(Object).
        mCallbacks.add(callback);
    }

    @Override
    protected void removeCallback(JCMediaChannelCallback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public String getChannelUri() {
        return this.mChannelUri;
    }

    @Override
    public String getChannelId() {
        return this.mChannelId;
    }

    @Override
    public int getConfId() {
        return this.mConfId;
    }

    @Override
    public String getPassword() { return this.mPassword; }

    @Override
    public int getChannelNumber() {
        return mChannelNumber;
    }

    @Override
    public String getTitle() {
        return this.mTitle;
    }

    @Override
    public int getState() {
        return this.mState;
    }

    @Override
    public List<JCMediaChannelParticipant> getParticipants() {
        // Returns the internal list itself, which onNotify adds to and removes from and doWhenIdle
        // clears.
        return mParticipants;
    }

    @Override
    public boolean getUploadLocalAudio() {
        return this.mUploadLocalAudio;
    }

    @Override
    public boolean getUploadLocalVideo() {
        return this.mUploadLocalVideo;
    }

    @Override
    public boolean getAudioOutput() {
        return this.mAudioOutput;
    }

    @Override
    public String getScreenRenderId() {
        return this.mScreenRenderId;
    }

    @Override
    public String getScreenUserId(){
        return this.mScreenUserId;
    }

    @Override
    public int getRecordState() {
        return this.mRecordState;
    }

    @Override
    public int getCdnState() {
        return this.mCdnState;
    }

    /**
     * Returns the engine cookie either way. On success the cookie is stored for the later query-ok
     * or query-fail notification. On an immediate failure the cookie is reported at once with
     * result false, reason 4 and a placeholder info with -1 number and count and no members.
     */
    @Override
    public int query(String channelId) {

        JCParam.ConfQuery queryParam = new JCParam.ConfQuery();
        queryParam.channelId = channelId;
        JCResult result = MtcEngine.getInstance().queryConf(queryParam);
        if (result.succ) {
            JCLog.info(TAG, "Query processing operation number:%d", result.cookie);
            mMapQuery.put(result.cookie, channelId);
        } else {
            JCLog.error(TAG, "query function call failed");
            notifyQuery(result.cookie, false, 4,
                    new JCMediaChannelQueryInfo(channelId,-1, -1, null), true);
        }
        return result.cookie;
    }

    /**
     * Works only from state 0; in any other state it logs and returns false. A true return means
     * only that the engine took the request. The real outcome comes later in onNotify through
     * join-ok or join-fail, both of which end in notifyJoin.
     */
    @Override
    public boolean join(String channelId, JoinParam param) {
        if (mState == 0) {
            // A null param gets a default JoinParam, so the fields read below never come from a
            // null object.
            if (param == null) {
                param = new JoinParam();
            }
            // mCdnUri and mRecordParam keep values from earlier setup when this join leaves them
            // unset. doWhenIdle nulls both, so only values set since the last idle survive.
            if (!TextUtils.isEmpty(param.cdn)) {
                mCdnUri = param.cdn;
                JCLog.info(TAG, "param cdn=%s", mCdnUri);
            }
            if (param.record != null) {
                mRecordParam = param.record;
                JCLog.info(TAG, "param record=%s", mRecordParam);
            }
            // An empty password falls back to DEFAULT_PASSWORD. The result is stored so that
            // inviteSipUser can send it too.
            if (!TextUtils.isEmpty(param.password)) {
                mPassword = param.password;
                JCLog.info(TAG, "param password set");
            } else {
                mPassword = DEFAULT_PASSWORD;
            }
            JCParam.ConfJoin joinParam = new JCParam.ConfJoin();
            joinParam.channelId = channelId;
            // Falls back to the user id when the client has no display name.
            joinParam.displayName = TextUtils.isEmpty(mClient.getDisplayName()) ? mClient.getUserId() : mClient.getDisplayName();
            joinParam.video = true;
            joinParam.localAudio = mUploadLocalAudio;
            joinParam.localVideo = mUploadLocalVideo;
            joinParam.regionId = 0;
            joinParam.capacity = param.capacity;
            joinParam.password = mPassword;
            joinParam.maxResolution = param.maxResolution;
            joinParam.smoothMode = param.smooth;
            joinParam.joinUriMode = param.uriMode;
            joinParam.heartbeatTime = param.heartbeatTime;
            joinParam.heartbeatTimeout = param.heartbeatTimeout;
            joinParam.square = param.square;
            // Custom role and state set with setCustomRole or setCustomState before joining travel
            // with the join request, because those methods update the fields even outside state 2.
            joinParam.customRole = mCustomRole;
            joinParam.customState = mCustomState;
            joinParam.frameRate = param.framerate;
            joinParam.customProperty = param.customProperty;

            // The CDN URI wins. Without one, a pending record request sets the fixed record URI,
            // and when neither is present webCastingUri is left unassigned.
            if (!TextUtils.isEmpty(mCdnUri)) {
                joinParam.webCastingUri = mCdnUri;
            } else if (mRecordParam != null) {
                joinParam.webCastingUri = "http://record/";
            }

            JCResult result = MtcEngine.getInstance().joinConf(joinParam);
            if (result.succ) {
                // The engine's id is kept before the state change so that the join-ok and
                // join-fail handlers can match on it.
                mConfId = (int)result.longValue;
                // Example: with uriMode true and channelId "room-uri", mChannelUri becomes
                // "room-uri" and mChannelId becomes "". Without uriMode it is the other way round.
                if (param.uriMode) {
                    mChannelId = "";
                    mChannelUri = channelId;
                } else {
                    mChannelId = channelId;
                    mChannelUri = "";
                }
                this.setState(1, true);
                return true;
            }
            JCLog.error(TAG, "join function call failed");
            // notifyJoin reports only from state 1.
            this.setState(1, true);
            // This moves the state 0 to 1, and then the posted notifyJoin(false) moves it back
            // from 1 to 0 and reports reason 4. Listeners see two state changes and one failed
            // join.
            notifyJoin(false, 4, true);
        } else {
            JCLog.error(TAG, "Have joined the meeting");
        }
        return false;
    }

    @Override
    public boolean leave() {
        // Always returns true. The local leave with reason 8 is posted even when leaveConf fails,
        // so the channel goes back to idle no matter what the engine answered.
        if (mState != 0) {
            JCParam.ConfLeave leaveParam = new JCParam.ConfLeave();
            leaveParam.confId = mConfId;
            leaveParam.type = JCParam.ConfLeave.LEAVE;
            JCResult result = MtcEngine.getInstance().leaveConf(leaveParam);
            if (result.succ) {
                JCLog.info(TAG, "leave Leave the meeting");
            } else {
                JCLog.error(TAG, "leave function call failed");
            }
            notifyLeave(8, true);
        } else {
            JCLog.error(TAG, "leave Not in the meeting");
        }
        return true;
    }

    @Override
    public boolean stop() {
        // Asks the engine to end the conference for everyone. On success, nothing changes here;
        // the stop-ok or stop-fail notification later reports onStop and then a leave with reason
        // 9. On failure, only a local leave with reason 4 is posted.
        if (mState != 0) {
            JCParam.ConfLeave leaveParam = new JCParam.ConfLeave();
            leaveParam.confId = mChannelNumber;
            leaveParam.type = JCParam.ConfLeave.TERMINATE;
            JCResult result = MtcEngine.getInstance().leaveConf(leaveParam);
            if (result.succ) {
                JCLog.info(TAG, "stop");
            } else {
                JCLog.error(TAG, "stop function call failed");
                notifyLeave(4, true);
            }
        } else {
            JCLog.error(TAG, "stop no meeting");
        }
        return true;
    }

    @Override
    public boolean enableUploadAudioStream(boolean on) {
        // Outside state 2 the flag is only stored and true is returned, to be used by the next
        // join. In state 2 the method needs the own participant and engine success; otherwise it
        // returns false and leaves the flag as it was.
        if (mState == 2) {
            if (mSelfParticipant != null) {
                JCParam.ConfMedia param = new JCParam.ConfMedia();
                param.type = JCParam.ConfMedia.LOCAL_AUDIO;
                param.confId = mConfId;
                param.on = on;
                JCResult result = MtcEngine.getInstance().confMedia(param);
                if (result.succ) {
                    // Flag, participant and change flag are updated together, and the change is
                    // delivered async, so listeners see a consistent uploadAudio change.
                    mUploadLocalAudio = on;
                    mSelfParticipant.setAudio(on);
                    mPropChangeParam.uploadAudio = true;
                    notifyMediaChannelPropertyChange(true);
                    JCLog.info(TAG, "enableLocalAudioStream %b", on);
                    return true;
                }
                JCLog.error(TAG, "enableLocalAudioStream function call failed");
            } else {
                JCLog.error(TAG, "enableLocalAudioStream No self object");
            }
            return false;
        } else {
            JCLog.info(TAG, "enableLocalAudioStream Not in the meeting");
        }
        mUploadLocalAudio = on;
        return true;
    }

    @Override
    public boolean enableUploadVideoStream(boolean on) {
        // Same three outcomes as enableUploadAudioStream: stored when not joined, applied through
        // the engine when joined, false when the own participant is missing or the engine refuses.
        if (mState == 2) {
            if (mSelfParticipant != null) {
                JCParam.ConfMedia param = new JCParam.ConfMedia();
                param.type = JCParam.ConfMedia.LOCAL_VIDEO;
                param.confId = mConfId;
                param.on = on;
                JCResult result = MtcEngine.getInstance().confMedia(param);
                if (result.succ) {
                    mUploadLocalVideo = on;
                    mSelfParticipant.setVideo(on);
                    mPropChangeParam.uploadVideo = true;
                    notifyMediaChannelPropertyChange(true);
                    JCLog.info(TAG, "enableLocalVideoStream %b", on);
                    return true;
                }
                JCLog.error(TAG, "enableLocalVideoStream function call failed");
            } else {
                JCLog.error(TAG, "enableLocalVideoStream No self object");
            }
            return false;
        } else {
            JCLog.info(TAG, "enableLocalVideoStream Not in the meeting");
        }
        this.mUploadLocalVideo = on;
        return true;
    }

    @Override
    public boolean enableAudioOutput(boolean on) {
        // Same pattern again. doWhenJoin calls this with the stored mAudioOutput right after the
        // state becomes 2, so a value chosen before joining is applied at that point.
        if (mState == 2) {
            if (mSelfParticipant != null) {
                JCParam.ConfMedia param = new JCParam.ConfMedia();
                param.type = JCParam.ConfMedia.LOCAL_AUDIO_OUT;
                param.confId = mConfId;
                param.on = on;
                JCResult result = MtcEngine.getInstance().confMedia(param);
                if (result.succ) {
                    mAudioOutput = on;
                    mPropChangeParam.audioOut = true;
                    notifyMediaChannelPropertyChange(true);
                    JCLog.info(TAG, "enableAudioOutput");
                    return true;
                }
                JCLog.error(TAG, "enableAudioOutput function call failed");
            } else {
                JCLog.error(TAG, "enableAudioOutput No self object");
            }
            return false;
        } else {
            JCLog.info(TAG, "enableAudioOutput Not in the meeting");
        }
        mAudioOutput = on;
        return true;
    }

    @Override
    public boolean requestVideo(JCMediaChannelParticipant participant, int pictureSize) {
        // Needs state 2 and a participant that is currently sending video. The app's picture size
        // is mapped by translateToMtcPictureSize, for example 3 becomes 768, and the frame rate is
        // fixed at 30.
        if (this.mState == 2) {
            if (participant.isVideo()) {
                JCParam.ConfMedia param = new JCParam.ConfMedia();
                param.type = JCParam.ConfMedia.REQUEST_VIDEO;
                param.confId = mConfId;
                param.uri = participant.getRenderId();
                param.pictureSize = translateToMtcPictureSize(pictureSize);
                param.frameRate = 30;
                JCResult result = MtcEngine.getInstance().confMedia(param);
                if (result.succ) {
                    // The requested size is stored on the participant, and an async update is
                    // posted so listeners learn of it.
                    participant.setPictureSize(pictureSize);
                    notifyParticipantUpdate(participant, true);
                    JCLog.info(TAG, "requestVideo");
                    return true;
                }
                JCLog.error(TAG, "requestVideo function call failed");
            } else {
                JCLog.error(TAG, "requestVideo The other party has not turned on the video");
            }
        } else {
            JCLog.error(TAG, "requestVideo Not in the meeting");
        }
        return false;
    }

    @Override
    public boolean requestScreenVideo(String screenRenderId, int pictureSize) {
        // Like requestVideo but keyed only by a render id. There is no participant check, and no
        // participant or property change is recorded.
        if (this.mState == 2) {
            JCParam.ConfMedia param = new JCParam.ConfMedia();
            param.type = JCParam.ConfMedia.REQUEST_VIDEO;
            param.confId = mConfId;
            param.uri = screenRenderId;
            param.pictureSize = translateToMtcPictureSize(pictureSize);
            param.frameRate = 30;
            JCResult result = MtcEngine.getInstance().confMedia(param);
            if(result.succ) {
                JCLog.info(TAG, "requestScreenVideo");
                return true;
            }
            JCLog.error(TAG, "requestScreenVideo function call failed");
        } else {
            JCLog.error(TAG, "requestScreenVideo Not in the meeting");
        }
        return false;
    }

    @Override
    public boolean enableCdn(boolean on, int keyInterval) {
        // 0 means no delivery member with a CDN URI has joined yet. The next two checks reject a
        // request that matches the current state (2 on, 1 off), so every call that gets past them
        // is a real toggle.
        if (mCdnState == 0) {
            JCLog.error(TAG, "Unable to use Cdn to push");
            return false;
        }
        if (on && mCdnState == 2) {
            JCLog.error(TAG, "Cdn has been turned on");
            return false;
        }
        if (!on && mCdnState == 1) {
            JCLog.error(TAG, "Cdn has been turned off");
            return false;
        }
        boolean needToSetInterval = false;
        // Example: on with keyInterval 2000 sends "@<delivery user id> setmergekeyinterval 2000"
        // and returns true without toggling yet. The delivery member's reply is handled in the
        // message branch of onNotify, which calls enableCdn(true, -1) to make the real switch.
        if (on && keyInterval >= KEY_INTERVAL_LIMIT) {
            JCLog.info(TAG, "Set the push keyframe interval");
            String userId = MtcEngine.getInstance().userUriToUserId(mDeliveryUri);
            String content = "@" + userId + " setmergekeyinterval " + keyInterval;
            needToSetInterval = sendMessage("text", content, mDeliveryUri);
            if (!needToSetInterval) {
                JCLog.error(TAG, "Sending push keyframe interval message failed");
            }
        }
        // Reached when switching off, when the interval is below the limit, or when the interval
        // message could not be sent. In each case the CDN media request is made directly.
        if (!needToSetInterval) {
            JCParam.ConfMedia param = new JCParam.ConfMedia();
            param.type = JCParam.ConfMedia.CDN;
            param.confId = mConfId;
            param.on = on;
            JCResult result = MtcEngine.getInstance().confMedia(param);
            if (result.succ) {
                JCLog.info(TAG, "enableCdn");
                // Swaps between 1 (available but off) and 2 (on) only after the engine accepts.
                if (mCdnState == 1) {
                    mCdnState = 2;
                } else {
                    mCdnState = 1;
                }
                mPropChangeParam.cdn = true;
                notifyMediaChannelPropertyChange(true);
                return true;
            } else {
                JCLog.error(TAG, "enableCdn function call failed");
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean enableRecord(boolean on, RecordParam param) {
        // Same state guards as enableCdn, with mRecordState in place of mCdnState.
        if (mRecordState == 0) {
            JCLog.error(TAG, "Unable to use video record");
            return false;
        }
        if (on && mRecordState == 2) {
            JCLog.error(TAG, "Screen recording has been turned on");
            return false;
        }
        if (!on && mRecordState == 1) {
            JCLog.error(TAG, "Screen recording has been turned off");
            return false;
        }
        // A new param replaces the stored one only when switching on. Switching off reuses the
        // stored record string.
        if (on && param != null) {
            mRecordParam = param;
        }
        JCParam.ConfMedia mediaParam = new JCParam.ConfMedia();
        mediaParam.type = JCParam.ConfMedia.RECORD;
        mediaParam.confId = mConfId;
        mediaParam.on = on;
        mediaParam.recordParam = mRecordParam.recordString;
        JCResult result = MtcEngine.getInstance().confMedia(mediaParam);
        if (result.succ) {
            JCLog.info(TAG, "enableRecord");
            if (mRecordState == 1) {
                mRecordState = 2;
            } else {
                mRecordState = 1;
            }
            mPropChangeParam.record = true;
            notifyMediaChannelPropertyChange(true);
        } else {
            JCLog.error(TAG, "enableRecord function call failed");
            return false;
        }
        return true;
    }

    @Override
    public boolean enableScreenShare(boolean enable) {
        // Screen capture is started on the device before the engine request and turned off again
        // if the request fails. mScreenUserId is not set here; it changes only when a
        // property-change notification arrives.
        if (this.mState != 2) {
            JCLog.error(TAG, "Currently not joining the meeting");
            return false;
        }
        mMediaDevice.enableScreenCapture(enable);

        JCParam.ConfMedia mediaParam = new JCParam.ConfMedia();
        mediaParam.type = JCParam.ConfMedia.SCREEN_SHARE;
        mediaParam.confId = mConfId;
        mediaParam.on = enable;
        mediaParam.camera = ZmfVideo.CaptureScreen;
        JCResult result = MtcEngine.getInstance().confMedia(mediaParam);
        if (result.succ) {
            JCLog.info(TAG, "enableScreenShare " + enable);
        } else {
            JCLog.error(TAG, "enableScreenSharefunction call failed");
            mMediaDevice.enableScreenCapture(false);
            return false;
        }
        return true;
    }

    @Override
    public JCMediaChannelParticipant getParticipant(String userId) {

        // Linear search that returns the first entry with an equal user id, or null.
        // TextUtils.equals treats two nulls as equal.
        for (JCMediaChannelParticipant p : this.mParticipants) {
            if (TextUtils.equals(p.getUserId(), userId)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public String getStatistics() {
        // Returns "" outside state 2. Otherwise the request carries the user id of every listed
        // participant, and the engine's string value is returned.
        if (mState != 2) {
            JCLog.error(TAG, "getStatistics Not in the meeting");
            return "";
        }
        JCParam.ConfStatistics param = new JCParam.ConfStatistics();
        param.confId = mConfId;
        for (JCMediaChannelParticipant p : this.mParticipants) {
            param.parts.add(p.getUserId());
        }
        return MtcEngine.getInstance().confStatistics(param).strValue;
    }


    @Override
    public boolean setCustomProperty(String customProperty) {
        // null and "" are both stored as "". The update is sent whatever the state, and its
        // success flag is returned.
        if (TextUtils.isEmpty(customProperty)) {
            this.mCustomProperty = "";
        }else {
            this.mCustomProperty = customProperty;
        }
        JCParam.ConfCustomProperty param = new JCParam.ConfCustomProperty();
        param.confId = mConfId;
        param.customProperty = mCustomProperty;
        return MtcEngine.getInstance().confUpdateCustomProperty(param).succ;
    }

    @Override
    public String getCustomProperty() {
        return mCustomProperty;
    }

    @Override
    public boolean sendMessage(String type, String content, String toUserId) {
        // The app's type travels as JSON with MESSAGE_TYPE and MESSAGE_SENDER in the ConfMessage
        // type field, and the content is sent unchanged. Returns false when not joined, when
        // content is empty, when the engine refuses, or on a JSON error.
        if (mState == 2) {
            if (TextUtils.isEmpty(content)) {
                JCLog.error(TAG, "Failed to send message, content cannot be empty");
            } else {
                JCParam.ConfMessage param = new JCParam.ConfMessage();
                param.confId = mConfId;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(MESSAGE_TYPE, type);
                    jsonObject.put(MESSAGE_SENDER, mClient.getUserId());
                    param.type = jsonObject.toString();
                    param.toUserID = toUserId;
                    param.content = content;
                    JCResult result = MtcEngine.getInstance().sendConfMessage(param);
                    if (result.succ) {
                        return true;
                    }
                    JCLog.error(TAG, "Sending information failed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            JCLog.error(TAG, "sendMessage Not in the meeting");
        }
        return false;
    }

    @Override
    public boolean sendCommand(String name, String param) {
        // Returns false outside state 2 or when the engine refuses the command.
        if (mState == 2) {
            JCParam.ConfCommand commandParam = new JCParam.ConfCommand();
            commandParam.confId = mConfId;
            commandParam.name = name;
            commandParam.param = param;
            JCResult result = MtcEngine.getInstance().confSendCmd(commandParam);
            if (result.succ) {
                JCLog.info(TAG, "Send command successfully");
            } else {
                JCLog.error(TAG, "Send command failed");
                return false;
            }
            return true;
        } else {
            JCLog.error(TAG, "Unable to send command, not in conference");
            return false;
        }
    }

    @Override
    public int inviteSipUser(String sipUri, SipParam param) {
        // In state 2 returns the engine cookie, which the SIP-invite result notifications later
        // report through notifyInviteSipUserResult. Returns -1 when not joined or when the engine
        // refuses. The channel number and current password go with the invite.
        if (mState == 2) {
            JCParam.ConfInviteSipUser inviteParam = new JCParam.ConfInviteSipUser();
            inviteParam.channelNumber = mChannelNumber;
            inviteParam.userId = sipUri;
            inviteParam.password = mPassword;
            inviteParam.callerNum = param.callerNumber;
            inviteParam.coreNetId = param.coreNetwork;
            // The extra parameters are optional; when absent, inviteParam.param is left
            // unassigned.
            if (param.extra != null) {
                inviteParam.param = param.extra.toParamString();
            }
            JCResult result = MtcEngine.getInstance().confInviteSipUser(inviteParam);
            if (result.succ) {
                return result.cookie;
            }
            JCLog.error(TAG, "inviteSipUser failed");
        } else {
            JCLog.error(TAG, "inviteSipUser Not in the meeting");
        }
        return -1;
    }

    @Override
    public void setCustomRole(int customRole, JCMediaChannelParticipant participant) {
        String userId = "";
        int oldCustomRole = 0;
        // A null participant or one with the client's own user id targets self. In that case
        // mCustomRole is updated at once, even outside state 2. For other participants only their
        // current value is read for the comparison.
        if (participant == null || TextUtils.equals(mClient.getUserId(), participant.getUserId())) {
            userId = mClient.getUserId();
            oldCustomRole = mCustomRole;
            mCustomRole = customRole;
        } else {
            userId = participant.getUserId();
            oldCustomRole = participant.getCustomRole();
        }
        // Nothing is sent when the role is unchanged. Example: setting 2 on a participant whose
        // getCustomRole() is already 2 returns at once.
        if(oldCustomRole == customRole) {
            return;
        }
        // Only the custom-role fields are filled with non-zero values. Outside state 2 nothing is
        // sent, and a self change reaches the engine only through the next join.
        if(mState == 2) {
            JCParam.ConfSetRole mtcConfSetRole = new JCParam.ConfSetRole();
            mtcConfSetRole.confId = mConfId;
            mtcConfSetRole.userId = userId;
            mtcConfSetRole.maskRole = 0;
            mtcConfSetRole.role = 0;
            mtcConfSetRole.maskCustomRole = 61440;
            mtcConfSetRole.customRole = customRole;
            MtcEngine.getInstance().confSetRole(mtcConfSetRole);
        }
    }

    @Override
    public int getCustomRole() {
        return mCustomRole;
    }

    @Override
    public void setCustomState(int state, JCMediaChannelParticipant participant) {
        String userId = "";
        int oldCustomState = 0;
        // Same targeting rules as setCustomRole. For self, mCustomState is updated at once; for
        // others only the comparison value is read.
        if (participant == null || TextUtils.equals(mClient.getUserId(), participant.getUserId())) {
            userId = mClient.getUserId();
            oldCustomState = mCustomState;
            mCustomState = state;
        } else {
            userId = participant.getUserId();
            oldCustomState = participant.getCustomState();
        }
        if(oldCustomState == state) {
            return;
        }
        // Only the custom-state fields are filled with non-zero values, and the request is sent
        // only while joined.
        if(mState == 2) {
            JCParam.ConfSetState mtcConfSetState = new JCParam.ConfSetState();
            mtcConfSetState.confId = mConfId;
            mtcConfSetState.userId = userId;
            mtcConfSetState.maskState = 0;
            mtcConfSetState.state = 0;
            mtcConfSetState.maskCustomState = 61440;
            mtcConfSetState.customState = state;
            MtcEngine.getInstance().confSetState(mtcConfSetState);
        }
    }

    @Override
    public int getCustomState() {
        return mCustomState;
    }

    @Override
    public boolean kick(JCMediaChannelParticipant participant) {
        // Null gives false. There is no state check; the engine's success flag is returned.
        if(participant != null) {
            JCParam.ConfKick mtcConfKick = new JCParam.ConfKick();
            mtcConfKick.confId = mConfId;
            mtcConfKick.userId = participant.getUserId();
            return MtcEngine.getInstance().confKick(mtcConfKick).succ;
        }
        return false;
    }

    @Override
    public boolean sendCommandToDelivery(String command) {
        // Needs a delivery member and either CDN or recording in state 1. Example: command "pause"
        // becomes "@<delivery user id> pause", sent as a text message to the delivery URI.
        if (!TextUtils.isEmpty(mDeliveryUri) && (mCdnState == 1 || mRecordState == 1)) {
            JCLog.info(TAG, "sendCommandToDelivery " + command);
            String userId = MtcEngine.getInstance().userUriToUserId(mDeliveryUri);
            String content = "@" + userId + " " + command;
            return sendMessage("text", content, mDeliveryUri);
        }
        return false;
    }

    @Override
    public void onNotify(JCNotify notify) {
        // Only notifications of type 1 are handled, and confNotify.type picks the branch. Join
        // results are matched by mConfId; most later events are matched by mChannelNumber.
        if (notify.type == 1) {
            if (notify.confNotify.type == 1) {
                // A join-ok for another conference id is only logged.
                if (mConfId == notify.confNotify.joinOk.confId) {
                    mChannelUri = notify.confNotify.joinOk.confUri;
                    mChannelNumber = notify.confNotify.joinOk.number;
                    mScreenUserId = notify.confNotify.joinOk.screenUserId;
                    mScreenRenderId = notify.confNotify.joinOk.screenRenderId;
                    mTitle = notify.confNotify.joinOk.title;
                    // The delivery member, with role 3, is remembered by URI and left out of the
                    // participant list and the own-participant search.
                    for (JCNotify.Conf.Partp partp: notify.confNotify.joinOk.partps) {
                        if (translateFromMtcRole(partp.role) == 3) {
                            mDeliveryUri = partp.uri;
                            JCLog.info(TAG, "filter delivery");
                            continue;
                        }
                        JCMediaChannelParticipant part = new JCMediaChannelParticipant();
                        part.setUserId(partp.userId);
                        part.setDisplayName(partp.displayName);
                        part.setRenderId(partp.uri);
                        // Audio, video and SIP-talking flags come from bit tests on the state
                        // value, and type comes from the role bits. The raw role and state are
                        // also stored.
                        part.setAudio(hasAudioFromMtcRoleState(partp.state));
                        part.setVideo(hasVideoFromMtcRoleState(partp.state));
                        part.setSipTalking(hasSipTalking(partp.state));
                        part.setType(translateFromMtcRole(partp.role));
                        part.setRole(partp.role);
                        part.setState(partp.state);
                        mParticipants.add(part);
                        // The own entry is found by comparing with the client's user id. If none
                        // matches, mSelfParticipant keeps its previous value.
                        if (TextUtils.equals(part.getUserId(), mClient.getUserId())) {
                            mSelfParticipant = part;
                        }
                    }

                    mCustomProperty = notify.confNotify.joinOk.customProperty;
                    // Posted with async false. Delivery handling follows it, and its property
                    // change is also gated on state 2.
                    notifyJoin(true, 0, false);

                    if (!TextUtils.isEmpty(mDeliveryUri)) {
                        dealDeliveryJoin();
                    }

                } else {
                    JCLog.info(TAG, "Join meeting id does not match");
                }
            } else if (notify.confNotify.type == 2) {
                if (mConfId == notify.confNotify.joinFail.confId) {
                    // A join failure moves state 1 back to 0 through notifyJoin, with the engine
                    // reason translated, for example 2103 becomes 2.
                    notifyJoin(false, translateFromMtcReason(notify.confNotify.joinFail.reason), false);
                } else {
                    JCLog.info(TAG, "Join meeting id does not match");
                }
            } else if (notify.confNotify.type == 3) {
                // A leave notification for another channel number is ignored without logging.
                if (notify.confNotify.leave.number == mChannelNumber) {
                    notifyLeave(translateFromMtcReason(notify.confNotify.leave.reason), false);
                }
            } else if (notify.confNotify.type == 15) {
                // Stop success and stop failure both report onStop first and then a leave with
                // reason 9. Only the success flag and reason differ.
                if (notify.confNotify.stop.number == mChannelNumber) {
                    notifyStop(true, 0, false);
                    notifyLeave(9, false);
                } else{
                    JCLog.info(TAG, "Stop conference number does not match");
                }
            } else if (notify.confNotify.type == 16) {
                if (notify.confNotify.stop.number == mChannelNumber) {
                    notifyStop(false, translateFromMtcReason(notify.confNotify.stop.reason),false);
                    notifyLeave(9, false);
                } else{
                    JCLog.info(TAG, "Stop conference number does not match");
                }
            } else if (notify.confNotify.type == 4) {
                // A cookie not in mMapQuery gives null and the notification is dropped, so only
                // queries started by query() are reported.
                String channelId = getQueryChannelId(notify.cookie);
                if (!TextUtils.isEmpty(channelId)) {
                    JCMediaChannelQueryInfo info = new JCMediaChannelQueryInfo(channelId,
                            notify.confNotify.queryOk.number, notify.confNotify.queryOk.clientCount,
                            notify.confNotify.queryOk.mMembers);
                    notifyQuery(notify.cookie, true, 0, info, false);
                }
            } else if (notify.confNotify.type == 5) {
                String channelId = getQueryChannelId(notify.cookie);
                if (!TextUtils.isEmpty(channelId)) {
                    JCMediaChannelQueryInfo info = new JCMediaChannelQueryInfo(channelId,
                            -1, -1, null);
                    notifyQuery(notify.cookie, false,
                            translateFromMtcReason(notify.confNotify.queryFail.reason), info, false);
                }
            } else if (notify.confNotify.type == 6) {
                if (notify.confNotify.addParticipant.number== mChannelNumber) {
                    JCNotify.Conf.Partp partp = notify.confNotify.addParticipant.partp;
                    // A delivery member joining later is recorded and triggers dealDeliveryJoin,
                    // and it is not announced as a participant.
                    if (translateFromMtcRole(partp.role) == 3) {
                        mDeliveryUri = partp.uri;
                        JCLog.info(TAG, "filter delivery");
                        dealDeliveryJoin();
                        return;
                    }
                    JCMediaChannelParticipant part = new JCMediaChannelParticipant();
                    part.setUserId(partp.userId);
                    part.setDisplayName(partp.displayName);
                    part.setRenderId(partp.uri);
                    part.setAudio(hasAudioFromMtcRoleState(partp.state));
                    part.setVideo(hasVideoFromMtcRoleState(partp.state));
                    part.setSipTalking(hasSipTalking(partp.state));
                    part.setType(translateFromMtcRole(partp.role));
                    part.setRole(partp.role);
                    part.setState(partp.state);
                    // The new participant is added before the join callback is posted, so a lookup
                    // from the callback finds it.
                    mParticipants.add(part);
                    notifyParticipantJoin(part, false);
                } else {
                    JCLog.error(TAG, "The conference number is wrong.");
                }
            } else if (notify.confNotify.type == 7) {
                if (notify.confNotify.removeParticipant.number == mChannelNumber) {
                    // Removal is keyed by user id. The participant is removed from the list before
                    // the left callback is posted, which is why notifyParticipantUpdate skips it
                    // afterwards.
                    JCMediaChannelParticipant part = getParticipant(notify.confNotify.removeParticipant.partp.userId);
                    if (part != null) {
                        mParticipants.remove(part);
                        notifyParticipantLeft(part, false);
                    } else {
                        JCLog.error(TAG, "No such member");
                    }
                } else {
                    JCLog.error(TAG, "The conference number is wrong.");
                }
            } else if (notify.confNotify.type == 8) {
                if (notify.confNotify.participantChanged.number == mChannelNumber){
                    JCNotify.Conf.ParticipantChanged partp=notify.confNotify.participantChanged;
                    JCMediaChannelParticipant part = getParticipant(partp.userId);

                    if (part != null) {
                        part.setDisplayName(partp.displayName);
                        part.setAudio(hasAudioFromMtcRoleState(partp.state));
                        part.setVideo(hasVideoFromMtcRoleState(partp.state));
                        part.setSipTalking(hasSipTalking(partp.state));
                        part.setType(translateFromMtcRole(partp.role));
                        part.setRole(partp.role);
                        part.setState(partp.state);
                        notifyParticipantUpdate(part, false);
                        // For the own entry, the custom role and state read back from the
                        // participant replace the stored values, so later setCustomRole and
                        // setCustomState calls compare against what the server reports.
                        if(part == mSelfParticipant) {
                            mCustomRole = part.getCustomRole();
                            mCustomState = part.getCustomState();
                        }
                    } else {
                        JCLog.error(TAG, "No such member");
                    }
                } else {
                    JCLog.error(TAG, "The conference number is wrong.");
                }
            } else if (notify.confNotify.type == 9) {
                if (notify.confNotify.volumeChanged.number == mChannelNumber) {
                    JCNotify.Conf.VolumeChanged changeVolume = notify.confNotify.volumeChanged;
                    // The map keys are user ids. A callback fires only when the translated level
                    // differs from the stored one and volumeChangeNotify is true. When it is
                    // false, the new level is still stored.
                    Iterator iterator = changeVolume.mapVolume.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        JCMediaChannelParticipant part = getParticipant(key);
                        if (part != null) {
                            int volumeStatus = translateFromMtcVolumeStatus(changeVolume.mapVolume.get(key));
                            if (part.getVolumeStatus() != volumeStatus) {
                                part.setVolumeStatus(volumeStatus);
                                if (!volumeChangeNotify) {
                                    continue;
                                }
                                notifyParticipantVolumeChange(part, false);
                            }
                        } else {
                            JCLog.error(TAG, "No such member");
                        }
                    }
                } else {
                    JCLog.error(TAG, "The conference number is wrong.");
                }
            } else if (notify.confNotify.type == 10) {
                // Reports a leave with reason 12, then calls leave(), which sends a leave request
                // and posts a leave with reason 8 only if the state is still non-zero at that
                // moment.
                notifyLeave(12, false);
                this.leave();
            } else if (notify.confNotify.type == 11) {

                if(notify.confNotify.propChange.number == mChannelNumber){
                    // When the sharing user changes and the old sharer was this client, local
                    // capture is stopped. Render id and user id are replaced together and the
                    // screenShare flag is raised.
                    if(!TextUtils.equals(mScreenUserId, notify.confNotify.propChange.screenUserId)) {
                        if(TextUtils.equals(mClient.getUserId(), mScreenUserId)) {
                            mMediaDevice.enableScreenCapture(false);
                        }
                        this.mScreenRenderId = notify.confNotify.propChange.screenRenderId;
                        this.mScreenUserId = notify.confNotify.propChange.screenUserId;
                        this.mPropChangeParam.screenShare = true;
                    }

                    if(!TextUtils.equals(this.mTitle, notify.confNotify.propChange.title)){
                        this.mTitle = notify.confNotify.propChange.title;
                        mPropChangeParam.title = true;
                    }

                    // The custom property is replaced on every property-change notification, but
                    // the change flags are set only for screen share and title.
                    mCustomProperty = notify.confNotify.propChange.customProperty;
                    notifyMediaChannelPropertyChange(false);

                } else {
                    JCLog.error(TAG, "The conference number is wrong.");
                }
            } else if (notify.confNotify.type == 12) {
                if (notify.confNotify.messageReceived.number == mChannelNumber) {
                    try {
                        // A type field that parses as JSON means an app message, passed on only
                        // when the sender is a listed participant.
                        JSONObject jsonObject = new JSONObject(notify.confNotify.messageReceived.type);
                        String type = jsonObject.optString(MESSAGE_TYPE);
                        String fromUserId = notify.confNotify.messageReceived.fromUserId;
                        if (getParticipant(fromUserId) != null) {
                            notifyMessageReceived(type, notify.confNotify.messageReceived.content, fromUserId, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // When the type is not JSON, a listed sender's content is passed on as
                        // "text". Otherwise a message from the delivery member is read as a JSON
                        // command reply.
                        if (getParticipant(notify.confNotify.messageReceived.fromUserId) != null) {
                            if (!TextUtils.isEmpty(notify.confNotify.messageReceived.fromUserId)) {
                                notifyMessageReceived("text", notify.confNotify.messageReceived.content, notify.confNotify.messageReceived.fromUserId, false);
                            }
                        } else if (!TextUtils.isEmpty(mDeliveryUri) && TextUtils.equals(MtcEngine.getInstance().userUriToUserId(mDeliveryUri), notify.confNotify.messageReceived.fromUserId)) {
                            try {
                                JSONObject jsonObject = new JSONObject(notify.confNotify.messageReceived.content);
                                String cmd = jsonObject.optString("cmd");
                                if (TextUtils.equals(cmd, "setmergekeyinterval")) {
                                    if (jsonObject.optBoolean("val", false)) {
                                        JCLog.info(TAG, "Set keyframe interval successfully");
                                    } else {
                                        JCLog.info(TAG, "Setting keyframe interval failed");
                                    }
                                    // Any setmergekeyinterval reply, whether val is true or false,
                                    // finishes the switch that enableCdn deferred. The -1 interval
                                    // skips the message step.
                                    enableCdn(true, -1);
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }

                } else {
                    JCLog.error(TAG, "The conference number is wrong.");
                }
            } else if (notify.confNotify.type == 13) {
                // SIP invite success reports reason 0 and failure reports 100. Both use the
                // notification's cookie, which matches the value inviteSipUser returned.
                notifyInviteSipUserResult(notify.cookie, true, 0, false);
            } else if (notify.confNotify.type == 14) {
                notifyInviteSipUserResult(notify.cookie, false, 100, false);
            } else if (notify.confNotify.type == 17) {
                if (notify.confNotify.netStatus.number == mChannelNumber) {
                    // Updates the network status of each listed participant that is known. Unknown
                    // user ids are skipped silently.
                    for (JCNotify.Conf.PartpNetStatus status : notify.confNotify.netStatus.partpNetStatusList) {
                        JCMediaChannelParticipant part = getParticipant(status.userId);
                        if (part != null) {
                            part.setNetStatus(status.status);
                            notifyParticipantUpdate(part, false);
                        }
                    }
                } else {
                    JCLog.error(TAG, "The conference number is wrong.");
                }
            }
        }
    }

    /**
     * Acts only in state 1, so repeated results or late ones after a leave are dropped. The
     * channel id is read before setState, because moving to 0 runs doWhenIdle, which clears
     * mChannelId.
     */
    private void notifyJoin(final boolean result, final int reason, boolean async) {
        JCLog.info(TAG, "async:%b notifyJoin", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (mState != 1) {
                    JCLog.error(TAG, "Notification join, the status is abnormal %d", mState);
                    return;
                }
                JCLog.info(TAG, "Join result: %b Reason: %d", result, reason);
                String channelId = mChannelId;
                if (result) {
                    setState(2, true);
                } else {
                    setState(0, true);
                }
                for (JCMediaChannelCallback callback : mCallbacks) {
                    callback.onJoin(result, reason, channelId);
                }
            }
        }, async);
    }

    /**
     * There is no state guard: onStop reaches listeners whatever the channel state.
     */
    private void notifyStop(final boolean result, final int reason, boolean async) {
        JCLog.info(TAG, "async:%b notifyStop", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "Dissolution result: %b Reason: %d", result, reason);
                for (JCMediaChannelCallback callback : mCallbacks) {
                    callback.onStop(result, reason);
                }
            }
        }, async);
    }

    /**
     * A second leave after the state is already 0 is dropped. As in notifyJoin, the channel id is
     * captured before doWhenIdle clears it.
     */
    private void notifyLeave(final int reason, boolean async) {
        JCLog.info(TAG, "async:%b notifyLeave", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (mState == 0) {
                    JCLog.error(TAG, "notify leave, the status is abnormal %d", mState);
                    return;
                }
                JCLog.info(TAG, "leave reason:%d", reason);
                String channelId = mChannelId;
                setState(0, true);
                for (JCMediaChannelCallback callback : mCallbacks) {
                    callback.onLeave(reason, channelId);
                }
            }
        }, async);
    }

    /**
     * Has no state guard, so query results are delivered even when not joined. The opID is the
     * cookie query() returned.
     */
    private void notifyQuery(final int opID, final boolean result, final int reason,
                             final JCMediaChannelQueryInfo queryInfo, boolean async) {
        JCLog.info(TAG, "async:%b notifyQuery", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "Query Operation number: %d Result: %b Reason: %d", opID, result, reason);
                for (JCMediaChannelCallback callback : mCallbacks) {
                    callback.onQuery(opID, result, reason, queryInfo);
                }
            }
        }, async);
    }

    /**
     * Posted from setState after its side effects have run, so listeners see the new state with
     * idle or join work already done.
     */
    private void notifyStateChange(final int state, final int oldState, boolean async) {
        JCLog.info(TAG, "async:%b notifyStateChange", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "State change %d->%d", oldState, state);
                for (JCMediaChannelCallback callback : mCallbacks) {
                    callback.onMediaChannelStateChange(state, oldState);
                }
            }
        }, async);
    }

    /**
     * Every handler receives the same PropChangeParam, and then a fresh one replaces it. A
     * delivered object is not changed again, and later flags start from clean.
     */
    private void notifyMediaChannelPropertyChange(final boolean async) {
        JCLog.info(TAG, "async:%b notifyMediaChannelPropertyChange", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (mState != 2) {
                    JCLog.error(TAG, "Attribute change, conference status is abnormal");
                    return;
                }
                JCLog.info(TAG, "Attribute change");
                for (JCMediaChannelCallback callback : mCallbacks) {
                    callback.onMediaChannelPropertyChange(mPropChangeParam);
                }

                mPropChangeParam = new PropChangeParam();
            }
        }, async);
    }

    private void notifyParticipantJoin(final JCMediaChannelParticipant participant, boolean async) {
        JCLog.info(TAG, "async:%b notifyParticipantJoin", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (mState != 2) {
                    JCLog.error(TAG, "User joins, the conference status is abnormal.");
                    return;
                }

                JCLog.info(TAG, "User joins %s", participant.getUserId());
                // The participant's pending change set is picked here but not passed on, and
                // listeners get only the participant.
                participant.pickChangeParam();
                for (JCMediaChannelCallback callback : mCallbacks) {
                    callback.onParticipantJoin(participant);
                }
            }
        }, async);
    }

    private void notifyParticipantLeft(final JCMediaChannelParticipant participant, boolean async) {
        JCLog.info(TAG, "async:%b notifyParticipantLeft", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (mState != 2) {
                    JCLog.error(TAG, "The user leaves, the conference status is abnormal.");
                    return;
                }
                JCLog.info(TAG, "User leaves %s", participant.getUserId());
                for (JCMediaChannelCallback callback : mCallbacks) {
                    callback.onParticipantLeft(participant);
                }
            }
        }, async);
    }

    private void notifyParticipantUpdate(final JCMediaChannelParticipant participant, boolean async) {
        JCLog.info(TAG, "async:%b notifyParticipantUpdate", async);
        // The timestamp is set on the calling thread before posting, so it marks when the change
        // was seen, not when it was delivered.
        participant.setLastUpdateTime(System.currentTimeMillis());
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (mState != 2) {
                    JCLog.error(TAG, "User update, conference status is abnormal");
                    return;
                }
                // Skips participants removed between posting and running, for example by a
                // participant-left notification.
                if (!mParticipants.contains(participant)) {
                    return;
                }

                JCLog.info(TAG, "User update %s", participant.getUserId());
                JCMediaChannelParticipant.ChangeParam changeParam =
                        participant.pickChangeParam();
                for (JCMediaChannelCallback callback : mCallbacks) {
                    callback.onParticipantUpdate(participant, changeParam);
                }
            }
        }, async);
    }

    private void notifyMessageReceived(final String type, final String content, final String fromUserId, boolean async) {
        JCLog.info(TAG, "async:%b notifyMessageReceived", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (mState != 2) {
                    JCLog.error(TAG, "Received a message, the conference status is abnormal");
                    return;
                }
                JCLog.info(TAG, "Received message sent by %s Type: %s Content: %s", fromUserId, type, content);
                for (JCMediaChannelCallback callback : mCallbacks) {
                    callback.onMessageReceive(type, content, fromUserId);
                }
            }
        }, async);
    }

    private void notifyInviteSipUserResult(final int opID, final boolean result, final int reason, boolean async) {
        // Unlike the other notify methods, the state is checked on the caller's side before
        // posting, so a result arriving outside state 2 is never queued.
        if (mState != 2) {
            JCLog.error(TAG, "Sip invite, the conference status is abnormal");
            return;
        }
        JCLog.info(TAG, "async:%b notifyInviteSipUserResult", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "Sip invitation Operation number: %d Result: %b Reason: %d", opID, result, reason);
                for (JCMediaChannelCallback callback : mCallbacks) {
                    callback.onInviteSipUserResult(opID, result, reason);
                }
            }
        }, async);
    }

    private void notifyParticipantVolumeChange(final JCMediaChannelParticipant participant, boolean async) {
        JCLog.info(TAG, "volume change %s volume:%d", participant.getUserId(), participant.getVolumeStatus());
        participant.setLastUpdateTime(System.currentTimeMillis());
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (mState != 2) {
                    JCLog.error(TAG, "volume change, the conference status is abnormal");
                    return;
                }
                JCLog.info(TAG, "volume change %s volume:%d", participant.getUserId(), participant.getVolumeStatus());
                for (JCMediaChannelCallback callback : mCallbacks) {
                    callback.onParticipantVolumeChange(participant);
                }
            }
        }, async);
    }

    private void setState(int state, boolean async) {
        int oldState = this.mState;
        // Setting the current state again does nothing and sends no notification. Side effects run
        // before the state-change post, so, for example, idle cleanup is done before listeners
        // hear of state 0.
        if (oldState != state) {
            this.mState = state;
            if (state == 0){
                doWhenIdle();
            } else if (state == 2) {
                doWhenJoin();
            }
            notifyStateChange(this.mState, oldState, async);
        }
    }

    private void doWhenJoin(){
        // Turns on local media that matches the own participant's flags from join-ok. Both flags
        // use LOCAL_ALL, one flag uses its single type, and neither sends nothing.
        if(mSelfParticipant.isVideo() && mSelfParticipant.isAudio()){
            JCParam.ConfMedia param = new JCParam.ConfMedia();
            param.type = JCParam.ConfMedia.LOCAL_ALL;
            param.confId = mConfId;
            param.on = true;
            MtcEngine.getInstance().confMedia(param);
        } else if(mSelfParticipant.isVideo()) {
            JCParam.ConfMedia param = new JCParam.ConfMedia();
            param.type = JCParam.ConfMedia.LOCAL_VIDEO;
            param.confId = mConfId;
            param.on = true;
            MtcEngine.getInstance().confMedia(param);
        }else if(mSelfParticipant.isAudio()){
            JCParam.ConfMedia param = new JCParam.ConfMedia();
            param.type = JCParam.ConfMedia.LOCAL_AUDIO;
            param.confId = mConfId;
            param.on = true;
            MtcEngine.getInstance().confMedia(param);
        }

        // mState is already 2 here, so this goes to the engine and posts an async audioOut
        // property change.
        enableAudioOutput(mAudioOutput);
        if (mMediaDevice != null) {
            // Binds the capture source and starts audio only while the device reference still
            // exists, that is, before destroyObj.
            onCameraUpdate();
            mMediaDevice.startAudio();
        } else {
            JCLog.error(TAG, "Destroyed");
        }
        MtcEngine.getInstance().hasMediaChannel = true;
    }

    private void doWhenIdle(){
        // Resets the per-conference fields, including CDN and record availability, the participant
        // list and pending query cookies. mSelfParticipant, mConfId and the upload and output
        // preferences are left alone.
        this.mPassword = DEFAULT_PASSWORD;
        this.mChannelUri = "";
        this.mChannelId = "";
        this.mChannelNumber = -1;
        this.mTitle="";
        this.mScreenUserId = null;
        this.mScreenRenderId = null;
        this.mDeliveryUri = null;
        this.mRecordState = 0;
        this.mCdnState = 0;
        this.mCdnUri = null;
        this.mRecordParam = null;
        this.mParticipants.clear();
        // Stops audio, speaker, screen capture and all video on the device, unless destroyObj has
        // already cleared it.
        if(mMediaDevice != null) {
            this.mMediaDevice.stopAudio();
            this.mMediaDevice.enableSpeaker(false);
            this.mMediaDevice.enableScreenCapture(false);
            this.mMediaDevice.stopAllVideos();
        } else {
            JCLog.error(TAG, "Destroyed");
        }
        MtcEngine.getInstance().hasMediaChannel = false;

        mCustomProperty = "";
        mMapQuery.clear();
        mCustomState = 0;
        mCustomRole = 0;
    }

    private void dealDeliveryJoin() {
        // Makes recording and CDN available (state 1, not yet on) only for the features requested
        // at join, and raises their change flags. The change is delivered with async false.
        if (mRecordParam != null) {
            mRecordState = 1;
            mPropChangeParam.record = true;
        }
        if (!TextUtils.isEmpty(mCdnUri)) {
            mCdnState = 1;
            mPropChangeParam.cdn = true;
        }
        notifyMediaChannelPropertyChange(false);

        // Sends a fixed composite-mode command through sendCommand, which does nothing unless the
        // state is 2.
        sendCommand("ReplayApplyMode", "{\"MtcConfCompositeModeKey\": 5}");
    }

    /**
     * Returns null for unknown cookies. The callers treat null as empty and drop the notification.
     */
    private String getQueryChannelId(int opID){
        if(mMapQuery.containsKey(opID)){
            return mMapQuery.get(opID);
        }
        JCLog.error(TAG, "Meeting id not found");
        return null;
    }

    private boolean hasAudioFromMtcRoleState(int roleState) {
        // Example: state 12 has bits 8 and 4 set, so both audio and video are reported. State 8
        // gives audio only.
        return (roleState & 8) > 0;
    }

    private boolean hasVideoFromMtcRoleState(int roleState) {
        return (roleState & 4) > 0;
    }

    private boolean hasSipTalking(int roleState){
        // The literal has a single set bit, 0x01000000, so any state with that bit set reports SIP
        // talking.
        return (roleState & 0x0000000001000000) > 0;
    }

    /**
     * Maps the engine's reason codes to the app's codes. Example: 2002 becomes 6 and 2106 becomes
     * 10. Any code not listed, including 0, becomes 100.
     */
    private int translateFromMtcReason(int reason) {
        switch (reason) {
            case 2001:
                return 8;
            case 2002:
                return 6;
            case 2003:
                return 7;
            case 2005:
                return 9;
            case 2103:
                return 2;
            case 2104:
                return 11;
            case 2106:
                return 10;
            default:
                return 100;
        }
    }

    private int translateFromMtcRole(int role) {

        // The higher bit wins. Example: role 0x600 has both 0x400 and 0x200 set and maps to 1.
        // Only a role without 0x400 or 0x200 but with 0x100 maps to 3, the delivery member.
        if ((role & 0x400) > 0) {
            return 1;
        } else if ((role & 0x200) > 0) {
            return 2;
        } else if ((role & 0x100) > 0) {
            return 3;
        }
        return 0;
    }

    private int translateFromMtcVolumeStatus(int volumeInt) {
        // Example: 0 gives 0, 1 gives 1, 25 gives 2, 45 gives 3, and 61 gives 4. Negative input
        // also falls through to 4.
        if (volumeInt == 0) {
            return 0;
        } else if (volumeInt == VOLUME_ZERO) {
            return 1;
        } else if (volumeInt > VOLUME_ZERO && volumeInt <= VOLUME_LOW) {
            return 2;
        } else if (volumeInt > VOLUME_LOW && volumeInt <= VOLUME_MID) {
            return 3;
        } else {
            return 4;
        }
    }

    private int translateToMtcPictureSize(int pictureSize) {
        // Sizes 1 to 4 map to 256, 512, 768 and 1024. Any other value maps to 0.
        if (pictureSize == 1) {
            return 256;
        } else if (pictureSize == 2) {
            return 512;
        } else if (pictureSize == 3) {
            return 768;
        } else if (pictureSize == 4) {
            return 1024;
        } else {
            return 0;
        }
    }

}
