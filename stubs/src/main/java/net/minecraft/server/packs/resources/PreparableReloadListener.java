// Stand-in for the host's (Minecraft's) interface of the same name: no part of the mod.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** A part of the game that reloads with resources: prepares off-thread, then applies on the game thread. */
public interface PreparableReloadListener {
    CompletableFuture<Void> reload(SharedState sharedState, Executor backgroundExecutor,
            PreparationBarrier barrier, Executor gameExecutor);

    default void prepareSharedState(SharedState sharedState) {
    }

    default String getName() {
        return getClass().getSimpleName();
    }

    /** What every listener of one reload can read. */
    final class SharedState {
        private final ResourceProvider resourceManager;

        public SharedState(ResourceProvider resourceManager) {
            this.resourceManager = resourceManager;
        }

        public ResourceProvider resourceManager() {
            return resourceManager;
        }
    }

    @FunctionalInterface
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}
