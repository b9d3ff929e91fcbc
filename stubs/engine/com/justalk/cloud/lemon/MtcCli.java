// Stand-in for the native communication engine: client, login and the notification path.
package com.justalk.cloud.lemon;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class MtcCli implements MtcConstants, MtcCliConstants {

    private static final String DEV_ID = UUID.randomUUID().toString();

    private static String sProfileDir;
    private static String sNotifyClass;
    private static String sNotifyMethod;
    private static Handler sHandler;
    /** The account logged in here, or null. */
    static String sUser;
    /** Bumped by stop, so a login or logout still pending is dropped. */
    private static int sSession;
    static String sPushParm;

    /** Posts a notification on the main looper, so it arrives after what the current call queued there. */
    static void notify(final String name, final int cookie, final String info) {
        post(() -> deliver(name, cookie, info));
    }

    static void notify(String name, int cookie, JSONObject info) {
        notify(name, cookie, info.toString());
    }

    static void post(Runnable r) {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        sHandler.post(() -> sHandler.post(r));
    }

    /** Calls the method given to Mtc_CliSetJavaNotify, as the native engine does. */
    static void deliver(String name, int cookie, String info) {
        if (sNotifyClass == null) {
            return;
        }
        try {
            Method method = Class.forName(sNotifyClass.replace('/', '.')).getDeclaredMethod(
                    sNotifyMethod, String.class, int.class, String.class);
            method.setAccessible(true);
            method.invoke(null, name, cookie, info);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject json(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /** The folder that holds the profiles folder given to Mtc_CliInit, or null before init. */
    static File infoDir() {
        return sProfileDir == null ? null : new File(sProfileDir).getParentFile();
    }

    public static String Mtc_CliGetDevId() {
        return DEV_ID;
    }

    public static int Mtc_CliInit(String profileDir, String unused) {
        new File(profileDir).mkdirs();
        sProfileDir = profileDir;
        return ZOK;
    }

    public static void Mtc_CliSetJavaNotify(String jniClassPath, String method) {
        sNotifyClass = jniClassPath;
        sNotifyMethod = method;
    }

    public static void Mtc_CliDestroy() {
        Mtc_CliStop();
        sNotifyClass = null;
        sProfileDir = null;
    }

    public static void Mtc_CliOpen(String username) {
        MtcUeDb.sUserName = username;
    }

    public static void Mtc_CliStart() {
    }

    public static void Mtc_CliSetDevInfo(String key, String value) {
    }

    public static int Mtc_CliLogin(int mode, String accessAddr) {
        if (sProfileDir == null || MtcUeDb.sUserName == null) {
            return ZFAILED;
        }
        final String user = MtcUeDb.sUserName;
        final String password = MtcUeDb.sPassword;
        final int session = sSession;
        post(() -> {
            if (session != sSession) {
                return;
            }
            MtcUe.Account account = MtcUe.sAccounts.get(user);
            if (account == null || !account.password.equals(password)) {
                deliver(MtcCliServerLoginDidFailNotification, 0,
                        json(MtcCliStatusCodeKey, account == null ? 57604 : 57603).toString());
                return;
            }
            sUser = user;
            deliver(MtcCliServerLoginOkNotification, 0, json(MtcCliUidKey, account.uid).toString());
        });
        return ZOK;
    }

    public static int Mtc_CliLogout() {
        if (sUser == null) {
            return ZFAILED;
        }
        final int session = sSession;
        post(() -> {
            if (session != sSession) {
                return;
            }
            sUser = null;
            deliver(MtcCliServerDidLogoutNotification, 0, json(MtcCliStatusCodeKey, 57600).toString());
        });
        return ZOK;
    }

    public static void Mtc_CliStop() {
        sSession++;
        sUser = null;
    }

    public static void Mtc_CliClose() {
        MtcUeDb.sUserName = null;
    }

    public static int Mtc_CliGetState() {
        return sUser != null ? 1 : 0;
    }

    public static void Mtc_CliRefresh() {
    }

    public static void Mtc_CliWakeup(boolean active) {
    }

    public static void Mtc_CliNetworkChanged(int netType) {
    }

    public static int Mtc_CliSetPushParm(String data) {
        sPushParm = data;
        return ZOK;
    }
}
