// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.util;

/** A line of text ready to draw. */
@FunctionalInterface
public interface FormattedCharSequence {
    /**
     * Not in the game's interface, which feeds styled characters to a sink.
     */
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
