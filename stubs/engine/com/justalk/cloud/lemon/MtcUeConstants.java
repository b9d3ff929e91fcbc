// Stand-in for the native communication engine: account notification names and info keys.
package com.justalk.cloud.lemon;

public interface MtcUeConstants {
    String MtcUeCreateOkNotification = "MtcUeCreateOkNotification";
    String MtcUeCreateDidFailNotification = "MtcUeCreateDidFailNotification";
    /** Answer to Mtc_UeGetProperty: {MtcUePropertyNameKey, MtcUePropertyValueKey}. */
    String MtcUeGetPropertyOkNotification = "MtcUeGetPropertyOkNotification";

    String MtcUePropertyNameKey = "MtcUePropertyNameKey";
    String MtcUePropertyValueKey = "MtcUePropertyValueKey";
}
