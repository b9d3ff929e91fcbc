// Stand-in for the native communication engine: conference notification names and info keys.
package com.justalk.cloud.lemon;

/**
 * A participant record is a JSON object {MtcConfUserUriKey, MtcConfDisplayNameKey, MtcConfRoleKey,
 * MtcConfStateKey}. Events for a joined conference carry MtcConfNumberKey; the participant
 * events (joined, left, changed) carry the record's keys at the top level beside it.
 */
public interface MtcConfConstants {
    /** {MtcConfIdKey, MtcConfUriKey, MtcConfNumberKey, MtcConfTitleKey, MtcConfScreenUserKey?,
     *  MtcConfScreenRenderIdKey?, MtcConfDataKey (Base64), MtcConfPartpLstKey: [record]} */
    String MtcConfJoinOkNotification = "MtcConfJoinOkNotification";
    /** {MtcConfIdKey, MtcConfReasonKey} */
    String MtcConfJoinDidFailNotification = "MtcConfJoinDidFailNotification";
    /** {MtcConfNumberKey, MtcConfReasonKey} */
    String MtcConfDidLeaveNotification = "MtcConfDidLeaveNotification";
    /** With the query cookie: {MtcConfNumberKey, MtcConfPartpLstKey: [record]} */
    String MtcConfQueryRoomOkNotification = "MtcConfQueryRoomOkNotification";
    /** With the query cookie: {MtcConfReasonKey} */
    String MtcConfQueryRoomDidFailNotification = "MtcConfQueryRoomDidFailNotification";
    String MtcConfParticipantJoinedNotification = "MtcConfParticipantJoinedNotification";
    String MtcConfParticipantLeftNotification = "MtcConfParticipantLeftNotification";
    String MtcConfParticipantChangedNotification = "MtcConfParticipantChangedNotification";
    /** {MtcConfNumberKey, MtcConfVolumeLstKey: [{MtcConfUserUriKey, MtcConfVolumeKey}]} */
    String MtcConfVolumeChangedNotification = "MtcConfVolumeChangedNotification";
    /** The server ended this client's membership: {MtcConfNumberKey, MtcConfReasonKey} */
    String MtcConfTerminatedNotification = "MtcConfTerminatedNotification";
    /** {MtcConfNumberKey, MtcConfTitleKey, MtcConfScreenUserKey?, MtcConfScreenRenderIdKey?, MtcConfDataKey} */
    String MtcConfPropertyChangedNotification = "MtcConfPropertyChangedNotification";
    /** {MtcConfNumberKey, MtcConfUserUriKey (sender), MtcConfMessageTypeKey? (absent for text), MtcConfContentKey} */
    String MtcConfMessageDidReceiveNotification = "MtcConfMessageDidReceiveNotification";
    /** With the invite cookie. */
    String MtcSgwDeliSipInviteOkNotification = "MtcSgwDeliSipInviteOkNotification";
    String MtcSgwDeliSipInviteDidFailNotification = "MtcSgwDeliSipInviteDidFailNotification";
    /** {MtcConfNumberKey}, and MtcConfReasonKey when failed */
    String MtcConfCancelReservationOkNotification = "MtcConfCancelReservationOkNotification";
    String MtcConfCancelReservationDidFailNotification = "MtcConfCancelReservationDidFailNotification";
    /** {MtcConfNumberKey, MtcConfNetStatusLstKey: [{MtcConfUserUriKey, MtcConfNetStatusKey}]} */
    String MtcConfNetStatusChangedNotification = "MtcConfNetStatusChangedNotification";

    String MtcConfIdKey = "MtcConfIdKey";
    String MtcConfUriKey = "MtcConfUriKey";
    String MtcConfNumberKey = "MtcConfNumberKey";
    String MtcConfTitleKey = "MtcConfTitleKey";
    String MtcConfScreenUserKey = "MtcConfScreenUserKey";
    String MtcConfScreenRenderIdKey = "MtcConfScreenRenderIdKey";
    String MtcConfDataKey = "MtcConfDataKey";
    String MtcConfPartpLstKey = "MtcConfPartpLstKey";
    String MtcConfUserUriKey = "MtcConfUserUriKey";
    String MtcConfDisplayNameKey = "MtcConfDisplayNameKey";
    String MtcConfRoleKey = "MtcConfRoleKey";
    String MtcConfStateKey = "MtcConfStateKey";
    String MtcConfReasonKey = "MtcConfReasonKey";
    String MtcConfMessageTypeKey = "MtcConfMessageTypeKey";
    String MtcConfContentKey = "MtcConfContentKey";
    String MtcConfVolumeLstKey = "MtcConfVolumeLstKey";
    String MtcConfVolumeKey = "MtcConfVolumeKey";
    String MtcConfNetStatusLstKey = "MtcConfNetStatusLstKey";
    String MtcConfNetStatusKey = "MtcConfNetStatusKey";
}
