// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** Adds or edits a server list entry: its name and address. */
public class ManageServerScreen extends Screen {
    private final Screen lastScreen;
    private EditBox ipEdit;
    private EditBox nameEdit;
    private Button addButton;

    public ManageServerScreen(Screen lastScreen, Component title) {
        super(title);
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        nameEdit = addRenderableWidget(new EditBox(font, width / 2 - 100, 66, 200, 20, Component.literal("Server Name")));
        ipEdit = addRenderableWidget(new EditBox(font, width / 2 - 100, 106, 200, 20, Component.literal("Server Address")));
        ipEdit.setMaxLength(128);
        ipEdit.setResponder(value -> updateAddButtonStatus());
        // Here Done only returns to lastScreen; the real screen writes the name and address into
        // its server entry and reports back through a callback.
        addButton = addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(width / 2 - 100, height / 4 + 120, 200, 20).build());
        updateAddButtonStatus();
    }

    private void updateAddButtonStatus() {
        addButton.active = ServerAddress.isValidAddress(ipEdit.getValue()) && !nameEdit.getValue().isEmpty();
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(lastScreen);
    }
}
