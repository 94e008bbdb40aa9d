// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

public interface InputWithModifiers {
    int input();

    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    default boolean hasControlDown() {
        return (modifiers() & GLFW.GLFW_MOD_CONTROL) != 0;
    }
}
