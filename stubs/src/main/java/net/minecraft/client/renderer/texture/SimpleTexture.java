// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A texture loaded from the resource with its id; the GPU side is not rebuilt. */
public class SimpleTexture extends AbstractTexture {
    private final Identifier location;

    public SimpleTexture(Identifier location) {
        this.location = location;
    }

    public Identifier resourceId() {
        return location;
    }
}
