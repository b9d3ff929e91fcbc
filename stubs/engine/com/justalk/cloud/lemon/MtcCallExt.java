// Stand-in for the native communication engine: missed calls, which only other users could make.
package com.justalk.cloud.lemon;

public class MtcCallExt implements MtcConstants {
    public static int Mtc_CallQueryMissed() {
        return MtcCli.sUser != null ? ZOK : ZFAILED;
    }
}
