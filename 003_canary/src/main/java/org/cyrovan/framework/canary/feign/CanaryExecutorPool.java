/*
 * Runs Feign calls on a shared thread pool while carrying the caller's request headers and trace
 * ids across threads. Each runAsync reads the headers and the X-B3 trace and span ids on the
 * calling thread; the worker installs them through CanaryInfoHolder before the task and clears
 * them afterwards. The pool is a lazily created singleton.
 */
package org.cyrovan.framework.canary.feign;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.cyrovan.framework.web.holder.RequestHolder;
import org.slf4j.MDC;

public final class CanaryExecutorPool {
    /**
     * Core size is THREADS / 3 = 33 by integer division; the pool grows toward 100 only once the
     * 1000-slot queue is full, and beyond that the default abort policy throws
     * RejectedExecutionException.
     */
    private static final int THREADS = 100;
    private static volatile CanaryExecutorPool instance;

    private final ExecutorService executor;

    private CanaryExecutorPool() {
        executor = new ThreadPoolExecutor(
                THREADS / 3,
                THREADS,
                60L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1000),
                new ThreadFactoryBuilder().setNameFormat("CanaryPool-%d").build()
        );
    }

    public static CanaryExecutorPool getInstance() {
        // Double-checked locking; the volatile field makes the constructed pool visible to other
        // threads.
        if (instance == null) {
            synchronized (CanaryExecutorPool.class) {
                if (instance == null) {
                    instance = new CanaryExecutorPool();
                }
            }
        }
        return instance;
    }

    public <U> CompletableFuture<U> runAsync(Supplier<U> feignSupplier){
        Map<String, String> headers = RequestHolder.getHeaders();
        String traceId = MDC.get("X-B3-TraceId");
        String spanId = MDC.get("X-B3-SpanId");
        return CompletableFuture.supplyAsync(() -> {
            CanaryInfoHolder.handle(headers, traceId, spanId);
            try {
                return feignSupplier.get();
            } finally {
                // Clearing in finally keeps a reused pool thread from carrying this request's
                // headers and MDC into the next task.
                CanaryInfoHolder.cleanHeaders();
            }
        }, executor);
    }

    public void runAsync(Runnable feignRunnable){
        Map<String, String> headers = RequestHolder.getHeaders();
        String traceId = MDC.get("X-B3-TraceId");
        String spanId = MDC.get("X-B3-SpanId");
        executor.execute(() -> {
            CanaryInfoHolder.handle(headers, traceId, spanId);
            try {
                feignRunnable.run();
            } finally {
                CanaryInfoHolder.cleanHeaders();
            }
        });
    }
}
