package com.solvara.client;

import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

/**
 * Lets callers list the PNG resources of a pack without knowing its concrete type.
 */
public interface PackPngLister {
    /**
     * Passes the id of each PNG resource in this pack to {@code sink}.
     */
    void combinedResourceLoader$listPngs(Consumer<Identifier> sink);
}
