// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A sprite's name and size in pixels. */
public class SpriteContents {
    private final Identifier name;
    private final int width;
    private final int height;

    public SpriteContents(Identifier name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public Identifier name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
