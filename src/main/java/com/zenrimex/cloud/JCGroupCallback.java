/*
 * Listener for group operations. Each operation's result carries its operation id, a success flag
 * and a JCGroup.Reason. onGroupListChange and onGroupInfoChange report changes that no operation
 * started. Fetch results also carry updateTime and fullUpdate next to the lists they return.
 */
package com.zenrimex.cloud;

import java.util.List;

/**
 * 群组事件回调; operationId 为发起操作时返回的操作号
 */
public interface JCGroupCallback {
    void onCreateGroup(int operationId, boolean result, @JCGroup.Reason int reason, JCGroupItem groupItem);
    void onFetchGroups(int operationId, boolean result, @JCGroup.Reason int reason, List<JCGroupItem> groups,
                       long updateTime, boolean fullUpdate);
    void onFetchGroupInfo(int operationId, boolean result, @JCGroup.Reason int reason, JCGroupItem groupItem,
                          List<JCGroupMember> members, long updateTime, boolean fullUpdate);
    void onLeave(int operationId, boolean result, @JCGroup.Reason int reason, String groupId);
    void onDissolve(int operationId, boolean result, @JCGroup.Reason int reason, String groupId);
    void onGroupListChange();
    void onGroupInfoChange(String groupId);
    /**
     * 成员变更及更新自己信息的结果
     */
    void onDealMembers(int operationId, boolean result, @JCGroup.Reason int reason);
    void onUpdateGroup(int operationId, boolean result, @JCGroup.Reason int reason, String groupId);
}
