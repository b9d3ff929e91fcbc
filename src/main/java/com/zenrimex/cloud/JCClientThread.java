/*
 * Schedules client work: immediate or delayed posting, cancelling, and overloads whose async flag
 * can run a task inline instead.
 */
package com.zenrimex.cloud;

/**
 * 线程管理器
 */
public interface JCClientThread {

    void post(Runnable runnable);

    void postDelayed(Runnable runnable, long delay);

    void removeRunnable(Runnable runnable);

    void post(Runnable runnable,boolean async);

    void post(Runnable runnable, boolean async, long delay);
}
