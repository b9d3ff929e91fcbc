package com.zenrimex.cloud;

/**
 * Abstract whiteboard facade: turns doodle actions into strings for sending and back. A single
 * shared instance is managed through create and destroy.
 */
public abstract class JCDoodle {

    private static JCDoodle sDoodle = null;

    /**
     * Returns the existing instance if one exists, ignoring the new callback.
     */
    public static JCDoodle create(JCDoodleCallback callback) {
        if (sDoodle != null) {
            return sDoodle;
        }
        // Each instance gets its own DoodleEngine, so handles start over after destroy and create.
        sDoodle = new JCDoodleImpl(callback, new DoodleEngine());
        return sDoodle;
    }

    /**
     * The instance is cleared at once, so a later create makes a new one; its teardown is posted
     * to the client thread so it runs in order with other queued work there.
     */
    public static void destroy() {
        // Captured before clearing, so the posted task tears down this instance and never one a
        // later create makes.
        final JCDoodle doodle = sDoodle;
        sDoodle = null;
        // Posted even when there was no instance; the task then does nothing.
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (doodle != null) {
                    doodle.destroyObj();
                }
            }
        });
    }

    /**
     * Runs on the client thread, after destroy has already cleared the shared instance.
     */
    protected abstract void destroyObj();

    /**
     * 绑定交互者, 解析出的操作会回调给它
     */
    public abstract void bindDoodleInteractor(JCDoodleInteractor interactor);

    /**
     * 生成白板操作, 回调JCDoodleCallback.onDoodleActionGenerated
     */
    public abstract void generateDoodleAction(JCDoodleAction action);

    /**
     * 白板操作转为字符串
     */
    public abstract String stringFromDoodleAction(JCDoodleAction action);

    /**
     * 字符串转为白板操作, 并回调给交互者; 解析失败返回null
     */
    public abstract JCDoodleAction doodleActionFromString(String msg);
}
