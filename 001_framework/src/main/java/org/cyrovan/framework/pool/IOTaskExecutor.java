/*
 * Runs IO-bound tasks on a fixed-size pool of twice the processor count, with threads named
 * io-task-. getInstance builds one shared pool on first use, guarded by double-checked locking,
 * and newInstance gives a separate pool on each call. Supplier tasks come back as
 * CompletableFutures that run on the same executor.
 */
package org.cyrovan.framework.pool;

import cn.hutool.core.thread.ExecutorBuilder;
import cn.hutool.core.thread.ThreadFactoryBuilder;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * IO密集型任务线程池
 * <p>Idle threads end after a minute, so a pool that is no longer used keeps no thread.</p>
 */
public final class IOTaskExecutor {

    /**
     * For example, 8 processors give 16 threads; because the core and maximum sizes are equal, the
     * pool never grows past this.
     */
    private static final int THREADS = Runtime.getRuntime().availableProcessors() * 2;

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully built
     * pool.
     */
    private static volatile IOTaskExecutor instance;

    private final ExecutorService executor;

    private IOTaskExecutor() {
        executor = ExecutorBuilder.create()
                .setCorePoolSize(THREADS)
                .setMaxPoolSize(THREADS)
                .setKeepAliveTime(60, TimeUnit.SECONDS)
                .setAllowCoreThreadTimeOut(true)
                .setThreadFactory(ThreadFactoryBuilder.create().setNamePrefix("io-task-").build())
                .build();
    }

    /**
     * 新建独立的线程池
     */
    public static IOTaskExecutor newInstance() {
        return new IOTaskExecutor();
    }

    /**
     * 共享的线程池
     */
    public static IOTaskExecutor getInstance() {
        if (instance == null) {
            synchronized (IOTaskExecutor.class) {
                // Checked a second time under the lock, so two threads that both saw null build
                // only one pool.
                if (instance == null) {
                    instance = new IOTaskExecutor();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public <T> CompletableFuture<T> execute(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, executor);
    }
}
