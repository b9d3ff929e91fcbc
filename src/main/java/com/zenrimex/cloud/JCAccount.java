package com.zenrimex.cloud;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Abstract facade over the account service; one shared instance is handed out by create and
 * released by destroy.
 */
public abstract class JCAccount {

    static final String TAG = JCAccount.class.getSimpleName();

    //查询结果状态
    public static final int ACCOUNT_USER_STATUS_ERR = -1;//网络错误
    public static final int ACCOUNT_USER_STATUS_NOT_FOUND = 0;//用户不存在
    public static final int ACCOUNT_USER_STATUS_OFFLINE = 1;//不接受任何推送，终端无法呼叫
    public static final int ACCOUNT_USER_STATUS_PUSH = 2;//接受推送，被呼叫时会收到APNs或者GCM推送
    public static final int ACCOUNT_USER_STATUS_ONLINE = 3;//连接状态，被呼叫时可以正常接听电话

    @Retention(RetentionPolicy.SOURCE)
    public @interface UserStatus {}

    private static JCAccount sAccount = null;

    /**
     * Returns the existing instance if one exists, so a later callback is ignored; it is not added
     * to the list. Not synchronized.
     */
    public static JCAccount create(JCAccountCallback cb) {
        if (sAccount != null) {
            return sAccount;
        }
        sAccount = new JCAccountImpl(cb);
        return sAccount;
    }

    /**
     * The instance is cleared at once, so a later create makes a new one; its teardown runs on the
     * client thread, after callbacks already queued there.
     */
    public static void destroy() {
        final JCAccount account = sAccount;
        sAccount = null;
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    account.destroyObj();
                }
            }
        });
    }

    protected abstract void destroyObj();

    /**
     * 查询用户在线状态
     * @param userIdList 查询用户列表
     * @return 操作号
     */
    public abstract int queryUserStatus(List<String> userIdList);

    protected abstract void addCallback(JCAccountCallback cb);

    protected abstract void removeCallback(JCAccountCallback cb);
}
