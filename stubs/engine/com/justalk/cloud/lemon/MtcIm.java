// Stand-in for the native communication engine: messages between users.
package com.justalk.cloud.lemon;

public class MtcIm implements MtcConstants {
    /**
     * Nothing is sent here, unlike the engine.
     */
    public static int Mtc_ImSendInfo(int cookie, String toUri, String type, String content, String vendorJson) {
        return MtcCli.sUser != null && MtcUser.Mtc_UserIsValidUri(toUri) ? ZOK : ZFAILED;
    }

    public static int Mtc_ImRefresh(int cookie, String unused, int from) {
        return MtcCli.sUser != null ? ZOK : ZFAILED;
    }

    public static void Mtc_ImNotifyEnd(String label, long messageId) {
    }
}
