/*
 * Holds one user's id and mapped status from a status query.
 */
package com.zenrimex.cloud;

public class JCAccountItem {

    static final String TAG = JCAccountItem.class.getSimpleName();

    public String userId;
    @JCAccount.UserStatus public int status;
}
