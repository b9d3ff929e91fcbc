/*
 * Implements group management by turning each public request into a JCParam structure, passing it
 * to the MtcEngine singleton, and returning the engine's cookie as the operation number. When the
 * engine call itself fails, the matching callback fires with REASON_CALL_FUNCTION_ERROR under that
 * same cookie. Otherwise the outcome arrives later through onNotify, which maps group notification
 * subtypes onto the same notify helpers. Each helper posts a task to the client thread that walks
 * the registered callbacks, so callers match results to requests by cookie. A member's identity
 * travels to the engine as a JSON tag holding the user id, and member and change types are
 * translated between the public constants and the engine's codes.
 */
package com.zenrimex.cloud;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as an MtcEngine notify listener from a successful construction until destroyObj
 * unregisters it.
 */
class JCGroupImpl extends JCGroup implements MtcEngine.MtcNotifyListener {

    /**
     * JSON key under which genTag stores a user id and getUserIdFromTag reads it back.
     */
    private static final String USER_ID_KEY = "UserId";
    private JCClient mClient;
    /**
     * Every notify helper walks this list inside a task posted to the client thread, so the list
     * is read when the task runs, not when it is posted.
     */
    private List<JCGroupCallback> mCallbacks = new ArrayList<>();

    /**
     * Links a leave cookie to its group id, because the leave notifications handled in onNotify
     * carry no group id; notifyLeave reads the entry and removes it.
     */
    private Map<Integer, String> mMapCookieAndGroupId = new HashMap<>();

    /**
     * A null client or callback throws. A client in STATE_NOT_INIT makes the constructor return
     * early, leaving mClient null, the listener unregistered and the callback unadded, so that
     * instance reports no events.
     */
    JCGroupImpl(final JCClient client, final JCGroupCallback callback) {
        if (null == client) {
            JCLog.error(TAG, "no JCClient.");
            throw new RuntimeException("JCClient cannot be null!");
        }
        if (callback == null) {
            JCLog.error(TAG, "no JCGroupCallback.");
            throw new RuntimeException("JCGroupCallback cannot be null!");
        }
        // 0: JCClient 未初始化
        if (client.getState() == JCClient.STATE_NOT_INIT) {
            JCLog.error(TAG, "JCClient not initialized.");
            return;
        }

        mClient = client;
        // From here on onNotify receives every engine notification; group ones are picked out
        // there by type.
        MtcEngine.getInstance().addMtcNotifyListener(this);

        addCallback(callback);
    }

    @Override
    protected void destroyObj() {
        // Tasks posted earlier that run after this clear find an empty list and deliver nothing.
        mCallbacks.clear();
        MtcEngine.getInstance().removeMtcNotifyListener(this);

        mClient = null;
    }

    @Override
    public int fetchGroups(long updateTime) {
        // Same request type as fetchGroupInfo, but with no group id set.
        JCParam.GroupFetch groupsFetch = new JCParam.GroupFetch();
        groupsFetch.updateTime = updateTime;
        JCResult result = MtcEngine.getInstance().fetchGroup(groupsFetch);
        if (!result.succ) {
            JCLog.error(TAG, "Pull group list failed");
            // On engine failure the callback reports null items, version 0 and fullUpdate false,
            // and the cookie is still returned so the caller can match it to the failure.
            notifyFetchGroups(result.cookie, false, REASON_CALL_FUNCTION_ERROR, null, 0, false, true);
        } else {
            JCLog.info(TAG, "Pull group list operation number:%d", result.cookie);
        }
        return result.cookie;
    }

    @Override
    public int fetchGroupInfo(String groupId, long updateTime) {
        JCParam.GroupFetch groupsFetch = new JCParam.GroupFetch();
        groupsFetch.groupId = groupId;
        groupsFetch.updateTime = updateTime;
        JCResult result = MtcEngine.getInstance().fetchGroup(groupsFetch);
        if (!result.succ) {
            JCLog.error(TAG, "Pull group details failed");
            // The failure result carries an item with the requested id, a null name and
            // GROUP_CHANGE_STATE_NONE, plus null members.
            notifyFetchGroupInfo(result.cookie, false, REASON_CALL_FUNCTION_ERROR, new JCGroupItem(groupId, null, GROUP_CHANGE_STATE_NONE), null, 0, false, true);
        } else {
            JCLog.info(TAG, "Pull group details operation number:%d", result.cookie);
        }
        return result.cookie;
    }

    @Override
    public int createGroup(List<JCGroupMember> members, String name) {
        int cookie;
        // A parameter failure still needs an operation number, so a fresh cookie is generated only
        // to tag the failure callback, and no engine request is sent.
        if (members == null || members.size() == 0) {
            JCLog.error(TAG, "Please pass in the group member");
            cookie = MtcEngine.getInstance().genCookie();
            notifyCreateGroup(cookie, false, REASON_PARAM_INVALID, null, true);
            return cookie;
        }
        // Only null is rejected here; an empty name is passed to the engine.
        if (name == null) {
            JCLog.error(TAG, "Please enter the group name");
            cookie = MtcEngine.getInstance().genCookie();
            notifyCreateGroup(cookie, false, REASON_PARAM_INVALID, null, true);
            return cookie;
        }
        JCParam.GroupCreate param = new JCParam.GroupCreate();
        param.groupName = name;
        param.members = new HashSet<>();
        // Entries with an empty user id or with the current user's id are skipped, so the caller
        // cannot choose the current user's own role. Example: members [A, self, ""] while logged
        // in as self gives a set holding A plus self added below as owner.
        for (JCGroupMember member : members) {
            if (TextUtils.isEmpty(member.userId)) {
                JCLog.error(TAG, "Filter length is 0 user ID");
                continue;
            }
            if (TextUtils.equals(mClient.getUserId(), member.userId)) {
                JCLog.error(TAG, "Filter yourself");
                continue;
            }
            JCParam.GroupCreateMember createMember = new JCParam.GroupCreateMember();
            createMember.userId = member.userId;
            createMember.displayName = member.displayName;
            createMember.memberType = translateToMtcMemberType(member.memberType);
            createMember.tag = genTag(member.userId);

            param.members.add(createMember);
        }

        // The current user is always added as owner. The display name falls back to the user id
        // when empty: name "" with user id "u1" sends "u1".
        JCParam.GroupCreateMember createMember = new JCParam.GroupCreateMember();
        createMember.userId = mClient.getUserId();
        createMember.memberType = translateToMtcMemberType(GROUP_MEMBER_TYPE_OWNER);
        createMember.displayName = TextUtils.isEmpty(mClient.getDisplayName()) ? mClient.getUserId() : mClient.getDisplayName();
        createMember.tag = genTag(mClient.getUserId());
        param.members.add(createMember);

        JCResult result = MtcEngine.getInstance().createGroup(param);
        if (!result.succ) {
            JCLog.error(TAG, "Create group failed");
            notifyCreateGroup(result.cookie, false, REASON_CALL_FUNCTION_ERROR, null, true);
        } else {
            JCLog.info(TAG, "Create group operation number:%d", result.cookie);
        }
        return result.cookie;
    }

    @Override
    public int updateGroup(JCGroupItem groupItem) {
        JCParam.GroupUpdate param = new JCParam.GroupUpdate();
        // Only groupId and name are forwarded; groupItem must be non-null.
        param.groupId = groupItem.groupId;
        param.groupName = groupItem.name;

        JCResult result = MtcEngine.getInstance().updateGroup(param);
        if (!result.succ) {
            JCLog.error(TAG, "Update group failed");
            notifyUpdateGroup(result.cookie, false, REASON_CALL_FUNCTION_ERROR, groupItem.groupId, true);
        } else {
            JCLog.info(TAG, "Update group operation number:%d", result.cookie);
        }
        return result.cookie;
    }

    @Override
    public int dissolve(String groupId) {
        JCParam.GroupDissolve param = new JCParam.GroupDissolve();
        param.groupId = groupId;
        JCResult result = MtcEngine.getInstance().dissolveGroup(param);
        if (!result.succ) {
            JCLog.error(TAG, "Dissolving group failed");
            notifyDissolve(result.cookie, false, REASON_CALL_FUNCTION_ERROR, groupId, true);
        } else {
            JCLog.info(TAG, "Dissolve group operation number:%d", result.cookie);
        }
        return result.cookie;
    }

    @Override
    public int leave(String groupId) {
        JCParam.GroupLeave param = new JCParam.GroupLeave();
        param.groupId = groupId;
        param.userId = mClient.getUserId();
        JCResult result = MtcEngine.getInstance().leaveGroup(param);
        // Stored before the success check so that the immediate failure path below can find the
        // group id in notifyLeave; that call removes the entry again.
        mMapCookieAndGroupId.put(result.cookie, groupId);
        if (!result.succ) {
            JCLog.error(TAG, "Leaving the group failed");
            notifyLeave(result.cookie, false, REASON_CALL_FUNCTION_ERROR, true);
        } else {
            JCLog.info(TAG, "Leave group operation number:%d", result.cookie);
        }
        return result.cookie;
    }

    @Override
    public int updateSelfInfo(JCGroupMember member) {
        JCParam.GroupUpdateSelf param = new JCParam.GroupUpdateSelf();
        // The group id comes from member, but the user id and tag always come from the logged-in
        // client, whatever member.userId holds.
        param.groupId = member.groupId;
        param.userId = mClient.getUserId();
        param.displayName = member.displayName;
        param.memberType = translateToMtcMemberType(member.memberType);
        param.tag = genTag(mClient.getUserId());

        JCResult result = MtcEngine.getInstance().updateSelf(param);
        if (!result.succ) {
            JCLog.error(TAG, "Update your own group information");
            // Failure is reported through onDealMembers, the same callback that dealMembers uses.
            notifyDealMembers(result.cookie, false, REASON_CALL_FUNCTION_ERROR, true);
        } else {
            JCLog.info(TAG, "Update your own group information:%d", result.cookie);
        }
        return result.cookie;
    }

    @Override
    public int dealMembers(String groupId, List<JCGroupMember> members) {
        JCParam.GroupDealMembers param = new JCParam.GroupDealMembers();
        param.groupId = groupId;
        param.dealMembers = new HashSet<>();
        // members must be non-null. Any changeState other than ADD or UPDATE becomes a removal, so
        // a member left at GROUP_CHANGE_STATE_NONE is sent as DEAL_MEMBER_REMOVE.
        for (JCGroupMember member : members) {
            JCParam.GroupDealMember dealMember = new JCParam.GroupDealMember();
            dealMember.userId = member.userId;
            dealMember.dealType = translateToDealMemberType(member.changeState);
            dealMember.displayName = member.displayName;
            dealMember.memberType = translateToMtcMemberType(member.memberType);
            dealMember.tag = genTag(member.userId);

            param.dealMembers.add(dealMember);
        }

        JCResult result = MtcEngine.getInstance().dealGroupMembers(param);
        if (!result.succ) {
            JCLog.error(TAG, "Group member processing failed");
            notifyDealMembers(result.cookie, false, REASON_CALL_FUNCTION_ERROR, true);
        } else {
            JCLog.info(TAG, "Group member processing operation number:%d", result.cookie);
        }
        return result.cookie;
    }

    @Override
    void addCallback(JCGroupCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    void removeCallback(JCGroupCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Results reported from here pass async false, while the immediate failure paths in the
     * request methods pass true.
     */
    @Override
    public void onNotify(JCNotify notify) {
        // 5: 群组通知
        if (notify.type != 5) return;

        JCLog.info(TAG, "onNotify name:%s", notify.groupNotify.type);

        JCNotify.Group group = notify.groupNotify;
        // 创建群成功
        if (group.type == 1) {
            // A newly created group is reported with GROUP_CHANGE_STATE_ADD.
            JCGroupItem groupItem = new JCGroupItem(group.createOk.groupId, group.createOk.name, GROUP_CHANGE_STATE_ADD);
            notifyCreateGroup(notify.cookie, true, REASON_NONE, groupItem, false);

        } else if (group.type == 2) { // 创建群失败
            notifyCreateGroup(notify.cookie, false, REASON_OTHER, null, false);

        } else if (group.type == 3) { // 拉取群列表成功
            List<JCGroupItem> groups = new ArrayList<>();
            for (JCNotify.Group.NotifyItem item : group.fetchGroupOk.groupItems) {
                // Each item's engine change type is translated, so unknown engine codes arrive as
                // GROUP_CHANGE_STATE_REMOVE.
                groups.add(new JCGroupItem(item.groupId, item.name, translateFromNotifyChangeType(item.changeType)));
            }
            notifyFetchGroups(notify.cookie, true, REASON_NONE, groups, group.fetchGroupOk.updateTime, group.fetchGroupOk.fullUpdate, false);

        } else if (group.type == 4) { // 拉取群列表失败
            notifyFetchGroups(notify.cookie, false, REASON_OTHER, null, 0, false, false);

        } else if (group.type == 6) { // 拉取群详情成功
            // The group itself is reported as GROUP_CHANGE_STATE_UPDATE; each member's user id is
            // recovered from its tag and is null when the tag is empty or not valid JSON.
            JCGroupItem groupItem = new JCGroupItem(group.fetchGroupInfoOk.groupId, group.fetchGroupInfoOk.name, GROUP_CHANGE_STATE_UPDATE);

            List<JCGroupMember> members = new ArrayList<>();
            for (JCNotify.Group.NotifyMember member : group.fetchGroupInfoOk.members) {
                JCGroupMember groupMember = new JCGroupMember(group.fetchGroupInfoOk.groupId, getUserIdFromTag(member.tag),
                        member.displayName, translateFromMtcMemberType(member.memberType), translateFromNotifyChangeType(member.changeType));
                groupMember.uid = member.uid;

                members.add(groupMember);
            }
            notifyFetchGroupInfo(notify.cookie, true, REASON_NONE, groupItem, members,
                    group.fetchGroupInfoOk.updateTime, group.fetchGroupInfoOk.fullUpdate, false);

        } else if (group.type == 7) { // 拉取群详情失败
            // Uses an empty name here, unlike the null name on the immediate failure path in
            // fetchGroupInfo.
            JCGroupItem groupItem = new JCGroupItem(group.fetchGroupInfoFail.groupId, "", GROUP_CHANGE_STATE_NONE);
            notifyFetchGroupInfo(notify.cookie, false, REASON_OTHER, groupItem, null, 0, false, false);

        } else if (group.type == 9) { // 离开群成功
            // The group id for leave results is looked up by cookie inside notifyLeave.
            notifyLeave(notify.cookie, true, REASON_NONE, false);

        } else if (group.type == 10) { // 离开群失败
            notifyLeave(notify.cookie, false, REASON_OTHER, false);

        } else if (group.type == 11) { // 解散群成功
            notifyDissolve(notify.cookie, true, REASON_NONE, group.dissolveOk.groupId, false);

        } else if (group.type == 12) { // 解散群失败
            notifyDissolve(notify.cookie, false, REASON_OTHER, group.dissolveFail.groupId, false);

        } else if (group.type == 5) { // 群列表变更
            // List and detail change notices carry no operation number; only the affected group id
            // is passed on for details.
            notifyGroupListChange(false);

        } else if (group.type == 8) { // 群详情变更
            notifyGroupInfoChange(group.groupInfoChange.groupId, false);

        } else if (group.type == 13) { // 处理群成员成功
            notifyDealMembers(notify.cookie, true, REASON_NONE, false);

        } else if (group.type == 14) { // 处理群成员失败
            notifyDealMembers(notify.cookie, false, REASON_OTHER, false);

        } else if (group.type == 15) { // 修改群属性成功
            notifyUpdateGroup(notify.cookie, true, REASON_NONE, group.changeGroupPropOk.groupId, false);

        } else if (group.type == 16) { // 修改群属性失败
            notifyUpdateGroup(notify.cookie, false, REASON_OTHER, group.changeGroupPropFail.groupId, false);

        }
    }

    /**
     * Each helper logs, then posts a task that calls one callback method on every registered
     * callback; the async flag is handed to the client thread's post unchanged.
     */
    private void notifyCreateGroup(final int operationId, final boolean result, final int reason, final JCGroupItem groupItem, final boolean async) {
        JCLog.info(TAG, "async:%b notifyCreateGroup", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "Create group Operation number: %d Result: %b Reason: %d", operationId, result, reason);
                for (JCGroupCallback callback : mCallbacks) {
                    callback.onCreateGroup(operationId, result, reason, groupItem);
                }
            }
        }, async);
    }

    private void notifyFetchGroups(final int operationId, final boolean result, final int reason, final List<JCGroupItem> items, final long updateTime, final boolean isFullUpdate, final boolean async) {
        JCLog.info(TAG, "async:%b notifyFetchGroups", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "Pull group list Operation number: %d Result: %b Reason: %d", operationId, result, reason);
                for (JCGroupCallback callback : mCallbacks) {
                    callback.onFetchGroups(operationId, result, reason, items, updateTime, isFullUpdate);
                }
            }
        }, async);
    }

    private void notifyFetchGroupInfo(final int operationId, final boolean result, final int reason, final JCGroupItem groupItem,
                                      final List<JCGroupMember> members, final long updateTime, final boolean isFullUpdate, final boolean async) {
        JCLog.info(TAG, "async:%b notifyFetchGroupInfo", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "Pull group details Operation number: %d Result: %b Reason: %d", operationId, result, reason);
                for (JCGroupCallback callback : mCallbacks) {
                    callback.onFetchGroupInfo(operationId, result, reason, groupItem, members, updateTime, isFullUpdate);
                }
            }
        }, async);
    }

    private void notifyLeave(final int operationId, final boolean result, final int reason, final boolean async) {
        // No callback is made when no group id is recorded for the cookie, for example a cookie
        // not issued by leave on this instance, or a second notification for a cookie whose entry
        // was already removed.
        final String groupId = mMapCookieAndGroupId.get(operationId);
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        mMapCookieAndGroupId.remove(operationId);
        JCLog.info(TAG, "async:%b notifyLeave", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "Leave Operation number: %d Result: %b Reason: %d Group id: %s", operationId, result, reason, groupId);
                for (JCGroupCallback callback : mCallbacks) {
                    callback.onLeave(operationId, result, reason, groupId);
                }
            }
        }, async);
    }

    private void notifyDissolve(final int operationId, final boolean result, final int reason, final String groupId, final boolean async) {
        JCLog.info(TAG, "async:%b notifyDissolve", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "Dissolution Operation number: %d Result: %b Reason: %d Group id: %s", operationId, result, reason, groupId);
                for (JCGroupCallback callback : mCallbacks) {
                    callback.onDissolve(operationId, result, reason, groupId);
                }
            }
        }, async);
    }

    private void notifyGroupListChange(final boolean async) {
        JCLog.info(TAG, "async:%b notifyGroupListChange", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "Group list has updates");
                for (JCGroupCallback callback : mCallbacks) {
                    callback.onGroupListChange();
                }
            }
        }, async);
    }

    private void notifyGroupInfoChange(final String groupId, final boolean async) {
        JCLog.info(TAG, "async:%b notifyGroupInfoChange", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "Group details updated");
                for (JCGroupCallback callback : mCallbacks) {
                    callback.onGroupInfoChange(groupId);
                }
            }
        }, async);
    }

    private void notifyDealMembers(final int operationId, final boolean result, final int reason, final boolean async) {
        JCLog.info(TAG, "async:%b notifyDealMembers", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "Group member processing Operation number: %d Result: %b Reason: %d", operationId, result, reason);
                for (JCGroupCallback callback : mCallbacks) {
                    callback.onDealMembers(operationId, result, reason);
                }
            }
        }, async);
    }

    private void notifyUpdateGroup(final int operationId, final boolean result, final int reason, final String groupId, final boolean async) {
        JCLog.info(TAG, "async:%b notifyUpdateGroup", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "Update group Operation number: %d Result: %b Reason: %d", operationId, result, reason);
                for (JCGroupCallback callback : mCallbacks) {
                    callback.onUpdateGroup(operationId, result, reason, groupId);
                }
            }
        }, async);
    }

    /**
     * Returns null for an empty tag or unparseable JSON, and an empty string when the key is
     * missing. Example: {"UserId":"u1"} gives "u1".
     */
    private String getUserIdFromTag(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            try {
                JSONObject jsonObject = new JSONObject(tag);
                return jsonObject.optString(USER_ID_KEY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Builds a one-key JSON object, so "u1" gives {"UserId":"u1"}; with org.json a null userId
     * removes the key and yields "{}".
     */
    private String genTag(String userId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(USER_ID_KEY, userId);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    // 转换为底层成员类型: 257 群主, 258 管理员, 其余 259
    private int translateToMtcMemberType(int memberType) {
        // For the three public member types this is the inverse of translateFromMtcMemberType.
        int result = 259;
        switch (memberType) {
            case GROUP_MEMBER_TYPE_OWNER: {
                result = 257;
                break;
            }
            case GROUP_MEMBER_TYPE_MANAGER: {
                result = 258;
                break;
            }
        }
        return result;
    }

    // 转换为底层成员处理类型: 新增 0, 修改 2, 其余 1
    private int translateToDealMemberType(int changeState) {
        // GROUP_CHANGE_STATE_NONE falls to the default too, so it requests a removal.
        int result = JCParam.GroupDealMember.DEAL_MEMBER_REMOVE;
        switch (changeState) {
            case GROUP_CHANGE_STATE_ADD: {
                result = JCParam.GroupDealMember.DEAL_MEMBER_ADD;
                break;
            }
            case GROUP_CHANGE_STATE_UPDATE: {
                result = JCParam.GroupDealMember.DEAL_MEMBER_UPDATE;
                break;
            }
        }
        return result;
    }

    // 底层变更类型: 0 新增, 2 修改, 其余视为删除
    private int translateFromNotifyChangeType(int changeType) {
        int result = GROUP_CHANGE_STATE_REMOVE;
        switch (changeType) {
            case 0: {
                result = GROUP_CHANGE_STATE_ADD;
                break;
            }
            case 2: {
                result = GROUP_CHANGE_STATE_UPDATE;
                break;
            }
        }
        return result;
    }

    // 底层成员类型: 257 群主, 258 管理员, 其余视为普通成员
    private int translateFromMtcMemberType(int memberType) {
        int result = GROUP_MEMBER_TYPE_MEMBER;
        switch (memberType) {
            case 257: {
                result = GROUP_MEMBER_TYPE_OWNER;
                break;
            }
            case 258: {
                result = GROUP_MEMBER_TYPE_MANAGER;
                break;
            }
        }
        return result;
    }

}
