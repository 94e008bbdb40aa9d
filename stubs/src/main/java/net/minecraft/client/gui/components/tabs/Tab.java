// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.gui.components.tabs;

import net.minecraft.network.chat.Component;

public interface Tab {
    Component getTabTitle();
}
