/*
 * Wraps any one of the nested event types in a single payload class, so a subscriber can take
 * every live-room notification through one type and branch on the runtime class of event. Each
 * nested class is a read-only holder whose values are all given at construction.
 */
package com.zenrimex.cloud.live.helper

import com.zenrimex.cloud.JCMediaChannelParticipant
import com.zenrimex.cloud.live.data.ResponseBean

/**
 * EventBus payload: event holds one of the nested types below.
 */
class JCLiveEvent(val event: Any) {
    class Join(val result: Boolean, val reason: Int, val channelId: String?)
    class Login(val result: Boolean, val reason: Int)
    class Leave(val reason: Int, val channelId: String?)
    class Stop(val result: Boolean, val reason: Int)
    class ParticipantJoin(val participant: JCMediaChannelParticipant)
    class ParticipantLeft(val participant: JCMediaChannelParticipant)
    class ParticipantUpdate(val participant: JCMediaChannelParticipant, val changeParam: JCMediaChannelParticipant.ChangeParam)
    /**
     * Unlike the join, left and update events, this one allows a null participant.
     */
    class ParticipantVolumeChange(val participant: JCMediaChannelParticipant?)
    class MessageReceive(val type: String, val content: String, val fromUserId: String?)
    class NetChange(val newNetType: Int, val oldNetType: Int)
    class QueryRooms(val result: Boolean, val response: ResponseBean?)
    class CreateRoom(val result: Boolean, val response: ResponseBean?)
    class StopRoom(val result: Boolean, val response: ResponseBean?)
    class Progress(val show: Boolean)
    class FinishDealMessage(val finish: Boolean)
    /**
     * Has no fields; its type alone is the signal.
     */
    class Refresh
}
