// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

public interface ReloadInstance {
    CompletableFuture<?> done();

    float getActualProgress();

    default boolean isDone() {
        return done().isDone();
    }

    default void checkExceptions() {
        if (done().isCompletedExceptionally()) {
            done().join();
        }
    }
}
