package com.zenrimex.cloud;

/*JCClient回调*/
public abstract interface JCClientCallback {
    /**
     * 登录/注销事件回调
     * @param state 新状态
     * @param oldState 旧状态
     */
    abstract void onClientStateChange(@JCClient.ClientState int state,
                                      @JCClient.ClientState int oldState);

    /**
     * 注销通知
     * @param reason 注销原因
     */
    abstract void onLogout(@JCClient.ClientReason int reason);

    /**
     * 登录成功/失败通知
     * @param success 登录是否成功
     * @param reason 登录失败原因
     */
    abstract void onLogin(boolean success, @JCClient.ClientReason int reason);
}
