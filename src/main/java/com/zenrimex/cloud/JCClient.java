package com.zenrimex.cloud;

import android.content.Context;

import com.justalk.cloud.lemon.MtcCli;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Abstract client facade for setup, login and state; a single shared instance is managed through
 * create and destroy.
 */
public abstract class JCClient {

    static final String TAG = JCClient.class.getSimpleName();

    //日志级别
    public static final int LOG_LEVEL_DISABLE = 0;//禁用log
    public static final int LOG_LEVEL_ERROR = 1;//输出错误级别log
    public static final int LOG_LEVEL_INFO = 2;//输出信息以上级别log
    public static final int LOG_LEVEL_DEBUG = 3;//输出调试以上级别log

    @Retention(RetentionPolicy.SOURCE)
    public @interface LogLevel {}


    //登录状态
    public static final int STATE_NOT_INIT = 0;//未初始化状态
    public static final int STATE_IDLE = 1;//空闲状态
    public static final int STATE_LOGINING = 2;//登录中状态
    public static final int STATE_LOGINED = 3;//已登录状态
    public static final int STATE_LOGOUTING = 4;//注销中状态

    @Retention(RetentionPolicy.SOURCE)
    public @interface ClientState {}


    //操作失败错误码
    public static final int REASON_NONE = 0;//正常
    public static final int REASON_SDK_NOT_INIT = 1;//未初始化
    public static final int REASON_INVALID_PARAM = 2;//参数错误
    public static final int REASON_CALL_FUNCTION_ERROR = 3;//调用内核函数错误，且不是上述两个原因引起。
    public static final int REASON_STATE_CANNOT_LOGIN = 4;//当前状态无法执行登录
    public static final int REASON_TIMEOUT = 5;//超时
    public static final int REASON_NETWORK = 6;//网络错误
    public static final int REASON_APPKEY = 7;//AppKey错误
    public static final int REASON_AUTH = 8;//服务器鉴权失败
    public static final int REASON_NOUSER = 9;//用户不存在
    public static final int REASON_SERVER_LOGOUT = 10;
    public static final int REASON_OTHER = 100;//其他

    @Retention(RetentionPolicy.SOURCE)
    public @interface ClientReason {}

    /*JCClient对象创建参数*/
    public static class CreateParam {
        /**
         * Defaults to true through the instance initializer, which runs before the constructor
         * body.
         */
        public boolean needLoadLibrary;//若为true，将手动加载动态库,false则交由系统加载
        public String sdkInfoDir;//sdk相关文件存放的目录
        public String sdkLogDir;
        public @LogLevel int sdkLogLevel;//调试log输出等级

        {
            needLoadLibrary = true;
        }

        /**
         * The log directory sits under the info directory, in the log folder there; the log level
         * defaults to info.
         */
        public CreateParam(Context context) {
            sdkInfoDir = JCUtils.getSdkInfoDir(context);
            sdkLogDir = sdkInfoDir + "/log";
            sdkLogLevel = LOG_LEVEL_INFO;
        }
    }

    /*JCClient login参数*/
    public static class LoginParam {
        public String serverAddress;//服务器地址
        public boolean autoCreateAccount;//SDK内部是否自动创建用户
        public String deviceId;
        public String httpsProxy;//https代理

        {
            serverAddress = "http:cn.router.justalkcloud.com:8080";
            autoCreateAccount = true;
            // The device id is read from the native library at construction, so the library must
            // already be loaded.
            deviceId = MtcCli.Mtc_CliGetDevId();
        }
    }

    private static JCClient sClient = null;
    private static JCClient sDestroyedClient = null;

    /**
     * Returns the existing instance if one exists, so the later appKey, callback and param are
     * ignored. A teardown still queued by destroy runs first, so it can't uninitialize the engine
     * under the new instance. Not synchronized.
     */
    public static JCClient create(Context context, String appKey, JCClientCallback cb, CreateParam param) {
        if (sClient != null) {
            return sClient;
        }
        if (sDestroyedClient != null) {
            sDestroyedClient.destroyObj();
            sDestroyedClient = null;
        }
        sClient = new JCClientImpl(context, appKey, cb, param);
        return sClient;
    }

    /**
     * The instance is cleared at once; its teardown is posted to the client thread, so it happens
     * after work already queued there, unless create runs it first.
     */
    public static void destroy() {
        if (sClient != null) {
            sDestroyedClient = sClient;
            sClient = null;
        }
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (sDestroyedClient != null) {
                    sDestroyedClient.destroyObj();
                    sDestroyedClient = null;
                }
            }
        });
    }

    protected abstract void destroyObj();

    /**
     * 登录请求
     * @param userId userId 生产环境，以用户的UUID作为UserId
     * @param pwd SDK此处传空
     * @param param 登录参数
     * 异步接口，该过程上层应用可做一些等待动画。然后onLogin作为结果返回。
     * @return 函数执行成功返回true，否则返回false
     */
    public abstract boolean login(String userId, String pwd, LoginParam param);

    /**
     * 注销请求
     * @return 执行成功返回true
     */
    public abstract boolean logout();

    /**
     * 设置前后台
     * @param foreground true前台，false后台
     */
    public abstract void setForeground(boolean foreground);

    protected abstract void addCallback(JCClientCallback cb);

    protected abstract void removeCallback(JCClientCallback cb);


    /**
     * Returns one of the ClientState constants.
     */
    public abstract int getState();

    public abstract String getUserId();

    public abstract String getDisplayName();

    public abstract void setDisplayName(String displayName);

    public abstract CreateParam getCreateParam();

    public abstract LoginParam getLoginParam();

    protected abstract Context getContext();
}
