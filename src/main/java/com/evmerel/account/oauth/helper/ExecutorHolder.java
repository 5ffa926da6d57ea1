/*
 * Gives every caller the same cached thread pool, created on the first call while holding the
 * class lock; the pool grows threads on demand and reuses idle ones.
 */
package com.evmerel.account.oauth.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorHolder {
    private static ExecutorService executor;

    private ExecutorHolder() {
    }

    public static ExecutorService getExecutor() {
        synchronized (ExecutorHolder.class) {
            if (executor == null) {
                synchronized (ExecutorHolder.class) {
                    executor = Executors.newCachedThreadPool();
                }
            }
            return executor;
        }
    }
}
