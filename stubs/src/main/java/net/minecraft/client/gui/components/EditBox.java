// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A one-line text field: keeps its text and cursor, and tells its responder of every change. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value.substring(0, maxLength));
        }
    }

    public String getValue() {
        return value;
    }

    /**
     * Unlike the real EditBox, no text filter is checked here, so the only limit on a new value is
     * the length clip.
     */
    public void setValue(String text) {
        String clipped = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = clipped.length();
        changed(clipped);
    }

    private void changed(String text) {
        if (!text.equals(value)) {
            value = text;
            if (responder != null) {
                responder.accept(text);
            }
        }
    }

    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        text.codePoints().filter(c -> c >= 32 && c != 127 && c != 167).forEach(allowed::appendCodePoint);
        String inserted = allowed.substring(0, Math.min(allowed.length(), maxLength - value.length()));
        String updated = value.substring(0, cursor) + inserted + value.substring(cursor);
        cursor += inserted.length();
        changed(updated);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!visible || !isFocused()) {
            return false;
        }
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused()) {
            return false;
        }
        // Only these keys act here. The real EditBox also handles Ctrl+A, Ctrl+C and Ctrl+X and
        // text selection, and with Ctrl held, Backspace and Delete remove a whole word.
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    cursor--;
                    changed(value.substring(0, cursor) + value.substring(cursor + 1));
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) {
                    changed(value.substring(0, cursor) + value.substring(cursor + 1));
                }
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            case GLFW.GLFW_KEY_V -> {
                if (!event.hasControlDown()) {
                    return false;
                }
                insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Every character counts as Font.ADVANCE wide and the text never scrolls, while the real
        // EditBox measures the shown text with its font to place the cursor.
        cursor = Math.clamp((long) ((event.x() - getX() - 4) / Font.ADVANCE), 0, value.length());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || !visible || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        onClick(event, doubleClick);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
        String shown = value.isEmpty() && hint != null ? hint.getString() : value;
        graphics.text(font, font.plainSubstrByWidth(shown, width - 8), getX() + 4, getY() + (height - 8) / 2, 0xFFE0E0E0);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
