// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.network.chat.Component;

/**
 * A scrolling list of rows of one height. Row i's top is the list's top plus 4, plus i rows, less
 * the scroll amount; a row's content is its area less 2 pixels on each side.
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget implements ContainerEventHandler {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private E selected;
    private GuiEventListener focused;
    private boolean dragging;

    protected AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    @Override
    public List<E> children() {
        return children;
    }

    protected void replaceEntries(Collection<E> entries) {
        children.clear();
        selected = null;
        entries.forEach(this::addEntry);
        setScrollAmount(scrollAmount);
    }

    protected int addEntry(E entry) {
        entry.list = this;
        children.add(entry);
        return children.size() - 1;
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(amount, maxScrollAmount()));
    }

    public int maxScrollAmount() {
        return Math.max(0, children.size() * itemHeight + 4 - height);
    }

    public void updateSizeAndPosition(int width, int height, int x, int y) {
        setWidth(width);
        setHeight(height);
        setPosition(x, y);
        setScrollAmount(scrollAmount);
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    public int getRowRight() {
        return getRowLeft() + getRowWidth();
    }

    protected int getRowTop(int index) {
        return getY() + 4 - (int) scrollAmount + index * itemHeight;
    }

    protected int scrollBarX() {
        return getRowRight() + 6;
    }

    public int scrollbarWidth() {
        return 6;
    }

    private E entryAt(double mouseX, double mouseY) {
        for (E entry : children) {
            if (entry.isMouseOver(mouseX, mouseY)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= getX() && mouseY >= getY() && mouseX < getRight() && mouseY < getBottom();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A click on the scrollbar does nothing in this stub, whereas the game lets the player
        // drag it to scroll.
        if (!isMouseOver(event.x(), event.y())) {
            return false;
        }
        E entry = entryAt(event.x(), event.y());
        if (entry != null && entry.mouseClicked(event, doubleClick)) {
            setFocused(entry);
            setSelected(entry);
            setDragging(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        setScrollAmount(scrollAmount - vertical * itemHeight / 2.0);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return ContainerEventHandler.super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return ContainerEventHandler.super.charTyped(event);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return ContainerEventHandler.super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return ContainerEventHandler.super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    @Override
    public void setFocused(GuiEventListener focused) {
        if (this.focused != null && this.focused != focused) {
            this.focused.setFocused(false);
        }
        if (focused != null) {
            focused.setFocused(true);
        }
        this.focused = focused;
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
    }

    @Override
    public boolean isFocused() {
        return super.isFocused();
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draws only the rows that overlap the list; unlike the game, no scrollbar is drawn.
        for (E entry : List.copyOf(children)) {
            int top = entry.getY();
            if (top + itemHeight > getY() && top < getBottom()) {
                entry.extractContent(graphics, mouseX, mouseY, entry.isMouseOver(mouseX, mouseY), partialTick);
            }
        }
    }

    /**
     * Empty in this stub, so the list adds nothing to narration, unlike the game.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    /** A row: its area follows the list's position, width and scroll. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        AbstractSelectionList<E> list;
        private boolean focused;

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        public int getX() {
            return list.getRowLeft();
        }

        @SuppressWarnings("unchecked")
        public int getY() {
            return list.getRowTop(list.children().indexOf((E) this));
        }

        public int getWidth() {
            return list.getRowWidth();
        }

        public int getHeight() {
            return list.itemHeight;
        }

        public int getContentX() {
            return getX() + 2;
        }

        public int getContentY() {
            return getY() + 2;
        }

        public int getContentWidth() {
            return getWidth() - 4;
        }

        public int getContentHeight() {
            return getHeight() - 4;
        }

        public int getContentRight() {
            return getContentX() + getContentWidth();
        }

        public int getContentBottom() {
            return getContentY() + getContentHeight();
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return list != null && list.isMouseOver(mouseX, mouseY) && mouseX >= getX() && mouseX < getX() + getWidth()
                    && mouseY >= getY() && mouseY < getY() + getHeight();
        }

        @Override
        public void setFocused(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }
    }
}
