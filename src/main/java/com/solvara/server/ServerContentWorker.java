package com.solvara.server;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Runs content tasks off the server thread, one at a time per thread, with a bounded queue. Each
 * queued task may hold a whole upload, so a full queue fails the new task instead of growing.
 */
final class ServerContentWorker implements AutoCloseable {
    private static final int QUEUE_CAPACITY = 4;

    private final ThreadPoolExecutor executor;

    ServerContentWorker(int threads) {
        // Core and maximum are both `threads`, so the pool never grows and the keep-alive has no
        // effect. Once every thread is busy and 4 tasks wait, execute rejects. With threads = 1,
        // one task runs, four wait, and the sixth submission fails.
        this.executor = new ThreadPoolExecutor(
                threads, threads, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(QUEUE_CAPACITY),
                task -> {
                    // A daemon thread never keeps the JVM alive on its own.
                    Thread thread = new Thread(task, "CRL Content Worker");
                    thread.setDaemon(true);
                    return thread;
                });
    }

    /**
     * Never throws: a full queue or a closed worker gives an already-failed future.
     */
    <T> CompletableFuture<T> submit(Supplier<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            executor.execute(new Task<>(future, task));
        } catch (RejectedExecutionException exception) {
            // A rejection after shutdown becomes a CancellationException. Any other rejection is
            // the full queue and becomes a QueueFullException.
            future.completeExceptionally(executor.isShutdown()
                    ? new CancellationException("The content worker is closed.")
                    : new QueueFullException());
        }
        return future;
    }

    /**
     * Waits briefly for the running task, then cancels what is still queued.
     */
    @Override
    public void close() {
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        // shutdownNow returns the tasks that never started. Their futures would otherwise stay
        // pending forever, so they are failed here. It also interrupts a task still running after
        // the 5 s wait.
        for (Runnable pending : executor.shutdownNow()) {
            if (pending instanceof Task<?> task) {
                task.future().completeExceptionally(new CancellationException("The content worker is closed."));
            }
        }
    }

    private record Task<T>(CompletableFuture<T> future, Supplier<T> supplier) implements Runnable {
        @Override
        public void run() {
            try {
                // Throwable, not just Exception, so an Error also lands in the future instead of
                // leaving it pending.
                future.complete(supplier.get());
            } catch (Throwable failure) {
                future.completeExceptionally(failure);
            }
        }
    }

    /**
     * It extends RejectedExecutionException, so code that catches the general rejection also
     * catches this one.
     */
    static final class QueueFullException extends RejectedExecutionException {
        QueueFullException() {
            super("The CRL content worker queue is full.");
        }
    }
}
