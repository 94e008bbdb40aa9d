// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.gui.screens.packs;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;

/** The pack screen: available packs on the left, selected on the right, Done commits. */
public class PackSelectionScreen extends Screen {
    private final PackSelectionModel model;
    private final Path packDir;
    private TransferableSelectionList availablePackList;
    private TransferableSelectionList selectedPackList;

    public PackSelectionScreen(PackRepository repository, Consumer<PackRepository> output, Path packDir, Component title) {
        super(title);
        this.packDir = packDir;
        this.model = new PackSelectionModel(this::populateLists, repository, output);
    }

    @Override
    protected void init() {
        availablePackList = addRenderableWidget(new TransferableSelectionList(minecraft, 200, height - 96));
        availablePackList.setX(width / 2 - 204);
        selectedPackList = addRenderableWidget(new TransferableSelectionList(minecraft, 200, height - 96));
        selectedPackList.setX(width / 2 + 4);
        // Only the two lists and Done are added here; Minecraft's screen also has a button that
        // opens the pack folder, which packDir is used for there.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(width / 2 + 4, height - 48, 150, 20).build());
        populateLists();
    }

    private void populateLists() {
        if (availablePackList != null) {
            availablePackList.showPacks(model.getUnselected());
            selectedPackList.showPacks(model.getSelected());
        }
    }

    private void reload() {
        model.findNewPacks();
        populateLists();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        model.commit();
        minecraft.setScreenAndShow(null);
    }
}
