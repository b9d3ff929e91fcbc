// Stand-in for the native communication engine: call notification names and info keys.
package com.justalk.cloud.lemon;

/**
 * Every call event carries MtcCallIdKey (int).
 */
public interface MtcCallConstants {
    /** {MtcCallIdKey, MtcCallUserUriKey, MtcCallInfoDisplayNameKey, MtcCallInfoHasVideoKey,
     *  MtcCallInfoUserDataKey, MtcCallServerCallIdKey} */
    String MtcCallIncomingNotification = "MtcCallIncomingNotification";
    /** {MtcCallIdKey, MtcCallServerCallIdKey} */
    String MtcCallTryingNotification = "MtcCallTryingNotification";
    String MtcCallAlertedNotification = "MtcCallAlertedNotification";
    String MtcCallConnectingNotification = "MtcCallConnectingNotification";
    String MtcCallTalkingNotification = "MtcCallTalkingNotification";
    /** The local term is done. */
    String MtcCallDidTermNotification = "MtcCallDidTermNotification";
    /** The peer or the network ended the call: {MtcCallIdKey, MtcCallStatusCodeKey, MtcCallDescKey} */
    String MtcCallTermedNotification = "MtcCallTermedNotification";
    /** Tunnel 0 command: {MtcCallIdKey, MtcCallContentKey} */
    String MtcCallInfoDidReceiveNotification = "MtcCallInfoDidReceiveNotification";
    /** Application data: {MtcCallIdKey, MtcCallMessageTypeKey, MtcCallContentKey} */
    String MtcCallStreamDataDidReceiveNotification = "MtcCallStreamDataDidReceiveNotification";
    /** {MtcCallIdKey, MtcCallVideoStatusKey} */
    String MtcCallVideoReceiveStatusChangedNotification = "MtcCallVideoReceiveStatusChangedNotification";
    /** {MtcCallUserUriKey, MtcCallInfoDisplayNameKey, MtcCallInfoHasVideoKey, MtcCallTimeKey (s), MtcCallServerCallIdKey} */
    String MtcCallMissedNotification = "MtcCallMissedNotification";
    /** {MtcCallIdKey, MtcCallIsSendKey, MtcCallIsVideoKey, MtcCallNetStatusKey} */
    String MtcCallNetStatusChangedNotification = "MtcCallNetStatusChangedNotification";

    String MtcCallIdKey = "MtcCallIdKey";
    String MtcCallUserUriKey = "MtcCallUserUriKey";
    String MtcCallInfoDisplayNameKey = "MtcCallInfoDisplayNameKey";
    String MtcCallInfoHasVideoKey = "MtcCallInfoHasVideoKey";
    String MtcCallInfoUserDataKey = "MtcCallInfoUserDataKey";
    String MtcCallServerCallIdKey = "MtcCallServerCallIdKey";
    String MtcCallStatusCodeKey = "MtcCallStatusCodeKey";
    String MtcCallDescKey = "MtcCallDescKey";
    String MtcCallMessageTypeKey = "MtcCallMessageTypeKey";
    String MtcCallContentKey = "MtcCallContentKey";
    String MtcCallVideoStatusKey = "MtcCallVideoStatusKey";
    String MtcCallTimeKey = "MtcCallTimeKey";
    String MtcCallIsSendKey = "MtcCallIsSendKey";
    String MtcCallIsVideoKey = "MtcCallIsVideoKey";
    String MtcCallNetStatusKey = "MtcCallNetStatusKey";
}
