// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.gui.components.tabs;

/** Which tab is current. */
public class TabManager {
    private Tab currentTab;

    public Tab getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(Tab tab) {
        currentTab = tab;
    }
}
