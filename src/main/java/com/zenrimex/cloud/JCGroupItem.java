/*
 * Holder for one group's id, name and JCGroup.ChangeState; every field is public and can be
 * reassigned.
 */
package com.zenrimex.cloud;

/**
 * 群组信息
 */
public class JCGroupItem {
    public String groupId;
    public String name;
    @JCGroup.ChangeState
    public int changeState;

    public JCGroupItem(String groupId, String name, @JCGroup.ChangeState int changeState) {
        this.groupId = groupId;
        this.name = name;
        this.changeState = changeState;
    }
}
