// Stand-in for the native communication engine: one-to-one calls kept in memory for this process.
package com.justalk.cloud.lemon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An outgoing call goes on to trying and then alerted; answering leads to talking. Calls that
 * reach this client from other users come with ids the stand-in never gave; they get a record the
 * first time a request names them.
 */
public class MtcCall implements MtcConstants, MtcCallConstants {

    static final class Call {
        String peerUri;
        boolean micMute;
        boolean spkMute;
        int videoSend = 1852992876; // 'nrml'
        String camera;
        String recordPath;
        int alert;
    }

    private static final Map<Integer, Call> sCalls = new HashMap<>();
    private static int sLastId;

    private static Call call(int callId) {
        Call call = sCalls.get(callId);
        if (call == null) {
            call = new Call();
            sCalls.put(callId, call);
        }
        return call;
    }

    public static int Mtc_CallJ(String peerUri, int unused, String vendorJson) {
        if (MtcCli.sUser == null || !MtcUser.Mtc_UserIsValidUri(peerUri)) {
            return ZMAXUINT;
        }
        int callId = ++sLastId;
        call(callId).peerUri = peerUri;
        MtcCli.notify(MtcCallTryingNotification, 0,
                MtcCli.json(MtcCallIdKey, callId, MtcCallServerCallIdKey, UUID.randomUUID().toString()));
        MtcCli.notify(MtcCallAlertedNotification, 0, MtcCli.json(MtcCallIdKey, callId));
        return callId;
    }

    public static String Mtc_CallGetName(int callId) {
        return "call:" + callId;
    }

    public static int Mtc_CallTerm(int callId, int reason, String desc) {
        sCalls.remove(callId);
        MtcCli.notify(MtcCallDidTermNotification, 0, MtcCli.json(MtcCallIdKey, callId));
        return ZOK;
    }

    public static int Mtc_CallAnswer(int callId, int unused, boolean audio, boolean video) {
        call(callId);
        MtcCli.notify(MtcCallConnectingNotification, 0, MtcCli.json(MtcCallIdKey, callId));
        MtcCli.notify(MtcCallTalkingNotification, 0, MtcCli.json(MtcCallIdKey, callId));
        return ZOK;
    }

    public static int Mtc_CallAlert(int callId, int unused, int code, boolean flag) {
        call(callId).alert = code;
        return ZOK;
    }

    public static int Mtc_CallCameraAttach(int callId, String captureId) {
        call(callId).camera = captureId;
        return ZOK;
    }

    public static int Mtc_CallCameraDetach(int callId) {
        call(callId).camera = null;
        return ZOK;
    }

    public static int Mtc_CallSetMicMute(int callId, boolean mute) {
        call(callId).micMute = mute;
        return ZOK;
    }

    public static int Mtc_CallSetSpkMute(int callId, boolean mute) {
        call(callId).spkMute = mute;
        return ZOK;
    }

    public static int Mtc_CallVideoSetSend(int callId, int state) {
        call(callId).videoSend = state;
        return ZOK;
    }

    public static int Mtc_CallRecCallStart(int callId, String path, short fileType) {
        call(callId).recordPath = path;
        return ZOK;
    }

    public static int Mtc_CallRecCallStop(int callId) {
        call(callId).recordPath = null;
        return ZOK;
    }

    public static int Mtc_CallRecRecvVideoStart(int callId, String path, int width, int height, String json) {
        call(callId);
        return ZOK;
    }

    public static int Mtc_CallRecRecvVideoStop(int callId) {
        call(callId);
        return ZOK;
    }

    public static int Mtc_CallRecSendVideoStart(int callId, String path, int width, int height, String json) {
        call(callId);
        return ZOK;
    }

    public static int Mtc_CallRecSendVideoStop(int callId) {
        call(callId);
        return ZOK;
    }

    public static int Mtc_CallSendStreamData(int callId, boolean reliable, String type, String content) {
        call(callId);
        return ZOK;
    }

    public static int Mtc_CallInfo(int callId, String content) {
        call(callId);
        return ZOK;
    }

    public static String Mtc_CallGetAudioStat(int callId) {
        Call call = sCalls.get(callId);
        return call == null ? "" : MtcCli.json("MicMute", call.micMute, "SpkMute", call.spkMute,
                "Record", call.recordPath != null).toString();
    }

    public static String Mtc_CallGetVideoStat(int callId) {
        Call call = sCalls.get(callId);
        return call == null ? "" : MtcCli.json("Send", call.videoSend, "Camera", call.camera).toString();
    }

    public static String Mtc_CallGetMptStat(int callId) {
        Call call = sCalls.get(callId);
        return call == null ? "" : MtcCli.json("Peer", call.peerUri, "Alert", call.alert).toString();
    }
}
