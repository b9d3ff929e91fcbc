package com.zenrimex.cloud;

/**
 * Process-wide singleton; create hands back the existing instance if there is one.
 */
public abstract class JCPush {
    private static JCPush sPush;

    public static JCPush create(JCClient client) {
        // Later calls ignore their client argument and return the existing instance.
        if (sPush != null) return sPush;
        return sPush = new JCPushImpl(client);
    }

    public static void destroy() {
        if (sPush == null) return;
        // sPush is cleared at once, so a create call made before the posted teardown runs gets a
        // new instance, and a second destroy returns above.
        final JCPush push = sPush;
        sPush = null;
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                push.destroyObj();
            }
        });
    }

    protected abstract void destroyObj();

    public abstract boolean addPushTemplate(String data);
    public abstract boolean addPushInfo(JCPushTemplate template);
}
