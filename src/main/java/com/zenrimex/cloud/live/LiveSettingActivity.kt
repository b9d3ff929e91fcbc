/*
 * Shows the current room's name and password and lets the user upload logs. onCreate reads
 * UIHelper.roomData, so it must already be set before this screen opens, as CreateActivity does
 * before creating a room. The password is shown only when the room needs one. onUploadLog asks for
 * a reason in a dialog. On confirm it checks the network, rejects an empty reason and reports the
 * upload result by toast.
 */
package com.zenrimex.cloud.live

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.zenrimex.cloud.JCLog
import com.zenrimex.cloud.live.helper.JCLive

import kotlinx.android.synthetic.main.activity_live_setting.*

class LiveSettingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_setting)
        UIHelper.setTitle(R.string.live_text_create_setting,this)

        tvRoomNameValue.text = UIHelper.roomData!!.title
        // The shown password comes from the media channel, not from roomData; rooms without one
        // show an empty value.
        tvRoomPwdValue.text = if (UIHelper.roomData!!.needPassword) JCLive.get().mediaChannel.password.toString() else ""
    }

    fun onUploadLog(view: View) {
        val et = EditText(this)
        et.hint = getString(R.string.live_log_hint)
        // The negative button has no listener, so cancelling only dismisses the dialog.
        AlertDialog.Builder(this).setTitle(R.string.live_upload_log_title).setView(et)
            .setPositiveButton(R.string.live_confirm, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    if(JCLive.get().net.hasNet()){
                        val reason=et.text.toString()
                        // An empty reason is refused before any upload is tried; whitespace alone
                        // still passes this check.
                        if (TextUtils.isEmpty(reason)){
                            Toast.makeText(this@LiveSettingActivity, getString(R.string.live_input_reason), Toast.LENGTH_SHORT).show()
                        }else if (JCLog.uploadLog(reason)) {
                            Toast.makeText(this@LiveSettingActivity, getString(R.string.live_upload_success), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@LiveSettingActivity, getString(R.string.live_upload_fail), Toast.LENGTH_SHORT).show()
                        }
                    }else{
                        Toast.makeText(this@LiveSettingActivity, getString(R.string.live_join_error_net), Toast.LENGTH_SHORT).show()
                    }
                }
            }).setNegativeButton(R.string.live_cancel, null).show()
    }
}
