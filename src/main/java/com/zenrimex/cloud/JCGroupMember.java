/*
 * Holder for one group member, keyed by group and user id, with display name, JCGroup.MemberType
 * and JCGroup.ChangeState; every field is public.
 */
package com.zenrimex.cloud;

/**
 * 群组成员信息
 */
public class JCGroupMember {
    public String groupId;
    public String userId;
    /**
     * Server-side id, filled in members fetched from the server.
     */
    public String uid;
    public String displayName;
    @JCGroup.MemberType
    public int memberType;
    @JCGroup.ChangeState
    public int changeState;

    /**
     * uid is not a parameter here, so it stays null until assigned afterwards.
     */
    public JCGroupMember(String groupId, String userId, String displayName,
                         @JCGroup.MemberType int memberType, @JCGroup.ChangeState int changeState) {
        this.groupId = groupId;
        this.userId = userId;
        this.displayName = displayName;
        this.memberType = memberType;
        this.changeState = changeState;
    }
}
