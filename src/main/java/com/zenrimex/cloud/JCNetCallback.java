package com.zenrimex.cloud;

/**
 * Network change callback; types as in JCNet: 0 no network, 1 wifi, 2 mobile, 3 ethernet.
 */
public interface JCNetCallback {
    /**
     * Called only when the type differs from the last one read.
     */
    void onNetChange(int newNetType, int oldNetType);
}
