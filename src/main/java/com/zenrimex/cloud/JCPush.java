package com.zenrimex.cloud;

/**
 * Process-wide singleton; create hands back the existing instance if there is one.
 */
public abstract class JCPush {
    private static JCPush sPush;

    public static JCPush create(JCClient client) {
        // Later calls ignore their client argument and return the first instance.
        if (sPush != null) return sPush;
        return sPush = new JCPushImpl(client);
    }

    public static void destroy() {
        if (sPush == null) return;
        // Teardown is posted to the client thread, so sPush stays non-null until that task runs. A
        // create call made before then returns the instance that is about to be destroyed.
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                sPush.destroyObj();
                sPush = null;
            }
        });
    }

    protected abstract void destroyObj();

    public abstract boolean addPushTemplate(String data);
    public abstract boolean addPushInfo(JCPushTemplate template);
}
