/*
 * Shows the live streaming settings screen and saves each change right away. Resolution, frame
 * rate and maximum bitrate are read from JCLiveUtils when the screen opens and written back
 * through its save methods. Resolution is stored as an index into the title array. Frame rate is
 * stored as the number parsed from the chosen item, and bitrate as seek bar progress plus 1200.
 * onOk only closes the screen, since nothing is left to commit.
 */
package com.zenrimex.cloud.live

import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zenrimex.cloud.live.helper.JCLiveUtils

class SettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature must be requested before setContentView, otherwise Android throws.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_setting)
        UIHelper.setTitle(R.string.live_text_create_setting, this)
        initViews()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tvOk).visibility = View.VISIBLE
        findViewById<Button>(R.id.btnResolutionRate).text =
                resources.getStringArray(R.array.live_resolution_rate_title)[JCLiveUtils.resolution]
        findViewById<Button>(R.id.btnFrameRate).text = JCLiveUtils.framerate.toString()
        findViewById<TextView>(R.id.tvBitRateValue).text =
                String.format(getString(R.string.live_bit_rate_title), JCLiveUtils.maxBitrate)
        // Seek bar progress is offset from the minimum bitrate of 1200
        findViewById<SeekBar>(R.id.sbMaxBitrate).progress = JCLiveUtils.maxBitrate - 1200
        findViewById<SeekBar>(R.id.sbMaxBitrate).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Starts at the saved bitrate, so a touch that ends without moving saves the same
            // value again.
            var value: Int = JCLiveUtils.maxBitrate
            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // For example, progress 800 gives 2000.
                value = progress + 1200
                findViewById<TextView>(R.id.tvBitRateValue).text =
                        String.format(getString(R.string.live_bit_rate_title), value)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Persists only when the drag ends, not on every intermediate progress step.
                JCLiveUtils.saveMaxBitrate(value)
            }

        })
        findViewById<Button>(R.id.btnResolutionRate).setOnClickListener {
            showListDialog(findViewById(R.id.btnResolutionRate), resources.getStringArray(R.array.live_resolution_rate_title))
        }
        findViewById<Button>(R.id.btnFrameRate).setOnClickListener {
            showListDialog(findViewById(R.id.btnFrameRate), resources.getStringArray(R.array.live_frame_rate_title))
        }
    }

    private fun showListDialog(view: View, items: Array<String>) {
        AlertDialog.Builder(this).setItems(items) { _, which ->
            if (view == findViewById<Button>(R.id.btnResolutionRate)) {
                findViewById<Button>(R.id.btnResolutionRate).text = items[which]
                JCLiveUtils.saveResolution(which)
            } else {
                findViewById<Button>(R.id.btnFrameRate).text = items[which]
                // The frame rate items must be plain integers, because toInt throws
                // NumberFormatException on any other text.
                JCLiveUtils.saveFramerate(items[which].toInt())

            }
        }.show()
    }

    fun onOk(view: View) {
        finish()
    }

}
