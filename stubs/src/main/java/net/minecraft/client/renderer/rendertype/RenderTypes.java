// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer.rendertype;

/** The game's render types. */
public final class RenderTypes {
    private static final RenderType LINES = new RenderType("lines");

    private RenderTypes() {
    }

    public static RenderType lines() {
        return LINES;
    }
}
