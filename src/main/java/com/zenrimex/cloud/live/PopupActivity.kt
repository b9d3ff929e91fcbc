/*
 * Shows one of several small popups for a live room, picked by the TYPE string extra, and turns
 * button taps into media-channel messages, custom-state changes, room join, leave or stop calls,
 * or EventBus events before closing. initViews inflates the layout for the type once in onCreate.
 * The public View-taking handlers then read the USERID and ISVIDEO extras again from the same
 * intent. The window lets outside touches through and reports them, so onTouchEvent can treat a
 * tap beyond the container view cl as a dismissal. dismiss is the shared close path for outside
 * taps and cancel.
 */
package com.zenrimex.cloud.live

import android.app.Activity
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.zenrimex.cloud.JCMediaChannelParticipant
import com.zenrimex.cloud.live.data.CustomData
import com.zenrimex.cloud.live.data.LiveDataOperation
import com.zenrimex.cloud.live.helper.JCLive
import com.zenrimex.cloud.live.helper.JCLiveConstants
import com.zenrimex.cloud.live.helper.JCLiveEvent
import com.zenrimex.cloud.live.helper.isAudioJoiner
import com.zenrimex.cloud.live.helper.isVideoJoiner
import org.greenrobot.eventbus.EventBus

class PopupActivity : Activity() {

    /**
     * TYPE holds one of the TYPE_* values and selects the layout in initViews. TIPTEXT, USERID,
     * DISPLAYNAME and ISVIDEO are extra keys read by the layouts and handlers.
     */
    companion object {
        const val TYPE = "type"
        const val TIPTEXT = "tip_text"
        const val USERID = "userId"
        const val DISPLAYNAME = "displayName"
        const val ISVIDEO = "isVideo"
        const val TYPE_PASSWORD = "type_password"
        const val TYPE_BROADCASTER_CLOSE = "type_broadcaster_close"
        const val TYPE_LEAVE_ROOM = "type_leave_room"
        const val TYPE_PARTICIPANT_OPERATION = "type_participant_operation"
        const val TYPE_TIP = "type_tip"
        const val TYPE_QUIT_JOINER = "type_quit_joiner"
        const val TYPE_BROADCASTER_CONTINUE_JOIN = "type_broadcaster_continue_join"
        const val TYPE_REQUEST_JOINER = "type_request_joiner"
        const val TYPE_REQUEST_RECEIVE = "type_request_receive"
        const val TYPE_INVITE_BROADCASTER_TO_AUDIENCE = "type_invite_broadcaster_to_audience"
    }

    /**
     * Assigned only in the participant-operation branch of initViews when the network is up.
     * onInviteParticipant dereferences it with !!, so that handler assumes this layout was shown.
     */
    private var mParticipant: JCMediaChannelParticipant? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_NOT_TOUCH_MODAL passes touches outside this window to the windows behind it.
        // FLAG_WATCH_OUTSIDE_TOUCH still reports them here, which the bounds check in onTouchEvent
        // depends on.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )
        initViews()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        super.onTouchEvent(event)
        // The container's top-left screen position plus its size gives the popup bounds. For
        // example, with location (100, 400) and width 500, a rawX of 90 or 610 is outside, while
        // 100 and 600 on the edges count as inside.
        val cl = findViewById<ConstraintLayout>(R.id.cl)
        val location = IntArray(2)
        cl.getLocationOnScreen(location)
        // Only the first touch outside the popup rejects and closes it.
        if (!isFinishing && (event!!.rawX < location[0] || event.rawX > location[0] + cl.width ||
            event.rawY < location[1] || event.rawY > location[1] + cl.height)) {
            // Closing an invite popup by tapping outside counts as declining it, so the reject
            // message is sent before the popup closes.
            if (intent.getStringExtra(TYPE) == TYPE_INVITE_BROADCASTER_TO_AUDIENCE) {
                val btnInviteReject = findViewById<Button>(R.id.btnInviteRejectHost)
                onInviteReject(btnInviteReject)
            } else if (intent.getStringExtra(TYPE) == TYPE_REQUEST_RECEIVE) {
                val btnRequestReject = findViewById<Button>(R.id.btnCancelRequest)
                onRequestReject(btnRequestReject)
            }
            dismiss()
            return true
        }
        // Touches inside the popup are consumed as well, since both paths return true.
        return true
    }

    fun onJoinRoom(view: View) {
        val etPwd = findViewById<EditText>(R.id.etPwd)
        val pwd = etPwd.text.toString()

        val gson = Gson()
        // The room password is not a separate field; it is parsed from the room's customData JSON
        // into CustomData. This needs UIHelper.roomData to be set before the popup opens.
        val customData = gson.fromJson(UIHelper.roomData!!.customData, CustomData::class.java)
        // A blank entry is rejected even when the stored password is also blank. A wrong entry
        // only shows the error tip and leaves the popup open for another try.
        if (pwd.isBlank() || (pwd != customData.password)) {
            val tvPwdErrorTip = findViewById<TextView>(R.id.tvPwdErrorTip)
            tvPwdErrorTip.visibility = View.VISIBLE
        } else {
            // Progress(true) is posted before joinRoom so subscribers see it before the join
            // starts. With stored "1234" and typed "1234", the user joins as audience.
            EventBus.getDefault()
                .post(JCLiveEvent(JCLiveEvent.Progress(true)))
            UIHelper.joinRoom(JCLiveConstants.ROLE_AUDIENCE)
            finish()
        }
    }

    /**
     * Joins as broadcaster directly, with no password check.
     */
    fun onJoinRoomAsBroadcast(view: View) {
        EventBus.getDefault()
            .post(JCLiveEvent(JCLiveEvent.Progress(true)))
        UIHelper.joinRoom(JCLiveConstants.ROLE_BROASCASTER)
        finish()
    }

    /**
     * Request and invite replies all send an empty "{}" body to the user named by the USERID
     * extra. Only the message type differs between them.
     */
    fun onRequestAudioJoiner(view: View) {
        JCLive.get().mediaChannel.sendMessage(
            JCLiveConstants.MESSAGE_TYPE_REQUEST_AUDIO,
            "{}",
            intent.getStringExtra(USERID)
        )
        finish()
    }

    fun onRequestVideoJoiner(view: View) {
        JCLive.get().mediaChannel.sendMessage(
            JCLiveConstants.MESSAGE_TYPE_REQUEST_VIDEO,
            "{}",
            intent.getStringExtra(USERID)
        )
        finish()
    }

    /**
     * The same USERID-addressed pattern as the request handlers, used here to answer an invitation
     * with audio, video or a reject.
     */
    fun onInviteAcceptAudio(view: View) {
        JCLive.get().mediaChannel.sendMessage(
            JCLiveConstants.MESSAGE_TYPE_INVITE_ACCEPT_AUDIO,
            "{}",
            intent.getStringExtra(USERID)
        )
        finish()
    }

    fun onInviteAcceptVideo(view: View) {
        JCLive.get().mediaChannel.sendMessage(
            JCLiveConstants.MESSAGE_TYPE_INVITE_ACCEPT_VIDEO,
            "{}",
            intent.getStringExtra(USERID)
        )
        finish()
    }

    fun onInviteReject(view: View) {
        JCLive.get().mediaChannel.sendMessage(
            JCLiveConstants.MESSAGE_TYPE_INVITE_REJECT,
            "{}",
            intent.getStringExtra(USERID)
        )
        finish()
    }

    /**
     * A missing ISVIDEO extra defaults to false, so it is handled as an audio request. After the
     * accept message, the requester's custom state is set to the matching join state on the
     * participant looked up by the same userId.
     */
    fun onRequestAccept(view: View) {
        val userId = intent.getStringExtra(USERID)
        val isVideo = intent.getBooleanExtra(ISVIDEO, false)
        if (isVideo) {
            JCLive.get().mediaChannel.sendMessage(
                JCLiveConstants.MESSAGE_TYPE_REQUEST_ACCEPT_VIDEO,
                "{}",
                userId
            )

            JCLive.get().mediaChannel
                .setCustomState(
                    JCLiveConstants.STATE_VIDEO_JOIN,
                    JCLive.get().mediaChannel.getParticipant(userId)
                )
        } else {
            JCLive.get().mediaChannel.sendMessage(
                JCLiveConstants.MESSAGE_TYPE_REQUEST_ACCEPT_AUDIO,
                "{}",
                userId
            )

            JCLive.get().mediaChannel
                .setCustomState(
                    JCLiveConstants.STATE_AUDIO_JOIN,
                    JCLive.get().mediaChannel.getParticipant(userId)
                )
        }

        // FinishDealMessage(true) is posted after the request has been handled.
        EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.FinishDealMessage(true)))
        finish()
    }

    /**
     * Mirrors onRequestAccept with the reject message types. No custom state is changed.
     */
    fun onRequestReject(view: View) {
        val userId = intent.getStringExtra(USERID)
        val isVideo = intent.getBooleanExtra(ISVIDEO, false)
        if (isVideo) {
            JCLive.get().mediaChannel.sendMessage(
                JCLiveConstants.MESSAGE_TYPE_REQUEST_REJECT_VIDEO,
                "{}",
                userId
            )
        } else {
            JCLive.get().mediaChannel.sendMessage(
                JCLiveConstants.MESSAGE_TYPE_REQUEST_REJECT_AUDIO,
                "{}",
                userId
            )
        }
        EventBus.getDefault().post(JCLiveEvent(JCLiveEvent.FinishDealMessage(true)))
        finish()
    }

    fun onLeaveRoom(view: View) {
        // The current custom role decides between ending the room for everyone and only leaving
        // it.
        val customRole = JCLive.get().mediaChannel.customRole
        if (customRole == JCLiveConstants.ROLE_BROASCASTER) {
            // 如果当前是主播，通知服务器和 SDK 停止主播角色
            LiveDataOperation.get().stopRoom(UIHelper.roomData!!.channelId)
            JCLive.get().mediaChannel.stop()
        } else {
            JCLive.get().mediaChannel.leave()
        }
        finish()
    }

    fun onQuitJoiner(view: View) {
        //SDK 处理
        JCLive.get().mediaChannel.setCustomState(0, null)
        finish()
    }

    fun onInviteParticipant(view: View) {
        // The same button both invites and withdraws. A participant who is already a video or
        // audio joiner gets INVITE_REJECT, matching the stop-invite label that initViews sets for
        // them.
        if (mParticipant!!.isVideoJoiner || mParticipant!!.isAudioJoiner) {
            JCLive.get().mediaChannel.sendMessage(
                JCLiveConstants.MESSAGE_TYPE_INVITE_REJECT,
                "{}",
                mParticipant!!.userId
            )
        } else {
            JCLive.get().mediaChannel.sendMessage(
                JCLiveConstants.MESSAGE_TYPE_INVITE,
                "{}",
                mParticipant!!.userId
            )
        }
        finish()
    }

    fun onKick(view: View) {
        // The participant to kick is looked up by the USERID extra at tap time.
        JCLive.get().mediaChannel.kick(JCLive.get().mediaChannel.getParticipant(intent.getStringExtra(USERID)))
        finish()
    }

    fun onCancel(view: View) {
        // Routed through dismiss so that cancelling the continue-broadcast popup also stops the
        // room.
        dismiss()
    }

    private fun dismiss() {
        // Declining to continue a previous broadcast stops that room by its channelId. Every other
        // type just closes.
        if (intent.getStringExtra(TYPE) == TYPE_BROADCASTER_CONTINUE_JOIN) {
            LiveDataOperation.get().stopRoom(UIHelper.roomData!!.channelId)
        }
        finish()
    }

    private fun initViews() {
        // A missing or unknown type falls into the empty else branch, so no layout is set.
        when (intent.getStringExtra(TYPE)) {
            TYPE_PASSWORD -> {
                setContentView(R.layout.popup_password)
            }
            TYPE_BROADCASTER_CLOSE -> {
                setContentView(R.layout.popup_broadcaster_close)
            }
            TYPE_LEAVE_ROOM -> {
                setContentView(R.layout.popup_leave_room)
            }
            TYPE_BROADCASTER_CONTINUE_JOIN -> {
                setContentView(R.layout.popup_continue_broadcast)

                val tvContinueBroadcastTip = findViewById<TextView>(R.id.tvContinueBroadcastTip)
                // The live_continue format string is filled with the room's title.
                tvContinueBroadcastTip.text = String.format(resources.getString(R.string.live_continue), UIHelper.roomData!!.title)
            }
            TYPE_PARTICIPANT_OPERATION -> {
                // With no network, the operation layout is replaced by the tip layout and
                // mParticipant stays null.
                if (!JCLive.get().net.hasNet()) {
                    setContentView(R.layout.popup_tip)
                    val tvTip = findViewById<TextView>(R.id.tvTip)
                    tvTip.text = getString(R.string.live_join_error_net)
                } else {
                    setContentView(R.layout.popup_participant_operation)
                    mParticipant = JCLive.get().mediaChannel.getParticipant(intent.getStringExtra(USERID))

                    val tvUserName = findViewById<TextView>(R.id.tvUserName)
                    tvUserName.text = mParticipant!!.displayName
                    // The video check comes first, so a participant flagged as both a video and an
                    // audio joiner gets the video icon. Both joiner branches relabel the invite
                    // button as stop-invite.
                    when {
                        mParticipant!!.isVideoJoiner -> {
                            val btnInvite = findViewById<Button>(R.id.btnInvite)
                            btnInvite.text = resources.getString(R.string.live_stop_invite)

                            val ivMemberStatus = findViewById<ImageView>(R.id.ivMemberStatus)
                            ivMemberStatus.setImageResource(R.mipmap.ic_live_users_video)
                            ivMemberStatus.visibility = View.VISIBLE
                        }
                        mParticipant!!.isAudioJoiner -> {
                            val btnInvite = findViewById<Button>(R.id.btnInvite)
                            btnInvite.text = resources.getString(R.string.live_stop_invite)

                            val ivMemberStatus = findViewById<ImageView>(R.id.ivMemberStatus)
                            ivMemberStatus.setImageResource(R.mipmap.ic_live_users_voice)
                            ivMemberStatus.visibility = View.VISIBLE
                        }
                        else -> {
                            val ivMemberStatus = findViewById<ImageView>(R.id.ivMemberStatus)
                            // INVISIBLE keeps the icon's space, so the layout does not shift for
                            // non-joiners.
                            ivMemberStatus.visibility = View.INVISIBLE

                            val btnInvite = findViewById<Button>(R.id.btnInvite)
                            btnInvite.text = resources.getString(R.string.live_invite)
                        }
                    }
                }
            }
            TYPE_TIP -> {
                setContentView(R.layout.popup_tip)
                val tvTip = findViewById<TextView>(R.id.tvTip)
                // The tip text comes entirely from the caller through the TIPTEXT extra.
                tvTip.text = intent.getStringExtra(TIPTEXT)
            }
            TYPE_QUIT_JOINER -> {
                setContentView(R.layout.popup_quit_joiner)
            }
            TYPE_REQUEST_JOINER -> {
                // The network is checked before showing the request layout, the same as for
                // participant operations.
                if (!JCLive.get().net.hasNet()) {
                    setContentView(R.layout.popup_tip)
                    val tvTip = findViewById<TextView>(R.id.tvTip)
                    tvTip.text = getString(R.string.live_join_error_net)
                } else {
                    setContentView(R.layout.popup_request_joiner)
                }
            }
            TYPE_REQUEST_RECEIVE -> {
                setContentView(R.layout.popup_request_receive)
                val tvInviteUserName = findViewById<TextView>(R.id.tvInviteUserName)
                tvInviteUserName.text = intent.getStringExtra(DISPLAYNAME)

                val tvInviteTip = findViewById<TextView>(R.id.tvInviteTip)
                val format = getString(R.string.live_user_invite)
                // ISVIDEO defaults to false here too, so the prompt says audio and onRequestReject
                // sends the audio reject when the extra is missing.
                val label = if (intent.getBooleanExtra(ISVIDEO, false)) {
                    getString(R.string.video)
                } else {
                    getString(R.string.audio)
                }
                tvInviteTip.text = String.format(format, label)
            }
            TYPE_INVITE_BROADCASTER_TO_AUDIENCE -> {
                setContentView(R.layout.popup_invite_host_to_user)
            }
            else -> {

            }
        }
    }
}
