/*
 * Shows the live room list and routes the user to join, create or about screens, driven by JCLive
 * events that EventBus delivers on the main thread. onCreate registers for events, asks for camera
 * and microphone permission, and wires the list to RoomAdapter. onResume, login success, network
 * return and Refresh/StopRoom events all call onRefresh, which sends queryRooms; the QueryRooms
 * event then refills mRoomList. The clickable flag of the refresh ImageView serves as a shared
 * busy marker, read and written by onRefresh, runRefreshAnim, showProgress and the animation
 * listener. Joining stores the tapped room in UIHelper.roomData, and the Join event either opens
 * LiveActivity or shows a tip.
 */
package com.zenrimex.cloud.live

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.assent.Permission
import com.afollestad.assent.askForPermissions
import com.zenrimex.cloud.live.data.Data
import com.zenrimex.cloud.live.data.LiveDataOperation
import com.zenrimex.cloud.live.helper.JCLive
import com.zenrimex.cloud.live.helper.JCLiveConstants
import com.zenrimex.cloud.live.helper.JCLiveEvent
import com.zenrimex.cloud.live.helper.JCLiveUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : AppCompatActivity() {

  /**
   * True from onResume until onStop; the generic join-failure popup is shown only while this is
   * true.
   */
  private var mActivityStatus = false

  // Refresh
  private var mAnimation: Animation? = null
  /**
   * Backs RoomAdapter directly: a successful QueryRooms replaces its contents and a Stop event
   * removes one entry, each followed by notifyDataSetChanged.
   */
  var mRoomList = mutableListOf<Data>()

  private val mRoomAdapter = RoomAdapter()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    // Registered here and unregistered in onDestroy, so events still arrive while the activity is
    // stopped but not yet destroyed.
    EventBus.getDefault().register(this)

    askForPermissions(Permission.CAMERA, Permission.RECORD_AUDIO) { result ->
      // Handle permissions
      if (result.isAllGranted(Permission.CAMERA, Permission.RECORD_AUDIO)) {
        // JCLive is started only when both permissions are granted; otherwise only a toast is
        // shown.
        JCLive.get().start()
      } else {
        Toast.makeText(this@MainActivity, "权限未完全获取", Toast.LENGTH_SHORT).show()
      }
    }
    val layoutManager = LinearLayoutManager(this)
    findViewById<RecyclerView>(R.id.rvRoomList).layoutManager = layoutManager
    findViewById<RecyclerView>(R.id.rvRoomList).setHasFixedSize(true)
    findViewById<RecyclerView>(R.id.rvRoomList).adapter = mRoomAdapter
    mAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate)
    // fillAfter keeps the icon at the final rotation instead of snapping back.
    mAnimation!!.fillAfter = true
    mAnimation!!.setAnimationListener(RefreshAnimationListener())
    // Placeholder text when no user name is stored; a successful Login event overwrites it with
    // the client's display name.
    if (JCLiveUtils.getUserName().isNullOrBlank()) {
      findViewById<TextView>(R.id.tvUserName).text = "昵称显示"
    }
    updateNetTip()
  }

  override fun onResume() {
    super.onResume()
    mActivityStatus = true
    updateNetTip()
    onRefresh(findViewById<ImageView>(R.id.ivRefresh))
  }

  override fun onStop() {
    super.onStop()
    mActivityStatus = false
  }

  override fun onDestroy() {
    super.onDestroy()
    EventBus.getDefault().unregister(this)
  }

  @Suppress("UNUSED_PARAMETER")
  fun onRefresh(view: View) {
    // A non-clickable icon means a refresh or join is already running, so a second tap during the
    // animation sends no extra query.
    if (findViewById<ImageView>(R.id.ivRefresh).isClickable) {
      // Hiding the progress bar also sets the icon clickable; runRefreshAnim then sets it to the
      // opposite of hasNet.
      showProgress(false)
      LiveDataOperation.get().queryRooms()
      // Without network no query is sent, so none is awaited.
      runRefreshAnim(JCLive.get().net.hasNet())
    }
  }

  fun onJoin(item: Data) {
    UIHelper.roomData = item
    // Own room joins as broadcaster, a password room asks for the password first, and any other
    // room joins as audience.
    if ((TextUtils.equals(item.creatorId, JCLive.get().client.userId))) {
      showProgress(true)
      // 如果进入的房间是自己创建的，直接进入
      UIHelper.joinRoom(JCLiveConstants.ROLE_BROASCASTER)
    } else if (item.needPassword) {
      // 请求输入密码，并加入房间
      UIHelper.popWindow(this, "type_password", 0)
    } else {
      showProgress(true)
      UIHelper.joinRoom(JCLiveConstants.ROLE_AUDIENCE)
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(event: JCLiveEvent) {
    if (event.event is JCLiveEvent.Join) {
      if (event.event.result) {
        startActivity(Intent(this, LiveActivity::class.java))
      } else {
        // Reasons 9, 11 and 3 each get their own tip; any other reason shows live_join_fail only
        // while the activity is visible.
        if (event.event.reason == 9) {
          UIHelper.popWindow(this, "type_tip", R.string.live_refresh)
        } else if (event.event.reason == 11) {
          showProgress(false)
          UIHelper.popWindow(this, "type_tip", R.string.live_pwd_wrong)
        } else if (event.event.reason == 3) {
          showProgress(false)
          UIHelper.popWindow(this, "type_tip", R.string.live_net_wrong)
        } else {
          if (mActivityStatus) UIHelper.popWindow(this, "type_tip", R.string.live_join_fail)
        }
      }
      // Runs for every Join outcome, so the progress bar is hidden even on success and for reason
      // 9.
      showProgress(false)
    } else if (event.event is JCLiveEvent.Stop) {
      // Only the first room matching UIHelper.roomData is removed; returning right after remove
      // means the iterator is never advanced over the changed list.
      mRoomList.forEach {
        if (TextUtils.equals(UIHelper.roomData?.channelId, it.channelId)) {
          mRoomList.remove(it)
          mRoomAdapter.notifyDataSetChanged()
          return
        }
      }
    } else if (event.event is JCLiveEvent.Login) {
      if (!event.event.result) {
        Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show()
      } else {
        findViewById<TextView>(R.id.tvUserName).text = JCLive.get().client.displayName
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
        onRefresh(findViewById<ImageView>(R.id.ivRefresh))
      }
    } else if (event.event is JCLiveEvent.QueryRooms) {
      if (event.event.result) {
        // Code 0 is the only success path; a null response or data here throws through the !!
        // operators.
        if (event.event.response!!.code == 0) {
          mRoomList.clear()
          mRoomList.addAll(event.event.response!!.data!!)
          mRoomAdapter.notifyDataSetChanged()
          // 获取房间列表，查看是否在当前登录用户创建的房间列表里，逻辑：不在线，显示连接房间dialog
          if (JCLive.get().mediaChannel.state == 0) {
            // Scans own rooms in list order: a match on the last created channel id opens the
            // continue dialog and stops the scan, so own rooms after it are neither stopped nor
            // offered; own rooms met before it are stopped.
            for (data in mRoomList!!) {
              if (TextUtils.equals(data.creatorId, JCLive.get().client.userId)) {
                if (TextUtils.equals(
                    data.channelId,
                    JCLiveUtils.getLastCreateChannelId()
                  )
                ) {
                  // 如果是最近创建的房间，显示是否继续旁路直播对话框
                  UIHelper.roomData = data
                  UIHelper.popWindow(this, "type_broadcaster_continue_join", 0);
                  break;
                } else {
                  // 自己创建的其他房间，停止该房间
                  LiveDataOperation.get().stopRoom(data.channelId)
                }
              }
            }
          }
        } else {
          Toast.makeText(this, "查询出错", Toast.LENGTH_SHORT).show()
        }
      } else {
        Toast.makeText(this, "查询出错", Toast.LENGTH_SHORT).show()
      }
      // Ends the animation on every QueryRooms outcome, which makes the icon clickable again.
      runRefreshAnim(false)
    } else if (event.event is JCLiveEvent.NetChange) {
      // 网络状态
      updateNetTip()
      // A regained network triggers an immediate refresh; losing it only shows the tip.
      if (JCLive.get().net.hasNet()) {
        onRefresh(findViewById<ImageView>(R.id.ivRefresh))
      }
    } else if (event.event is JCLiveEvent.Progress) {
      // 拉起进度条
      showProgress(true)
    } else if (event.event is JCLiveEvent.Refresh || event.event is JCLiveEvent.StopRoom) {
      onRefresh(findViewById<ImageView>(R.id.ivRefresh))
    }
  }

  @Suppress("UNUSED_PARAMETER")
  fun onAbout(view: View) {
    // 关于界面
    startActivity(Intent(this@MainActivity, AboutActivity::class.java))
  }

  @Suppress("UNUSED_PARAMETER")
  fun onCreateRoom(view: View) {
    // 创建房间进入
    if (!JCLive.get().net.hasNet()) {
      UIHelper.popWindow(this@MainActivity, "type_tip", R.string.live_join_error_net)
      return
    }
    startActivity(Intent(this@MainActivity, CreateActivity::class.java))
  }

  /**
   * Reads mRoomList on each bind; it holds no copy, so every list change must be followed by a
   * notify call.
   */
  inner class RoomAdapter :
    RecyclerView.Adapter<RoomAdapter.ViewHolder>() {
    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): ViewHolder {
      val itemView: View = LayoutInflater.from(this@MainActivity)
        .inflate(R.layout.room_list, viewGroup, false)
      return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
      return mRoomList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      val roomData = mRoomList[position]
      holder.roomTitle.text = roomData.title
      holder.roomOwnerName.text = roomData.creatorName
      val hasPwd = roomData.needPassword
      holder.lock.setImageResource(if (hasPwd) R.mipmap.ic_home_lock else R.mipmap.ic_home_unlock)
      // The listener captures the bound Data item, so a click joins that room even if positions
      // shift before the next bind.
      holder.itemView.setOnClickListener { onJoin(roomData) }
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
      val roomTitle: TextView = v.findViewById(R.id.tvRoomId)
      val roomOwnerName: TextView = v.findViewById(R.id.tvRoomOwner)
      val lock: ImageView = v.findViewById(R.id.ivLock)

    }
  }

  private inner class RefreshAnimationListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}
    /**
     * Restarting the animation from its end while the icon is non-clickable makes a loop that ends
     * only once runRefreshAnim(false) or showProgress(false) makes the icon clickable again.
     */
    override fun onAnimationEnd(animation: Animation) {
      // 如果房间列表仍在刷新，则继续执行动画
      if (!findViewById<ImageView>(R.id.ivRefresh).isClickable) {
        animation.reset()
        animation.setAnimationListener(RefreshAnimationListener())
        animation.start()
      }
    }

    override fun onAnimationRepeat(animation: Animation) {}
  }

  private fun runRefreshAnim(play: Boolean) {
    // Playing marks the icon busy; stopping only clears the flag, and the current rotation
    // finishes before the listener stops restarting it.
    findViewById<ImageView>(R.id.ivRefresh).isClickable = !play
    if (play) {
      findViewById<ImageView>(R.id.ivRefresh).startAnimation(mAnimation)
    }
  }

  private fun showProgress(show: Boolean) {
    findViewById<ProgressBar>(R.id.pbJoin).visibility = if (show) View.VISIBLE else View.GONE
    // Showing the progress bar blocks refresh taps, and hiding it re-enables them.
    findViewById<ImageView>(R.id.ivRefresh).isClickable = !show
  }

  /**
   * INVISIBLE rather than GONE keeps the tip's layout space while it is hidden.
   */
  private fun updateNetTip() {
    // 处理网络提示显示
    findViewById<TextView>(R.id.tvNetTip).visibility =
      if (JCLive.get().net.hasNet()) View.INVISIBLE else View.VISIBLE
  }
}
