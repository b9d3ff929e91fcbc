// Stand-in for the native communication engine: user status notification names and info keys.
package com.justalk.cloud.lemon;

public interface MtcUserConstants {
    /** {MtcBuddyUsersKey: [{MtcBuddyUserUriKey, MtcBuddyStatusKey}]}, status 0 not found, 1 offline, 3 online. */
    String MtcBuddyQueryUsersStatusOkNotification = "MtcBuddyQueryUsersStatusOkNotification";
    String MtcBuddyQueryUsersStatusDidFailNotification = "MtcBuddyQueryUsersStatusDidFailNotification";

    String MtcBuddyUsersKey = "MtcBuddyUsersKey";
    String MtcBuddyUserUriKey = "MtcBuddyUserUriKey";
    String MtcBuddyStatusKey = "MtcBuddyStatusKey";
}
