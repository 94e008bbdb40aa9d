// Stand-in for the host's (Minecraft's) interface of the same name: no part of the mod.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** A value, either held directly or as an entry of a registry. */
public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A value held outside any registry. */
    record Direct<T>(T value) implements Holder<T> {
    }

    /**
     * A registry entry, made by the value itself before it is registered ({@link
     * Registry#createIntrusiveHolder}). Registering the value binds it; a bound entry has its
     * components, as every registered entry of a running game does.
     */
    final class Reference<T> implements Holder<T> {
        private final T value;
        private Identifier key;

        Reference(T value) {
            this.value = value;
        }

        @Override
        public T value() {
            return value;
        }

        public boolean areComponentsBound() {
            return key != null;
        }

        void bindKey(Identifier key) {
            this.key = key;
        }
    }
}
