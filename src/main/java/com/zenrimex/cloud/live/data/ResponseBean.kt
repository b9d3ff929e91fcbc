/*
 * Reply shape for all three calls; data may be null, e.g. when the server sends no channel list.
 */
package com.zenrimex.cloud.live.data

data class ResponseBean(
    val code: Int,
    val data: List<Data>?,
    val message: String
)
