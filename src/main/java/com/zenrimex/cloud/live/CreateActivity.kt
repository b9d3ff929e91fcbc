/*
 * Creates a live room from a form and then joins it as broadcaster. onJoinRoom checks the network
 * and a non-blank title, packs the current video settings and password into JSON, sends a Data
 * with a random id to createRoom, stores it in UIHelper.roomData and locks the form. Results
 * arrive as JCLiveEvent through EventBus, registered in onCreate and unregistered in onDestroy. A
 * CreateRoom result with code 0 starts joinRoom, and a successful Join closes the screen. Any
 * failure unlocks the form and shows an error.
 */
package com.zenrimex.cloud.live

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.zenrimex.cloud.live.data.CustomData
import com.zenrimex.cloud.live.data.Data
import com.zenrimex.cloud.live.data.LiveDataOperation
import com.zenrimex.cloud.live.helper.JCLive
import com.zenrimex.cloud.live.helper.JCLiveConstants
import com.zenrimex.cloud.live.helper.JCLiveEvent
import com.zenrimex.cloud.live.helper.JCLiveUtils

import java.util.UUID

import kotlinx.android.synthetic.main.activity_create.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CreateActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create)
        UIHelper.setTitle(R.string.live_create_room,this)
        // Must stay paired with the unregister in onDestroy, otherwise this activity stops getting
        // room results or outlives its screen.
        EventBus.getDefault().register(this)

        etRoomName.addTextChangedListener(object :TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Only the look of the button changes here; clicking it still goes through the checks
            // in onJoinRoom.
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotBlank()) {
                    btnCreate.background = getDrawable(R.drawable.btn_round_blue)
                }else{
                    btnCreate.background = getDrawable(R.drawable.btn_round_grey2)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread because the handler touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: JCLiveEvent) {
        if(event.event is JCLiveEvent.Join){
            if(event.event.result){
                finish()
            }else{
                showProgress(false)
                tvErrorTip.visibility=View.VISIBLE
                tvErrorTip.text=getString(R.string.live_join_error)
            }
        }else if(event.event is JCLiveEvent.CreateRoom){
            if(event.event.result){
                // A successful request is taken to carry a response; return skips the error
                // handling below so the form stays locked while joining.
                if (event.event.response!!.code==0){
                    UIHelper.joinRoom(JCLiveConstants.ROLE_BROASCASTER)
                    return
                }
            }
            // A failed request or another code re-enables the form and shows the error.
            showProgress(false)
            tvErrorTip.visibility=View.VISIBLE
            tvErrorTip.text=getString(R.string.live_join_error)
        }
    }

    override fun onResume() {
        super.onResume()
        // The resolution value indexes the title array, so it must stay within its bounds;
        // refreshed on each resume so changes made in SettingActivity show on return.
        btnSetting.text=String.format(resources.getString(R.string.live_create_setting),
            resources.getStringArray(R.array.live_resolution_rate_title)[JCLiveUtils.resolution],
            JCLiveUtils.framerate, JCLiveUtils.maxBitrate)
        // Also unlocks the form whenever the screen comes back to the front.
        showProgress(false)
    }

    fun onJoinRoom(view:View){
        // Network is checked first; without it nothing else is validated or sent.
        if(JCLive.get().net.hasNet()){
            tvErrorTip.visibility=View.INVISIBLE
        }else{
            tvErrorTip.visibility=View.VISIBLE
            tvErrorTip.text=getString(R.string.live_join_error_net)
            return
        }

        val title=etRoomName.text.toString()
        if (title.isNotBlank()) {
        }else{
            tvErrorTip.visibility=View.VISIBLE
            tvErrorTip.text=getString(R.string.live_no_blank)
            return
        }
        val password=etRoomPwd.text.toString()
        // A whitespace-only password counts as none, yet the raw text is still stored in
        // CustomData.
        val hasPwd=!password.isBlank()
        // The numeric settings are stored as strings and the whole object becomes one JSON field
        // of Data.
        val customData=CustomData(
            JCLiveUtils.framerate.toString(),JCLiveUtils.maxBitrate.toString(),JCLiveUtils.resolution.toString(),password
        )
        // Each attempt gets a fresh UUID as room id; the title is trimmed here but was only
        // checked for blankness above.
        val data= Data(UUID.randomUUID().toString(),
            JCLive.get().client.userId,JCLive.get().client.displayName,
            Gson().toJson(customData),
            hasPwd, title.trim()
        )

        LiveDataOperation.get().createRoom(data)

        // Kept for later screens; LiveSettingActivity reads its title and password flag.
        UIHelper.roomData = data
        showProgress(true)
    }

    fun onSetting(view:View){
        startActivity(Intent(this,SettingActivity::class.java))
    }

    /**
     * While a request is pending, inputs and buttons are disabled so a second room cannot be
     * submitted.
     */
    private fun showProgress(show:Boolean){
        pbJoin.visibility= if(show) View.VISIBLE else View.GONE
        etRoomPwd.isEnabled=!show
        etRoomName.isEnabled=!show
        btnCreate.isClickable=!show
        tvSetting.isClickable=!show
    }
}
