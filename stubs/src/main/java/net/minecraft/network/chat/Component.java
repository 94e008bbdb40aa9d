// Stand-in for the host's (Minecraft's) interface of the same name: no part of the mod.
package net.minecraft.network.chat;

/** Chat text: literal, or translated through the loaded en_us language files. */
public interface Component {
    String getString();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
