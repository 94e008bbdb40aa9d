// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.util.Unit;

/** The client's resources: the packs of the last reload, the last one winning. */
public class ReloadableResourceManager implements ResourceProvider, AutoCloseable {
    private final PackType type;
    private List<PackResources> packs = List.of();

    public ReloadableResourceManager(PackType type) {
        this.type = type;
    }

    /** Swaps in the new packs; the stand-in has no reload listeners, so the reload is done at once. */
    public ReloadInstance createReload(Executor background, Executor main, CompletableFuture<Unit> waitingFor, List<PackResources> packs) {
        close();
        this.packs = List.copyOf(packs);
        CompletableFuture<Unit> done = waitingFor.thenApply(unit -> unit);
        return new ReloadInstance() {
            @Override
            public CompletableFuture<?> done() {
                return done;
            }

            @Override
            public float getActualProgress() {
                // Fixed at 1 even before done completes; the game's reload reports partial
                // progress while its listeners run.
                return 1.0F;
            }
        };
    }

    /** Host side: the packs of the last reload, lowest priority first. */
    public List<PackResources> listPacks() {
        return packs;
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        for (PackResources pack : packs.reversed()) {
            IoSupplier<InputStream> supplier = pack.getResource(type, id);
            if (supplier != null) {
                return Optional.of(new Resource(pack, supplier));
            }
        }
        return Optional.empty();
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
        packs = List.of();
    }
}
