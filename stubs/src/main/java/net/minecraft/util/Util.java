// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.Identifier;

/** The game's shared helpers and worker pools. */
public final class Util {
    private static final AtomicInteger IO_WORKER_COUNT = new AtomicInteger(1);
    private static final ExecutorService NON_CRITICAL_IO_POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "IO-Worker-" + IO_WORKER_COUNT.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    });

    private Util() {
    }

    public static Executor nonCriticalIoPool() {
        return NON_CRITICAL_IO_POOL;
    }

    public static String makeDescriptionId(String type, Identifier id) {
        return id == null
                ? type + ".unregistered_sadface"
                : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
}
