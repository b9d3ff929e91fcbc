package com.zenrimex.cloud;

import java.util.List;

/**
 * Abstract media channel facade (conference and live room); a single shared instance is managed
 * through create and destroy.
 */
public abstract class JCMediaChannel {

    /**
     * 加入参数
     */
    public static class JoinParam {
        /**
         * CDN push address; non-empty turns on web casting.
         */
        public String cdn;
        /**
         * Record settings; non-null turns on recording through the delivery member.
         */
        public RecordParam record;
        /**
         * Room password; empty uses the default password.
         */
        public String password;
        /**
         * Fields left unset stay 0, false or null; only the heartbeat pair starts at -1.
         */
        public int capacity;
        public int maxResolution;
        public boolean smooth;
        /**
         * With true, join takes a channel URI instead of a channel id.
         */
        public boolean uriMode;
        /**
         * Heartbeat interval and timeout; -1 leaves them to the server.
         */
        public int heartbeatTime = -1;
        /**
         * Starts at -1 like heartbeatTime; each of the two can be set alone.
         */
        public int heartbeatTimeout = -1;
        public boolean square;
        public int framerate;
        public String customProperty;
    }

    /**
     * Flags of the channel properties changed since the last onMediaChannelPropertyChange.
     */
    public static class PropChangeParam {
        /**
         * All flags start false; each true flag marks one property that changed.
         */
        public boolean uploadAudio;
        public boolean uploadVideo;
        public boolean audioOut;
        public boolean audioRouteType;
        public boolean cdn;
        public boolean record;
        public boolean screenShare;
        public boolean title;
    }

    /**
     * 录制参数
     */
    public static class RecordParam {
        /**
         * Sent as is with the record start and stop commands.
         */
        public String recordString;

        public RecordParam(String recordString) {
            // Kept as given; it is not parsed or checked here.
            this.recordString = recordString;
        }
    }

    /**
     * SIP 邀请参数
     */
    public static class SipParam {
        public String callerNumber;
        public String coreNetwork;
        /**
         * Its string comes from toParamString, called when the invite is made.
         */
        public SipExtra extra;
    }

    /**
     * Extra SIP invite parameters, sent as the string toParamString gives.
     */
    public interface SipExtra {
        /**
         * The returned string is sent as is, so it must already be in the form the SIP invite
         * expects.
         */
        String toParamString();
    }

    /**
     * With true, volume changes of participants are reported through onParticipantVolumeChange.
     */
    public boolean volumeChangeNotify = false;

    /**
     * One instance per process, shared by every caller of create.
     */
    private static JCMediaChannel sMediaChannel = null;

    /**
     * Returns the existing instance if one exists, ignoring the new client, device and callback.
     * Not synchronized.
     */
    public static JCMediaChannel create(JCClient client, JCMediaDevice mediaDevice, JCMediaChannelCallback callback) {
        if (sMediaChannel != null) {
            return sMediaChannel;
        }
        // The client, device and callback are fixed by the first create; later create calls cannot
        // change them.
        sMediaChannel = new JCMediaChannelImpl(client, mediaDevice, callback);
        return sMediaChannel;
    }

    /**
     * The instance is cleared at once, so a later create makes a new one; its teardown is posted
     * to the client thread so it runs in order with other queued work there.
     */
    public static void destroy() {
        // Captured before clearing, so the posted task tears down this instance and never one a
        // later create makes.
        final JCMediaChannel mediaChannel = sMediaChannel;
        sMediaChannel = null;
        // Posted even when there was no instance; the task then does nothing.
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (mediaChannel != null) {
                    mediaChannel.destroyObj();
                }
            }
        });
    }

    /**
     * Runs on the client thread, after destroy has already cleared the shared instance.
     */
    protected abstract void destroyObj();

    protected abstract void addCallback(JCMediaChannelCallback callback);

    protected abstract void removeCallback(JCMediaChannelCallback callback);

    public abstract String getChannelUri();

    public abstract String getChannelId();

    public abstract int getConfId();

    public abstract String getPassword();

    public abstract int getChannelNumber();

    public abstract String getTitle();

    /**
     * @return 0 空闲, 1 加入中, 2 已加入
     */
    public abstract int getState();

    public abstract List<JCMediaChannelParticipant> getParticipants();

    public abstract boolean getUploadLocalAudio();

    public abstract boolean getUploadLocalVideo();

    public abstract boolean getAudioOutput();

    public abstract String getScreenRenderId();

    public abstract String getScreenUserId();

    /**
     * @return 0 不可用, 1 可用未开启, 2 已开启
     */
    public abstract int getRecordState();

    /**
     * @return 0 不可用, 1 可用未开启, 2 已开启
     */
    public abstract int getCdnState();

    /**
     * 查询频道信息, 监听JCMediaChannelCallback.onQuery
     * @param channelId 频道ID
     * @return 操作号
     */
    public abstract int query(String channelId);

    /**
     * 加入频道, 监听JCMediaChannelCallback.onJoin
     * @param channelId 频道ID (uriMode 时为频道URI)
     * @param param 加入参数, 可为null
     * @return 调用成功返回true
     */
    public abstract boolean join(String channelId, JoinParam param);

    /**
     * 离开频道, 监听JCMediaChannelCallback.onLeave
     */
    public abstract boolean leave();

    /**
     * 结束频道, 所有成员都会离开, 监听JCMediaChannelCallback.onStop
     */
    public abstract boolean stop();

    public abstract boolean enableUploadAudioStream(boolean on);

    public abstract boolean enableUploadVideoStream(boolean on);

    public abstract boolean enableAudioOutput(boolean on);

    /**
     * @param pictureSize 0 无, 1 到 4 从小到大
     */
    public abstract boolean requestVideo(JCMediaChannelParticipant participant, int pictureSize);

    public abstract boolean requestScreenVideo(String screenRenderId, int pictureSize);

    public abstract boolean enableCdn(boolean on, int keyInterval);

    public abstract boolean enableRecord(boolean on, RecordParam param);

    public abstract boolean enableScreenShare(boolean enable);

    public abstract JCMediaChannelParticipant getParticipant(String userId);

    public abstract String getStatistics();

    public abstract boolean setCustomProperty(String customProperty);

    public abstract String getCustomProperty();

    /**
     * 发送消息, toUserId 为空时发给所有成员
     */
    public abstract boolean sendMessage(String type, String content, String toUserId);

    public abstract boolean sendCommand(String name, String param);

    /**
     * 邀请SIP用户, 监听JCMediaChannelCallback.onInviteSipUserResult
     * @param param 不可为null
     * @return 操作号, 失败返回-1
     */
    public abstract int inviteSipUser(String sipUri, SipParam param);

    /**
     * @param participant null 表示自己
     */
    public abstract void setCustomRole(int customRole, JCMediaChannelParticipant participant);

    public abstract int getCustomRole();

    /**
     * @param participant null 表示自己
     */
    public abstract void setCustomState(int state, JCMediaChannelParticipant participant);

    public abstract int getCustomState();

    public abstract boolean kick(JCMediaChannelParticipant participant);

    public abstract boolean sendCommandToDelivery(String command);
}
