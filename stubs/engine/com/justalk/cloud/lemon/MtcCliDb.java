// Stand-in for the native communication engine: client settings with no effect here.
package com.justalk.cloud.lemon;

public class MtcCliDb {
    public static void Mtc_CliDbApplyAll() {
    }

    public static void Mtc_CliDbSetHttpProxy(String proxy) {
    }

    public static void Mtc_CliDbSetStsEnable(boolean enable) {
    }

    public static void Mtc_CliDbSetStsUploadType(int type) {
    }

    public static void Mtc_CliDbSetStsLoginEnable(boolean enable) {
    }

    public static void Mtc_CliDbSetCommonMtuSize(int size) {
    }
}
