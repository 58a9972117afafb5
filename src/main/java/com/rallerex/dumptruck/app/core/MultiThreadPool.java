/*
 * Lazily builds one ThreadPoolExecutor per ThreadPoolType and returns that same executor on later
 * calls. Each pool is sized from its enum entry's core size, maximum size and keep-alive in
 * milliseconds, and has all core threads started when it is created. The pools live in a static
 * map guarded by the class lock.
 */
package com.rallerex.dumptruck.app.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MultiThreadPool extends ThreadPoolExecutor {

    /**
     * With the unbounded LinkedBlockingQueue used below, a pool adds threads beyond its core size
     * only when the queue is full, which never happens. So FAST runs at most 5 tasks at once,
     * LOCAL runs 3, and SLOW, with core 0, runs queued tasks on one thread at a time.
     */
    public enum ThreadPoolType {
        FAST_NETWORK_OPERATION(5, 10, 1000),
        SLOW_NETWORK_OPERATION(0, 5, 1000),
        LOCAL_OPERATION(3, 5, 1000);

        private int mMinPoolSize, mMaxPoolSize;
        private long mPoolThreadKeepAliveMs;

        ThreadPoolType(int minPoolSize, int maxPoolSize, long poolThreadKeepAliveMs) {
            mMinPoolSize = minPoolSize;
            mMaxPoolSize = maxPoolSize;
            mPoolThreadKeepAliveMs = poolThreadKeepAliveMs;
        }

        public int getmMinPoolSize() {
            return mMinPoolSize;
        }

        public int getmMaxPoolSize() {
            return mMaxPoolSize;
        }

        public long getmPoolThreadKeepAliveMs() {
            return mPoolThreadKeepAliveMs;
        }
    }

    private static Map<ThreadPoolType,ThreadPoolExecutor> instances = new HashMap<ThreadPoolType, ThreadPoolExecutor>();

    private MultiThreadPool(int minPoolSize, int maxPoolSize, long poolThreadKeepAliveMs, TimeUnit timeUnit, BlockingQueue<Runnable> runnableQueue) {
        super(minPoolSize, maxPoolSize, poolThreadKeepAliveMs, timeUnit, runnableQueue);
    }

    public static ThreadPoolExecutor getThreadPoolExecutor() {
        return getThreadPoolExecutor(ThreadPoolType.LOCAL_OPERATION);
    }

    /**
     * The class-level lock makes two threads asking for the same type receive the same executor.
     */
    public static synchronized ThreadPoolExecutor getThreadPoolExecutor(ThreadPoolType threadPoolType) {
        if (!instances.containsKey(threadPoolType)) {
            ThreadPoolExecutor threadPoolExecutor = new MultiThreadPool(
                    threadPoolType.getmMinPoolSize(),
                    threadPoolType.getmMaxPoolSize(),
                    threadPoolType.getmPoolThreadKeepAliveMs(),
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());

            // Core threads exist before any task is submitted; for a type with core size 0 this
            // starts none.
            threadPoolExecutor.prestartAllCoreThreads();

            instances.put(threadPoolType, threadPoolExecutor);
        }

        return instances.get(threadPoolType);
    }

}
