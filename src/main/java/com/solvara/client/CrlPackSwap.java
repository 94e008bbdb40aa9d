/*
 * Decides whether a change of resource packs can be applied by overwriting existing sprite pixels
 * in place, and then carries that out. plan gathers the texture ids named by the changed packs and
 * returns a Plan that holds either those ids or the first reason to decline. apply takes an
 * applicable Plan and the new pack selection and opens every selected pack. It reads the
 * highest-priority copy of each texture, decodes it and fits it to every sprite target, and only
 * then runs the queued writes. Opened packs and decoded images are closed in finally blocks on
 * every path.
 */
package com.solvara.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.IoSupplier;

public final class CrlPackSwap {
    /**
     * If any of these mod ids is loaded, plan declines before it looks at a single pack.
     */
    private static final String[] CONNECTED_TEXTURE_MODS = {"continuity", "optifabric", "optifine", "animatica"};

    private CrlPackSwap() {}

    /**
     * A null declineReason marks the plan as applicable, and every declined plan carries an empty
     * texture list.
     */
    public record Plan(List<Identifier> textures, String declineReason) {
        public boolean applicable() {
            return declineReason == null;
        }
    }

    /**
     * Checks run in order (repository, connected-texture mods, then each pack), and the first
     * failure wins. The LinkedHashSet drops duplicates and keeps first-seen order, so two packs
     * that both list one texture yield a single id.
     */
    public static Plan plan(Collection<String> changedPackIds) {
        Minecraft minecraft = Minecraft.getInstance();
        PackRepository repository = minecraft.getResourcePackRepository();
        if (repository == null) return new Plan(List.of(), "no pack repository");

        for (String mod : CONNECTED_TEXTURE_MODS) {
            if (FabricLoader.getInstance().isModLoaded(mod)) {
                return new Plan(List.of(), "connected textures mod " + mod + " needs a real reload");
            }
        }

        LinkedHashSet<Identifier> textures = new LinkedHashSet<>();
        for (String packId : changedPackIds) {
            Pack pack = repository.getPack(packId);
            // One unknown pack id declines the whole plan, so no partial swap is planned.
            if (pack == null) return new Plan(List.of(), "pack " + packId + " is not installed");

            List<String> entries = listEntries(pack);
            if (entries == null) return new Plan(List.of(), "could not read " + packId);

            // The eligibility check sees the full entry list before any ids are collected, and its
            // reason is returned unchanged.
            String reason = CrlSwapEligibility.firstDeclineReason(entries);
            if (reason != null) return new Plan(List.of(), reason);

            for (String entry : entries) {
                String resourceId = CrlSwapEligibility.resourceIdOf(entry);
                // Entries that map to no resource id, or whose id fails to parse, are skipped
                // rather than declining the plan.
                if (resourceId == null) continue;
                Identifier id = Identifier.tryParse(resourceId);
                if (id != null) textures.add(id);
            }
        }
        // A plan that would touch nothing is declined as well.
        if (textures.isEmpty()) return new Plan(List.of(), "nothing to swap");
        // List.copyOf gives the Plan an unmodifiable list.
        return new Plan(List.copyOf(textures), null);
    }

    private static List<String> listEntries(Pack pack) {
        return PackContents.listEntryPaths(pack);
    }

    /**
     * Returns true only when every texture was read, decoded, fitted and written. A declined plan,
     * a texture with no target, a texture that no selected pack supplies, or any exception gives
     * false.
     */
    public static boolean apply(Plan plan, List<String> newSelection) {
        if (!plan.applicable()) return false;
        Minecraft minecraft = Minecraft.getInstance();
        PackRepository repository = minecraft.getResourcePackRepository();
        if (repository == null) return false;

        // Highest-priority pack first, so the first match wins.
        List<String> byPriority = new ArrayList<>(newSelection);
        // For example, a selection of [base, a, b] becomes [b, a, base], so b's copy of a texture
        // is read first.
        Collections.reverse(byPriority);

        List<PackResources> open = new ArrayList<>();
        try {
            for (String packId : byPriority) {
                Pack pack = repository.getPack(packId);
                // Pack ids that are not in the repository are skipped here, unlike in plan.
                if (pack != null) open.add(pack.open());
            }

            // Everything is decoded and fitted first; sprites are only written once all succeed.
            List<Runnable> writes = new ArrayList<>();
            // Holds every decoded image and every separate fitted copy, so the finally block can
            // close each one whether the writes ran or not.
            List<NativeImage> loaded = new ArrayList<>();
            try {
                for (Identifier textureId : plan.textures()) {
                    List<CrlSpriteWriter.Target> targets = CrlSpriteWriter.targetsFor(textureId);
                    if (targets.isEmpty()) {
                        // A texture with no sprite to receive it ends the swap.
                        return false;
                    }
                    byte[] png = readWinning(open, textureId);
                    // Null means no selected pack contains this texture.
                    if (png == null) return false;
                    NativeImage image = NativeImage.read(new ByteArrayInputStream(png));
                    loaded.add(image);
                    for (CrlSpriteWriter.Target target : targets) {
                        NativeImage fitted = CrlSpriteWriter.fitExactly(image, target.width(), target.height());
                        if (fitted == null) {
                            return false;
                        }
                        // When fitExactly hands back the source image itself, it is not added a
                        // second time.
                        if (fitted != image) loaded.add(fitted);
                        // Each write captures its own target and fitted image and runs only after
                        // the whole loop has succeeded.
                        writes.add(() -> target.write(fitted));
                    }
                }
                writes.forEach(Runnable::run);
                return true;
            } catch (IOException | RuntimeException exception) {
                CombinedResourceLoaderClient.LOGGER.debug("Fast pack swap failed; falling back to a reload", exception);
                return false;
            } finally {
                loaded.forEach(image -> {
                    if (!image.isClosed()) image.close();
                });
            }
        } catch (RuntimeException exception) {
            CombinedResourceLoaderClient.LOGGER.debug("Fast pack swap could not open the selection", exception);
            return false;
        } finally {
            // Each pack opened so far is closed, including after the early returns inside the
            // loop.
            open.forEach(PackResources::close);
        }
    }

    /**
     * Returns the bytes from the first pack in list order whose getResource gives a supplier, or
     * null if none does. The stream is closed by try-with-resources.
     */
    private static byte[] readWinning(List<PackResources> byPriority, Identifier textureId) throws IOException {
        for (PackResources resources : byPriority) {
            IoSupplier<InputStream> supplier = resources.getResource(PackType.CLIENT_RESOURCES, textureId);
            if (supplier == null) continue;
            try (InputStream stream = supplier.get()) {
                return stream.readAllBytes();
            }
        }
        return null;
    }
}
