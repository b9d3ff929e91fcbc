/*
 * Declares the file storage API: direction, item state and failure reason codes, size and expiry
 * limits, and a process-wide instance made by create and torn down by destroy. create returns the
 * stored instance whenever one exists and then ignores its client and callback. destroy clears the
 * field at once and posts destroyObj to the client thread. Subclasses supply upload, download,
 * cancel and callback registration.
 */
package com.zenrimex.cloud;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class JCStorage {

    public static final int DIRECTION_UPLOAD = 0;
    public static final int DIRECTION_DOWNLOAD = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ItemDirection {}

    /**
     * cancelFile depends on this order: any state above TRANSFERRING (OK, FAIL, CANCEL) counts as
     * finished.
     */
    public static final int ITEM_STATE_INIT = 0;
    public static final int ITEM_STATE_TRANSFERRING = 1;
    public static final int ITEM_STATE_OK = 2;
    public static final int ITEM_STATE_FAIL = 3;
    public static final int ITEM_STATE_CANCEL = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ItemState {}

    public static final int REASON_NONE = 0;
    public static final int REASON_NOT_LOGIN = 1;
    public static final int REASON_TIMEOUT = 2;
    public static final int REASON_NETWORK = 3;
    public static final int REASON_TOOLARGE = 4;
    public static final int REASON_EXPIRE = 5;
    public static final int REASON_OTHER = 100;

    @Retention(RetentionPolicy.SOURCE)
    public @interface StorageReason {}

    private static JCStorage sStorage;

    public static JCStorage create(JCClient client, JCStorageCallback callback) {
        if (sStorage != null) return sStorage;
        sStorage = new JCStorageImpl(client, callback);
        return sStorage;
    }

    public static void destroy() {
        // sStorage is cleared at once, so a later create makes a new instance. The teardown is
        // posted to the client thread, where the null check runs too, so calling destroy twice is
        // harmless.
        final JCStorage storage = sStorage;
        sStorage = null;
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (storage == null) return;
                storage.destroyObj();
            }
        });
    }

    protected abstract void addCallback(JCStorageCallback callback);

    protected abstract void removeCallback(JCStorageCallback callback);

    protected abstract void destroyObj();

    public abstract JCStorageItem uploadFile(String path);

    /**
     * 104857600 bytes; uploadFile rejects a file only when its size is strictly greater, so a file
     * of exactly this size passes.
     */
    static final int MAX_FILE_SIZE =  100 * 1024 * 1024; //100M
    /**
     * 604800 seconds, sent as expireTime on every upload.
     */
    static final int FILE_EXIPIRE = 7 * 24 * 3600;//7天

    public abstract JCStorageItem downloadFile(String uri, String path);

    public abstract boolean cancelFile(JCStorageItem item);

}
