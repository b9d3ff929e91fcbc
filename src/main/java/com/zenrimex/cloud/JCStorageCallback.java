package com.zenrimex.cloud;

/**
 * File transfer callback: progress and state updates, then the final result.
 */
public interface JCStorageCallback {
    /**
     * Can fire many times while a transfer runs, before onFileResult.
     */
    void onFileUpdate(JCStorageItem item);
    void onFileResult(JCStorageItem item);
}
