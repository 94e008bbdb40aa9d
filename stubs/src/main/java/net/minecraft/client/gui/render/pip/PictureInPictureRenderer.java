// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.gui.render.pip;

/** Draws one kind of GUI element into its own texture; the drawing is not rebuilt. */
public abstract class PictureInPictureRenderer<T> {
    /** Prepares the texture for one render state, before the GUI is drawn. */
    public void prepare(T renderState, int guiScale) {
    }
}
