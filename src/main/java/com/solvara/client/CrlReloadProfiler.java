/*
 * Times resource reload listeners, enabled only when the system property crl.profileReload is
 * "true" (Boolean.getBoolean ignores case); otherwise every entry point returns at once.
 * instrument replaces each listener in the list with a Timed wrapper and clears old timings. The
 * wrapper times every task run through its two executors and adds the nanoseconds to a
 * per-listener label. report logs the total time with the 15 slowest labels and then clears the
 * timings.
 */
package com.solvara.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.resources.PreparableReloadListener;

public final class CrlReloadProfiler {
    private static final boolean ENABLED = Boolean.getBoolean("crl.profileReload");

    private static final Map<String, Long> TIMINGS = new ConcurrentHashMap<>();
    private static volatile long reloadStartNanos;

    private CrlReloadProfiler() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    /**
     * The list must be mutable because entries are replaced in place. Listeners that are already
     * wrapped are left as they are.
     */
    public static void instrument(List<PreparableReloadListener> listeners) {
        if (!ENABLED) {
            return;
        }
        TIMINGS.clear();
        reloadStartNanos = System.nanoTime();
        for (int index = 0; index < listeners.size(); index++) {
            PreparableReloadListener listener = listeners.get(index);
            if (!(listener instanceof Timed)) {
                listeners.set(index, new Timed(listener));
            }
        }
    }

    public static void report(long totalMillis) {
        if (!ENABLED) {
            return;
        }
        StringBuilder summary = new StringBuilder("CRL reload profile: ")
            .append(totalMillis).append(" ms total");
        // Sorted by summed nanoseconds, largest first, and cut to 15. Integer division truncates
        // to whole ms, so 2_499_999 ns shows as 2 ms.
        TIMINGS.entrySet().stream()
            .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
            .limit(15)
            .forEach(entry -> summary.append("\n    ")
                .append(entry.getValue() / 1_000_000L).append(" ms  ").append(entry.getKey()));
        CombinedResourceLoaderClient.LOGGER.info(summary.toString());
        TIMINGS.clear();
    }

    // Wraps a listener so the time spent in its prepare and apply tasks is summed per label.
    private record Timed(PreparableReloadListener delegate) implements PreparableReloadListener {
        @Override
        public CompletableFuture<Void> reload(
            PreparableReloadListener.SharedState sharedState,
            Executor backgroundExecutor,
            PreparableReloadListener.PreparationBarrier barrier,
            Executor gameExecutor
        ) {
            // Shared state and barrier pass through unchanged; only the two executors are swapped
            // for timing ones.
            return delegate.reload(
                sharedState,
                timed(backgroundExecutor, delegate.getName() + " [prepare]"),
                barrier,
                timed(gameExecutor, delegate.getName() + " [apply]")
            );
        }

        private static Executor timed(Executor delegate, String label) {
            // Timing starts when the task runs on the delegate executor, so time spent waiting in
            // its queue is not counted.
            return task -> delegate.execute(() -> {
                long start = System.nanoTime();
                try {
                    task.run();
                } finally {
                    // The finally block records the duration even when the task throws, and merge
                    // sums repeated runs under one label.
                    TIMINGS.merge(label, System.nanoTime() - start, Long::sum);
                }
            });
        }

        @Override
        public void prepareSharedState(PreparableReloadListener.SharedState sharedState) {
            delegate.prepareSharedState(sharedState);
        }

        @Override
        public String getName() {
            return delegate.getName();
        }
    }
}
