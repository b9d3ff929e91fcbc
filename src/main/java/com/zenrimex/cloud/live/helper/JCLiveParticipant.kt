/*
 * Extension properties that classify a channel participant by exact comparison of its custom role
 * and state with JCLiveConstants, plus a check against the logged-in user.
 */
package com.zenrimex.cloud.live.helper

import com.zenrimex.cloud.JCMediaChannelParticipant

val JCMediaChannelParticipant.isBroadcaster: Boolean
    get() {
        return this.customRole == JCLiveConstants.ROLE_BROASCASTER
    }

val JCMediaChannelParticipant.isAudience: Boolean
    get() {
        return this.customRole == JCLiveConstants.ROLE_AUDIENCE
    }

val JCMediaChannelParticipant.isAudioJoiner: Boolean
    get() {
        return this.customState == JCLiveConstants.STATE_AUDIO_JOIN
    }

val JCMediaChannelParticipant.isVideoJoiner: Boolean
    get() {
        return this.customState == JCLiveConstants.STATE_VIDEO_JOIN
    }

/**
 * Reads the JCLive singleton, creating it if no other code has touched it yet.
 */
val JCMediaChannelParticipant.isSelf: Boolean
    get() {
        return this.userId == JCLive.get().client.userId
    }
