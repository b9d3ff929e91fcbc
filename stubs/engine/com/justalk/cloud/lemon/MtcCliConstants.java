// Stand-in for the native communication engine: client notification names and info keys.
package com.justalk.cloud.lemon;

/**
 * Notification names and info keys shared by the engine stand-in and JCNotify. The names
 * MtcEngine compares literally keep their literal values.
 */
public interface MtcCliConstants {
    String MtcCliServerLoginOkNotification = "MtcCliServerLoginOkNotification";
    String MtcCliServerLoginDidFailNotification = "MtcCliServerLoginDidFailNotification";
    String MtcCliServerDidLogoutNotification = "MtcCliServerDidLogoutNotification";
    String MtcCliServerLogoutedNotification = "MtcCliServerLogoutedNotification";
    String MtcCliReconnectingNotification = "MtcCliReconnectingNotification";
    String MtcCliReconnectOkNotification = "MtcCliReconnectOkNotification";

    /** int status code of login failures and logouts. */
    String MtcCliStatusCodeKey = "MtcCliStatusCodeKey";
    /** String uid of the account, in login OK. */
    String MtcCliUidKey = "MtcCliUidKey";
}
