/*
 * Shows the about screen: sets its title, fills the version label from a format string with fixed
 * values, and opens the configured web address when the open action fires.
 */
package com.zenrimex.cloud.live

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        UIHelper.setTitle(R.string.live_about,this)
        tvVersion.text=String.format(getString(R.string.live_version),"2.0",202005131)
    }

    // Bound from the layout; hands the web string resource, parsed as a URI, to whatever activity
    // handles ACTION_VIEW.
    fun onOpen(view:View){
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.live_web))))
    }
}
