// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft;

public class IdentifierException extends RuntimeException {
    public IdentifierException(String message) {
        super(message);
    }
}
