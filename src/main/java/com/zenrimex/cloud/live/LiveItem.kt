/*
 * Holds one participant's tile: an inflated layout, its info label, an optional video canvas and
 * the view rect. deal syncs the tile with the participant's video state. It creates a camera
 * preview for self or renders remote video by renderId, and requests a remote stream size that
 * fits rect. reset removes the canvas again. partp must be set before either call, and rect before
 * deal for a remote participant.
 */
package com.zenrimex.cloud.live

import android.app.Activity
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.zenrimex.cloud.JCMediaChannelParticipant
import com.zenrimex.cloud.JCMediaDevice
import com.zenrimex.cloud.JCMediaDeviceVideoCanvas
import com.zenrimex.cloud.live.helper.JCLive
import com.zenrimex.cloud.live.helper.isSelf
import com.zenrimex.cloud.live.helper.JCLiveUtils

class LiveItem(activity: Activity) {
    var partp:JCMediaChannelParticipant?=null
    var canvas:JCMediaDeviceVideoCanvas?=null
    var constraintLayout = activity.layoutInflater.inflate(R.layout.view_partp, null) as ConstraintLayout
    var txtInfo:TextView=constraintLayout.findViewById(R.id.txtInfo)
    var rect:JCLiveUtils.SubViewRect?=null
    /**
     * Last size sent with requestVideo; reset sets it to 0, so the next deal re-sends whenever the
     * computed size differs.
     */
    var requestSize:Int=0

    fun reset(){
        if(canvas!=null){
            // Only remote streams were requested, so only they get a request of size 0 before
            // their canvas is stopped.
            if(!partp!!.isSelf){
                requestSize=0
                JCLive.get().mediaChannel.requestVideo(partp,requestSize)
            }
            JCLive.get().mediaDevice.stopVideo(canvas)
            constraintLayout.removeView(canvas!!.videoView)
            canvas=null
        }
    }

    fun deal(){
        if(partp!!.isVideo){
            if(canvas==null){
                if (partp!!.isSelf){
                    // Your own video is the current camera's preview. Remote video is rendered by
                    // renderId.
                    canvas=JCLive.get().mediaDevice.startCameraVideo(JCMediaDevice.RENDER_FULL_SCREEN)
                }else{
                    canvas=JCLive.get().mediaDevice.startVideo(partp!!.renderId,JCMediaDevice.RENDER_FULL_SCREEN)
                }
                if(canvas!=null) {
                    // Index 0 puts the video beneath the tile's other children, such as the info
                    // label.
                    constraintLayout.addView(canvas!!.videoView, 0)
                }
            }
            // Remote streams are requested at a size matching their view rect
            if(!partp!!.isSelf){
                val subViewRect=rect!!
                val requestVideoSize=JCLiveUtils.calcRequestVideoSize(subViewRect)
                // Skips the call when the rect still maps to the same size, so repeated deal calls
                // do not flood requests.
                if(requestVideoSize!=requestSize){
                    requestSize=requestVideoSize
                    JCLive.get().mediaChannel.requestVideo(partp,requestSize)
                }
            }
        }else{
            // Video switched off: the canvas is torn down only if one was created.
            if(canvas!=null) {
                reset()
            }
        }
    }

}
