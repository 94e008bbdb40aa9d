// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.gui.screens.packs;

import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.input.MouseButtonEvent;

/** One column of the pack screen. */
public class TransferableSelectionList extends AbstractSelectionList<TransferableSelectionList.Entry> {
    public TransferableSelectionList(Minecraft minecraft, int width, int height) {
        super(minecraft, width, height, 32, 36);
    }

    void showPacks(Stream<PackSelectionModel.Entry> packs) {
        replaceEntries(packs.map(pack -> (Entry) new PackEntry(minecraft, pack)).toList());
    }

    @Override
    public int getRowWidth() {
        return width - 16;
    }

    public abstract static class Entry extends AbstractSelectionList.Entry<Entry> {
    }

    /** A pack row: clicking its icon (the left 32 pixels) moves it to the other column. */
    public static class PackEntry extends Entry {
        protected final Minecraft minecraft;
        private final PackSelectionModel.Entry pack;

        public PackEntry(Minecraft minecraft, PackSelectionModel.Entry pack) {
            this.minecraft = minecraft;
            this.pack = pack;
        }

        public PackSelectionModel.Entry getPack() {
            return pack;
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            if (event.x() - getContentX() < 32) {
                if (pack.isSelected()) {
                    pack.unselect();
                } else {
                    pack.select();
                }
            }
            return true;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Only the title and description are drawn; Minecraft's pack row also draws the pack's
            // icon in the left 32 pixels.
            graphics.text(minecraft.font, pack.getTitle(), getContentX() + 34, getContentY() + 1, 0xFFFFFFFF);
            graphics.text(minecraft.font, pack.getDescription(), getContentX() + 34, getContentY() + 12, 0xFF808080);
        }
    }
}
