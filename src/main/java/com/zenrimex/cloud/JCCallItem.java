/*
 * Holds the state of one call as reported by the engine. Package-private setters update fields,
 * and the setters for state and flags that listeners care about also raise a flag in a ChangeParam
 * when the value actually differs. pickChangeParam hands over the flags gathered so far and starts
 * a fresh set, so a caller can apply an engine update and then report just what changed since the
 * last pick. Setters for ids, paths, times, reason and extra data raise no flag. setDisplayName is
 * the one public setter.
 */
package com.zenrimex.cloud;

import android.text.TextUtils;

/**
 * 注意：JCCallItem的所有状态属性皆为底层返回
 */
public class JCCallItem {

    /**
     * Stays -1 until setCallId runs, so getCallId returns -1 for an item never bound to an engine
     * call.
     */
    private long mCallId = -1;
    /**
     * Also -1 until setSecondCallId runs; nothing in this class reads it besides its getter.
     */
    private long mSecondCallId = -1;

    /**
     * Each flag starts false and becomes true only through its setter when the value changes. A
     * flag that is set stays true even if the value later changes back: hold false to true to
     * false still leaves hold flagged until the next pick.
     */
    public class ChangeParam {
        public boolean state;
        public boolean hold;
        public boolean held;
        public boolean mute;
        public boolean audioRecord;
        public boolean localVideoRecord;
        public boolean remoteVideoRecord;
        public boolean active;
        public boolean uploadVideoStreamSelf;
        public boolean uploadVideoStreamOther;
        /**
         * Raised by any of the four send/receive status setters, so the flag alone does not tell
         * which of them moved.
         */
        public boolean netStatus;//everyStatus in it
        /**
         * Raised by setAudioOutputType; the field and flag have different names.
         */
        public boolean audioRouteType;          // 音频输出类型
        public boolean otherAudioInterrupt;     // 被其他音频打断或停止打断
    }

    /**
     * pickChangeParam replaces this object rather than resetting it, so a ChangeParam returned
     * earlier keeps its flags.
     */
    private ChangeParam mChangeParam = new ChangeParam();

    private String userId;
    private String displayName;
    private String renderId;
    private int direction;
    private boolean video;
    /**
     * Wall-clock milliseconds, set once in the constructor and never changed, unlike beginTime,
     * which starts in seconds and can be overwritten by setBeginTime.
     */
    private long createTime;
    private long beginTime;
    /**
     * Stays 0 until setTalkingBeginTime is called.
     */
    private long talkingBeginTime;

    private int state;
    private boolean hold;
    private boolean held;
    private boolean mute;
    /**
     * Starts at 0; the first setAudioOutputType with a nonzero value raises audioRouteType.
     */
    private int audioOutputType;

    private boolean audioRecord;
    private String audioRecordFilePath;
    private boolean localVideoRecord;
    private String localVideoRecordFilePath;
    private boolean remoteVideoRecord;
    private String remoteVideoRecordFilePath;

    private boolean active;//false未接听或已挂断，true表示当前主通话
    private boolean otherAudioInterrupt;//true被打断,false未被打断

    private boolean uploadVideoStreamSelf;
    private boolean uploadVideoStreamOther;

    /**
     * Raises no flag, so a new reason is only seen when something flagged, such as state, prompts
     * a read.
     */
    private int reason;
    private String serverCallId;
    private String extraParam;

    /**
     * These four start at NET_STATUS_NA in the constructor rather than 0, which would read as
     * NET_STATUS_NORMAL before any report arrives.
     */
    private int audioNetSendStatus;
    private int audioNetReceiveStatus;
    private int videoNetSendStatus;
    private int videoNetReceiveStatus;

    /**
     * The two times come from separate clock reads and may differ slightly; a reading of 12,345 ms
     * gives beginTime 12.
     */
    JCCallItem() {
        createTime = System.currentTimeMillis();
        beginTime = System.currentTimeMillis() / 1000;
        // Fields are assigned directly, not through setters, so a new item starts with no pending
        // change flags.
        state = JCCall.STATE_INIT;
        hold = false;
        held = false;

        audioNetSendStatus = JCCall.NET_STATUS_NA;
        audioNetReceiveStatus = JCCall.NET_STATUS_NA;
        videoNetSendStatus = JCCall.NET_STATUS_NA;
        videoNetReceiveStatus = JCCall.NET_STATUS_NA;
    }

    /**
     * Lists fields one per line, using the raw displayName. otherAudioInterrupt, the call ids and
     * the change flags are not included.
     */
    @Override
    public String toString() {
        return "userId:" + userId +
            "\ndisplayName:" + displayName +
            "\nrenderId:" + renderId +
            "\ndirection:" + direction +
            "\nvideo:" + video +
            "\nbeginTime:"+ beginTime +
            "\ncreateTime:" + createTime +
            "\ntalkingBeginTime:" + talkingBeginTime +
            "\nstate:" + state +
            "\nhold:" + hold +
            "\nheld:" + held +
            "\nmute:" + mute +
            "\naudioOutputType:" + audioOutputType +
            "\naudioRecord:" + audioRecord +
            "\naudioRecordFilePath:" + audioRecordFilePath +
            "\nlocalVideoRecord:" + localVideoRecord +
            "\nlocalVideoRecordFilePath:" + localVideoRecordFilePath +
            "\nremoteVideoRecord:" + remoteVideoRecord +
            "\nremoteVideoRecordFilePath:" + remoteVideoRecordFilePath +
            "\nactive:" + active +
            "\nuploadVideoStreamSelf:" + uploadVideoStreamSelf +
            "\nuploadVideoStreamOther:" + uploadVideoStreamOther +
            "\nreason:" + reason +
            "\naudioNetSendStatus:" + audioNetSendStatus +
            "\naudioNetReceiveStatus:" + audioNetReceiveStatus +
            "\nvideoNetSendStatus:" + videoNetSendStatus +
            "\nvideoNetReceiveStatus:" + videoNetReceiveStatus +
            "\nserverCallId:" + serverCallId +
            "\nextraParam:" + extraParam;
    }

    public String getUserId() { return userId; }

    /**
     * Falls back to userId when displayName is null or empty; with displayName "" and userId u1 it
     * returns u1. If both are null it returns null.
     */
    public String getDisplayName() {
        if (TextUtils.isEmpty(displayName)) {
            return userId;
        }
        return displayName;
    }

    public String getRenderId() { return renderId; }

    @JCCall.CallDirection
    public int getDirection() { return direction; }

    public boolean getVideo() {
        return video;
    }

    public long getBeginTime() {
        return beginTime;
    }

    /**
     * Package-private; callers outside the package see only beginTime.
     */
    long getCreateTime() { return createTime; }

    public long getTalkingBeginTime() {
        return talkingBeginTime;
    }

    @JCCall.CallState
    public int getState() {
        return state;
    }

    public boolean getHold() {
        return hold;
    }

    public boolean getHeld() {
        return held;
    }

    public boolean getAudioRecord() { return audioRecord; }

    public String getAudioRecordFilePath() { return audioRecordFilePath; }

    public boolean getLocalVideoRecord() { return localVideoRecord; }

    public String getLocalVideoRecordFilePath() { return localVideoRecordFilePath; }

    public boolean getRemoteVideoRecord() { return remoteVideoRecord; }

    public String getRemoteVideoRecordFilePath() { return remoteVideoRecordFilePath; }

    public boolean getMute() {
        return mute;
    }

    public boolean getActive() { return active; }

    public boolean getUploadVideoStreamSelf() {
        return uploadVideoStreamSelf;
    }

    public boolean getUploadVideoStreamOther() {
        return uploadVideoStreamOther;
    }

    @JCCall.CallReason
    public int getReason() { return reason; }

    public String getServerCallId() {
        return serverCallId;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public int getAudioNetSendStatus() { return audioNetSendStatus; }

    /**
     * All flagging setters follow this pattern: an unchanged value leaves both the field and the
     * flag alone, so repeated engine reports of the same status cause no change report.
     */
    void setAudioNetSendStatus(int audioNetSendStatus) {
        if (this.audioNetSendStatus != audioNetSendStatus) {
            this.audioNetSendStatus = audioNetSendStatus;
            mChangeParam.netStatus = true;
        }
    }

    public int getAudioNetReceiveStatus() { return audioNetReceiveStatus; }

    void setAudioNetReceiveStatus(int audioNetReceiveStatus) {
        if (this.audioNetReceiveStatus != audioNetReceiveStatus) {
            this.audioNetReceiveStatus = audioNetReceiveStatus;
            mChangeParam.netStatus = true;
        }
    }

    public int getVideoNetSendStatus() { return videoNetSendStatus; }

    void setVideoNetSendStatus(int videoNetSendStatus) {
        if (this.videoNetSendStatus != videoNetSendStatus) {
            this.videoNetSendStatus = videoNetSendStatus;
            mChangeParam.netStatus = true;
        }
    }

    public int getVideoNetReceiveStatus() { return videoNetReceiveStatus; }

    void setVideoNetReceiveStatus(int videoNetReceiveStatus) {
        if (this.videoNetReceiveStatus != videoNetReceiveStatus) {
            this.videoNetReceiveStatus = videoNetReceiveStatus;
            mChangeParam.netStatus = true;
        }
    }

    void setUserId(String userId) { this.userId = userId; }

    /**
     * Public and unflagged, so a display name change set here is never reported through
     * ChangeParam.
     */
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    void setRenderId(String renderId) { this.renderId = renderId; }

    void setDirection(@JCCall.CallDirection int direction) { this.direction = direction; }

    void setVideo(boolean video) { this.video = video; }

    void setBeginTime(long beginTime) { this.beginTime = beginTime; }

    void setTalkingBeginTime(long talkingBeginTime) { this.talkingBeginTime = talkingBeginTime; }

    /**
     * For example, INIT to PENDING flags state, and a second PENDING does nothing.
     */
    void setState(@JCCall.CallState int state) {
        if (this.state != state) {
            this.state = state;
            mChangeParam.state = true;
        }
    }

    void setHold(boolean hold) {
        if (this.hold != hold) {
            this.hold = hold;
            mChangeParam.hold = true;
        }
    }

    void setHeld(boolean held) {
        if (this.held != held) {
            this.held = held;
            mChangeParam.held = true;
        }
    }

    void setMute(boolean mute) {
        if (this.mute != mute) {
            this.mute = mute;
            mChangeParam.mute = true;
        }
    }

    void setAudioRecord(boolean audioRecord) {
        if (this.audioRecord != audioRecord) {
            this.audioRecord = audioRecord;
            mChangeParam.audioRecord = true;
        }
    }

    /**
     * Plain assignment; the path is usually set next to setAudioRecord, but only the boolean
     * raises a flag.
     */
    void setAudioRecordFilePath(String audioRecordFilePath) { this.audioRecordFilePath = audioRecordFilePath; }

    void setLocalVideoRecord(boolean localVideoRecord) {
        if (this.localVideoRecord != localVideoRecord) {
            this.localVideoRecord = localVideoRecord;
            mChangeParam.localVideoRecord = true;
        }
    }

    void setLocalVideoRecordFilePath(String localVideoRecordFilePath) { this.localVideoRecordFilePath = localVideoRecordFilePath; }

    void setRemoteVideoRecord(boolean remoteVideoRecord) {
        if (this.remoteVideoRecord != remoteVideoRecord) {
            this.remoteVideoRecord = remoteVideoRecord;
            mChangeParam.remoteVideoRecord = true;
        }
    }

    void setRemoteVideoRecordFilePath(String remoteVideoRecordFilePath) { this.remoteVideoRecordFilePath = remoteVideoRecordFilePath; }

    /**
     * Only this item's flag changes; nothing here clears active on other items.
     */
    void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            mChangeParam.active = true;
        }
    }

    void setUploadVideoStreamSelf(boolean uploadVideoStreamSelf) {
        if (this.uploadVideoStreamSelf != uploadVideoStreamSelf) {
            this.uploadVideoStreamSelf = uploadVideoStreamSelf;
            mChangeParam.uploadVideoStreamSelf = true;
        }
    }

    void setUploadVideoStreamOther(boolean uploadVideoStreamOther) {
        if (this.uploadVideoStreamOther != uploadVideoStreamOther) {
            this.uploadVideoStreamOther = uploadVideoStreamOther;
            mChangeParam.uploadVideoStreamOther = true;
        }
    }

    /**
     * Plain assignment with no flag.
     */
    void setReason(@JCCall.CallReason int reason) { this.reason = reason; }

    void setServerCallId(String serverCallId) { this.serverCallId = serverCallId; }

    void setExtraParam(String extraParam) { this.extraParam = extraParam; }

    /**
     * Holds whatever id the caller supplies, with no check against other items.
     */
    void setCallId(long callId) { this.mCallId = callId; }

    long getCallId() { return mCallId; }

    void setSecondCallId(long secondCallId) { this.mSecondCallId = secondCallId; }

    long getSecondCallId() { return mSecondCallId; }

    public boolean getOtherAudioInterrupt() { return otherAudioInterrupt; }

    /**
     * Raises the otherAudioInterrupt flag on any change in either direction.
     */
    void setOtherAudioInterrupt(boolean otherAudioInterrupt) {
        if (this.otherAudioInterrupt != otherAudioInterrupt) {
            this.otherAudioInterrupt = otherAudioInterrupt;
            mChangeParam.otherAudioInterrupt = true;
        }
    }

    /**
     * Compares before assigning, like the other flagging setters, but raises the flag named
     * audioRouteType.
     */
    void setAudioOutputType(int audioOutputType) {
        if (this.audioOutputType != audioOutputType) {
            this.audioOutputType = audioOutputType;
            mChangeParam.audioRouteType = true;
        }
    }

    /**
     * Swaps in a fresh object and returns the old one, so the caller owns the returned flags and
     * later setter calls cannot change them. A second call with no setter in between returns all
     * false.
     */
    ChangeParam pickChangeParam() {
        ChangeParam old = mChangeParam;
        mChangeParam = new ChangeParam();
        return old;
    }
}
