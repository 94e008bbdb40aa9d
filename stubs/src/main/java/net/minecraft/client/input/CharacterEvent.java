// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
