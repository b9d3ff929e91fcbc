/*
 * Implements push registration: each add method first checks that the client state is
 * STATE_LOGINED, then wraps the data in a JCParam.Push and returns the succ flag of
 * MtcEngine.addPushInfo. A null client is refused at construction, and destroyObj drops the
 * reference.
 */
package com.zenrimex.cloud;

class JCPushImpl extends JCPush {
    static final String TAG = JCPushImpl.class.getSimpleName();
    private JCClient mClient;

    JCPushImpl(JCClient client) {
        if (client == null) {
            throw  new RuntimeException("JCPush client cannot be null!");
        }

        mClient = client;
    }

    @Override
    public void destroyObj() {
        // JCPush.destroy posts this call to the client thread after it has already cleared the
        // singleton.
        mClient = null;
    }

    @Override
    public boolean addPushInfo(JCPushTemplate template) {
        // 3: logged in
        if (mClient.getState() != JCClient.STATE_LOGINED) {
            JCLog.error(TAG, "JCClient not login");
            return false;
        }


        JCParam.Push pushParam = new JCParam.Push();
        // getData() supplies the same payload addPushTemplate takes as a string, so both methods
        // send one request type.
        pushParam.data = template.getData();
        return MtcEngine.getInstance().addPushInfo(pushParam).succ;
    }

    @Override
    public boolean addPushTemplate(String data) {
        // 3: logged in
        if (mClient.getState() != JCClient.STATE_LOGINED) {
            JCLog.error(TAG, "JClient noe login");
            return false;
        }
        JCParam.Push pushParam = new JCParam.Push();
        pushParam.data = data;
        return MtcEngine.getInstance().addPushInfo(pushParam).succ;
    }
}
