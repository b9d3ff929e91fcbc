/*
 * Wraps the native MtcEngine into a client that checks login input, tracks one connection state
 * and passes results to registered JCClientCallback listeners. The constructor initializes JCNet
 * and MtcEngine. Only if the engine starts does it move to STATE_IDLE and register itself as a
 * listener of both; otherwise the client stays in STATE_NOT_INIT and login fails at once. login
 * and logout call into the engine, and onNotify receives the engine's later outcomes and drives
 * setState. Every listener notification goes through JCClientThreadImpl, either posted to the main
 * thread or run inline, depending on the async flag.
 */
package com.zenrimex.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.justalk.cloud.lemon.MtcCli;
import com.justalk.cloud.lemon.MtcCliConstants;

import java.util.ArrayList;
import java.util.List;

class JCClientImpl extends JCClient implements
        MtcCliConstants,
        MtcEngine.MtcNotifyListener,
        JCNetCallback {

    Context mContext;
    private String mAppKey;
    private JCClient.CreateParam mCreateParam;
    private JCClient.LoginParam mLoginParam;
    /**
     * Listeners for login, logout and state-change notifications. The constructor adds the first
     * one only after the engine initializes successfully, and destroyObj clears them all.
     */
    private List<JCClientCallback> mCallbacks = new ArrayList<>();
    private String mDisplayName;
    /**
     * Current JCClient state. After construction it changes only through setState, so every later
     * change is reported to the callbacks.
     */
    private int mState;
    /**
     * Engine-assigned uid taken from the login-success notification.
     */
    private String mUid;
    /**
     * Account id from the last login call that passed validation; dealName compares the name
     * reported by the engine against it.
     */
    private String mUserId;

    /**
     * A null context, an empty app key or a null callback throws a RuntimeException before the
     * engine is touched; a null param is replaced by a default CreateParam built from the context.
     */
    JCClientImpl(Context context, String appKey, JCClientCallback callback, CreateParam param) {
        JCLog.info(TAG, "create");
        if (context == null) {
            throw new RuntimeException("JCClient Context cannot be null!");
        }
        if (TextUtils.isEmpty(appKey)) {
            throw new RuntimeException("JCClient app key cannot be empty!");
        }
        if (callback == null) {
            throw new RuntimeException("JCClient callback cannot be null!");
        }
        // The application context is kept rather than the one passed in, since it outlives any
        // single Activity.
        mContext = context.getApplicationContext();
        // 初始状态：未初始化
        mState = JCClient.STATE_NOT_INIT;
        // 初始参数
        mCreateParam = param;
        if (param == null) {
            mCreateParam = new CreateParam(context);
        }
        // 初始化JCParam
        JCParam.Init init = new JCParam.Init();
        init.context = mContext;
        init.needLoadLibrary = mCreateParam.needLoadLibrary;
        init.sdkInfoDir = mCreateParam.sdkInfoDir;
        init.sdkLogDir = mCreateParam.sdkLogDir;
        init.sdkLogLevel = translateToMtcSdkLog(mCreateParam.sdkLogLevel);
        // 初始化Net
        JCNet.getInstance().initialize(mContext);
        // 初始化sdk
        if (!MtcEngine.getInstance().initialize(init).succ) {
            // failed
            JCLog.error(TAG, "SDK initialized failed");
            // On failure the state stays STATE_NOT_INIT and the callback is never added, so a
            // later login reports REASON_SDK_NOT_INIT only to callbacks registered afterwards.
            return;
        }
        // successful
        JCLog.info(TAG, "SDK initialized successfully");
        JCLog.info(TAG, "JC Ver=2.0");
        mState = JCClient.STATE_IDLE;
        mCallbacks.add(callback);
        mAppKey = appKey;
        // Listeners are attached last, after the state is IDLE, so engine and network events reach
        // only a client that is fully set up.
        MtcEngine.getInstance().addMtcNotifyListener(this);
        JCNet.getInstance().addCallback(this);
    }

    @Override
    protected void destroyObj() {
        // Teardown runs in reverse order of construction: callbacks are cleared and listeners
        // detached before JCNet and MtcEngine are uninitialized, so a late engine event cannot
        // reach the callbacks.
        mCallbacks.clear();
        mCreateParam = null;
        MtcEngine.getInstance().removeMtcNotifyListener(this);
        JCNet.getInstance().removeCallback(this);
        // 反初始化
        JCNet.getInstance().uninitialize();
        MtcEngine.getInstance().uninitialize();
    }

    @Override
    public void setDisplayName(String name) {
        mDisplayName = name;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public void setForeground(final boolean foreground) {
        // Nothing happens before successful initialization. Going to the foreground refreshes the
        // network type at once and again 1000 ms later, just before the engine is told; going to
        // the background does only the delayed step.
        if (mState == JCClient.STATE_NOT_INIT) return;
        // 切换到前台时先更新1次网络
        if (foreground) {
            JCNet.getInstance().updateNetType();
        }
        // 延迟1s 更新网络并调用setForeground
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                JCNet.getInstance().updateNetType();
                MtcEngine.getInstance().setForeground(foreground);
            }
        };
        JCClientThreadImpl.getInstance().postDelayed(runnable, 1000);
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    @Override
    public int getState() {
        return mState;
    }

    @Override
    public CreateParam getCreateParam() {
        return mCreateParam;
    }

    @Override
    public LoginParam getLoginParam() {
        return mLoginParam;
    }

    /**
     * The result depends on the state: NOT_INIT fails with REASON_SDK_NOT_INIT, LOGINED reports
     * success again, and LOGINING only asks the engine to refresh and returns true with no
     * callback. Any other non-IDLE state returns false with no callback. Credentials are checked
     * and sent only from STATE_IDLE.
     */
    @Override
    public boolean login(String accountId, String password, LoginParam param) {
        // sdk未初始化
        if (mState == JCClient.STATE_NOT_INIT) {
            JCLog.info(TAG, "login SDK is unintialized");
            notifyLogin(false, JCClient.REASON_SDK_NOT_INIT, true);
            return false;
        }
        // 已登录
        if (mState == JCClient.STATE_LOGINED) {
            JCLog.info(TAG, "loginned");
            notifyLogin(true, JCClient.REASON_NONE, true);
            return true;
        }
        // 登录中
        if (mState == JCClient.STATE_LOGINING) {
            MtcCli.Mtc_CliRefresh();
            return true;
        }
        if (mState != JCClient.STATE_IDLE) {
            JCLog.info(TAG, "Current status does not allow login");
            return false;
        }
        // 未登录
        // 检验账号密码合法性
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(password)) {
            JCLog.error(TAG, "Account password content is invalid");
            notifyLogin(false, JCClient.REASON_INVALID_PARAM, true);
            return false;
        }
        // The account must be 1 to 64 characters: the first a letter, digit or plus, the rest
        // letters, digits, underscore, plus, dot or hyphen. For example "user.01" passes, while
        // "_user" and "a b" fail.
        if (!accountId.matches("^[A-Za-z0-9+][A-Za-z0-9_+.-]{0,63}$")) {
            JCLog.error(TAG, "Account does not meet the rules");
            notifyLogin(false, JCClient.REASON_INVALID_PARAM, true);
            return false;
        }
        // The login parameters and user id are recorded only after validation passes, and they are
        // kept even if the engine call below fails.
        mLoginParam = param;
        if (mLoginParam == null) {
            mLoginParam = new LoginParam();
        }
        mUserId = accountId;
        // 登录
        JCParam.Login login = new JCParam.Login();
        login.username = accountId;
        login.password = password;
        login.server = mLoginParam.serverAddress;
        login.appkey = mAppKey;
        login.deviceId = mLoginParam.deviceId;
        login.autoCreate = mLoginParam.autoCreateAccount;
        login.proxy = mLoginParam.httpsProxy;
        // 调用底层接口
        if (!MtcEngine.getInstance().login(login).succ) {
            JCLog.info(TAG, "login function call failed");
            notifyLogin(false, JCClient.REASON_CALL_FUNCTION_ERROR, true);
            return false;
        }
        JCLog.info(TAG, "Log in");
        // The state change is posted (async true), so its callback runs later on the main thread
        // rather than inside the caller's login call.
        setState(JCClient.STATE_LOGINING, true);
        return true;
    }

    @Override
    public boolean logout() {
        // A state numerically above STATE_IDLE goes to the engine, and the final onLogout then
        // arrives through onNotify. If the engine call fails, or the state is not above IDLE,
        // listeners get onLogout with REASON_NONE posted at once. The method returns true in every
        // case.
        if (mState > JCClient.STATE_IDLE) {
            // 调用底层接口退出
            if (!MtcEngine.getInstance().logout(new JCParam.Logout()).succ) {
                // 调用接口失败，直接结束
                notifyLogout(JCClient.REASON_NONE, true);
            } else {
                JCLog.info(TAG, "log out");
            }
        } else {
            // 已经退出了，直接结束
            JCLog.info(TAG, "Currently logged out");
            notifyLogout(JCClient.REASON_NONE, true);
        }
        return true;
    }

    @Override
    public void onNotify(JCNotify notify) {
        // Only notifications of type 0 are handled, and cliNotify.type selects the case. Login
        // failure and type 4 logout map the engine status code through translateFromMtc, while
        // type 3 logout reports REASON_NONE; all three return to STATE_IDLE. Types 5 and 6 only
        // switch between LOGINING and LOGINED, and type 7 passes the fetched name to dealName.
        if (notify.type == 0) {
            if (notify.cliNotify.type == 1) {
                // 获取uid
                mUid = notify.cliNotify.loginOk.uid;
                notifyLogin(true, JCClient.REASON_NONE, false);
                // Both calls run inline because async is false, so the onLogin callbacks run while
                // getState still returns the previous state; onClientStateChange follows.
                setState(JCClient.STATE_LOGINED, false);
            } else if (notify.cliNotify.type == 2) {
                notifyLogin(false,
                        translateFromMtc(notify.cliNotify.loginFail.statusCode), false);
                setState(JCClient.STATE_IDLE, false);
            } else if (notify.cliNotify.type == 3) {
                notifyLogout(JCClient.REASON_NONE, false);
                setState(JCClient.STATE_IDLE, false);
            } else if (notify.cliNotify.type == 4) {
                notifyLogout(
                        translateFromMtc(notify.cliNotify.logouted.statusCode), false);
                setState(JCClient.STATE_IDLE, false);
            } else if (notify.cliNotify.type == 5) {
                setState(JCClient.STATE_LOGINING, false);
            } else if (notify.cliNotify.type == 6) {
                setState(JCClient.STATE_LOGINED, false);
            } else if (notify.cliNotify.type == 7) {
                dealName(notify.cliNotify.propertyGetOk.name);
            }
        }
    }

    @Override
    public void onNetChange(int newNetType, int oldNetType) {
        JCLog.info(TAG, "onNetChange");
        // Forwards a network change to the engine after mapping both the new and the previous
        // JCNet type codes through translateToMtcNetType.
        JCParam.Net net = new JCParam.Net();
        net.type = JCParam.Net.CHANGE;
        net.newNetType = translateToMtcNetType(newNetType);
        net.oldNetType = translateToMtcNetType(oldNetType);
        MtcEngine.getInstance().netChange(net);
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

    @Override
    protected void addCallback(JCClientCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    protected void removeCallback(JCClientCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Logs, then either posts the loop over mCallbacks to the main thread or runs it inline on the
     * caller's thread, depending on async. result and reason are captured as finals, so a posted
     * run sees the values of this call.
     */
    void notifyLogin(final boolean result, final int reason, boolean async) {
        JCLog.info(TAG, "async:%b notifyLogin", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "Login result: %b Reason: %d", result, reason);
                for (JCClientCallback callback : mCallbacks) {
                    callback.onLogin(result, reason);
                }
            }
        }, async);
    }

    void notifyLogout(final int reason, boolean async) {
        JCLog.info(TAG, "async:%b notifyLogout", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "Logout reason:%d", reason);
                for (JCClientCallback callback : mCallbacks) {
                    callback.onLogout(reason);
                }
            }
        }, async);
    }

    void notifyStateChange(final int state, final int oldState, boolean async) {
        JCLog.info(TAG, "async:%b notifyStateChange", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "status %d->%d", oldState, state);
                for (JCClientCallback callback : mCallbacks) {
                    callback.onClientStateChange(state, oldState);
                }
            }
        }, async);
    }


    /**
     * Setting the current state again does nothing and sends no callback. The field is updated
     * before listeners are notified, so an inline callback that reads getState already sees the
     * new value; entering STATE_LOGINED also refreshes the network type.
     */
    void setState(int state, boolean async) {
        if (mState != state) {
            int oldState = mState;
            mState = state;
            // 状态变化
            notifyStateChange(mState, oldState, async);
            if (mState == JCClient.STATE_LOGINED) {
                JCNet.getInstance().updateNetType();
            }
        }
    }

    /**
     * 通过name和userId比较判断是否需要修改名称
     */
    private void dealName(String name) {
        // The stored user id is sent to the engine as the new name only when the name the engine
        // reports differs from mUserId; a matching name sends nothing.
        if (!TextUtils.equals(mUserId, name)) {
            JCParam.UeProperty property = new JCParam.UeProperty();
            property.name = mUserId;
            MtcEngine.getInstance().setName(property);
        }
    }

    /**
     * 网络类型转化
     */
    private int translateToMtcNetType(int netType) {
        // Maps JCNet type codes to engine codes: 2 gives 0, 1 gives 256, 3 gives 2304, and any
        // other value, such as 0, gives -2.
        switch (netType) {
            case 2:
                return 0;
            case 1:
                return 256;
            case 3:
                return 2304;
            default:
                return -2;
        }
    }

    // 日志级别
    private int translateToMtcSdkLog(int sdkLogLevel) {
        // Disable, error and info map to 0, 1 and 2; every other value, including an unrecognized
        // level, maps to 3.
        switch (sdkLogLevel) {
            case JCClient.LOG_LEVEL_DISABLE:
                return 0;
            case JCClient.LOG_LEVEL_ERROR:
                return 1;
            case JCClient.LOG_LEVEL_INFO:
                return 2;
            default:
                return 3;

        }
    }

    /**
     * Turns an engine status code into a JCClient reason. Only the seven listed codes have a
     * mapping: for example 57603 gives REASON_AUTH, while an unlisted 57601 gives REASON_OTHER.
     */
    int translateFromMtc(int mtcStatusCode) {
        switch (mtcStatusCode) {
            case 57600: {
                return JCClient.REASON_NONE;
            }
            case 57603: {
                return JCClient.REASON_AUTH;
            }
            case 57604: {
                return JCClient.REASON_NOUSER;
            }
            case 57605: {
                return JCClient.REASON_TIMEOUT;
            }
            case 57611: {
                return JCClient.REASON_NETWORK;
            }
            case 57612: {
                return JCClient.REASON_SERVER_LOGOUT;
            }
            case 57619: {
                return JCClient.REASON_APPKEY;
            }
            default:
                return JCClient.REASON_OTHER;
        }
    }
}
