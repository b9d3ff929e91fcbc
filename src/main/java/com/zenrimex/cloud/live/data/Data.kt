/*
 * Describes one channel; Gson sends it as the create body and fills it from list replies.
 */
package com.zenrimex.cloud.live.data

data class Data(
    val channelId: String,
    val creatorId: String,
    val creatorName: String,
    val customData: String,
    val needPassword: Boolean,
    val title: String
)
