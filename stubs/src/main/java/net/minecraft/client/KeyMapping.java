// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** A named control bound to a key. */
public class KeyMapping {
    private final String name;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Key key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public boolean isUnbound() {
        return key == InputConstants.UNKNOWN;
    }

    public String saveString() {
        return key.getName();
    }

    /** True once for each press since the last call. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Host side: the bound key was pressed. */
    public void click() {
        clickCount++;
    }
}
