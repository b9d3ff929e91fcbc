/*
 * Groups a stream's frame rate, bitrate and resolution strings with a nullable password.
 */
package com.zenrimex.cloud.live.data

data class CustomData(
    val FrameRate: String,
    val MaxBitrate: String,
    val maxResolution: String,
    val password: String?
)
