/*
 * Sends the live service's three channel calls through one shared Volley queue and reports each
 * result as a JCLiveEvent on the default EventBus. Each call first checks the network; with none
 * it shows a short toast and returns without posting any event. Otherwise the JSON reply is parsed
 * into ResponseBean and posted with true, while a Volley error posts false with a null bean.
 * Creating and stopping also keep the last created channel id stored through JCLiveUtils.
 */
package com.zenrimex.cloud.live.data

import android.text.TextUtils
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.zenrimex.cloud.live.LiveApplication
import com.zenrimex.cloud.live.R
import com.zenrimex.cloud.live.helper.JCLive
import com.zenrimex.cloud.live.helper.JCLiveEvent
import com.zenrimex.cloud.live.helper.JCLiveUtils
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class LiveDataOperation {
    companion object {
        const val queryRoomsUrl = "https://live-service.example/livedemo/cn/message/?a=T_get_channellist"

        // The channel id is appended to this url
        const val stopRoomUrl = "https://live-service.example/livedemo/cn/message/?a=T_delete_channel&channelId="

        const val createRoomUrl = "https://live-service.example/livedemo/cn/message/?a=T_create_channel"

        private fun setInstance(dataOperation: LiveDataOperation) {
            instance = dataOperation
        }

        /**
         * Synchronized so two threads can't both see a null instance and each build a separate
         * object with its own request queue.
         */
        @Synchronized
        fun get(): LiveDataOperation {
            return getInstance()
        }

        private fun getInstance(): LiveDataOperation {
            if (instance == null) {
                instance = LiveDataOperation()
            }
            return instance!!
        }

        private var instance: LiveDataOperation? = null
    }

    /**
     * Built once per instance from the application context, so queued requests don't hold an
     * activity.
     */
    private val mRequestQueue: RequestQueue = Volley.newRequestQueue(LiveApplication.context)

    fun queryRooms() {
        if (!JCLive.get().net.hasNet()) {
            showNoNetToast()
            return
        }
        val req = JsonObjectRequest(
            Request.Method.GET,
            queryRoomsUrl,
            null,
            { response ->
                val responseBean = Gson().fromJson(response.toString(), ResponseBean::class.java)
                EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.QueryRooms(true, responseBean)))
            },
            {
                // Subscribers must handle the null bean that comes with the false flag.
                EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.QueryRooms(false, null)))
            }
        )
        mRequestQueue.add(req)
    }

    fun createRoom(createRoomBean: Data) {
        if (!JCLive.get().net.hasNet()) {
            showNoNetToast()
            return
        }
        val req = object : JsonObjectRequest(
            Request.Method.POST,
            createRoomUrl,
            JSONObject(Gson().toJson(createRoomBean)),
            {
                val responseBean = Gson().fromJson(it.toString(), ResponseBean::class.java)
                // The true flag only means the HTTP call succeeded; the server's own code may
                // still report a failure.
                EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.CreateRoom(true, responseBean)))
                // The channel id is stored only when the server answers code 0, e.g. code 1 posts
                // the event but leaves the stored id unchanged.
                if (responseBean.code == 0) {
                    JCLiveUtils.saveLastCreateChannelId(createRoomBean.channelId)
                }
            },
            {
                EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.CreateRoom(false, null)))
            }
        ) {
            // Volley's default headers are replaced so the server is told the body and the
            // expected reply are JSON.
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Accept"] = "application/json"
                headers["Content-Type"] = "application/json; charset=UTF-8"
                return headers
            }
        }
        mRequestQueue.add(req)
    }

    fun stopRoom(channelId: String) {
        if (!JCLive.get().net.hasNet()) {
            showNoNetToast()
            return
        }
        val req = JsonObjectRequest(
            Request.Method.GET,
            "$stopRoomUrl$channelId",
            null,
            { response ->
                val responseBean = Gson().fromJson(response.toString(), ResponseBean::class.java)
                EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.StopRoom(true, responseBean)))
            },
            {
                EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.StopRoom(false, null)))
            }
        )
        mRequestQueue.add(req)
        // Runs right after queuing, not in the response callback, so the stored id is cleared
        // whether or not the stop succeeds.
        if (TextUtils.equals(channelId, JCLiveUtils.getLastCreateChannelId())) {
            JCLiveUtils.saveLastCreateChannelId("")
        }
    }

    private fun showNoNetToast() {
        Toast.makeText(
            LiveApplication.context,
            LiveApplication.context.getString(R.string.live_no_net),
            Toast.LENGTH_SHORT
        ).show()
    }
}
