/*
 * Checks that ServerContentWorker rejects tasks once its queue is full and cancels waiting ones on
 * close. A task blocked on a latch keeps later submissions queued; once it is released the queue
 * drains, and then a second blocker holds one task in the queue while close runs.
 */
package com.solvara.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class ServerContentWorkerTest {
    @Test
    void fullQueueFailsNewTasksAndCloseCancelsQueuedOnes() throws Exception {
        ServerContentWorker worker = new ServerContentWorker(1);
        CountDownLatch release = new CountDownLatch(1);
        CompletableFuture<String> running = worker.submit(() -> {
            try {
                release.await();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            return "done";
        });
        List<CompletableFuture<Integer>> queued = new ArrayList<>();
        CompletableFuture<Integer> rejected;
        // The queue's capacity is not assumed: submitting goes on until a future comes back
        // already failed, so queued ends with the rejected future.
        do {
            rejected = worker.submit(() -> 1);
            queued.add(rejected);
        } while (!rejected.isCompletedExceptionally());
        ExecutionException failure = assertThrows(ExecutionException.class, rejected::get);
        assertInstanceOf(ServerContentWorker.QueueFullException.class, failure.getCause());

        release.countDown();
        assertEquals("done", running.get());
        assertEquals(1, queued.getFirst().get());

        CountDownLatch block = new CountDownLatch(1);
        worker.submit(() -> {
            try {
                block.await();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            return 0;
        });
        CompletableFuture<Integer> waiting = worker.submit(() -> 2);
        // The task submitted just above is still waiting behind the blocker here, so close must
        // cancel it rather than run it; a submit made after close is cancelled as well.
        worker.close();
        assertThrows(CancellationException.class, waiting::join);
        assertThrows(CancellationException.class, worker.submit(() -> 3)::join);
    }
}
