package com.zenrimex.cloud;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Abstract call facade; a single shared instance is managed through create and destroy.
 */
public abstract class JCCall {

    static final String TAG = JCCall.class.getSimpleName();


    //呼叫方向
    public static final int DIRECTION_IN = 0;//呼入
    public static final int DIRECTION_OUT = 1;//呼出

    @Retention(RetentionPolicy.SOURCE)
    public @interface CallDirection {}


    //通话状态
    public static final int STATE_INIT = 0;
    public static final int STATE_PENDING = 1;//摘挂机状态
    public static final int STATE_CONNECTING = 2;//接通中
    public static final int STATE_TALKING = 3;//通话中
    public static final int STATE_OK = 4;//接通成功
    public static final int STATE_CANCEL = 5;//主动终止
    public static final int STATE_CANCELED = 6;//被动终止
    public static final int STATE_MISSED = 7;//未接
    public static final int STATE_ERROR = 8;//接通失败

    @Retention(RetentionPolicy.SOURCE)
    public @interface CallState {}


    //状态改变原因
    public static final int REASON_NONE = 0;//正常

    public static final int REASON_NOT_LOGIN = 1;
    public static final int REASON_CALL_FUNCTION_ERROR = 2;

    public static final int REASON_TIMEOUT = 3;
    public static final int REASON_NETWORK = 4;
    public static final int REASON_OVER_LIMIT = 5;
    public static final int REASON_TERM_BY_SELF = 6;
    public static final int REASON_ANSWER_FAIL = 7;
    public static final int REASON_BUSY = 8;//呼叫时被叫方正在通话
    public static final int REASON_DECLINE = 9;//呼叫时被叫方拒接
    public static final int REASON_USER_OFFLINE = 10;//被叫方离线
    public static final int REASON_NOT_FOUND = 11;//被叫方不存在
    public static final int REASON_REJECT_VIDEO_WHEN_HAS_CALL = 12;
    public static final int REASON_REJECT_WHEN_HAS_VIDEO_CALL = 13;

    public static final int REASON_OTHER = 100;//其他

    @Retention(RetentionPolicy.SOURCE)
    public @interface CallReason {}


    //网络质量状态
    public static final int NET_STATUS_DISCONNECTED = -3;
    public static final int NET_STATUS_VERY_BAD = -2;
    public static final int NET_STATUS_BAD = -1;
    public static final int NET_STATUS_NORMAL = 0;
    public static final int NET_STATUS_GOOD = 1;
    public static final int NET_STATUS_VERY_GOOD = 2;
    public static final int NET_STATUS_NA = -100;


    @Retention(RetentionPolicy.SOURCE)
    public @interface NetStatus {}


    /**
     * Limit on simultaneous calls, default 1.
     */
    public int maxCallNum = 1;//最多通话数

    /**
     * <p>
     * 打开后有网络波动时，无需再等待服务器超时就判定通话断开
     * 默认关闭
     */
    public boolean termWhenNetDisconnected = false;

    private static JCCall sCall = null;

    /**
     * Returns the existing instance if one exists, ignoring the new client, device and callback.
     * Not synchronized.
     */
    public static JCCall create(JCClient client, JCMediaDevice mediaDevice, JCCallCallback cb) {
        if (sCall != null) {
            return sCall;
        }
        sCall = new JCCallImpl(client, mediaDevice, cb);
        return sCall;
    }

    /**
     * The instance is cleared at once, so a later create makes a new one; its teardown is posted
     * to the client thread so it runs in order with other queued work there.
     */
    public static void destroy() {
        final JCCall call = sCall;
        sCall = null;
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (call != null) {
                    call.destroyObj();
                }
            }
        });
    }

    protected abstract void destroyObj();

    /**
     * 发起呼叫
     * @param userId 呼叫用户ID
     * @param video 发起语音视频同步通话请求（需对方也支持视频，否则只是语音通话），true表示有视频，false表示无视频
     * @param extraParam 扩展参数，随呼叫请求发送
     * @return 执行成功返回true
     */
    public abstract boolean call(String userId, boolean video, String extraParam);

    /**
     * 接听请求
     * @param call 呼叫对象
     * @param video 是否同时接受视频
     * @return 执行成功返回true
     */
    public abstract boolean answer(JCCallItem call, boolean video);

    /**
     * 终止通话请求
     * @param call 呼叫对象
     * @param reason 终止通话原因
     * @param description 终止通话原因描述
     * @return 执行成功返回true
     */
    public abstract boolean term(JCCallItem call, int reason, String description);

    /**
     * 发送消息请求
     * @param call 呼叫对象
     * @param type 消息类型
     * @param data 消息内容
     * @return 执行成功返回true
     */
    public abstract boolean sendMessage(JCCallItem call, String type, String data);

    /**
     * 将call置为当前主通话
     * @param call 呼叫对象
     * @return 执行成功返回true
     */
    public abstract boolean becomeActive(JCCallItem call);

    /**
     * 保持通话
     * @param call 呼叫对象
     * @return 执行成功返回true
     */
    public abstract boolean hold(JCCallItem call);

    /**
     * 静音通话
     * @param call 呼叫对象
     * @return 执行成功返回true
     */
    public abstract boolean mute(JCCallItem call);

    /**
     * 录音
     * @param call 呼叫对象
     * @param enable 录音
     * @param dest 路径（包含文件名）
     * @return 执行成功返回true
     */
    public abstract boolean audioRecord(JCCallItem call, boolean enable, String dest);

    /**
     * 上传视频
     * @param call 呼叫对象
     * @return true上传视频
     */
    public abstract boolean enableUploadVideoStream(JCCallItem call);

    /**
     * 录制视频
     * @param call 呼叫对象
     * @param enable 录制视频
     * @param remote true录制远端（接收的）视频，false录制本地视频
     * @param width 视频宽度
     * @param height 视频高度
     * @param dest 路径（包含文件名）
     * @param hasVoice 带音频
     * @return 执行成功返回true
     */
    public abstract boolean videoRecord(JCCallItem call, boolean enable, boolean remote, int width,int height, String dest,boolean hasVoice);

    /**
     * Protected, so only code in this package can register callbacks after create.
     */
    protected abstract void addCallback(JCCallCallback cb);

    protected abstract void removeCallback(JCCallCallback cb);

    /**
     * 获取所有通话
     * @return 通话数组
     */
    public abstract List<JCCallItem> getCallItems();

    /**
     * Returns the call currently marked as the main call.
     */
    public abstract JCCallItem getActiveCallItem();

    /**
     * 获取当前主通话质量统计信息
     * @return 质量信息
     */
    public abstract String getStatistics();
}
