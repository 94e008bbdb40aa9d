// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public record SimpleSoundInstance(Identifier getIdentifier, SoundSource getSource, float volume, float pitch) implements SoundInstance {
    public static SimpleSoundInstance forUI(SoundEvent event, float pitch) {
        return new SimpleSoundInstance(event.location(), SoundSource.UI, 0.25F, pitch);
    }
}
