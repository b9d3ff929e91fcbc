/*
 * Holds shared screen helpers. These wire the title bar, show and hide the soft keyboard, open
 * PopupActivity with an optional tip, and join a media channel. joinRoom reads the pending
 * roomData, so roomData must be set before it is called, or the !! checks throw. Without network,
 * joinRoom posts a failed Join event on EventBus instead of attempting a join.
 */
package com.zenrimex.cloud.live

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.zenrimex.cloud.JCMediaChannel
import com.zenrimex.cloud.live.data.CustomData
import com.zenrimex.cloud.live.data.Data
import com.zenrimex.cloud.live.helper.JCLive
import com.zenrimex.cloud.live.helper.JCLiveConstants
import com.zenrimex.cloud.live.helper.JCLiveEvent
import org.greenrobot.eventbus.EventBus

object UIHelper {
    //待进入的房间信息
    var roomData: Data? = null

    /**
     * 设置界面的标题
     */
    fun setTitle(titleRes: Int, activity: Activity) {
        // The activity layout must contain views with ids btnBack and tvTitle.
        val btnBack = activity.findViewById<Button>(R.id.btnBack)
        val tvTitle = activity.findViewById<TextView>(R.id.tvTitle)
        btnBack.setOnClickListener { activity.finish() }
        tvTitle.text = activity.getString(titleRes)
    }

    /**
     *显示输入法
     */
    fun showInput(et: EditText, activity: Activity) {
        // The input method attaches to the focused view, so focus comes first.
        et.requestFocus()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * 关闭输入法
     */
    fun hideInput(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The decor view is null if it has not been created yet; then nothing is hidden.
        val v = activity.window.peekDecorView()
        if (null != v) {
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    /**
     * 弹窗
     */
    fun popWindow(activity: Activity, type: String, textRes: Int) {
        val intent = Intent(activity, PopupActivity::class.java)
        intent.putExtra("type", type)
        // 0 means no tip, and the tip_text extra is left out.
        if (textRes != 0) {
            intent.putExtra("tip_text", LiveApplication.context.getString(textRes))
        }
        activity.startActivity(intent)

    }

    /**
     * 加入房间
     */
    fun joinRoom(customRole: Int) {
        if (!JCLive.get().net.hasNet()) {
            // Posts a failed Join with code 3 and empty text instead of attempting to join.
            EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.Join(false, 3, "")))
        } else {
            // Only the broadcaster role uploads audio and video, while audio output is enabled for
            // every role.
            JCLive.get().mediaChannel.enableUploadAudioStream(customRole == JCLiveConstants.ROLE_BROASCASTER)
            JCLive.get().mediaChannel.enableUploadVideoStream(customRole == JCLiveConstants.ROLE_BROASCASTER)
            JCLive.get().mediaChannel.enableAudioOutput(true)
            JCLive.get().mediaChannel.setCustomRole(customRole, null)
            val joinParam = JCMediaChannel.JoinParam()
            // FrameRate and maxResolution are strings inside the JSON, and toInt throws if they
            // are not numeric.
            val customData = Gson().fromJson(roomData!!.customData, CustomData::class.java)
            joinParam.framerate = customData.FrameRate.toInt()
            joinParam.maxResolution = customData.maxResolution.toInt()
            joinParam.capacity = 7
            if (roomData!!.needPassword) {
                // When needPassword is true, customData must carry a password, or the !! check
                // throws.
                joinParam.password = customData.password!!
            }
            JCLive.get().mediaChannel.join(roomData!!.channelId, joinParam)
        }
    }
}
