/*
 * Wraps the cloud SDK's client, media device, media channel and network objects in one lazily
 * created singleton, which is the callback for all four. start() makes sure a display name and
 * user id exist, then logs in if a network is available. SDK callbacks become JCLiveEvent objects
 * posted on the default EventBus, so screens subscribe there instead of to the SDK. Each network
 * change repeats the login attempt, and each update to the local audience participant's custom
 * state switches which streams it uploads.
 */
package com.zenrimex.cloud.live.helper

import com.zenrimex.cloud.JCClient
import com.zenrimex.cloud.JCClientCallback
import com.zenrimex.cloud.JCMediaChannel
import com.zenrimex.cloud.JCMediaChannelCallback
import com.zenrimex.cloud.JCMediaChannelParticipant
import com.zenrimex.cloud.JCMediaChannelQueryInfo
import com.zenrimex.cloud.JCMediaDevice
import com.zenrimex.cloud.JCMediaDeviceCallback
import com.zenrimex.cloud.JCMediaDeviceVideoCanvas
import com.zenrimex.cloud.JCNet
import com.zenrimex.cloud.JCNetCallback
import com.zenrimex.cloud.live.LiveApplication
import java.util.UUID
import org.greenrobot.eventbus.EventBus

class JCLive private constructor() : JCClientCallback, JCMediaChannelCallback,
    JCMediaDeviceCallback, JCNetCallback {

    private val TAG = "JCLive"

    val client: JCClient
    val mediaDevice: JCMediaDevice
    val mediaChannel: JCMediaChannel
    val net: JCNet

    /**
     * The order matters: the media device is built from the client, and the media channel from
     * both, so each must exist before the next create call.
     */
    init {
        client = JCClient.create(
            LiveApplication.context,
            "YOUR_APP_KEY",
            this,
            null
        )

        mediaDevice = JCMediaDevice.create(client, this)
        mediaChannel = JCMediaChannel.create(client, mediaDevice, this)
        net = JCNet.getInstance()

        JCNet.getInstance().addCallback(this)

        mediaChannel.volumeChangeNotify = true

        // The stored name may be blank on first run, and tryLogin replaces it with a random one
        // before logging in.
        client.displayName = JCLiveUtils.getUserName()

        mediaDevice.setCameraProperty(1280, 720, 30) // 相机property


    }

    fun start() {
        tryLogin()
    }

    /**
     * Login only happens when a network is present. Without one it returns after saving the
     * identity, and the next onNetChange calls it again.
     */
    private fun tryLogin() {
        if (client.displayName.isNullOrBlank()) {
            client.displayName = JCLiveUtils.randUserName()
            JCLiveUtils.saveUserName(client.displayName)
        }

        // A random UUID is stored once and reused on later runs, so the device keeps the same user
        // id.
        if (JCLiveUtils.getUserId().isNullOrBlank()) {
            val userId = UUID.randomUUID().toString()
            JCLiveUtils.saveUserId(userId)
        }

        if (net.hasNet()) {
            client.login(JCLiveUtils.getUserId()!!, "123", null)
        }
    }

    override fun onLogin(result: Boolean, reason: Int) {
        EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.Login(result, reason)))
    }

    override fun onLogout(reason: Int) {
    }

    override fun onClientStateChange(state: Int, oldState: Int) {
    }

    override fun onCameraUpdate() {
    }

    override fun onAudioOutputTypeChange(type: Int) {
    }

    /**
     * The event is posted first, and only a successful join then turns the speaker on.
     */
    override fun onJoin(result: Boolean, reason: Int, channelId: String?) {
        EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.Join(result, reason, channelId)))
        if (result) {
            mediaDevice.enableSpeaker(true)
        }
    }

    override fun onLeave(reason: Int, channelId: String?) {
        EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.Leave(reason, channelId)))
    }

    override fun onStop(result: Boolean, reason: Int) {
        EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.Stop(result, reason)))
    }

    override fun onMediaChannelStateChange(state: Int, oldState: Int) {
    }

    override fun onParticipantJoin(participant: JCMediaChannelParticipant) {
        EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.ParticipantJoin(participant)))
    }

    override fun onParticipantLeft(participant: JCMediaChannelParticipant) {
        EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.ParticipantLeft(participant)))
    }

    override fun onParticipantUpdate(participant: JCMediaChannelParticipant, changeParam: JCMediaChannelParticipant.ChangeParam) {
        // Only the local participant reacts, only in the audience role, and only when its custom
        // state is what changed. Audio joiners upload audio alone, video joiners upload both
        // streams, and any other state stops both uploads.
        if (participant.isSelf && participant.isAudience && changeParam.customState) {
            if (participant.isAudioJoiner) {
                // audio only
                JCLive.get().mediaChannel.enableUploadVideoStream(false)
                JCLive.get().mediaChannel.enableUploadAudioStream(true)
            } else if (participant.isVideoJoiner) {
                // video
                JCLive.get().mediaChannel.enableUploadVideoStream(true)
                JCLive.get().mediaChannel.enableUploadAudioStream(true)
            } else {
                JCLive.get().mediaChannel.enableUploadVideoStream(false)
                JCLive.get().mediaChannel.enableUploadAudioStream(false)
            }
        }

        // The event is posted for every update, whether or not the upload streams were switched
        // above.
        EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.ParticipantUpdate(participant, changeParam)))
    }

    override fun onRenderStart(canvas: JCMediaDeviceVideoCanvas?) {
    }

    override fun onRenderReceived(canvas: JCMediaDeviceVideoCanvas?) {
    }

    override fun onMediaChannelPropertyChange(propChangeParam: JCMediaChannel.PropChangeParam) {
    }

    override fun onInviteSipUserResult(operationId: Int, result: Boolean, reason: Int) {
    }

    override fun onQuery(operationId: Int, result: Boolean, reason: Int, queryInfo: JCMediaChannelQueryInfo?) {
    }

    override fun onMessageReceive(type: String, content: String, fromUserId: String?) {
        EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.MessageReceive(type, content, fromUserId)))
    }


    override fun onParticipantVolumeChange(participant: JCMediaChannelParticipant?) {
        EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.ParticipantVolumeChange(participant)))
    }

    /**
     * Each network change retries login, so a start() made while offline logs in once a network
     * appears.
     */
    override fun onNetChange(newNetType: Int, oldNetType: Int) {
        tryLogin()
        EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.NetChange(newNetType, oldNetType)))

    }

    companion object {

        /**
         * The getter creates the instance on first read, so every read of this property yields a
         * non-null JCLive.
         */
        private var instance: JCLive? = null
            private set(value) {
                field = value
            }
            get() {
                if (field == null) {
                    field = JCLive()
                }
                return field
            }

        /**
         * Synchronized so that two threads calling get() for the first time cannot build two
         * instances, each adding its own JCNet callback.
         */
        @Synchronized
        fun get() : JCLive {
            if (instance != null) {
                return instance!!
            } else {
                throw NullPointerException()
            }

        }
    }
}
