/*
 * Draws a tab with flat colours: a filled box, an outline, the centred tab title and, only when
 * selected, a bar along the bottom edge; selection picks the brighter colour for each part.
 */
package com.solvara.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;

public final class CrlTabButton extends TabButton {
    private static final int SELECTED_BACKGROUND = 0xFF3A3A3A;
    private static final int BACKGROUND = 0xFF1E1E1E;
    private static final int SELECTED_BORDER = 0xFFFFFFFF;
    private static final int BORDER = 0xFF555555;
    private static final int SELECTED_TEXT = 0xFFFFFFFF;
    private static final int TEXT = 0xFFBFBFBF;
    private static final int TEXT_HEIGHT = 9;

    public CrlTabButton(TabManager tabManager, Tab tab, int width, int height) {
        super(tabManager, tab, width, height);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = this.getX();
        int top = this.getY();
        int tabWidth = this.getWidth();
        int tabHeight = this.getHeight();
        boolean selected = this.isSelected();

        graphics.fill(left, top, left + tabWidth, top + tabHeight, selected ? SELECTED_BACKGROUND : BACKGROUND);
        graphics.outline(left, top, tabWidth, tabHeight, selected ? SELECTED_BORDER : BORDER);

        // The title's top sits so a TEXT_HEIGHT-tall line is vertically centred; for a 20-pixel
        // tab that is top + (20 - 9) / 2 = top + 5, with integer division dropping the half pixel.
        graphics.centeredText(
                Minecraft.getInstance().font,
                this.tab().getTabTitle(),
                left + tabWidth / 2,
                top + (tabHeight - TEXT_HEIGHT) / 2,
                selected ? SELECTED_TEXT : TEXT
        );

        if (selected) {
            // The bar is inset 2 pixels from each side and covers the bottom 2 rows, painting over
            // that stretch of the outline drawn earlier.
            graphics.fill(left + 2, top + tabHeight - 2, left + tabWidth - 2, top + tabHeight, SELECTED_TEXT);
        }
    }
}
