/*
 * Shows a full-window list of the live channel's members: the broadcaster's name in a text view,
 * audio and video joiners in one non-scrolling list, and every other participant in a second one.
 * refreshParticipants rebuilds both backing lists from the channel's participants and tells both
 * adapters to redraw. It runs once in onCreate and again on each participant join, leave or update
 * event that EventBus delivers on the main thread. Volume changes redraw only the joiner list, and
 * a stop or leave event closes the screen.
 */
package com.zenrimex.cloud.live

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenrimex.cloud.JCMediaChannelParticipant
import com.zenrimex.cloud.live.helper.JCLive
import com.zenrimex.cloud.live.helper.JCLiveConstants
import com.zenrimex.cloud.live.helper.JCLiveEvent
import com.zenrimex.cloud.live.helper.isAudioJoiner
import com.zenrimex.cloud.live.helper.isAudience
import com.zenrimex.cloud.live.helper.isBroadcaster
import com.zenrimex.cloud.live.helper.isSelf
import com.zenrimex.cloud.live.helper.isVideoJoiner

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MemberActivity : Activity() {

    /**
     * Both adapters are created in onCreate before refreshParticipants runs and before EventBus
     * registration, so the later non-null assertions find them set.
     */
    private var mCommonAdapter: MemberAdapter? = null
    private var mJoinedAdapter: MemberAdapter? = null
    private var mBroadcaster: JCMediaChannelParticipant? = null
    /**
     * These lists are cleared and refilled in place, never reassigned, because each adapter holds
     * the same list instance and reads it on every bind.
     */
    private val mCommonParticipant = mutableListOf<JCMediaChannelParticipant>()
    private val mJoinedParticipant = mutableListOf<JCMediaChannelParticipant>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //  窗口外的触摸事件传递给后面的窗口
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )

        //  接收窗口外部的触摸事件
        window.setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )
        setContentView(R.layout.activity_member)
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        findViewById<RecyclerView>(R.id.rvJoiner).also {
            it.layoutManager = MemberLinearLayoutManager(this)
            mJoinedAdapter = MemberAdapter(mJoinedParticipant)
            it.adapter = mJoinedAdapter
        }
        findViewById<RecyclerView>(R.id.rvViewer).also {
            it.layoutManager = MemberLinearLayoutManager(this)
            mCommonAdapter = MemberAdapter(mCommonParticipant)
            it.adapter = mCommonAdapter
        }
        refreshParticipants()

        // Registration comes after the adapters exist, so no event can reach refreshParticipants
        // early. onDestroy unregisters it again.
        EventBus.getDefault().register(this)
    }

    /**
     * A touch that reaches the activity itself ends the screen, including outside touches reported
     * because of FLAG_WATCH_OUTSIDE_TOUCH.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)
        finish()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: JCLiveEvent) {
        // Stop and Leave both close the member screen; all other event types fall through to the
        // when below.
        if (event.event is JCLiveEvent.Stop) {
            finish()
        } else if (event.event is JCLiveEvent.Leave) {
            finish()
        } else {
            when (event.event) {
                is JCLiveEvent.ParticipantJoin,
                is JCLiveEvent.ParticipantLeft,
                is JCLiveEvent.ParticipantUpdate -> {
                    refreshParticipants()
                }

                is JCLiveEvent.ParticipantVolumeChange -> {
                    // Volume only changes the speaking and mute icons, which the bind logic shows
                    // only for joiners, so only the joiner list is redrawn.
                    mJoinedAdapter!!.notifyDataSetChanged()
                }

                else -> {}
            }
        }
    }

    private fun refreshParticipants() {
        mBroadcaster = null
        mJoinedParticipant.clear()
        mCommonParticipant.clear()
        for (p in JCLive.get().mediaChannel.participants) {
            // The first matching branch wins. For example, a participant flagged both as
            // broadcaster and as video joiner appears only as the broadcaster. If several
            // participants are broadcasters, the last one in the loop is kept.
            when {
                p.isBroadcaster -> mBroadcaster = p
                p.isVideoJoiner -> mJoinedParticipant.add(p)
                p.isAudioJoiner -> mJoinedParticipant.add(p)
                else -> mCommonParticipant.add(p)
            }
        }
        mCommonAdapter!!.notifyDataSetChanged()
        mJoinedAdapter!!.notifyDataSetChanged()
        // When no broadcaster is found, the label shows the fixed leave text instead of a name.
        findViewById<TextView>(R.id.tvBroadcaster).text =
            if (mBroadcaster == null) "离开" else mBroadcaster!!.displayName
    }

    inner class MemberAdapter(private var participants: MutableList<JCMediaChannelParticipant>) :
        RecyclerView.Adapter<MemberAdapter.ViewHolder>() {

        /**
         * One Animation instance is shared by every row of this adapter. onCreateViewHolder
         * switches it to restart and repeat without end.
         */
        private val animation = AnimationUtils.loadAnimation(
            this@MemberActivity,
            R.anim.scale
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            animation.repeatMode = Animation.RESTART
            animation.repeatCount = Animation.INFINITE
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.member_list, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return participants.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val p = participants[position]
            holder.name.text = p.displayName
            // A positive volumeStatus starts the pulse and zero clears it. A negative value on a
            // non-audience row leaves whatever animation the recycled view already had.
            if (p.volumeStatus > 0) {
                holder.audioScale.startAnimation(animation)
            } else if (p.volumeStatus == 0 || p.isAudience) {
                holder.audioScale.clearAnimation()
            }
            holder.video.visibility = if (p.isVideo) View.VISIBLE else View.INVISIBLE
            holder.audio.visibility = if (p.isAudio) View.VISIBLE else View.INVISIBLE
            // The pulse icon appears only for joiners with positive volume. GONE frees its space,
            // unlike the INVISIBLE used for the other icons.
            holder.audioScale.visibility =
                if ((p.isAudioJoiner || p.isVideoJoiner) && p.volumeStatus > 0) View.VISIBLE else View.GONE
            holder.audioMute.visibility =
                if ((p.isAudioJoiner || p.isVideoJoiner) && !p.isAudio) View.VISIBLE else View.INVISIBLE
            holder.itemView.setOnClickListener {
                // A click acts only when the row is not the local user and the local custom role
                // equals the broadcaster constant. It then opens PopupActivity with the
                // participant-operation type and that participant's userId; otherwise the click
                // does nothing.
                if (!p.isSelf && JCLive.get().mediaChannel.customRole == JCLiveConstants.ROLE_BROASCASTER) {
                    val i = Intent(this@MemberActivity, PopupActivity::class.java)
                    i.putExtra("type", "type_participant_operation")
                    i.putExtra("userId", p.userId)
                    startActivity(i)
                }
            }
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById<TextView>(R.id.tvName)
            val video: ImageView = view.findViewById<ImageView>(R.id.ivVideo)
            val audio: ImageView = view.findViewById<ImageView>(R.id.ivAudio)
            val audioScale: ImageView = view.findViewById<ImageView>(R.id.ivAudioScale)
            val audioMute: ImageView = view.findViewById<ImageView>(R.id.ivAudioMute)
        }
    }

    /**
     * Vertical scrolling is disabled, so neither list scrolls within itself.
     */
    private class MemberLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
        override fun canScrollVertically(): Boolean {
            return false
        }
    }
}
