// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;

/** A pack the repository knows: where it is, how to open it, and how it may be placed. */
public class Pack implements com.solvara.client.mixin.PackAccessor {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Component description;
    private final PackCompatibility compatibility;
    private final boolean required;
    private final boolean fixedPosition;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Component description,
            PackCompatibility compatibility, boolean required, boolean fixedPosition) {
        this.location = location;
        this.resources = resources;
        this.description = description;
        this.compatibility = compatibility;
        this.required = required;
        this.fixedPosition = fixedPosition;
    }

    public PackLocationInfo location() {
        return location;
    }

    public String getId() {
        return location.id();
    }

    public Component getTitle() {
        return location.title();
    }

    public Component getDescription() {
        return description;
    }

    public PackSource getPackSource() {
        return location.source();
    }

    public PackCompatibility getCompatibility() {
        return compatibility;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isFixedPosition() {
        return fixedPosition;
    }

    public PackResources open() {
        // This stub opens only the primary pack; the game opens the pack in full, with its
        // overlays.
        return resources.openPrimary(location);
    }

    /** The mod's accessor mixin, applied as Fabric Loader does. */
    @Override
    public ResourcesSupplier combinedResourceLoader$getResourcesSupplier() {
        return resources;
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
    }
}
