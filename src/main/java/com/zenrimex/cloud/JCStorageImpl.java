/*
 * Implements file storage by turning upload, download and cancel calls into JCParam.FileDeal
 * requests on MtcEngine, then keeping each accepted transfer in a map keyed by the cookie the
 * engine returns. Engine notifications of type 4 look the item up by that cookie, update its
 * state, progress, uri or size, and report to every registered callback through the client thread;
 * finished and failed items, and those whose cancel succeeds, leave the map. The constructor
 * registers with both the client and the engine, and destroyObj removes both registrations and
 * clears the callbacks.
 */
package com.zenrimex.cloud;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class JCStorageImpl extends JCStorage implements JCClientCallback, MtcEngine.MtcNotifyListener {
    static final String TAG = JCStorageImpl.class.getSimpleName();

    private JCClient mClient;

    /**
     * Starts with the constructor's callback; notification runnables iterate it on the client
     * thread.
     */
    private List<JCStorageCallback> mCallbacks = new ArrayList<JCStorageCallback>();

    /**
     * Holds only transfers the engine accepted; an item whose request failed goes back to the
     * caller but is never stored, so no notification reaches it.
     */
    private SparseArray<JCStorageItem> mItems = new SparseArray<JCStorageItem>();

    JCStorageImpl(JCClient client, JCStorageCallback callback) {
        // The callback is required because it becomes the first entry in mCallbacks.
        if (callback == null) {
            throw  new RuntimeException("JCStorage callback cannot be null!");
        }

        mCallbacks.add(callback);

        mClient = client;
        mClient.addCallback(this);

        // From here onNotify receives engine notifications until destroyObj removes this listener.
        MtcEngine.getInstance().addMtcNotifyListener(this);
    }

    @Override
    protected void destroyObj() {
        // A notification runnable that runs after this finds an empty list and reports to nobody.
        mCallbacks.clear();
        mClient.removeCallback(this);
        MtcEngine.getInstance().removeMtcNotifyListener(this);

        mClient = null;
    }

    /**
     * Client events need no handling here; each request instead reads mClient.getState() when it
     * is made.
     */
    @Override
    public void onClientStateChange(int state, int oldState) {
    }

    @Override
    public void onLogin(boolean succ, int reason) {
    }

    @Override
    public void onLogout(int reason) {
    }

    @Override
    public JCStorageItem uploadFile(String path) {
        // 3: logged in
        if (mClient.getState() != JCClient.STATE_LOGINED) {
            JCLog.error(TAG, "uploadFile not login");
            return null;
        }

        // Login, existence and size are checked in that order, and each failure returns null
        // without notifying, whereas a request the engine refuses still yields an item in
        // ITEM_STATE_FAIL.
        if (!JCUtils.isFileExist(path)) {
            JCLog.error(TAG, "uploadFile file does not exist");
            return null;
        }

        if (JCUtils.getFileSize(path) > MAX_FILE_SIZE) {
            JCLog.error(TAG, "uploadFile File size exceeds limit");
            return null;
        }

        JCStorageItem item = new JCStorageItem();
        // The id is a random UUID made here, so every item gets one even when the engine rejects
        // the request.
        item.fileId = UUID.randomUUID().toString();
        item.direction = DIRECTION_UPLOAD;
        item.path = path;

        JCParam.FileDeal param = new JCParam.FileDeal();
        param.type = JCParam.FileDeal.UPLOAD;
        param.path = path;
        param.expireTime = FILE_EXIPIRE;

        JCResult result = MtcEngine.getInstance().dealFile(param);
        if (result.succ) {
            JCLog.info(TAG, "uploadFile");
            item.state = ITEM_STATE_TRANSFERRING;
            // longValue is the session id that cancelFile later sends, narrowed to int.
            item.sessId = (int)result.longValue;
            item.cookie = result.cookie;
            // onNotify finds this item again by notify.cookie.
            mItems.put(result.cookie, item);
        } else {
            item.state = ITEM_STATE_FAIL;
        }

        // Listeners learn of the new item, TRANSFERRING or FAIL, with async set to true, whereas
        // onNotify passes false.
        notifyFileUpdate(item, true);
        return item;
    }

    @Override
    public JCStorageItem downloadFile(String uri, String path) {
        // 3: logged in
        if (mClient.getState() != JCClient.STATE_LOGINED) {
            JCLog.error(TAG, "uploadFile not login");
            return null;
        }

        // Unlike upload, no file or size check runs and expireTime stays 0.
        JCStorageItem item = new JCStorageItem();
        item.fileId = UUID.randomUUID().toString();
        item.direction = DIRECTION_DOWNLOAD;
        item.uri = uri;
        item.path = path;

        JCParam.FileDeal param = new JCParam.FileDeal();
        param.type = JCParam.FileDeal.DOWNLOAD;
        param.uri = uri;
        param.path = path;

        JCResult result = MtcEngine.getInstance().dealFile(param);
        if (result.succ) {
            JCLog.info(TAG, "downloadFile");
            item.state = ITEM_STATE_TRANSFERRING;
            item.sessId = (int)result.longValue;
            item.cookie = result.cookie;
            mItems.put(result.cookie, item);
        } else {
            item.state = ITEM_STATE_FAIL;
        }

        notifyFileUpdate(item, true);
        return item;
    }

    @Override
    public boolean cancelFile(JCStorageItem item) {
        // States are ordered, so this catches OK (2), FAIL (3) and CANCEL (4); such an item is
        // removed from mItems by its cookie and false is returned.
        if (item.state > ITEM_STATE_TRANSFERRING) {
            JCLog.error(TAG, "File cannot be cancelled");
            removeFileItem(item.cookie);
            return false;
        }

        JCParam.FileDeal param = new JCParam.FileDeal();
        param.type = JCParam.FileDeal.CANCEL;
        // Only sessId identifies the transfer to the engine.
        param.sessId = item.sessId;

        JCResult result = MtcEngine.getInstance().dealFile(param);
        if (result.succ) {
            JCLog.info(TAG, "File canceled successfully");
            // A cancelled item leaves mItems, so a later notification for its cookie is ignored.
            item.state = ITEM_STATE_CANCEL;

            // Listeners see the CANCEL state through onFileUpdate; onFileResult comes only from
            // engine notifications.
            notifyFileUpdate(item, true);
            removeFileItem(item.cookie);
            return true;
        }

        // On failure the item keeps its state and stays in mItems, so later notifications still
        // update it.
        JCLog.info(TAG, "File cancellation failed");
        return false;
    }

    @Override
    public void onNotify(JCNotify notify) {
        // Only notification type 4 is handled; any other type leaves the switch with no effect.
        switch (notify.type) {
            // storage notification
            case 4:
            {
                switch (notify.storageNotify.type) {
                    // 2: upload finished, 4: download finished
                    case 2:
                    case 4:
                    {
                        // A null lookup means the cookie is unknown or already removed, for
                        // example after a cancel, and the notification is then ignored.
                        JCStorageItem item = getStorageItem(notify.cookie);
                        if (item != null) {
                            item.state = ITEM_STATE_OK;
                            // Only subtype 2 reads sendOk for the stored uri and file size; a
                            // finished download keeps the uri it started with.
                            if (notify.storageNotify.type == 2) {
                                item.uri = notify.storageNotify.sendOk.uri;
                                item.fileSize = notify.storageNotify.sendOk.fileSize;
                            }
                            // The result goes out with async false and the item is removed right
                            // after, so a later notification with the same cookie finds nothing.
                            notifyFileResult(item, false);
                            removeFileItem(notify.cookie);
                        }

                        break;
                    }

                    // transfer failed
                    case 3:
                    case 5:
                    {
                        JCStorageItem item = getStorageItem(notify.cookie);
                        if (item != null) {
                            // reason is never set, so getReason still returns 0 (REASON_NONE) for
                            // a failure reported here.
                            item.state = ITEM_STATE_FAIL;

                            notifyFileResult(item, false);
                            removeFileItem(notify.cookie);
                        }

                        break;
                    }
                    // transfer progress
                    case 1:
                    {
                        JCStorageItem item = getStorageItem(notify.cookie);
                        if (item != null) {
                            item.state = ITEM_STATE_TRANSFERRING;
                            // The engine's progress value is copied without any range check.
                            item.progress = notify.storageNotify.storageProgress.progress;

                            notifyFileUpdate(item, false);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    private void notifyFileUpdate(final JCStorageItem item, boolean async) {
        JCLog.info(TAG, "async:%b notifyFileUpdate", async);
        // The runnable reads mCallbacks when it runs, not when posted, so callbacks added or
        // removed in between are included or skipped.
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "File status update");
                for (JCStorageCallback callback : mCallbacks) {
                    callback.onFileUpdate(item);
                }
            }
        }, async);
    }

    private void notifyFileResult(final JCStorageItem item, boolean async) {
        JCLog.info(TAG, "async:%b notifyFileResult", async);
        JCClientThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JCLog.info(TAG, "File transfer result update");

                for (JCStorageCallback callback : mCallbacks) {
                    callback.onFileResult(item);
                }
            }
        }, async);
    }

    private JCStorageItem getStorageItem(int cookie) {
        // SparseArray.get returns null for a missing key, which the callers treat as an unknown
        // transfer.
        JCStorageItem item =  mItems.get(cookie);
        if (item == null) {
            JCLog.error(TAG, "The file transfer was not found");
        }

        return item;
    }

    private void removeFileItem(int cookie) {
        // Removing a key that is absent changes nothing, so a second removal is harmless.
        mItems.remove(cookie);
    }

    @Override
    protected void addCallback(JCStorageCallback callback) {
        // Duplicates are not filtered, so a callback added twice hears each event twice;
        // List.remove drops only the first occurrence.
        mCallbacks.add(callback);
    }

    @Override
    protected void removeCallback(JCStorageCallback callback) {
        mCallbacks.remove(callback);
    }
}
