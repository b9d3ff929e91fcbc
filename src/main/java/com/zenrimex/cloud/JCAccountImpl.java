/*
 * Implements the user status query. queryUserStatus passes the user list to the engine and returns
 * the engine's operation number. Results come back through onNotify, which turns engine items into
 * JCAccountItem values. Both paths end in notifyQueryUserStatus, which posts one task to the
 * client thread that calls each registered callback. The instance registers as an engine listener
 * when built and unregisters in destroyObj, which also drops its callbacks.
 */
package com.zenrimex.cloud;

import java.util.ArrayList;
import java.util.List;

public class JCAccountImpl extends JCAccount implements MtcEngine.MtcNotifyListener {

    /**
     * Kept in insertion order. add does not check for duplicates, so a callback added twice is
     * called twice, and remove drops only its first occurrence.
     */
    private List<JCAccountCallback> mCallbacks = new ArrayList<>();

    /**
     * Throws on a null callback before registering with the engine, so a failed construction
     * leaves no listener behind.
     */
    JCAccountImpl(JCAccountCallback cb) {
        if (cb == null) {
            throw new RuntimeException("JCAccountCallback cannot be null!");
        }
        mCallbacks.add(cb);
        MtcEngine.getInstance().addMtcNotifyListener(this);
    }

    @Override
    protected void destroyObj() {
        mCallbacks.clear();
        MtcEngine.getInstance().removeMtcNotifyListener(this);
    }

    @Override
    public int queryUserStatus(final List<String> userIdList) {
        final JCParam.QueryUserStatus queryUserStatusParam = new JCParam.QueryUserStatus();
        queryUserStatusParam.userIdList = userIdList;
        final JCResult ret = MtcEngine.getInstance().queryUserStatus(queryUserStatusParam);

        // A failed call still returns its cookie and posts a failure result with a null list, so
        // callers get a result for every operation number either way.
        if (ret.succ) {
            JCLog.info(TAG, "Query user status, operation number:%d", ret.cookie);
        } else {
            JCLog.error(TAG, "Query user status failed, operation number:%d", ret.cookie);
            notifyQueryUserStatus(ret.cookie, false, null, true);
        }
        return ret.cookie;
    }

    @Override
    protected void addCallback(JCAccountCallback cb) {
        mCallbacks.add(cb);
    }

    @Override
    protected void removeCallback(JCAccountCallback cb) {
        mCallbacks.remove(cb);
    }

    @Override
    public void onNotify(JCNotify notify) {
        // Only notify type 6 is handled. Within it, account type 1 carries per-user results and
        // type 2 reports failure with no list; any other type is ignored.
        switch (notify.type) {
            case 6: {
                final JCNotify.Account account = notify.accountNotify;
                switch (account.type) {
                    case 1: {
                        List<JCAccountItem> resultList = new ArrayList<>();
                        // Each engine item is mapped one to one; for example, userId u1 with
                        // engine status 3 becomes an item with ACCOUNT_USER_STATUS_ONLINE.
                        for (JCNotify.Account.QueryUserStatusItem item : account.queryUserStatus.resultList) {
                            JCAccountItem newItem = new JCAccountItem();
                            newItem.userId = item.userId;
                            newItem.status = translateFromMtcStatus(item.status);
                            resultList.add(newItem);
                        }
                        notifyQueryUserStatus(notify.cookie, true, resultList, false);
                        break;
                    }
                    case 2: {
                        notifyQueryUserStatus(notify.cookie, false, null, false);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Callbacks always run on the client thread. The async flag is forwarded to the thread helper
     * and logged.
     */
    private void notifyQueryUserStatus(final int operationId, final boolean isSuccess, final List<JCAccountItem> results, boolean async) {
        JCLog.info(TAG, "async:%b notifyQueryUserStatus", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "notifyQueryUserStatus, operationId:%d queryResult:%b", operationId, isSuccess);
                // mCallbacks is read when the task runs, not when it is posted, so a task still
                // queued after destroyObj clears the list calls nothing.
                for (JCAccountCallback cb : mCallbacks) {
                    cb.onQueryUserStatusResult(operationId, isSuccess, results);
                }
            }
        }, async);
    }

    /**
     * Engine codes 0 to 3 map to the constants with the same value; anything else, such as 7,
     * becomes ACCOUNT_USER_STATUS_ERR (-1).
     */
    private int translateFromMtcStatus(int status) {
        switch (status) {
            case 0:
                return ACCOUNT_USER_STATUS_NOT_FOUND;
            case 1:
                return ACCOUNT_USER_STATUS_OFFLINE;
            case 2:
                return ACCOUNT_USER_STATUS_PUSH;
            case 3:
                return ACCOUNT_USER_STATUS_ONLINE;
            default:
                return ACCOUNT_USER_STATUS_ERR;
        }
    }
}
