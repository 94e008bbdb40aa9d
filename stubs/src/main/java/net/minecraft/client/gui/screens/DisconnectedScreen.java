// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Says why the connection ended. */
public class DisconnectedScreen extends Screen {
    private final Component reason;

    public DisconnectedScreen(Component title, Component reason) {
        super(title);
        this.reason = reason;
    }

    public Component getReason() {
        return reason;
    }

    /**
     * No button back here, unlike Minecraft's screen.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 70, 0xFFAAAAAA);
        graphics.centeredText(font, reason, width / 2, 90, 0xFFFFFFFF);
    }
}
