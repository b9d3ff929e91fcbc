/*
 * Process-wide scheduler backed by one Handler on the main Looper, created lazily through the
 * holder-class idiom on the first getInstance call.
 */
package com.zenrimex.cloud;

import android.os.Handler;
import android.os.Looper;

/**
 * 所有任务都在主线程执行
 */
class JCClientThreadImpl implements JCClientThread {

    private Handler mHandler;

    private JCClientThreadImpl() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    private static final class MainThreadHolder {
        private static final JCClientThread INSTANCE = new JCClientThreadImpl();
    }

    public static JCClientThread getInstance() {
        return MainThreadHolder.INSTANCE;
    }

    @Override
    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    @Override
    public void postDelayed(Runnable runnable, long delay) {
        mHandler.postDelayed(runnable, delay);
    }

    @Override
    public void removeRunnable(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

    @Override
    public void post(Runnable runnable, boolean async) {
        // With async false the task runs at once on the calling thread, whichever thread that is;
        // only async true goes through the main-thread Handler.
        if (async) {
            mHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void post(Runnable runnable, boolean async, long delay) {
        // The delay applies only when async is true; an inline run ignores it.
        if (async) {
            mHandler.postDelayed(runnable, delay);
        } else {
            runnable.run();
        }
    }
}
