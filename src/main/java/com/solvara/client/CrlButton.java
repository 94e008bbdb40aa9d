/*
 * Draws a flat button whose fill, border and text colors depend on its style, on whether it is
 * hovered or focused, and on whether it is active, and runs a given action when clicked. The icon
 * and style are set after construction through chaining setters. Each frame, rendering picks one
 * of four placements: label only, icon stacked above the label on tall buttons, icon beside the
 * label when both fit, or icon alone.
 */
package com.solvara.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class CrlButton extends AbstractWidget {
    public enum Style { NORMAL, TOGGLE_ON, PRIMARY }

    private final Runnable onPress;
    private CrlUi.Icon icon;
    private Style style = Style.NORMAL;

    public CrlButton(Component message, Runnable onPress) {
        // Position and size start at (0, 0) and 40x16; rendering reads the current getX, getY,
        // width and height each frame, so changes made through the base widget take effect on the
        // next draw.
        super(0, 0, 40, 16, message);
        this.onPress = onPress;
    }

    public CrlButton icon(CrlUi.Icon icon) { this.icon = icon; return this; }
    public CrlButton style(Style style) { this.style = style; return this; }
    /**
     * Same as style but returns nothing, for updating a button that already exists.
     */
    public void setStyle(Style style) { this.style = style; }

    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress.run(); }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Inactive buttons never count as hot, so the inactive branch below needs no hover
        // variant.
        boolean hot = isHoveredOrFocused() && active;
        int fill;
        int border;
        int foreground;
        if (!active) {
            fill = 0xFF1A1A1A;
            border = 0xFF2A2A2A;
            foreground = 0xFF5E5C5C;
        } else if (style == Style.TOGGLE_ON) {
            fill = hot ? 0xFF24492A : 0xFF24401F;
            border = 0xFF4C8F3F;
            foreground = 0xFFA8D89A;
        } else if (style == Style.PRIMARY) {
            fill = hot ? 0xFFA37817 : 0xFF8A6512;
            border = 0xFFD9A441;
            foreground = 0xFFFFF0CC;
        } else {
            fill = 0xFF202020;
            border = hot ? 0xFF8A8A8A : 0xFF3A3A3A;
            foreground = hot ? 0xFFFFFFFF : 0xFFC8C6C6;
        }
        int x = getX(), y = getY();
        graphics.fill(x, y, x + width, y + height, fill);
        graphics.outline(x, y, width, height, border);

        Font font = Minecraft.getInstance().font;
        String label = getMessage().getString();
        int labelWidth = font.width(label);
        // The icon is at most 12 pixels and keeps a pixel clear above and below: 12 on the default
        // 16-tall button, 8 on a 10-tall one.
        int iconSize = Math.min(12, height - 2);
        // With the vanilla 9-pixel line height on a 16-tall button, (16 - 9) / 2 + 1 puts the text
        // 4 pixels below the top.
        int labelY = y + (height - font.lineHeight) / 2 + 1;

        if (icon == null) {
            drawCenteredLabel(graphics, font, label, x, labelY, width, foreground);
            return;
        }

        if (height >= 22 && !label.isEmpty()) {
            // Tall buttons stack the icon above the label
            int stackedIconSize = Math.min(iconSize, height - font.lineHeight - 5);
            CrlUi.icon(graphics, icon, x + (width - stackedIconSize) / 2, y + 2, stackedIconSize, foreground);
            drawCenteredLabel(graphics, font, label, x, y + height - font.lineHeight - 2, width, foreground);
        } else if (!label.isEmpty() && labelWidth + iconSize + 7 <= width) {
            int spacing = 3;
            int contentWidth = iconSize + spacing + labelWidth;
            // Centers icon and label as one block: a 12 + 3 + 20 = 35 wide block in a 40-wide
            // button starts 2 pixels in.
            int startX = x + (width - contentWidth) / 2;
            CrlUi.icon(graphics, icon, startX, y + (height - iconSize) / 2, iconSize, foreground);
            graphics.text(font, Component.literal(label), startX + iconSize + spacing, labelY, foreground);
        } else {
            // Reached with an icon when the label is empty or too wide to sit beside it, so a long
            // label is not drawn at all rather than clipped.
            CrlUi.icon(graphics, icon, x + (width - iconSize) / 2, y + (height - iconSize) / 2, iconSize, foreground);
        }
    }

    private void drawCenteredLabel(GuiGraphicsExtractor graphics, Font font, String label, int x, int y, int width, int color) {
        // Leaves 2 pixels on each side; a label wider than width - 4 is cut before the character
        // that would overflow, and what remains is centered.
        String clipped = font.plainSubstrByWidth(label, width - 4);
        graphics.text(font, Component.literal(clipped), x + (width - font.width(clipped)) / 2, y, color);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
}
