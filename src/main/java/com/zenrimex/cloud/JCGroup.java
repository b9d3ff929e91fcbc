package com.zenrimex.cloud;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * 群组管理实例
 */

public abstract class JCGroup {

    /**
     * 失败原因
     * @hide
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Reason {
    }

    /**
     * 成功
     */
    public static final int REASON_NONE = 0;

    /**
     * 未登录
     */
    public static final int REASON_NOT_LOGIN = 1;

    /**
     * 调用SDK接口错误
     */
    public static final int REASON_CALL_FUNCTION_ERROR = 2;

    /**
     * 超时
     */
    public static final int REASON_TIME_OUT = 3;

    /**
     * 网络异常
     */
    public static final int REASON_NETWORK = 4;

    /**
     * 参数错误
     */
    public static final int REASON_PARAM_INVALID = 5;

    /**
     * 其他错误
     */
    public static final int REASON_OTHER = 100;

    /**
     * 成员类型
     * @hide
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MemberType {
    }

    /**
     * 群主
     */
    public static final int GROUP_MEMBER_TYPE_OWNER = 0;

    /**
     * 管理员
     *
     */
    public static final int GROUP_MEMBER_TYPE_MANAGER = 1;

    /**
     * 普通成员
     */
    public static final int GROUP_MEMBER_TYPE_MEMBER = 2;

    /**
     * 变更状态
     * @hide
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChangeState {
    }

    /**
     * 无变更
     */
    public static final int GROUP_CHANGE_STATE_NONE = 0;

    /**
     * 新增
     */
    public static final int GROUP_CHANGE_STATE_ADD = 1;

    /**
     * 修改
     */
    public static final int GROUP_CHANGE_STATE_UPDATE = 2;

    /**
     * 删除
     */
    public static final int GROUP_CHANGE_STATE_REMOVE = 3;

    /**
     * Holds the single shared instance; create() reuses it, and only the posted task in destroy()
     * clears it.
     */
    private static JCGroup sGroup;

    static final String TAG = JCGroup.class.getSimpleName();

    /**
     * 创建群组实例, 如果已经存在实例, 返回存在的实例
     *
     * @param client JCClient对象
     * @param callback 群组事件回调
     */
    public static JCGroup create(final JCClient client, final JCGroupCallback callback) {
        // A second create() returns the existing instance and ignores the new client and callback,
        // so that callback is never registered.
        if (sGroup != null) return sGroup;
        sGroup = new JCGroupImpl(client, callback);
        return sGroup;
    }

    /**
     * 释放群组实例
     */
    public static void destroy() {
        // sGroup is cleared at once, so a create() in between makes a new instance; the teardown
        // of the old one runs as a task on the client thread.
        final JCGroup group = sGroup;
        sGroup = null;
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The null check makes repeated destroy() calls harmless: only the first queued
                // task releases the object.
                if (group != null) {
                    group.destroyObj();
                }
            }
        });
    }

    /**
     * 增加群组回调
     * @hide
     */
    abstract void addCallback(JCGroupCallback callback);

    /**
     * 移除群组回调, 不在则无效
     * @hide
     */
    abstract void removeCallback(JCGroupCallback callback);

    /**
     * 释放JCGroup
     * @hide
     */
    protected abstract void destroyObj();

    /**
     * 拉取群组列表, 监听JCGroupCallback.onFetchGroups
     *
     * @param updateTime 数据版本
     * @return 操作号
     */
    public abstract int fetchGroups(long updateTime);

    /**
     * 拉取群组信息, 监听JCGroupCallback.onFetchGroupInfo
     *
     * @param groupId 群组ID
     * @param updateTime 数据版本
     * @return 操作号
     */
    public abstract int fetchGroupInfo(String groupId, long updateTime);

    /**
     * 创建群组, 监听JCGroupCallback.onCreateGroup
     *
     * @param members 群组成员集合
     * @param groupName 群组名称
     * @return 操作号
     */
    public abstract int createGroup(List<JCGroupMember> members, String groupName);

    /**
     * 更新群组信息, 监听JCGroupCallback.onUpdateGroup
     *
     * @param groupItem 群组信息
     * @return 操作号
     */
    public abstract int updateGroup(JCGroupItem groupItem);

    /**
     * 解散群组, 监听JCGroupCallback.onDissolve
     *
     * @param groupId 群组ID
     * @return 操作号
     */
    public abstract int dissolve(String groupId);

    /**
     * 离开群组, 监听JCGroupCallback.onLeave
     *
     * @param groupId 群组ID
     * @return 操作号
     */
    public abstract int leave(String groupId);

    /**
     * 更新自己的信息, 监听JCGroupCallback.onDealMembers
     *
     * @return 操作号
     */
    public abstract int updateSelfInfo(JCGroupMember member);

    /**
     * 更新成员信息, 监听JCGroupCallback.onDealMembers
     *
     * @param groupId 群组ID
     * @param members 成员集合
     * @return 操作号
     */
    public abstract int dealMembers(String groupId, List<JCGroupMember> members);

}
