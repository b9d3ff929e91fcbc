// Stand-in for the native communication engine: client configuration (log level and folder).
package com.justalk.cloud.lemon;

import android.content.Context;

public class MtcCliCfg {
    static int sLogLevel;
    static String sLogDir;
    private static String sAppVer;

    public static void Mtc_CliCfgSetLogLevel(int level) {
        sLogLevel = level;
    }

    public static void Mtc_CliCfgSetAppVer(String appVer) {
        sAppVer = appVer;
    }

    public static void Mtc_CliCfgSetLogDir(String logDir) {
        sLogDir = logDir;
    }

    public static void Mtc_CliCfgSetContext(Context context) {
    }

    public static String Mtc_CliCfgGetLogDir() {
        return sLogDir == null ? "" : sLogDir;
    }

    public static String Mtc_CliCfgGetAppVer() {
        return sAppVer == null ? "" : sAppVer;
    }
}
