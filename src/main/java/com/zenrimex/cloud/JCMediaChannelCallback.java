/*
 * Declares the notifications a media channel sends to its listener: participants joining,
 * updating, changing volume and leaving; results of join, stop, leave, query and SIP invitations;
 * incoming messages; and channel state and property changes.
 */
package com.zenrimex.cloud;

public interface JCMediaChannelCallback {
    void onParticipantJoin(JCMediaChannelParticipant participant);
    /**
     * changeParam flags which participant fields changed, in the form JCMediaChannelParticipant
     * gathers in its setters and hands out through pickChangeParam.
     */
    void onParticipantUpdate(JCMediaChannelParticipant participant, JCMediaChannelParticipant.ChangeParam changeParam);
    void onParticipantVolumeChange(JCMediaChannelParticipant participant);
    void onParticipantLeft(JCMediaChannelParticipant participant);
    void onJoin(boolean result, int errCode, String channelId);
    void onStop(boolean result, int reason);
    void onLeave(int reason, String channelId);
    void onQuery(int reqId, boolean result, int reason, JCMediaChannelQueryInfo info);
    void onInviteSipUserResult(int operationId, boolean result, int reason);
    void onMessageReceive(String type, String content, String fromUserId);
    void onMediaChannelStateChange(int state, int oldState);
    void onMediaChannelPropertyChange(JCMediaChannel.PropChangeParam prop);
}
