/*
 * Shared bit-flag and string constants for participant roles, join states and channel message
 * types.
 */
package com.zenrimex.cloud.live.helper

object JCLiveConstants {
    /**
     * Roles are single bits, 4096 and 8192. The participant extensions compare customRole with ==,
     * so a value carrying both bits matches neither role.
     */
    val ROLE_BROASCASTER = 0x1 shl 12
    val ROLE_AUDIENCE = 0x1 shl 13

    /**
     * States reuse the same bit values as roles, but they are matched against customState, not
     * customRole.
     */
    val STATE_AUDIO_JOIN = 0x1 shl 12
    val STATE_VIDEO_JOIN = 0x1 shl 13

    val MESSAGE_TYPE_INVITE = "invite"
    val MESSAGE_TYPE_INVITE_ACCEPT_AUDIO = "invite_accept_audio"
    val MESSAGE_TYPE_INVITE_ACCEPT_VIDEO = "invite_accept_video"
    val MESSAGE_TYPE_INVITE_REJECT = "reject"
    val MESSAGE_TYPE_REQUEST_AUDIO = "request_audio"
    val MESSAGE_TYPE_REQUEST_VIDEO = "request_video"
    val MESSAGE_TYPE_REQUEST_ACCEPT_AUDIO = "request_accept_audio"
    val MESSAGE_TYPE_REQUEST_ACCEPT_VIDEO = "request_accept_video"
    val MESSAGE_TYPE_REQUEST_REJECT_AUDIO = "request_reject_audio"
    val MESSAGE_TYPE_REQUEST_REJECT_VIDEO = "request_reject_video"
    val MESSAGE_TYPE_MESSAGE = "message"

    val QUERY_DATA_PASSWORD = "password"
    val QUERY_DATA_DISPLAYNAME = "displayName"
}
