// Stand-in for the native communication engine: the login settings of the client.
package com.justalk.cloud.lemon;

public class MtcUeDb {
    static String sUserName;
    static String sPassword;

    public static void Mtc_UeDbSetUserName(String userName) {
        sUserName = userName;
    }

    public static void Mtc_UeDbSetNetwork(String network) {
    }

    /**
     * The app key is ignored here, unlike the engine.
     */
    public static void Mtc_UeDbSetAppKey(String appKey) {
    }

    public static void Mtc_UeDbSetPassword(String password) {
        sPassword = password;
    }

    public static void Mtc_UeDbSetIdType(int idType) {
    }

    public static String Mtc_UeDbGetUserName() {
        return sUserName == null ? "" : sUserName;
    }
}
