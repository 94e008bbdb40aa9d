// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.gui.narration;

/** Where a widget's narration goes; the stand-in keeps none. */
public interface NarrationElementOutput {
}
