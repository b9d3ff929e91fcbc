/*
 * Wraps a native real-time communication client as one shared instance that turns each SDK request
 * (login, messaging, files, calls, groups, conferences) into calls on the Mtc* bindings and
 * answers with a JCResult. Native events return through the static notified callback, which
 * initialize registers, and go into dealNotify. dealNotify first offers them to pending wrap
 * operations, handles login, logout, account-creation and incoming-call events itself, and then
 * gives a JCNotify to every registered listener. Asynchronous requests take a fresh value from the
 * shared mCookie counter and return it, so callers can match the later notification. initialize
 * must succeed before login; login and logout each start a timeout that the matching notification
 * cancels.
 */
package com.zenrimex.cloud;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.justalk.cloud.avatar.ZpandTimer;
import com.justalk.cloud.lemon.MtcBuddy;
import com.justalk.cloud.lemon.MtcCall;
import com.justalk.cloud.lemon.MtcCallConstants;
import com.justalk.cloud.lemon.MtcCallDb;
import com.justalk.cloud.lemon.MtcCallExt;
import com.justalk.cloud.lemon.MtcCli;
import com.justalk.cloud.lemon.MtcCliCfg;
import com.justalk.cloud.lemon.MtcCliConstants;
import com.justalk.cloud.lemon.MtcCliDb;
import com.justalk.cloud.lemon.MtcConf;
import com.justalk.cloud.lemon.MtcConfConstants;
import com.justalk.cloud.lemon.MtcConfDb;
import com.justalk.cloud.lemon.MtcConstants;
import com.justalk.cloud.lemon.MtcFs;
import com.justalk.cloud.lemon.MtcFs2;
import com.justalk.cloud.lemon.MtcGroup;
import com.justalk.cloud.lemon.MtcGroupConstants;
import com.justalk.cloud.lemon.MtcIm;
import com.justalk.cloud.lemon.MtcImConstants;
import com.justalk.cloud.lemon.MtcImDb;
import com.justalk.cloud.lemon.MtcProf;
import com.justalk.cloud.lemon.MtcSgw;
import com.justalk.cloud.lemon.MtcUe;
import com.justalk.cloud.lemon.MtcUeConstants;
import com.justalk.cloud.lemon.MtcUeDb;
import com.justalk.cloud.lemon.MtcUser;
import com.justalk.cloud.lemon.MtcUserConstants;
import com.justalk.cloud.lemon.MtcUtil;
import com.justalk.cloud.lemon.MtcVer;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the constant interfaces so that codes such as ZOK, ZFAILED, ZFALSE, ZMAXUINT and
 * ZINVALIDID can be used without a qualifier in every method below.
 */
class MtcEngine implements MtcConstants, MtcCliConstants, MtcCallConstants, MtcConfConstants,
        MtcUserConstants, MtcImConstants, MtcUeConstants, MtcGroupConstants{

    /**
     * Tag for the engine's own JCLog output, distinct from JCSDK, which log() uses for messages
     * passed in by callers.
     */
    static final String TAG = MtcEngine.class.getSimpleName();
    /**
     * Tag under which log() writes caller-supplied messages, whether they go to the native logger
     * or to android.util.Log.
     */
    static final String JCSDK = "JCSDK";
    private Context mContext;
    /**
     * Handle to the pending login timeout, or null when none is armed; startLoginTimer sets it,
     * and stopLoginTimer or the timeout itself clears it.
     */
    private ScheduledFuture mLoginScheduled;
    /**
     * A single-thread executor used only to time login and logout; its tasks do no native work
     * themselves but post to the client thread.
     */
    private ScheduledExecutorService mScheduledExecutor;
    /**
     * Created on the first addMtcNotifyListener call. While it is null, dealNotify ignores every
     * native notification entirely, including the login, logout and account handling it would
     * otherwise do.
     */
    private Set<MtcNotifyListener> mMtcNotifyListeners;
    /**
     * Multi-step operations that are waiting for notifications under their cookie; created lazily
     * by addWrapOperation and checked by dealNotify before normal handling.
     */
    private Set<MtcWrapOperation> mWrapOperations;
    /**
     * Read by dealActive to keep the client awake in the background, and by the incoming-call
     * branch of dealNotify to choose the alert code; nothing in this class sets it.
     */
    protected boolean hasCalls = false;
    protected boolean hasMediaChannel = false;
    /**
     * When false, dealNotify sends no Mtc_CallAlert for incoming calls.
     */
    protected boolean sendAlert = true;
    /**
     * Handle to the pending logout timeout, or null; managed like mLoginScheduled.
     */
    private ScheduledFuture mLogoutScheduled;
    /**
     * Starts true, so before any setForeground call dealActive treats the app as in the
     * foreground.
     */
    private boolean mForeground = true;

    /**
     * Set only after Mtc_CliInit succeeds and the callback is registered. It decides whether log()
     * uses the native logger and whether uninitialize destroys anything.
     */
    private boolean mHasInit = false;
    /**
     * Shared request counter. Callers either pre-increment it inline or call genCookie, so the
     * first request gets 1; int arithmetic wraps to negative values after Integer.MAX_VALUE.
     */
    private int mCookie = 0;
    /**
     * Kept from the last login so dealNotify can read autoCreate, username and password when the
     * server reports a failed login.
     */
    private JCParam.Login mLoginParam;
    /**
     * Starts true; netChange sets it false only for the new network type -2.
     */
    private boolean mHasNet = true;

    /**
     * Private so that MtcEngineHolder holds the only instance.
     */
    private MtcEngine() {
        mScheduledExecutor = new ScheduledThreadPoolExecutor(1);
    }

    /**
     * Holder idiom: the JVM creates INSTANCE when MtcEngineHolder is first loaded, on the first
     * call here, and class loading makes that creation happen once.
     */
    static MtcEngine getInstance() {
        return MtcEngineHolder.INSTANCE;
    }

    private static final class MtcEngineHolder {
        private static final MtcEngine INSTANCE = new MtcEngine();
    }

    /**
     * Receives each JCNotify that dealNotify decides to deliver; wrap-operation steps that are not
     * finished are never passed on.
     */
    interface MtcNotifyListener {
        void onNotify(JCNotify notify);
    }

    /**
     * Dealing notification from native.
     * @param name
     *      Name of the notification.
     * @param cookie
     *      specific identity.
     * @param info
     *      extra information.
     * @return
     *      Always 0.
     */
    @SuppressWarnings("unused")
    private static int notified(String name, int cookie, String info) {
        // Entry point the native side calls by the name registered in initialize. forceLogout and
        // the login timeout also call it to inject synthetic notifications through the same path.
        // The return value is fixed at 0.
        getInstance().dealNotify(name, cookie, info);
        return 0;
    }

    /**
     * Pre-increments the counter shared with the methods that use ++mCookie directly, so both
     * styles draw from one sequence; after five requests the next genCookie returns 6.
     */
    int genCookie() {
        return ++mCookie;
    }

    /**
     * Initialize SDK.
     * @param initParam Initialize information.
     * @return JCResult.
     */
    JCResult initialize(JCParam.Init initParam) {
        // Stored before the libraries load, so mContext is set even if initialization then fails.
        mContext  = initParam.context;
        // zmf is loaded before mtc. If either is missing, the UnsatisfiedLinkError ends
        // initialization with a failed result and mHasInit stays false.
        if (initParam.needLoadLibrary) {
            try {
                System.loadLibrary("zmf");
                System.loadLibrary("mtc");
            } catch (UnsatisfiedLinkError e) {
                JCLog.error(TAG, "Link error");
                return new JCResult(false);
            }
        }

        // Fills in the default directory on the caller's own param object, so the caller sees the
        // changed sdkInfoDir afterwards.
        if (TextUtils.isEmpty(initParam.sdkInfoDir)) {
            initParam.sdkInfoDir = JCUtils.getSdkInfoDir(mContext);
        }

        String packageName = mContext.getPackageName();

        // Log level, version, log directory and context are all set before Mtc_CliInit, which
        // comes after them.
        MtcCliCfg.Mtc_CliCfgSetLogLevel(initParam.sdkLogLevel);
        MtcCliCfg.Mtc_CliCfgSetAppVer(JCUtils.getAppVersion(mContext));

        // The result of mkdirs is ignored; an existing directory is fine, and any problem with the
        // path surfaces only through the native logger.
        new File(initParam.sdkLogDir).mkdirs();
        MtcCliCfg.Mtc_CliCfgSetLogDir(initParam.sdkLogDir);
        MtcCliCfg.Mtc_CliCfgSetAppVer(JCUtils.getAppVersion(mContext));
        MtcCliCfg.Mtc_CliCfgSetContext(mContext);
        ZpandTimer.init(mContext, packageName);

        // The profile store is a fixed subfolder of the info dir; with sdkInfoDir "a/b" the path
        // passed to Mtc_CliInit is "a/b/profiles".
        String path = initParam.sdkInfoDir + "/profiles";
        new File(path).mkdirs();
        // On failure the callback is not registered and mHasInit stays false, so uninitialize will
        // not call Mtc_CliDestroy.
        if (MtcCli.Mtc_CliInit(path, null) != ZOK) {
            JCLog.error(TAG, "initialized failed");
            return new JCResult(false);
        }

        // Converts the class name to JNI slash form, e.g. com.zenrimex.cloud.MtcEngine becomes
        // com/zenrimex/cloud/MtcEngine, and names the static notified method. Renaming or moving
        // either of them breaks native callbacks.
        MtcCli.Mtc_CliSetJavaNotify(MtcEngine.class.getName().replace('.', '/'), "notified");
        mHasInit = true;
        return new JCResult(true);
    }

    /**
     * Uninitialize SDK.
     */
    void uninitialize() {
        // Destroys only after a successful initialize; the toggle below turns true into false, so
        // a second call does nothing.
        if (mHasInit) {
            MtcCli.Mtc_CliDestroy();
            mHasInit = !mHasInit;
        }
    }

    /**
     * Network changed.
     * @param networkParam Network param.
     */
    void netChange(JCParam.Net networkParam) {
        // Only CHANGE is handled. A new network type of -2 is recorded as having no network, and
        // this feeds dealActive.
        if (networkParam.type == JCParam.Net.CHANGE) {
            // The native side learns of the new network before mHasNet and the active state are
            // updated.
            MtcCli.Mtc_CliNetworkChanged(networkParam.newNetType);
            mHasNet = networkParam.newNetType != -2;
            MtcCli.Mtc_CliGetState();
            dealActive();
        }
    }

    /**
     * set foreground or background.
     * @param foreground
     */
    void setForeground(boolean foreground) {
        // Records the flag and re-evaluates at once; the change takes effect only if dealActive
        // finds the client logged in.
        mForeground = foreground;
        dealActive();
    }

    /**
     * Get device id.
     * @return device.
     */
    String getDeviceId() {
        return MtcCli.Mtc_CliGetDevId();
    }

    /**
     * Login sdk server.
     * @param loginParam Login param.
     * @return JCResult.
     */
    JCResult login(JCParam.Login loginParam) {
        // Saved before anything else, because dealNotify reads it when a login failure arrives.
        mLoginParam = loginParam;
        // Opens the profile for this username first, so the UeDb and ImDb values written next
        // belong to it; Mtc_CliDbApplyAll and Mtc_ProfSaveProvision then apply and store them.
        MtcCli.Mtc_CliOpen(loginParam.username);
        MtcUeDb.Mtc_UeDbSetUserName(loginParam.username);
        MtcUeDb.Mtc_UeDbSetNetwork(loginParam.server);
        MtcUeDb.Mtc_UeDbSetAppKey(loginParam.appkey);
        MtcUeDb.Mtc_UeDbSetPassword(loginParam.password);
        // Id type 3 is the same type userIdToUserUri passes to Mtc_UserFormUri, so the account and
        // the URIs formed from user ids use one scheme.
        MtcUeDb.Mtc_UeDbSetIdType(3);
        MtcImDb.Mtc_ImDbSetAutoRecv(true);

        MtcCliDb.Mtc_CliDbApplyAll();
        MtcProf.Mtc_ProfSaveProvision();

        // Proxy and statistics settings are written after the provision is saved but before
        // Mtc_CliStart.
        MtcCliDb.Mtc_CliDbSetHttpProxy(loginParam.proxy);
        MtcCliDb.Mtc_CliDbSetStsEnable(true);
        MtcCliDb.Mtc_CliDbSetStsUploadType(1);
        MtcCliDb.Mtc_CliDbSetStsLoginEnable(true);
        MtcCallDb.Mtc_CallDbSetStsEnable(true);
        MtcConfDb.Mtc_ConfDbSetStsEnable(true);

        // One general MTU of 1300 bytes; conference and call video use 1236, which is 64 bytes
        // less.
        MtcCliDb.Mtc_CliDbSetCommonMtuSize(1300);
        MtcConfDb.Mtc_ConfDbSetMtuSize(1236);
        MtcCallDb.Mtc_CallDbSetVideoMtuSize(1236);
        // The client starts before device info is set and before Mtc_CliLogin, which relies on it.
        MtcCli.Mtc_CliStart();

        MtcImDb.Mtc_ImDbSetAutoRecv(true);

        // Device details reported to the server: OS release, model, manufacturer, native library
        // version and the default locale string such as en_US.
        MtcCli.Mtc_CliSetDevInfo("DeviceInfo.TERMINAL_SW_VERSION", Build.VERSION.RELEASE);
        MtcCli.Mtc_CliSetDevInfo("DeviceInfo.TERMINAL_MODEL", Build.MODEL);
        MtcCli.Mtc_CliSetDevInfo("DeviceInfo.TERMINAL_VENDOR", Build.MANUFACTURER);
        MtcCli.Mtc_CliSetDevInfo("DeviceInfo.CLIENT_VERSION", MtcVer.Mtc_GetLemonVersion());
        MtcCli.Mtc_CliSetDevInfo("DeviceInfo.LANG", Locale.getDefault().toString());

        MtcCallDb.Mtc_CallDbSetTtoRecv(false);
        MtcCallDb.Mtc_CallDbSetTtoSend(false);

        // The timeout in seconds is armed only when the login request is accepted. A rejected
        // request returns false at once with no timer, and the final outcome otherwise comes from
        // dealNotify.
        if (ZOK == MtcCli.Mtc_CliLogin(1, null)) {
            startLoginTimer(loginParam.timeout);
            return new JCResult(true);
        } else {
            return new JCResult(false);
        }
    }

    /**
     * Logout sdk server.
     * @param logoutParam Logout parama.
     * @return JCResult.
     */
    JCResult logout(JCParam.Logout logoutParam) {
        // Cancels any pending login timeout first, so it cannot fire while logging out.
        stopLoginTimer();
        // If the native logout is refused, forceLogout stops the client locally and injects the
        // logout notification right away. Otherwise the timer waits for the server's reply. Both
        // paths return success.
        if (MtcCli.Mtc_CliLogout() != ZOK) {
            forceLogout();
        } else {
            startLogoutTimer(logoutParam.timeout);
        }
        return new JCResult(true);
    }

    /**
     * Set sdk user info, include property.
     * @param property Property
     * @return JCResult
     */
    JCResult setName(JCParam.UeProperty property) {
        // Uses a fresh cookie but returns a result without it, so callers cannot match the later
        // property notification by cookie.
        boolean result = MtcUe.Mtc_UeSetProperty(++mCookie, "Basic.NickName", property.name) == ZOK;
        return new JCResult(result);
    }

    /**
     * Query user's status.
     * @param param which user's status to get.
     * @return JCResult.
     */
    JCResult queryUserStatus(JCParam.QueryUserStatus param) {
        // Incremented once up front; the same value goes to the native query and into the result.
        mCookie++;
        JSONArray peers = new JSONArray();
        // Empty ids are skipped silently and invalid URIs are logged and skipped; valid URIs are
        // lowercased. With an empty list the query is still sent with "[]".
        for (String userId : param.userIdList) {
            if (!TextUtils.isEmpty(userId)) {
                String userUri = userIdToUserUri(userId);
                if (MtcUser.Mtc_UserIsValidUri(userUri)) {
                    peers.put(userUri.toLowerCase());
                } else {
                    JCLog.error(TAG, "invalid user id:" + userId);
                }
            }
        }
        return new JCResult(MtcBuddy.Mtc_BuddyQueryUsersStatus(
                mCookie, peers.toString(), null) == ZOK, mCookie, 0);
    }

    /**
     * Add push info.
     * @param param Push info.
     * @return JCResult.
     */
    JCResult addPushInfo(JCParam.Push param) {
        // Passes the push data through unchanged; success means only that the native side accepted
        // it.
        boolean ret = MtcCli.Mtc_CliSetPushParm(param.data) == ZOK;
        return new JCResult(ret);
    }

    /**
     * Send message.
     * @param messageParam Message info.
     * @return JCResult.
     */
    JCResult sendMessage(JCParam.Message messageParam) {
        // A non-empty groupId is used as the target as it is; otherwise the userId is converted to
        // a URI.
        String userUri = TextUtils.isEmpty(messageParam.groupId) ? userIdToUserUri(messageParam.userId) : messageParam.groupId;
        int ret = ZFAILED;
        try {
            JSONObject vendorParams = new JSONObject();
            vendorParams.put("MtcImDisplayNameKey", messageParam.displayName);
            vendorParams.put("MtcImUserDataKey", messageParam.messageInfo);
            // The cookie is incremented only here, after the JSON is built. If a put throws, the
            // result is false and carries the previous cookie value.
            ret = MtcIm.Mtc_ImSendInfo(
                    ++mCookie, userUri, messageParam.messageType, messageParam.messageContent, vendorParams.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JCResult(ret == ZOK, mCookie, 0);
    }

    /**
     * Fetch message.
     * @return JCResult.
     */
    JCResult fetchMessage(JCParam.MessageFetch param) {
        // The param is not used; every fetch is a full refresh with no start point.
        boolean ret = MtcIm.Mtc_ImRefresh(++mCookie, null, 0) == ZOK;
        return new JCResult(ret, mCookie, 0);
    }

    /**
     * Upload or download or cancel a file depends on the param.
     * @param param File param.
     * @return JCResult.
     * Upload and download: return the cookie and the id returned by the file service.
     * Cancel: return whether it succeeded.
     */
    JCResult dealFile(JCParam.FileDeal param) {
        boolean ret = false;
        int result = ZFALSE;
        // UPLOAD and DOWNLOAD both succeed unless the service returns ZINVALIDID, and its id is
        // returned with the cookie. CANCEL cancels. Any other type keeps ZFALSE and reports
        // whatever ZFALSE == ZOK gives.
        if (param.type == JCParam.FileDeal.UPLOAD) {
            // Uploads under the current user's uid. The value returned is the file service id, and
            // ZINVALIDID is the only failure; it becomes the long third field of the result.
            result = MtcFs2.Mtc_Fs2Upload(
                    ++mCookie, MtcUe.Mtc_UeGetUid(), param.path, param.expireTime);
            ret = result != ZINVALIDID;
            return new JCResult(ret, mCookie, (long) result);
        } else if (param.type == JCParam.FileDeal.DOWNLOAD) {
            // The final argument 0 is fixed; the id returned is handled the same way as for
            // upload.
            result = MtcFs2.Mtc_Fs2Download(++mCookie, param.uri, param.path, 0);
            ret = result != ZINVALIDID;
            return new JCResult(ret, mCookie, (long) result);
        } else if (param.type == JCParam.FileDeal.CANCEL) {
            // Cancel targets a session id rather than a cookie and returns no id.
            result = MtcFs.Mtc_FsCancel(param.sessId);
        }
        ret = result == ZOK;

        return new JCResult(ret);
    }

    /**
     * Make outgoing call.
     * @param outgoingParam Outgoing param.
     * @return JCResult.
     */
    JCResult call(JCParam.Call outgoingParam) {
        try {
            // All three values go in a JSON blob; Mtc_CallJ returns a call id, with ZMAXUINT
            // meaning failure.
            JSONObject vendorParam = new JSONObject();
            vendorParam.put("MtcCallInfoHasVideoKey", outgoingParam.video);
            vendorParam.put("MtcCallInfoDisplayNameKey", outgoingParam.displayName);
            vendorParam.put("MtcCallInfoUserDataKey", outgoingParam.extraParam);
            int call = MtcCall.Mtc_CallJ(
                    userIdToUserUri(outgoingParam.userId), 0, vendorParam.toString());
            // On success the result carries the call id and the name the native side gives that
            // call.
            return call != ZMAXUINT ? new JCResult(true, call, MtcCall.Mtc_CallGetName(call))
                    : new JCResult(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JCResult(false);
    }

    /**
     * Terminate a call.
     * @param termParam Call terminate param
     * @return JCResult.
     */
    JCResult term(JCParam.Term termParam) {
        // Long ids and reasons are narrowed to int for the native call.
        boolean ret =
                MtcCall.Mtc_CallTerm((int) termParam.callId, (int) termParam.reason, termParam.desc)
                        == ZOK;
        return new JCResult(ret);
    }

    /**
     * Answer an incoming call.
     * @param answerParam Ansawer param.
     * @return JCResult.
     */
    JCResult answer(JCParam.Answer answerParam) {
        // The 0 and true arguments are fixed; only the video flag comes from the caller.
        boolean ret =
                MtcCall.Mtc_CallAnswer((int) answerParam.callId, 0,
                        true, answerParam.video)
                        == ZOK;
        return new JCResult(ret);
    }

    /**
     * Manage a created call, including operating the openning and closing of voice and video.
     *
     * @param callMediaParam Call opertion param.
     * @return JCResult.
     */
    JCResult callMedia(JCParam.CallMedia callMediaParam) {
        // Any type not matched below leaves ZFAILED, so the result is false.
        int result = ZFAILED;
        if (callMediaParam.type == JCParam.CallMedia.ATTACH_CAMERA) {
            // optionalValue is passed as the camera argument on attach; detach needs only the call
            // id.
            result = callMediaParam.enable ? MtcCall.Mtc_CallCameraAttach(
                    (int) callMediaParam.callId, callMediaParam.optionalValue) :
                    MtcCall.Mtc_CallCameraDetach((int) callMediaParam.callId);
        } else if (callMediaParam.type == JCParam.CallMedia.MUTE) {
            result = MtcCall.Mtc_CallSetMicMute(
                    (int) callMediaParam.callId, callMediaParam.enable);
        } else if (callMediaParam.type == JCParam.CallMedia.SPEAKER_MUTE) {
            result = MtcCall.Mtc_CallSetSpkMute(
                    (int) callMediaParam.callId, callMediaParam.enable);
        } else if (callMediaParam.type == JCParam.CallMedia.UPLOAD_VIDEO_STREAM) {
            // UPLOAD_VIDEO_STREAM picks one of two send modes for Mtc_CallVideoSetSend, depending
            // on enable.
            int type = callMediaParam.enable ? 1852992876 : 1668245094;
            result = MtcCall.Mtc_CallVideoSetSend((int) callMediaParam.callId, type);
        } else if (callMediaParam.type == JCParam.CallMedia.AUDIO_RECORD) {
            if (callMediaParam.enable) {
                // optionalValue is passed as the file argument, with a fixed short value of 2.
                result = MtcCall.Mtc_CallRecCallStart(
                        (int) callMediaParam.callId, callMediaParam.optionalValue, (short) 2);
            } else {
                result = MtcCall.Mtc_CallRecCallStop((int) callMediaParam.callId);
            }
        } else if (callMediaParam.type == JCParam.CallMedia.VIDEO_RECORD) {
            // Fixed settings: file type 12, quality 2, fill mode 0 and 30 fps. The record option
            // is 3 for remote and 2 for local, or 4 in either case when bothAudio is set;
            // remote=true with bothAudio=false sends 3.
            try {
                JSONObject vendorParam = new JSONObject();
                vendorParam.put("MtcMediaFileTypeKey", 12);
                vendorParam.put("MtcMediaVideoQualityKey", 2);
                vendorParam.put("MtcMediaVideoFillModeKey", 0);
                vendorParam.put("MtcMediaVideoFrameRateKey", 30);
                if (callMediaParam.remote) {
                    vendorParam.put("MtcMediaVideoRecordOptionKey",
                            callMediaParam.bothAudio ? 4 : 3);
                    if (callMediaParam.enable) {
                        result =  MtcCall.Mtc_CallRecRecvVideoStart(
                                (int) callMediaParam.callId, callMediaParam.optionalValue,
                                callMediaParam.videoRecordWidth,
                                callMediaParam.videoRecordHeight, vendorParam.toString());
                    } else {
                        result = MtcCall.Mtc_CallRecRecvVideoStop(
                                (int) callMediaParam.callId);
                    }
                } else {
                    vendorParam.put("MtcMediaVideoRecordOptionKey",
                            callMediaParam.bothAudio ? 4 : 2);
                    if (callMediaParam.enable) {
                        result =  MtcCall.Mtc_CallRecSendVideoStart(
                                (int) callMediaParam.callId, callMediaParam.optionalValue,
                                callMediaParam.videoRecordWidth,
                                callMediaParam.videoRecordHeight, vendorParam.toString());
                    } else {
                        result = MtcCall.Mtc_CallRecSendVideoStop(
                                (int) callMediaParam.callId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new JCResult(result == ZOK);
    }

    /**
     * Send call stream data.
     * @param callStreamData Call stream data.
     * @return JCResult.
     */
    JCResult callStreamData(JCParam.CallMessage callStreamData) {
        // The second argument is fixed to true; messageType and content pass through unchanged.
        boolean ret =
                MtcCall.Mtc_CallSendStreamData(
                        (int) callStreamData.callId, true, callStreamData.messageType, callStreamData.content)
                        == ZOK;
        return new JCResult(ret);
    }

    /**
     * Send call message.
     * @param callMessage Call message.
     * @return JCResult.
     */
    JCResult callMessage(JCParam.CallMessage callMessage) {
        boolean ret = MtcCall.Mtc_CallInfo((int) callMessage.callId, callMessage.content) == ZOK;
        return new JCResult(ret);
    }

    /**
     * Fetch call records.
     * @param callFetch Call fetch param.
     * @return JCResult.
     */
    JCResult fetchCalls(JCParam.CallFetch callFetch) {
        // The param is ignored; this asks the native side for missed calls, and the records
        // themselves arrive later through notifications.
        boolean ret = MtcCallExt.Mtc_CallQueryMissed() == ZOK;
        return new JCResult(ret);
    }

    /**
     * Get call statistics.
     * @param callStatistics Call statistics.
     * @return JCResult.
     */
    JCResult callStatistics(JCParam.CallStatistics callStatistics) {
        // Empty or null statistics become "" so the JSON always has the Audio, Video and Mtp keys.
        // The result is true even when building the JSON fails, and then it carries "".
        try {
            JSONObject result = new JSONObject();
            String audio = MtcCall.Mtc_CallGetAudioStat((int) callStatistics.callId);
            result.put("Audio", TextUtils.isEmpty(audio) ? "" : audio);
            String video = MtcCall.Mtc_CallGetVideoStat((int) callStatistics.callId);
            result.put("Video", TextUtils.isEmpty(video) ? "" : video);
            String mtp = MtcCall.Mtc_CallGetMptStat((int) callStatistics.callId);
            result.put("Mtp", TextUtils.isEmpty(mtp) ? "" : mtp);
            return new JCResult(true, result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JCResult(true, "");
    }

    /**
     * Refresh group info.
     * @param groupFetchParms Group fetch param.
     * @return JCResult.
     */
    JCResult fetchGroup(JCParam.GroupFetch groupFetchParms) {
        // With a non-empty groupId and an accepted refresh, a wrap operation is registered under
        // this cookie. dealNotify then sends that cookie's notifications to it and delivers only
        // its final notify. An empty groupId is a plain refresh.
        int ret = MtcGroup.Mtc_GroupRefresh(
                ++mCookie, groupFetchParms.groupId, groupFetchParms.updateTime);
        if (!TextUtils.isEmpty(groupFetchParms.groupId) && ret == ZOK) {
            MtcWrapOperation groupOperation = new MtcWrapOperation();
            groupOperation.groupFetchParms = groupFetchParms;
            groupOperation.cookie = mCookie;
            groupOperation.type = MtcWrapOperation.OPERATION_TYPE_GROUP_INFO;
            addWrapOperation(groupOperation);
        }
        return new JCResult(ret == ZOK, mCookie, 0);
    }

    /**
     * Create group.
     * @param createParam Group create param.
     * @return JCResult.
     */
    JCResult createGroup(JCParam.GroupCreate createParam) {
        int ret = ZFAILED;
        try {
            // Incremented before the JSON is built, so a failure still uses up a cookie, and the
            // result returns it with false.
            mCookie++;
            JSONObject prop = new JSONObject();
            // PropertyControl is fixed at 2 here and in updateGroup.
            prop.put("PropertyControl", 2);
            JSONArray members = new JSONArray();
            for (JCParam.GroupCreateMember member : createParam.members) {
                JSONObject memberObject = new JSONObject();
                // Each member becomes one object with UserUri, RelationType, DisplayName and Tag.
                memberObject.put("UserUri", userIdToUserUri(member.userId));
                memberObject.put("RelationType", member.memberType);
                memberObject.put("DisplayName", member.displayName);
                memberObject.put("Tag", member.tag);
                members.put(memberObject);
            }
            ret = MtcGroup.Mtc_GroupCreate(mCookie, 0,
                    createParam.groupName, prop.toString(),
                    members.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JCResult(ret == ZOK, mCookie, 0);
    }

    /**
     * Update group's property.
     * @param updateParam Group property param.
     * @return JCResult.
     */
    JCResult updateGroup(JCParam.GroupUpdate updateParam) {
        int ret = ZFAILED;
        // Like createGroup, the cookie is used up even if the JSON build fails.
        mCookie++;
        try {
            JSONObject prop = new JSONObject();
            prop.put("Name", updateParam.groupName);
            prop.put("PropertyControl", 2);
            ret = MtcGroup.Mtc_GroupSetProperties(mCookie, updateParam.groupId, prop.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JCResult(ret == ZOK, mCookie, 0);
    }

    /**
     * To dissolve a group.
     * @param param Group dissolve param.
     * @return JCResult.
     */
    JCResult dissolveGroup(JCParam.GroupDissolve param) {
        // Takes a fresh cookie and returns it so the later group notification can be matched.
        boolean ret = MtcGroup.Mtc_GroupRemove(++mCookie, param.groupId) == ZOK;
        return new JCResult(ret, mCookie, 0);
    }

    /**
     * Leave a group.
     * @param param Group leave param.
     * @return JCResult.
     */
    JCResult leaveGroup(JCParam.GroupLeave param) {
        // The member to remove is given by URI formed from the user id.
        String userUri = userIdToUserUri(param.userId);
        int ret = MtcGroup.Mtc_GroupRemoveRelation(++mCookie, param.groupId, userUri);
        return new JCResult(ret == ZOK, mCookie, 0);
    }

    /**
     * Update self status in the group.
     * @param param Group update self param.
     * @return JCResult.
     */
    JCResult updateSelf(JCParam.GroupUpdateSelf param) {
        String userUri = userIdToUserUri(param.userId);
        // Changes only the given user's relation fields: type, display name and tag.
        int ret = MtcGroup.Mtc_GroupUpdateRelation(++mCookie, param.groupId,
                param.memberType, userUri, param.displayName, param.tag);
        return new JCResult(ret == ZOK, mCookie, 0);
    }

    /**
     * Add, remove or update members in a group.
     * @param param Group deal members param.
     * @return JCResult.
     */
    JCResult dealGroupMembers(JCParam.GroupDealMembers param) {
        int ret = ZFAILED;
        // One cookie covers the whole batch of changes.
        mCookie++;
        try {
            JSONArray addMembers = new JSONArray();
            JSONArray updateMembers = new JSONArray();
            JSONArray removeMembers = new JSONArray();
            for (JCParam.GroupDealMember dealMember : param.dealMembers) {
                // DEAL_MEMBER_REMOVE removes, DEAL_MEMBER_ADD adds, and any other value updates.
                if (dealMember.dealType == JCParam.GroupDealMember.DEAL_MEMBER_REMOVE) {
                    // Removals are plain URI strings, while additions and updates are objects with
                    // four fields.
                    removeMembers.put(userIdToUserUri(dealMember.userId));
                } else {
                    JSONObject member = new JSONObject();
                    member.put("UserUri", userIdToUserUri(dealMember.userId));
                    member.put("RelationType", dealMember.memberType);
                    member.put("DisplayName", dealMember.displayName);
                    member.put("Tag", dealMember.tag);
                    if (dealMember.dealType == JCParam.GroupDealMember.DEAL_MEMBER_ADD) {
                        addMembers.put(member);
                    } else {
                        updateMembers.put(member);
                    }
                }
            }

            // All three lists are always sent, even if empty. For example, one ADD and one REMOVE
            // give ListToAdd with one object, ListToRemove with one URI and an empty ListToUpdate.
            JSONObject memberList = new JSONObject();
            memberList.put("ListToAdd", addMembers);
            memberList.put("ListToRemove", removeMembers);
            memberList.put("ListToUpdate", updateMembers);
            ret = MtcGroup.Mtc_GroupSetRelations(mCookie, param.groupId, memberList.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JCResult(ret == ZOK, mCookie, 0);
    }

    /**
     * Output log information.
     * @param logParam Log param.
     * @return JCResult.
     */
    JCResult log(JCParam.Log logParam) {
        // Before init, output goes to android.util.Log. Other types log nothing.
        if (logParam.type == JCParam.Log.INFO) {
            if (mHasInit) {
                MtcUtil.Mtc_AnyLogInfoStr(JCSDK, logParam.log);
            } else {
                Log.i(JCSDK, logParam.log);
            }
        } else if (logParam.type == JCParam.Log.ERROR) {
            if (mHasInit) {
                MtcUtil.Mtc_AnyLogErrStr(JCSDK, logParam.log);
            } else {
                Log.e(JCSDK, logParam.log);
            }
        } else if (logParam.type == JCParam.Log.DEBUG) {
            if (mHasInit) {
                MtcUtil.Mtc_AnyLogDbgStr(JCSDK, logParam.log);
            } else {
                Log.d(JCSDK, logParam.log);
            }
        }
        // Always reports success, whatever the type.
        return new JCResult(true);
    }

    /**
     * Query  conference room information.
     * @param param ConfQuery.
     * @return JCResult.
     */
    JCResult queryConf(JCParam.ConfQuery param) {
        // The cookie goes in the third argument here, unlike most native calls, which take it
        // first.
        boolean ret = MtcConf.Mtc_ConfQueryRoom(0, param.channelId, ++mCookie) == ZOK;
        return new JCResult(ret, mCookie, 0);
    }

    /**
     * Join the conference room.
     * @param param ConfJoin.
     * @return JCResult.
     */
    JCResult joinConf(JCParam.ConfJoin param) {
        // Local audio sets bits 11 (8|2|1), otherwise only 3; video ORs in 4. customState is added
        // rather than ORed, so with audio and video on, state 15 plus customState 16 gives 31.
        int state = 0;
        if (param.localAudio) {
            state |= 11;
        } else {
            state |= 3;
        }
        if (param.localVideo) {
            state |= 4;
        }
        state += param.customState;
        try {
            JSONObject vendorParams = new JSONObject();
            int ret = ZMAXUINT;
            // URI mode joins with genCookie and sends only state and name. Room mode sends the
            // full settings with ++mCookie. Both draw from one counter, and the result carries the
            // conference id rather than the cookie.
            if (param.joinUriMode) {
                vendorParams.put("MtcConfStateKey", state);
                vendorParams.put("MtcConfDisplayNameKey", param.displayName);
                ret = MtcConf.Mtc_ConfJoin(param.channelId, genCookie(),param.password,
                        7 | param.customRole, vendorParams.toString());
            } else {
                vendorParams.put("MtcConfCapacityKey", param.capacity);
                if (!TextUtils.isEmpty(param.webCastingUri)) {
                    vendorParams.put("MtcConfWebCastingUriKey", param.webCastingUri);
                }
                if (!TextUtils.isEmpty(param.password)) {
                    vendorParams.put("MtcConfPasswordKey", param.password);
                }
                vendorParams.put("MtcConfQualityGradeKey", param.maxResolution);
                if (param.smoothMode) {
                    vendorParams.put("MtcConfSmoothModeKey", true);
                }
                // -1 means the caller left the value unset, so the key is left out and the native
                // side uses its own value.
                if (param.heartbeatTime != -1) {
                    vendorParams.put("MtcConfHbTimeKey", param.heartbeatTime);
                }
                if (param.heartbeatTimeout != -1) {
                    vendorParams.put("MtcConfHbTimeoutKey", param.heartbeatTimeout);
                }
                vendorParams.put("MtcConfVideoSquareKey", param.square);
                // The built-in role bits 7 are always ORed with the caller's custom role.
                vendorParams.put("MtcConfRoleKey", 7 | param.customRole);
                vendorParams.put("MtcConfFpsKey", param.frameRate);
                if (!TextUtils.isEmpty(param.customProperty)) {
                    // Encoded from the platform's default charset with Base64.DEFAULT, which adds
                    // line breaks; confUpdateCustomProperty uses NO_WRAP for the same key.
                    vendorParams.put("MtcConfDataKey", Base64.encodeToString(param.customProperty.getBytes(), Base64.DEFAULT));
                }

                vendorParams.put("MtcConfStateKey", state);

                ret = MtcConf.Mtc_ConfJoinRoom(param.regionId, param.channelId,
                        ++mCookie, param.displayName, true, vendorParams.toString());
            }
            return ret != ZMAXUINT ? new JCResult(true, ret) : new JCResult(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JCResult(false);
    }

    /**
     * Joins by conference URI with a fixed state of 3 and role 7 ORed with param.role. It fails
     * only when Mtc_ConfJoin returns ZMAXUINT; otherwise the result carries the conference id.
     */
    JCResult joinConfEx(JCParam.ConfJoinEx param) {
        int state = 0;
        state |= 3;

        try {
            JSONObject vendorParams = new JSONObject();
            int ret = ZMAXUINT;
            vendorParams.put("MtcConfStateKey", state);
            vendorParams.put("MtcConfDisplayNameKey", param.displayName);
            ret = MtcConf.Mtc_ConfJoin(param.confUri, genCookie(),param.password,
                    7 | param.role, vendorParams.toString());
            return ret != ZMAXUINT ? new JCResult(true, ret) : new JCResult(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JCResult(false);
    }


    /**
     * Leave the conference.
     * @param leaveParam Leave param.
     * @return JCResult.
     */
    JCResult leaveConf(JCParam.ConfLeave leaveParam) {
        // LEAVE leaves, TERMINATE cancels the reservation, and any other type keeps ZFAILED and
        // reports false.
        int ret = ZFAILED;
        if (leaveParam.type == JCParam.ConfLeave.LEAVE) {
            ret = MtcConf.Mtc_ConfLeave(leaveParam.confId);
        } else if (leaveParam.type == JCParam.ConfLeave.TERMINATE) {
            ret = MtcConf.Mtc_ConfCancelReservation(0, leaveParam.confId);
        }

        return new JCResult(ret == ZOK);
    }

    /**
     * Send message in a conference.
     * @param param Conference message param.
     * @return JCResult.
     */
    JCResult sendConfMessage(JCParam.ConfMessage param) {
        int ret = ZFAILED;
        // A message with no recipient goes to the room. Content over 4096 chars goes as bypass
        // data, whatever the type. Shorter content is sent as text when type contains the quoted
        // word "text", and as data otherwise.
        if (TextUtils.isEmpty(param.toUserID)) {
            if (param.content.length() > 4096) {
                ret = MtcConf.Mtc_ConfSendBypassData(param.confId, param.type, param.content);
            } else {
                if (param.type.contains("\"text\"")) {
                    ret = MtcConf.Mtc_ConfSendText(param.confId, null, param.content);
                } else {
                    ret = MtcConf.Mtc_ConfSendData(
                            param.confId, null, param.type, param.content);
                }
            }
        } else {
            // Direct messages never use bypass, however long the content is.
            String uri = userIdToUserUri(param.toUserID);
            if (param.type.contains("\"text\"")) {
                ret = MtcConf.Mtc_ConfSendText(param.confId, uri, param.content);
            } else {
                ret = MtcConf.Mtc_ConfSendData(param.confId, uri, param.type, param.content);
            }
        }
        return new JCResult(ret == ZOK);
    }

    /**
     * Conference renders the command.
     * @param confCommand Conference command param.
     * @return JCResult.
     */
    JCResult confSendCmd(JCParam.ConfCommand confCommand) {
        // Adds the prefix to short names, so "Mute" becomes "MtcConfCmdMute", while names already
        // starting with "Mtc" are kept. This changes the caller's object.
        if (!confCommand.name.startsWith("Mtc")) {
            confCommand.name = "MtcConfCmd" + confCommand.name;
        }
        boolean ret = MtcConf.Mtc_ConfCommand(
                confCommand.confId, confCommand.name, confCommand.param) == ZOK;
        return new JCResult(ret);
    }

    /**
     * Manage conference media.
     * @param mediaParam Conference media param.
     * @return JCResult.
     */
    JCResult confMedia(JCParam.ConfMedia mediaParam) {
        // ZFALSE stays the result for unmatched types and for a failed REQUEST_VIDEO JSON build.
        int result = ZFALSE;
        // LOCAL_ALL passes mask 3, LOCAL_AUDIO passes 1 and LOCAL_VIDEO passes 2. LOCAL_ALL is
        // therefore the combination of LOCAL_AUDIO and LOCAL_VIDEO.
        if (mediaParam.type == JCParam.ConfMedia.LOCAL_ALL) {
            if (mediaParam.on) {
                result = MtcConf.Mtc_ConfStartSend(
                        mediaParam.confId, 3);
            } else {
                result = MtcConf.Mtc_ConfStopSend(
                        mediaParam.confId, 3);
            }
        } else if (mediaParam.type == JCParam.ConfMedia.LOCAL_AUDIO) {
            if (mediaParam.on) {
                result = MtcConf.Mtc_ConfStartSend(mediaParam.confId,
                        1);
            } else {
                result = MtcConf.Mtc_ConfStopSend(mediaParam.confId,
                        1);
            }
        } else if (mediaParam.type == JCParam.ConfMedia.LOCAL_VIDEO) {
            if (mediaParam.on) {
                result = MtcConf.Mtc_ConfStartSend(mediaParam.confId,
                        2);
            } else {
                result = MtcConf.Mtc_ConfStopSend(mediaParam.confId,
                        2);
            }
        } else if (mediaParam.type == JCParam.ConfMedia.LOCAL_AUDIO_OUT) {
            // LOCAL_AUDIO_OUT subscribes to or unsubscribes from incoming audio, rather than
            // changing what is sent.
            result = MtcConf.Mtc_ConfSubscribeAudio(mediaParam.confId, mediaParam.on);
        } else if (mediaParam.type == JCParam.ConfMedia.REQUEST_VIDEO){
            try {
                // Video requests go as a generic conference command, naming the user's URI,
                // picture size and frame rate.
                JSONObject vendorParams = new JSONObject();
                vendorParams.put("MtcConfUserUriKey", mediaParam.uri);
                vendorParams.put("MtcConfPictureSizeKey", mediaParam.pictureSize);
                vendorParams.put("MtcConfFrameRateKey", mediaParam.frameRate);
                result = MtcConf.Mtc_ConfCommand(
                        mediaParam.confId, "MtcConfCmdRequestVideo", vendorParams.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (mediaParam.type == JCParam.ConfMedia.BIND_CAMERA) {
            // mediaParam.camera binds a capture device to the conference.
            result = MtcConf.Mtc_ConfSetVideoCapture(
                    mediaParam.confId, mediaParam.camera);
        } else if (mediaParam.type == JCParam.ConfMedia.CDN) {
            if (mediaParam.on) {
                result = MtcConf.Mtc_ConfStartCdn(mediaParam.confId);
            } else {
                result = MtcConf.Mtc_ConfStopCdn(mediaParam.confId);
            }
        } else if (mediaParam.type == JCParam.ConfMedia.RECORD){
            // recordParam is passed through as the command's parameter string, unchanged.
            if (mediaParam.on) {
                result = MtcConf.Mtc_ConfCommand(mediaParam.confId,
                        "MtcConfCmdReplayStartRecord", mediaParam.recordParam);
            } else {
                result = MtcConf.Mtc_ConfCommand(mediaParam.confId,
                        "MtcConfCmdReplayStopRecord", mediaParam.recordParam);
            }
        } else if (mediaParam.type == JCParam.ConfMedia.SCREEN_SHARE) {
            if (mediaParam.on) {
                // Capture is set first, and this user's own URI becomes the screen user only if
                // that step succeeded. Stopping clears the screen user but does not reset the
                // capture.
                result = MtcConf.Mtc_ConfSetScreenCapture(mediaParam.confId, mediaParam.camera);
                if (result == ZOK) {
                    result = MtcConf.Mtc_ConfSetScreenUser(mediaParam.confId,
                            MtcUe.Mtc_UeGetUri(), null);
                }
            } else {
                result = MtcConf.Mtc_ConfSetScreenUser(mediaParam.confId, null, null);
            }
        }
        return new JCResult(result == ZOK);
    }

    /**
     * Statistics in a conference room, which includes network connecting, currently supported information.
     * @param conStatistics Conference statistics.
     * @return JCResult.
     */
    JCResult confStatistics(JCParam.ConfStatistics conStatistics) {
        try {
            JSONObject result = new JSONObject();
            String config = MtcConf.Mtc_ConfGetStatistics(
                    conStatistics.confId, "MtcConfStsConfig", null);
            // As in callStatistics, empty values become "" so the keys are always present.
            result.put("Config", TextUtils.isEmpty(config) ? "" : config);
            String network = MtcConf.Mtc_ConfGetStatistics(
                    conStatistics.confId, "MtcConfStsNetwork", null);
            result.put("Network", TextUtils.isEmpty(network) ? "" : network);
            String transport = MtcConf.Mtc_ConfGetStatistics(
                    conStatistics.confId, "MtcConfStsTransport", null);
            result.put("Transport", TextUtils.isEmpty(transport) ? "" : transport);
            JSONArray parts = new JSONArray();
            // Only participants with statistics get an entry, keyed by the id the caller gave
            // rather than the URI; parts ["a","b"] where b has none gives [{"a":...}].
            for (String part : conStatistics.parts) {
                String participant = MtcConf.Mtc_ConfGetStatistics(
                        conStatistics.confId, "MtcConfStsParticipant", userIdToUserUri(part));
                if (!TextUtils.isEmpty(participant)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(part, participant);
                    parts.put(jsonObject);
                }
            }
            result.put("Participants", parts);
            return new JCResult(true, result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JCResult(true, "");
    }

    /**
     * Update custom property.
     * @param customProperty Conference property param.
     * @return JCResult.
     */
    JCResult confUpdateCustomProperty(JCParam.ConfCustomProperty customProperty) {
        // Encodes with NO_WRAP, so the value has no line breaks; the result has no cookie.
        boolean isSuccess = MtcConf.Mtc_ConfSetProp(
                customProperty.confId,
                "MtcConfDataKey",
                Base64.encodeToString(customProperty.customProperty.getBytes(), Base64.NO_WRAP))
                == ZOK;
        return new JCResult(isSuccess, 0 ,0);
    }

    /**
     * Invite a Sip user to the conference.
     * @param inviteSipUser Sip phone param.
     * @return JCResult.
     */
    JCResult confInviteSipUser(JCParam.ConfInviteSipUser inviteSipUser) {
        // The channel number is sent as a decimal string, and empty optional fields become null so
        // the native side treats them as absent.
        boolean ret = MtcSgw.Mtc_SgwDeliSipInviteX(
                ++mCookie,
                String.valueOf(inviteSipUser.channelNumber),
                inviteSipUser.password,
                inviteSipUser.userId,
                TextUtils.isEmpty(inviteSipUser.callerNum) ? null : inviteSipUser.callerNum,
                TextUtils.isEmpty(inviteSipUser.coreNetId) ? null : inviteSipUser.coreNetId,
                TextUtils.isEmpty(inviteSipUser.param) ? null : inviteSipUser.param) == ZOK;
        return new JCResult(ret, mCookie ,0);
    }

    /**
     * Set presentation's ratio.
     * @param setAdaptiveAspect presentation param.
     * @return JCResult.
     */
    JCResult confSetAdaptiveAspect(JCParam.ConfSetAdaptiveAspect setAdaptiveAspect) {
        // The enable flag is fixed to true; only the ratio varies.
        boolean isSuccess = MtcConf.Mtc_ConfSetAdaptiveAspect(
                setAdaptiveAspect.confId, true, setAdaptiveAspect.ratio) == ZOK;
        return new JCResult(isSuccess);
    }

    /**
     * Set user's role in the conference.
     * @param role Conference role param.
     * @return JCResult.
     */
    JCResult confSetRole(JCParam.ConfSetRole role) {
        // Built-in and custom bits are combined with OR for both mask and value; maskRole 1 with
        // maskCustomRole 16 gives mask 17.
        boolean isSuccess = MtcConf.Mtc_ConfSetRole(role.confId,
                userIdToUserUri(role.userId), role.maskRole | role.maskCustomRole,
                role.role | role.customRole) == ZOK;
        return new JCResult(isSuccess);
    }

    /**
     * Set user's state in the conference.
     * @param state ConfSetState.
     * @return JCResult.
     */
    JCResult confSetState(JCParam.ConfSetState state) {
        // Same mask and value scheme as confSetRole, applied to state bits.
        boolean isSuccess = MtcConf.Mtc_ConfSetState(state.confId,
                userIdToUserUri(state.userId), state.maskState | state.maskCustomState,
                state.state | state.customState) == ZOK;
        return new JCResult(isSuccess);
    }

    /**
     * Kick a user from a conference.
     * @param kickParam Kick param.
     * @return JCResult.
     */
    JCResult confKick(JCParam.ConfKick kickParam) {
        boolean isSuccess = MtcConf.Mtc_ConfKickUser(kickParam.confId,
                userIdToUserUri(kickParam.userId)) == ZOK;
        return new JCResult(isSuccess);
    }

    /**
     * A HashSet keeps one copy of a listener added twice, and the order in which listeners are
     * notified is not defined.
     */
    void addMtcNotifyListener(MtcNotifyListener listener) {
        if (mMtcNotifyListeners == null) {
            mMtcNotifyListeners = new HashSet<>();
        }
        mMtcNotifyListeners.add(listener);

    }

    /**
     * Removing a listener that is not in the set, or removing before any add, does nothing.
     */
    void removeMtcNotifyListener(MtcNotifyListener listener) {
        if (mMtcNotifyListeners != null) {
            mMtcNotifyListeners.remove(listener);
        }
    }

    /**
     * Stops and closes the client locally, then injects a logout notification with status 57600
     * through notified. dealNotify then stops the logout timer and calls Mtc_CliStop again, and
     * listeners see an ordinary logout.
     */
    private void forceLogout() {
        MtcCli.Mtc_CliStop();
        MtcCli.Mtc_CliClose();
        JSONObject valueParam = new JSONObject();
        try {
            valueParam.put("MtcCliStatusCodeKey", 57600);
            notified("MtcCliServerDidLogoutNotification", 0, valueParam.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dealActive() {
        // A state of zero or below is treated as not logged in, and nothing changes.
        if (MtcCli.Mtc_CliGetState() <= 0) {
            JCLog.info(TAG, "dealActive not logined %d", MtcCli.Mtc_CliGetState());
            return;
        }
        // Foreground with network wakes the client, refreshes and asks for missed calls. Otherwise
        // an ongoing call or media channel leaves it as it is. Only with neither is the client put
        // to sleep, so being in the background with no network and no calls gives Inactive.
        if (mForeground && mHasNet) {
            JCLog.info(TAG, "Active");
            MtcCli.Mtc_CliWakeup(true);
            MtcCli.Mtc_CliRefresh();
            MtcCallExt.Mtc_CallQueryMissed();
        } else if (hasCalls || hasMediaChannel){
            JCLog.info(TAG, "Do not handle active");
        } else {
            JCLog.info(TAG, "Inactive");
            MtcCli.Mtc_CliWakeup(false);
        }
    }

    private void startLoginTimer(int timeout) {
        stopLoginTimer();
        // The delayed task runs on the executor thread but only posts, so the native calls and the
        // injected notification happen on the client thread.
        mLoginScheduled = mScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                JCClientThreadImpl.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        JCLog.error(TAG, "Login timeout");
                        MtcCli.Mtc_CliStop();
                        MtcCli.Mtc_CliClose();
                        mLoginScheduled = null;
                        // The injected failure with status 57605 goes through dealNotify's failure
                        // branch. 57605 is not the auto-create code 57604, so the login ends
                        // there.
                        notified("MtcCliServerLoginDidFailNotification" , 0,
                                String.format(Locale.getDefault(), "{\"%s\":%d}",
                                        "MtcCliStatusCodeKey", 57605));
                    }
                });
            }
        }, timeout, TimeUnit.SECONDS);
    }

    private void stopLoginTimer() {
        if (mLoginScheduled != null) {
            // Clears the handle so startLoginTimer and a later stop see that no timer is armed.
            mLoginScheduled.cancel(true);
            mLoginScheduled = null;
        }
    }

    private void startLogoutTimer(int timeout) {
        stopLogoutTimer();
        // When the server's logout notification has not arrived within timeout seconds,
        // forceLogout ends the session locally on the client thread.
        mLogoutScheduled = mScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                JCClientThreadImpl.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        JCLog.error(TAG, "Logout timeout");
                        forceLogout();
                        mLogoutScheduled = null;
                    }
                });
            }
        }, timeout, TimeUnit.SECONDS);
    }

    private void stopLogoutTimer() {
        if (mLogoutScheduled != null) {
            mLogoutScheduled.cancel(true);
            mLogoutScheduled = null;
        }
    }

    private void dealNotify(final String name, int cookie,final String info) {
        if (mMtcNotifyListeners != null) {
            // Volume-change notifications are passed on like any other but are left out of the
            // log.
            if (!TextUtils.equals(name, "MtcConfVolumeChangedNotification")) {
                JCLog.info("MtcEngine", "name=%s cookie:%d info=%s", name, cookie, info == null ? "" : info);
            }

            JCNotify jcNotify = null;
            // A wrap operation that claims the notification hides it until the operation finishes;
            // then only its own notify is delivered and the operation is removed. Steps before
            // that deliver nothing.
            MtcWrapOperation wrapOperation = dealWrapOperation(name, cookie, info);
            if (wrapOperation != null) {
                if (wrapOperation.finish) {
                    jcNotify = wrapOperation.notify;
                    removeWrapOperation(wrapOperation);
                }
            } else {
                jcNotify = JCNotify.create(name, cookie, info);
                // Login success cancels the timeout and requests the nickname with a fresh cookie.
                if (TextUtils.equals(name, "MtcCliServerLoginOkNotification")) {
                    stopLoginTimer();
                    MtcUe.Mtc_UeGetProperty(genCookie(), "Basic.NickName");
                } else if (TextUtils.equals(name, "MtcCliServerLoginDidFailNotification")) {
                    // Status 57604 with autoCreate set tries to create the account. If creation is
                    // accepted, the method returns here without delivering the failure and leaves
                    // the login timer running until creation ends.
                    if (jcNotify.cliNotify.loginFail.statusCode == 57604 && mLoginParam.autoCreate) {
                        JCLog.info(TAG, "Automatically create an account");
                        if (MtcUe.Mtc_UeCreate(0, mLoginParam.username, mLoginParam.password) == ZOK) {
                            return;
                        }
                    }
                    // Any other login failure, or a refused creation, cancels the timeout and
                    // stops the client before listeners are told.
                    stopLoginTimer();
                    MtcCli.Mtc_CliStop();
                } else if (TextUtils.equals(name, "MtcCliServerDidLogoutNotification")) {
                    stopLogoutTimer();
                    MtcCli.Mtc_CliStop();
                } else if (TextUtils.equals(name, "MtcCliServerLogoutedNotification")) {
                    JCLog.info(TAG, "Account is forced to log out");
                    MtcCli.Mtc_CliStop();
                } else if (TextUtils.equals(name, "MtcUeCreateOkNotification")) {
                    JCLog.info(TAG, "Account created successfully");
                    MtcCli.Mtc_CliLogin(1, "0.0.0.0");
                } else if (TextUtils.equals(name, "MtcUeCreateDidFailNotification")) {
                    JCLog.info(TAG, "Account creation failed");
                    // A failed creation is reported to listeners as a login failure with 57604,
                    // replacing the creation notification.
                    jcNotify = JCNotify.create("MtcCliServerLoginDidFailNotification", cookie,
                            String.format(Locale.getDefault(), "{\"%s\":%d}",
                                    "MtcCliStatusCodeKey", 57604));
                    stopLoginTimer();
                } else if (TextUtils.equals(name, "MtcConfJoinOkNotification")
                        || TextUtils.equals(name, "MtcConfJoinDidFailNotification")) {
                    // Conference join results are passed on without extra handling.
                } else if (TextUtils.equals(name, "MtcImInfoDidReceiveNotification")) {
                    // The receipt is acknowledged on the client thread 200 ms later, after
                    // listeners have been given the message.
                    if (jcNotify != null) {
                        final String label = jcNotify.messageNotify.recvMessage.messageLabel;
                        final long messageId = jcNotify.messageNotify.recvMessage.messageId;
                        JCClientThreadImpl.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MtcIm.Mtc_ImNotifyEnd(label, messageId);
                            }
                        }, 200);
                    }
                } else if (TextUtils.equals(name, "MtcCallIncomingNotification")) {
                    // The incoming call is alerted with 2002 when hasCalls is set and 2001
                    // otherwise, with the same other arguments.
                    if (sendAlert) {
                        if (hasCalls) {
                            MtcCall.Mtc_CallAlert((int) jcNotify.callNotify.incoming.callId,0,
                                    2002, false);
                        } else {
                            MtcCall.Mtc_CallAlert((int) jcNotify.callNotify.incoming.callId,0,
                                    2001, false);
                        }
                    }
                }
            }

            if (jcNotify != null) {
                // getInstance() returns this same object, so this is the set checked at the top.
                for (MtcNotifyListener notifyListener : getInstance().mMtcNotifyListeners) {
                    notifyListener.onNotify(jcNotify);
                }
            }
        }
    }

    /**
     * The set is created on first use; a HashSet ignores an operation added twice.
     */
    private void addWrapOperation(MtcWrapOperation wrapOperation) {
        if (mWrapOperations == null) {
            mWrapOperations = new HashSet<>();
        }
        mWrapOperations.add(wrapOperation);
    }

    private void removeWrapOperation(MtcWrapOperation wrapOperation) {
        if (mWrapOperations != null) {
            mWrapOperations.remove(wrapOperation);
        }
    }

    /**
     * Deal the wrap operation notification.
     * @param name Name of the notification.
     * @param cookie specific identity.
     * @param info extra information.
     * @return The operation that handled the notification, or null.
     */
    private MtcWrapOperation dealWrapOperation(String name, int cookie, String info) {
        // The first operation whose deal returns true claims the notification; in a HashSet, which
        // one is checked first is not defined.
        if (mWrapOperations != null && !mWrapOperations.isEmpty()) {
            for (MtcWrapOperation wrapOperation : mWrapOperations) {
                if (wrapOperation.deal(cookie, name, info)) {
                    return wrapOperation;
                }
            }
        }
        return null;
    }

    /**
     * Convert userID to useruri.
     * @param userId User id.
     * @return User uri, or the id itself if no uri could be formed.
     */
    protected String userIdToUserUri(String userId) {
        // Uses type 3, the id type login sets. If no URI can be formed, the input is returned
        // unchanged, so "alice" stays "alice".
        String userId2Uri = MtcUser.Mtc_UserFormUri(3, userId);
        return TextUtils.isEmpty(userId2Uri) ? userId : userId2Uri;
    }

    /**
     *  Convert useruri to userID.
     * @param userUri User uri.
     * @return User id, or the uri itself if no id could be read.
     */
    protected String userUriToUserId(String userUri) {
        // Reverse of userIdToUserUri: if no id can be read, the URI itself is returned.
        String userUri2Id = MtcUser.Mtc_UserGetId(userUri);
        return TextUtils.isEmpty(userUri2Id) ? userUri : userUri2Id;
    }
}
