/*
 * Helpers for the live screens: a grid layout calculator for video views, a size choice per view,
 * and getters and setters that keep user identity, video settings and the last created channel id
 * in the default shared preferences. Every write uses apply(), which updates memory at once and
 * writes to disk in the background.
 */
package com.zenrimex.cloud.live.helper

import android.preference.PreferenceManager
import com.zenrimex.cloud.live.LiveApplication
import com.zenrimex.cloud.live.R
import java.util.Random

object JCLiveUtils {

    const val LIVE_USERID = "liveUserId"
    const val LIVE_USERNAME = "liveUserName"
    const val LIVE_RESOLUTION = "liveResolution"
    const val LIVE_FRAMERATE = "liveFramerate"
    const val LIVE_MAX_BITRATE = "liveMaxBitrate"

    const val LIVE_LAST_CREATE_CHANNEL_ID = "liveLastCreateChannelId"

    data class SubViewRect(val x: Int
                           , val y: Int
                           , val width: Int
                           , val height: Int
    )

    /**
     * One view fills the whole area. Two to seven views give a large first view on top, with up to
     * two rows of third-width tiles below, each tile 4/3 as tall as it is wide. Zero, or more than
     * seven, returns an empty list. Example, 1080x1920 with 5 views: the tiles are 360x480 and
     * lineCount is 2, so the main view is 1080x960, tiles 1 to 3 sit at y 960, and tile 4 sits at
     * x 0, y 1440.
     */
    fun calcSubViewRect(width: Int, height: Int,  totalNum: Int) : List<SubViewRect> {
        val list = mutableListOf<SubViewRect>()
        if (totalNum == 0) {
            return list
        }

        if (totalNum <= 1) {
            val subWidth = width
            val subHeight = height
            list.add(SubViewRect(0, 0, subWidth, subHeight))
        } else if (totalNum <= 7) {
            val subWidth = width / 3
            val subHeight = subWidth * 4 / 3
            // This is the number of rows for totalNum-1 tiles at three per row: 4 views give 3
            // tiles and 1 row, and 5 views give 2 rows.
            val lineCount = (totalNum - 2) / 3 + 1
            for (i in 0 until totalNum) {
                if (i == 0) {
                    list.add(SubViewRect(0, 0, width, height - subHeight * lineCount))
                    continue
                }

                val idx = i - 1
                val col = idx % 3
                val row = idx / 3
                list.add(SubViewRect(col * subWidth, height - subHeight * (lineCount - row), subWidth, subHeight))
            }
        }

        return list
    }

    /**
     * Returns 2 for views up to 360 wide and 4 for wider ones.
     */
    fun calcRequestVideoSize(rect: SubViewRect): Int {
        return if (rect.width <= 360) {
            2
        } else 4

    }

    fun saveUserId(userId: String) {
        PreferenceManager.getDefaultSharedPreferences(LiveApplication.context)
            .edit()
            .putString(LIVE_USERID, userId)
            .apply()
    }

    /**
     * Returns an empty string when nothing is saved, which tryLogin treats as missing.
     */
    fun getUserId(): String? {
        return PreferenceManager.getDefaultSharedPreferences(LiveApplication.context)
            .getString(LIVE_USERID, "")
    }

    fun saveUserName(userName: String) {
        PreferenceManager.getDefaultSharedPreferences(LiveApplication.context)
            .edit()
            .putString(LIVE_USERNAME, userName)
            .apply()
    }

    fun getUserName(): String? {
        return PreferenceManager.getDefaultSharedPreferences(LiveApplication.context)
            .getString(LIVE_USERNAME, "")
    }

    fun saveResolution(resolution: Int) {
        PreferenceManager.getDefaultSharedPreferences(LiveApplication.context)
            .edit()
            .putInt(LIVE_RESOLUTION, resolution)
            .apply()
    }

    /**
     * Unset settings fall back to 1, 24 and 1350 in these three getters.
     */
    val resolution: Int get() {
        return PreferenceManager.getDefaultSharedPreferences(LiveApplication.context)
            .getInt(LIVE_RESOLUTION, 1)
    }

    fun saveFramerate(framerate: Int) {
        PreferenceManager.getDefaultSharedPreferences(LiveApplication.context)
            .edit()
            .putInt(LIVE_FRAMERATE, framerate)
            .apply()
    }

    val framerate: Int get() {
        return PreferenceManager.getDefaultSharedPreferences(LiveApplication.context)
            .getInt(LIVE_FRAMERATE, 24)
    }

    fun saveMaxBitrate(maxBitrate: Int) {
        PreferenceManager.getDefaultSharedPreferences(LiveApplication.context)
            .edit()
            .putInt(LIVE_MAX_BITRATE, maxBitrate)
            .apply()
    }

    val maxBitrate: Int get() {
        return PreferenceManager.getDefaultSharedPreferences(LiveApplication.context)
            .getInt(LIVE_MAX_BITRATE, 1350)
    }

    /**
     * Picks a uniformly random entry of the live_name_list resource. An empty array makes nextInt
     * throw.
     */
    fun randUserName() : String {
        val names = LiveApplication.context.resources.getStringArray(R.array.live_name_list)
        val rand = Random()
        return names[rand.nextInt(names.size)]

    }

    fun saveLastCreateChannelId(channelId: String) {
        PreferenceManager.getDefaultSharedPreferences(LiveApplication.context)
            .edit()
            .putString(LIVE_LAST_CREATE_CHANNEL_ID, channelId)
            .apply()
    }

    /**
     * The elvis operator keeps the return type non-null even if getString yields null.
     */
    fun getLastCreateChannelId(): String {
        return PreferenceManager.getDefaultSharedPreferences(LiveApplication.context)
            .getString(LIVE_LAST_CREATE_CHANNEL_ID, "") ?: ""
    }
}
