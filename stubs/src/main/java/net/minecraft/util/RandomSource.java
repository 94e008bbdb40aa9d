// Stand-in for the host's (Minecraft's) interface of the same name: no part of the mod.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers; a seeded one gives the game's legacy (java.util.Random) sequence. */
@FunctionalInterface
public interface RandomSource {
    static RandomSource create() {
        return new Random()::nextInt;
    }

    static RandomSource create(long seed) {
        return new Random(seed)::nextInt;
    }

    int nextInt(int bound);
}
