// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.sounds;

/** A kind of background music, by its sound event. */
public record Music(SoundEvent event) {
}
