// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
