// Stand-in for the native communication engine: groups kept in memory for this process.
package com.justalk.cloud.lemon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each request is answered with its cookie. A group's members are kept as the member objects the
 * requests carry ({UserUri, RelationType, DisplayName, Tag}), keyed by uri.
 */
public class MtcGroup implements MtcConstants, MtcGroupConstants {

    static final class Group {
        final String id;
        String name;
        long updateTime = System.currentTimeMillis();
        final Map<String, JSONObject> members = new LinkedHashMap<>();

        Group(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final Map<String, Group> sGroups = new LinkedHashMap<>();
    private static int sLastId;

    private static JSONObject idInfo(String groupId) {
        return MtcCli.json(MtcGroupIdKey, groupId);
    }

    private static void putMember(Group group, JSONObject member) throws JSONException {
        String uri = member.getString(MtcGroupUserUriKey);
        MtcUe.Account account = MtcUe.sAccounts.get(MtcUser.Mtc_UserGetId(uri));
        member.put(MtcGroupUidKey, account == null ? "" : account.uid);
        member.put(MtcGroupChangeTypeKey, 0);
        group.members.put(uri, member);
        group.updateTime = System.currentTimeMillis();
    }

    public static int Mtc_GroupCreate(int cookie, int type, String name, String propJson, String membersJson) {
        if (MtcCli.sUser == null) {
            MtcCli.notify(MtcGroupCreateDidFailNotification, cookie, "{}");
            return ZOK;
        }
        Group group = new Group("group" + ++sLastId, name);
        try {
            JSONArray members = new JSONArray(membersJson);
            for (int i = 0; i < members.length(); i++) {
                putMember(group, members.getJSONObject(i));
            }
        } catch (JSONException e) {
            MtcCli.notify(MtcGroupCreateDidFailNotification, cookie, "{}");
            return ZOK;
        }
        sGroups.put(group.id, group);
        MtcCli.notify(MtcGroupCreateOkNotification, cookie, MtcCli.json(MtcGroupIdKey, group.id, MtcGroupNameKey, name));
        return ZOK;
    }

    /** A null group id refreshes the list of groups the user logged in here belongs to. */
    public static int Mtc_GroupRefresh(int cookie, String groupId, long updateTime) {
        if (groupId == null) {
            if (MtcCli.sUser == null) {
                MtcCli.notify(MtcGroupRefreshDidFailNotification, cookie,
                        MtcCli.json(MtcGroupReasonCodeKey, 2002, MtcGroupReasonDetailKey, ""));
                return ZOK;
            }
            String self = MtcUe.Mtc_UeGetUri();
            JSONArray list = new JSONArray();
            long time = 0;
            for (Group group : sGroups.values()) {
                if (group.members.containsKey(self)) {
                    list.put(MtcCli.json(MtcGroupIdKey, group.id, MtcGroupNameKey, group.name, MtcGroupChangeTypeKey, 0));
                    time = Math.max(time, group.updateTime);
                }
            }
            MtcCli.notify(MtcGroupRefreshOkNotification, cookie, MtcCli.json(MtcGroupListKey, list,
                    MtcGroupUpdateTimeKey, time, MtcGroupFullUpdateKey, true));
            return ZOK;
        }
        Group group = sGroups.get(groupId);
        if (group == null) {
            MtcCli.notify(MtcGroupRefreshDidFailNotification, cookie, MtcCli.json(MtcGroupRidTypeKey, 0,
                    MtcGroupRidKey, groupId, MtcGroupReasonCodeKey, 2002, MtcGroupReasonDetailKey, ""));
            return ZOK;
        }
        MtcCli.notify(MtcGroupRefreshOkNotification, cookie, MtcCli.json(MtcGroupIdKey, groupId,
                MtcGroupRelationListKey, new JSONArray(group.members.values()),
                MtcGroupUpdateTimeKey, group.updateTime, MtcGroupFullUpdateKey, true));
        return ZOK;
    }

    public static int Mtc_GroupGetProperties(int cookie, String groupId) {
        Group group = sGroups.get(groupId);
        if (group == null) {
            MtcCli.notify(MtcGroupGetPropertiesDidFailNotification, cookie, MtcCli.json(MtcGroupRidTypeKey, 0,
                    MtcGroupRidKey, groupId, MtcGroupReasonCodeKey, 2002, MtcGroupReasonDetailKey, ""));
        } else {
            MtcCli.notify(MtcGroupGetPropertiesOkNotification, cookie, MtcCli.json(MtcGroupIdKey, groupId,
                    MtcGroupPropertiesKey, MtcCli.json(MtcGroupNameKey, group.name, "PropertyControl", 2)));
        }
        return ZOK;
    }

    public static int Mtc_GroupSetProperties(int cookie, String groupId, String propJson) {
        Group group = sGroups.get(groupId);
        try {
            if (group != null) {
                group.name = new JSONObject(propJson).optString(MtcGroupNameKey, group.name);
                group.updateTime = System.currentTimeMillis();
                MtcCli.notify(MtcGroupSetPropertiesOkNotification, cookie, idInfo(groupId));
                return ZOK;
            }
        } catch (JSONException e) {
            // answered as a failure below
        }
        MtcCli.notify(MtcGroupSetPropertiesDidFailNotification, cookie, idInfo(groupId));
        return ZOK;
    }

    public static int Mtc_GroupRemove(int cookie, String groupId) {
        MtcCli.notify(sGroups.remove(groupId) != null ? MtcGroupRemoveOkNotification
                : MtcGroupRemoveDidFailNotification, cookie, idInfo(groupId));
        return ZOK;
    }

    public static int Mtc_GroupRemoveRelation(int cookie, String groupId, String userUri) {
        Group group = sGroups.get(groupId);
        boolean ok = group != null && group.members.remove(userUri) != null;
        if (ok) {
            group.updateTime = System.currentTimeMillis();
        }
        MtcCli.notify(ok ? MtcGroupRemoveRelationOkNotification : MtcGroupRemoveRelationDidFailNotification,
                cookie, idInfo(groupId));
        return ZOK;
    }

    public static int Mtc_GroupUpdateRelation(int cookie, String groupId, int relationType, String userUri,
                                              String displayName, String tag) {
        Group group = sGroups.get(groupId);
        try {
            if (group != null) {
                putMember(group, MtcCli.json(MtcGroupUserUriKey, userUri, MtcGroupRelationTypeKey, relationType,
                        MtcGroupDisplayNameKey, displayName, MtcGroupTagKey, tag));
                MtcCli.notify(MtcGroupUpdateRelationOkNotification, cookie, idInfo(groupId));
                return ZOK;
            }
        } catch (JSONException e) {
            // answered as a failure below
        }
        MtcCli.notify(MtcGroupUpdateRelationDidFailNotification, cookie, idInfo(groupId));
        return ZOK;
    }

    public static int Mtc_GroupSetRelations(int cookie, String groupId, String json) {
        Group group = sGroups.get(groupId);
        try {
            if (group != null) {
                JSONObject lists = new JSONObject(json);
                JSONArray remove = lists.getJSONArray(MtcGroupListToRemoveKey);
                for (int i = 0; i < remove.length(); i++) {
                    group.members.remove(remove.getString(i));
                }
                for (String key : new String[]{MtcGroupListToAddKey, MtcGroupListToUpdateKey}) {
                    JSONArray members = lists.getJSONArray(key);
                    for (int i = 0; i < members.length(); i++) {
                        putMember(group, members.getJSONObject(i));
                    }
                }
                group.updateTime = System.currentTimeMillis();
                MtcCli.notify(MtcGroupSetRelationsOkNotification, cookie, idInfo(groupId));
                return ZOK;
            }
        } catch (JSONException e) {
            // answered as a failure below
        }
        MtcCli.notify(MtcGroupSetRelationsDidFailNotification, cookie, idInfo(groupId));
        return ZOK;
    }
}
