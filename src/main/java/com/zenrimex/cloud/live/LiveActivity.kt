/*
 * Runs the live room screen and reacts to JCLiveEvent objects delivered over EventBus on the main
 * thread. Participant changes rebuild the video tiles, incoming messages are routed by the role
 * captured in onCreate, and Leave tears everything down and finishes. Tiles are kept in mItems by
 * user ID. Co-host requests queue in mRequests, and mDealing gates them so showRequest opens one
 * popup at a time; a FinishDealMessage event clears the gate and opens the next one.
 */
package com.zenrimex.cloud.live

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.zenrimex.cloud.live.helper.JCLive
import com.zenrimex.cloud.live.helper.JCLiveConstants
import com.zenrimex.cloud.live.helper.JCLiveEvent
import com.zenrimex.cloud.live.helper.JCLiveUtils
import com.zenrimex.cloud.live.helper.isAudioJoiner
import com.zenrimex.cloud.live.helper.isBroadcaster
import com.zenrimex.cloud.live.helper.isVideoJoiner

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The live room: a video tile for the broadcaster and each joiner, and the co-hosting messages.
 */
class LiveActivity : AppCompatActivity() {

    // The role is kept here because the channel resets it before Leave arrives.
    private var mBroadcaster = false
    /**
     * Tiles keyed by user ID. layoutItems adds and removes entries so the keys match the
     * participants on screen, and Leave resets and clears them all.
     */
    private val mItems = mutableMapOf<String, LiveItem>()
    // 收到的连麦申请，一次只处理一个
    private val mRequests = mutableListOf<JCLiveEvent.MessageReceive>()
    /**
     * True while a request popup is open. Only a FinishDealMessage event clears it, so until then
     * new requests stay in mRequests.
     */
    private var mDealing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live)
        // Paired with the unregister in onDestroy, so events keep arriving while the activity
        // exists, even when it is in the background.
        EventBus.getDefault().register(this)
        // The role is read once here, and the Leave and onMessage branches rely on this captured
        // value.
        mBroadcaster = JCLive.get().mediaChannel.customRole == JCLiveConstants.ROLE_BROASCASTER
        findViewById<Button>(R.id.btnJoiner).visibility = if (mBroadcaster) View.GONE else View.VISIBLE
        // 等视频区域有了尺寸再布局
        findViewById<FrameLayout>(R.id.flVideo).post { layoutItems() }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onBackPressed() {
        onClose(findViewById(R.id.btnClose))
    }

    @Suppress("UNUSED_PARAMETER")
    fun onClose(view: View) {
        UIHelper.popWindow(this, if (mBroadcaster) PopupActivity.TYPE_BROADCASTER_CLOSE else PopupActivity.TYPE_LEAVE_ROOM, 0)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onMember(view: View) {
        startActivity(Intent(this, MemberActivity::class.java))
    }

    @Suppress("UNUSED_PARAMETER")
    fun onSetting(view: View) {
        startActivity(Intent(this, LiveSettingActivity::class.java))
    }

    @Suppress("UNUSED_PARAMETER")
    fun onJoiner(view: View) {
        val self = JCLive.get().mediaChannel.getParticipant(JCLive.get().client.userId)
        // An audio or video joiner is offered to quit, while anyone else, including a user missing
        // from the participant list, asks to join.
        if (self != null && (self.isAudioJoiner || self.isVideoJoiner)) {
            UIHelper.popWindow(this, PopupActivity.TYPE_QUIT_JOINER, 0)
        } else {
            val i = Intent(this, PopupActivity::class.java)
            i.putExtra(PopupActivity.TYPE, PopupActivity.TYPE_REQUEST_JOINER)
            // This is the user ID of the first broadcaster in the list, or a null extra when there
            // is none.
            i.putExtra(PopupActivity.USERID, JCLive.get().mediaChannel.participants.firstOrNull { it.isBroadcaster }?.userId)
            startActivity(i)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: JCLiveEvent) {
        when (event.event) {
            is JCLiveEvent.ParticipantJoin,
            is JCLiveEvent.ParticipantLeft,
            is JCLiveEvent.ParticipantUpdate -> {
                // A state update can move a participant into or out of the shown set, so all three
                // events rebuild the whole layout.
                layoutItems()
            }

            is JCLiveEvent.MessageReceive -> {
                onMessage(event.event)
            }

            is JCLiveEvent.FinishDealMessage -> {
                // Clearing the flag before calling showRequest lets the next queued request open.
                mDealing = false
                showRequest()
            }

            is JCLiveEvent.Leave -> {
                // Each tile is reset before the map is cleared. Views are not removed because the
                // activity finishes below.
                mItems.values.forEach { it.reset() }
                mItems.clear()
                // 观众所在的直播被主播结束
                if (!mBroadcaster && event.event.reason == 9) {
                    UIHelper.popWindow(this, PopupActivity.TYPE_TIP, R.string.live_stopped)
                }
                // Tells other subscribers to refresh before this screen closes.
                EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.Refresh()))
                finish()
            }

            else -> {}
        }
    }

    private fun onMessage(message: JCLiveEvent.MessageReceive) {
        // 忽略自己发出的消息
        if (TextUtils.equals(message.fromUserId, JCLive.get().client.userId)) {
            return
        }
        val mediaChannel = JCLive.get().mediaChannel
        if (mBroadcaster) {
            when (message.type) {
                JCLiveConstants.MESSAGE_TYPE_REQUEST_AUDIO, JCLiveConstants.MESSAGE_TYPE_REQUEST_VIDEO -> {
                    // The request is queued first and then shown only if no popup is open. For
                    // example, if A and B arrive together, A opens and B waits for
                    // FinishDealMessage.
                    mRequests.add(message)
                    showRequest()
                }
                JCLiveConstants.MESSAGE_TYPE_INVITE_ACCEPT_AUDIO, JCLiveConstants.MESSAGE_TYPE_INVITE_ACCEPT_VIDEO -> {
                    // A null participant would set the broadcaster's own state.
                    mediaChannel.getParticipant(message.fromUserId)?.let {
                        mediaChannel.setCustomState(
                            if (message.type == JCLiveConstants.MESSAGE_TYPE_INVITE_ACCEPT_AUDIO) JCLiveConstants.STATE_AUDIO_JOIN else JCLiveConstants.STATE_VIDEO_JOIN,
                            it
                        )
                    }
                }
                JCLiveConstants.MESSAGE_TYPE_INVITE_REJECT -> {
                    UIHelper.popWindow(this, PopupActivity.TYPE_TIP, R.string.live_invite_rejected)
                }
            }
        } else {
            when (message.type) {
                JCLiveConstants.MESSAGE_TYPE_INVITE -> {
                    val i = Intent(this, PopupActivity::class.java)
                    i.putExtra(PopupActivity.TYPE, PopupActivity.TYPE_INVITE_BROADCASTER_TO_AUDIENCE)
                    i.putExtra(PopupActivity.USERID, message.fromUserId)
                    startActivity(i)
                }
                // 主播结束了连麦
                JCLiveConstants.MESSAGE_TYPE_INVITE_REJECT -> {
                    mediaChannel.setCustomState(0, null)
                }
                JCLiveConstants.MESSAGE_TYPE_REQUEST_ACCEPT_AUDIO, JCLiveConstants.MESSAGE_TYPE_REQUEST_ACCEPT_VIDEO -> {
                    UIHelper.popWindow(this, PopupActivity.TYPE_TIP, R.string.live_request_accepted)
                }
                JCLiveConstants.MESSAGE_TYPE_REQUEST_REJECT_AUDIO, JCLiveConstants.MESSAGE_TYPE_REQUEST_REJECT_VIDEO -> {
                    UIHelper.popWindow(this, PopupActivity.TYPE_TIP, R.string.live_request_rejected)
                }
            }
        }
    }

    private fun showRequest() {
        // Returns while a popup is pending or when there is nothing queued.
        if (mDealing || mRequests.isEmpty()) {
            return
        }
        mDealing = true
        // Requests are handled first in, first out.
        val message = mRequests.removeAt(0)
        val i = Intent(this, PopupActivity::class.java)
        i.putExtra(PopupActivity.TYPE, PopupActivity.TYPE_REQUEST_RECEIVE)
        i.putExtra(PopupActivity.USERID, message.fromUserId)
        // This is null when the sender is no longer in the participant list.
        i.putExtra(PopupActivity.DISPLAYNAME, JCLive.get().mediaChannel.getParticipant(message.fromUserId)?.displayName)
        // Only the video request type gives true, so an audio request sends false.
        i.putExtra(PopupActivity.ISVIDEO, message.type == JCLiveConstants.MESSAGE_TYPE_REQUEST_VIDEO)
        startActivity(i)
    }

    /**
     * The broadcaster first, then the audio and video joiners, at most 7 tiles.
     */
    private fun layoutItems() {
        val container = findViewById<FrameLayout>(R.id.flVideo)
        // sortedBy on a Boolean puts false first, so broadcasters lead, and the stable sort keeps
        // the channel order among joiners. take(7) caps the set: a broadcaster plus 9 joiners
        // shows the broadcaster and the first 6 joiners.
        val shown = JCLive.get().mediaChannel.participants
            .filter { it.isBroadcaster || it.isAudioJoiner || it.isVideoJoiner }
            .sortedBy { !it.isBroadcaster }.take(7)
        // The filter builds a separate list, so removing from mItems inside the loop does not
        // disturb the iteration, and the key always exists for the !! below.
        for (userId in mItems.keys.filter { id -> shown.none { it.userId == id } }) {
            val item = mItems.remove(userId)!!
            item.reset()
            container.removeView(item.constraintLayout)
        }
        // One rect per shown tile, computed from the container's current pixel size. Before
        // measurement the width and height are 0, which is why onCreate posts the first call.
        val rects = JCLiveUtils.calcSubViewRect(container.width, container.height, shown.size)
        shown.forEachIndexed { index, p ->
            val item = mItems.getOrPut(p.userId) {
                // A tile and its view are created only the first time a user ID appears. Existing
                // tiles are reused and only repositioned.
                LiveItem(this).also { container.addView(it.constraintLayout) }
            }
            // The participant and rect are refreshed on every pass because the participant object
            // can change between events.
            item.partp = p
            item.rect = rects[index]
            val params = FrameLayout.LayoutParams(rects[index].width, rects[index].height)
            params.leftMargin = rects[index].x
            params.topMargin = rects[index].y
            item.constraintLayout.layoutParams = params
            item.txtInfo.text = p.displayName
            // Called last, after the participant, rect, layout params and name are updated.
            item.deal()
        }
    }
}
