// Stand-in for the native communication engine: log lines appended to mtc.log in the log folder.
package com.justalk.cloud.lemon;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MtcUtil {
    static final String LOG_FILE = "mtc.log";

    /** Levels as Mtc_CliCfgSetLogLevel takes them: 1 error, 2 info, 3 debug. */
    private static void log(int level, String label, String tag, String msg) {
        if (MtcCliCfg.sLogDir == null || MtcCliCfg.sLogLevel < level) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(new File(MtcCliCfg.sLogDir, LOG_FILE), true)) {
            writer.write(time + " " + label + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void Mtc_AnyLogInfoStr(String tag, String msg) {
        log(2, "INFO", tag, msg);
    }

    public static void Mtc_AnyLogErrStr(String tag, String msg) {
        log(1, "ERROR", tag, msg);
    }

    public static void Mtc_AnyLogDbgStr(String tag, String msg) {
        log(3, "DEBUG", tag, msg);
    }
}
