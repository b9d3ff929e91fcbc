// Stand-in for the native communication engine: cancelling a file transfer.
package com.justalk.cloud.lemon;

public class MtcFs implements MtcConstants {
    public static int Mtc_FsCancel(int sessId) {
        return MtcFs2.sSessions.remove(sessId) ? ZOK : ZFAILED;
    }
}
