/*
 * Formats SDK log lines and forwards them to MtcEngine, and can submit the client's log directory
 * for archive upload. Each level helper formats the caller's message with the default locale,
 * wraps it with a level prefix and the tag, and hands a JCParam.Log to the engine. uploadLog
 * builds a JSON request describing the archive and reports whether the engine's commit call
 * accepted it.
 */
package com.zenrimex.cloud;

import com.justalk.cloud.lemon.MtcAcv;
import com.justalk.cloud.lemon.MtcCli;
import com.justalk.cloud.lemon.MtcCliCfg;
import com.justalk.cloud.lemon.MtcConstants;
import com.justalk.cloud.lemon.MtcUeDb;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JCLog {
    /**
     * 上传日志文件接口
     *
     * @return 是否上传成功
     */
    public static boolean uploadLog(String memo) {
        boolean ret = false;
        try {
            JSONObject obj = new JSONObject();
            obj.put("Memo", memo); // 上报日志的描述
            obj.put("DeviceId", MtcCli.Mtc_CliGetDevId()); // 终端设备 ID
            // The archive name is "JCLog-", the user name, a timestamp and ".tgz".
            obj.put("ArchiveName", "JCLog-" + MtcUeDb.Mtc_UeDbGetUserName() +
                    "-" + JCUtils.formatDate(new Date(System.currentTimeMillis()), "yyyyMMddHHmmss", null) + ".tgz"); // 日志压缩文件名
            JSONArray array = new JSONArray();
            array.put(MtcCliCfg.Mtc_CliCfgGetLogDir()); // 日志目录
            obj.put("Paths", array);
            obj.put("AppInfo", MtcCliCfg.Mtc_CliCfgGetAppVer()); // 应用自定义的版本信息

            // ret becomes true only when the commit call returns ZOK; a JSONException while
            // building the request leaves it false.
            ret = MtcAcv.Mtc_AcvCommitJ(0L, obj.toString())
                    == MtcConstants.ZOK;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    static void info(String tag, String format, Object... args) {
        JCParam.Log log = new JCParam.Log();
        log.type = JCParam.Log.INFO;
        // The message is formatted first and then wrapped, so info("JCGroup", "op:%d", 7) logs
        // "JCLogInfo:JCGroup op:7"; a format that does not match its arguments throws from
        // String.format.
        log.log = String.format(Locale.getDefault(), "JCLogInfo:%s %s", tag, String.format(Locale.getDefault(), format, args));
        MtcEngine.getInstance().log(log);
    }

    static void error(String tag, String format, Object... args) {
        JCParam.Log log = new JCParam.Log();
        log.type = JCParam.Log.ERROR;
        log.log = String.format(Locale.getDefault(), "JCLogError:%s %s", tag, String.format(Locale.getDefault(), format, args));
        MtcEngine.getInstance().log(log);
    }

    static void debug(String tag, String format, Object... args) {
        JCParam.Log log = new JCParam.Log();
        // Debug entries are sent as DEBUG but use the same "JCLogInfo" prefix as info entries.
        log.type = JCParam.Log.DEBUG;
        log.log = String.format(Locale.getDefault(), "JCLogInfo:%s %s", tag, String.format(Locale.getDefault(), format, args));
        MtcEngine.getInstance().log(log);
    }
}
