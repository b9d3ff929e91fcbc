package com.zenrimex.cloud;

/**
 * Snapshot of one transfer. JCStorageImpl updates its fields in place, so the same object reflects
 * later progress.
 */
public class JCStorageItem {
    int sessId;
    String fileId;
    String uri;
    String path;
    int direction;
    int state;
    int reason;
    int progress;
    int cookie;
    int fileSize;

    /**
     * file identify
     * @return file id
     */
    public String getFileId() {
        return fileId;
    }

    /**
     * file uri
     * @return uri
     */
    public String getUri() {
        return uri;
    }

    /**
     * file local path
     * @return local path
     */
    public String getPath() {
        return path;
    }

    /**
     * get item direction
     * reference {@link JCStorage#DIRECTION_UPLOAD}
     * reference {@link JCStorage#DIRECTION_DOWNLOAD}
     * @return direction
     */
    @JCStorage.ItemDirection
    public int getDirection() {
        return direction;
    }

    /**
     * get item state
     * reference {@link JCStorage#ITEM_STATE_INIT}
     * reference {@link JCStorage#ITEM_STATE_OK}
     * reference {@link JCStorage#ITEM_STATE_FAIL}
     * reference {@link JCStorage#ITEM_STATE_TRANSFERRING}
     * @return state
     */
    @JCStorage.ItemState
    public int getState() {
        return state;
    }


    /**
     * get item reason
     * @return reason
     */
    @JCStorage.StorageReason
    public int getReason() {
        return reason;
    }

    /**
     * transferring progress
     * @return progress
     */
    public int getProgress() {
        return progress;
    }

    /**
     * only upload
     * @return file size
     */
    public int getFileSize() {
        return fileSize;
    }
}
