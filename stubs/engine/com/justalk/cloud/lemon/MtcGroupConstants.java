// Stand-in for the native communication engine: group notification names and info keys.
package com.justalk.cloud.lemon;

/**
 * Every group answer carries the request cookie. A refresh of one group carries MtcGroupIdKey
 * and MtcGroupRelationListKey; a refresh of the list carries MtcGroupListKey. A failed refresh of
 * one group carries MtcGroupRidKey, a failed list refresh does not.
 */
public interface MtcGroupConstants {
    /** {MtcGroupIdKey, MtcGroupNameKey} */
    String MtcGroupCreateOkNotification = "MtcGroupCreateOkNotification";
    String MtcGroupCreateDidFailNotification = "MtcGroupCreateDidFailNotification";
    String MtcGroupRefreshOkNotification = "MtcGroupRefreshOkNotification";
    String MtcGroupRefreshDidFailNotification = "MtcGroupRefreshDidFailNotification";
    /** {MtcGroupIdKey, MtcGroupPropertiesKey: {MtcGroupNameKey, ...}} */
    String MtcGroupGetPropertiesOkNotification = "MtcGroupGetPropertiesOkNotification";
    String MtcGroupGetPropertiesDidFailNotification = "MtcGroupGetPropertiesDidFailNotification";
    /** The answers below carry {MtcGroupIdKey}. */
    String MtcGroupSetPropertiesOkNotification = "MtcGroupSetPropertiesOkNotification";
    String MtcGroupSetPropertiesDidFailNotification = "MtcGroupSetPropertiesDidFailNotification";
    String MtcGroupRemoveOkNotification = "MtcGroupRemoveOkNotification";
    String MtcGroupRemoveDidFailNotification = "MtcGroupRemoveDidFailNotification";
    String MtcGroupRemoveRelationOkNotification = "MtcGroupRemoveRelationOkNotification";
    String MtcGroupRemoveRelationDidFailNotification = "MtcGroupRemoveRelationDidFailNotification";
    String MtcGroupUpdateRelationOkNotification = "MtcGroupUpdateRelationOkNotification";
    String MtcGroupUpdateRelationDidFailNotification = "MtcGroupUpdateRelationDidFailNotification";
    String MtcGroupSetRelationsOkNotification = "MtcGroupSetRelationsOkNotification";
    String MtcGroupSetRelationsDidFailNotification = "MtcGroupSetRelationsDidFailNotification";
    /** Server pushes: the list changed; one group changed {MtcGroupIdKey}. */
    String MtcGroupListChangedNotification = "MtcGroupListChangedNotification";
    String MtcGroupInfoChangedNotification = "MtcGroupInfoChangedNotification";

    String MtcGroupIdKey = "GroupId";
    String MtcGroupNameKey = "Name";
    String MtcGroupPropertiesKey = "Properties";
    String MtcGroupDisplayNameKey = "DisplayName";
    String MtcGroupUserUriKey = "UserUri";
    String MtcGroupRelationTypeKey = "RelationType";
    String MtcGroupTagKey = "Tag";
    String MtcGroupUidKey = "Uid";
    String MtcGroupChangeTypeKey = "ChangeType";
    String MtcGroupListKey = "GroupList";
    String MtcGroupRelationListKey = "RelationList";
    String MtcGroupUpdateTimeKey = "UpdateTime";
    String MtcGroupFullUpdateKey = "FullUpdate";
    String MtcGroupListToAddKey = "ListToAdd";
    String MtcGroupListToRemoveKey = "ListToRemove";
    String MtcGroupListToUpdateKey = "ListToUpdate";
    String MtcGroupRidTypeKey = "RidType";
    String MtcGroupRidKey = "Rid";
    String MtcGroupReasonCodeKey = "ReasonCode";
    String MtcGroupReasonDetailKey = "ReasonDetail";
}
