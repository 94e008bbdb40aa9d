// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer.rendertype;

/** How geometry is drawn, by name; the pipeline behind it is not rebuilt. */
public final class RenderType {
    private final String name;

    RenderType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
