/*
 * Implements a filter selector: a Button shows the label and the current choice, and pressing it
 * toggles a list drawn under the button by extractMenu. The owner gets the button from button()
 * and places it with setBounds. It passes clicks, scrolls and keys to mouseClickedWhileOpen,
 * mouseScrolled and keyPressed, which return false while the menu is closed so the owner can
 * handle the event itself. These handlers share the selected index, the keyboard highlight and the
 * scroll offset. After construction, pick is the only place that changes the selection and calls
 * onChange.
 */
package com.solvara.client;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A button reading "Label: choice" that opens a list of choices below it. While the list is open
 * it takes the owner's clicks, scrolls and keys first; picking a choice updates the label and
 * reports the choice's value (null for "all").
 */
public final class CrlFilterDropdown {
	/**
	 * The same row height drives layout, hit testing and drawing, which keeps the three aligned.
	 */
	private static final int ROW_HEIGHT = 14;
	private static final int HEIGHT = 20;

	private final Screen owner;
	private final Font font;
	private final Component label;
	private final List<Option> options;
	private final Consumer<String> onChange;
	private final Button button;
	/**
	 * The no-op default lets toggle call the listener without a null check.
	 */
	private Consumer<CrlFilterDropdown> onOpened = opened -> {
	};
	private int selected;
	/**
	 * Keyboard cursor that stays separate from selected until Enter picks it; it is reset to
	 * selected whenever the menu opens.
	 */
	private int highlighted;
	/**
	 * Index of the option shown in the top row of the menu.
	 */
	private int scroll;
	private boolean open;

	public CrlFilterDropdown(Screen owner, Font font, Component label, List<Option> options,
			@Nullable String selectedValue, Consumer<String> onChange) {
		this.owner = owner;
		this.font = font;
		this.label = label;
		this.options = List.copyOf(options);
		this.onChange = onChange;
		// If no option's value matches, selected stays 0, the first option; with duplicate values
		// the last match wins.
		for (int index = 0; index < this.options.size(); index++) {
			if (Objects.equals(this.options.get(index).value(), selectedValue)) {
				this.selected = index;
			}
		}
		// Placeholder bounds until setBounds positions the button.
		this.button = Button.builder(buttonLabel(), pressed -> toggle()).bounds(0, 0, 100, HEIGHT).build();
	}

	public void setBounds(int x, int y, int width) {
		button.setPosition(x, y);
		button.setWidth(width);
		// The height is fixed at HEIGHT whatever the caller's layout, and the menu's rows start at
		// the button's bottom.
		button.setHeight(HEIGHT);
	}

	public Button button() {
		return button;
	}

	/**
	 * Called with this dropdown each time the menu opens, not when it closes.
	 */
	public void setOnOpened(Consumer<CrlFilterDropdown> listener) {
		this.onOpened = listener;
	}

	/**
	 * Closes without changing the selection or calling onChange.
	 */
	public void close() {
		open = false;
	}

	private void toggle() {
		open = !open;
		// The scroll offset is kept from the previous opening; only the highlight is reset.
		if (open) {
			highlighted = selected;
			onOpened.accept(this);
		}
	}

	private Component buttonLabel() {
		// With no options, selected is 0 but there is no entry at that index, so only the bare
		// label is shown.
		return options.isEmpty() ? label : label.copy().append(": ").append(options.get(selected).label());
	}

	private void pick(int index) {
		selected = index;
		open = false;
		button.setMessage(buttonLabel());
		// onChange fires even when the already selected choice is picked again.
		onChange.accept(options.get(index).value());
	}

	private int visibleRows() {
		// Rows fill the space from the button's bottom to the screen height, less a 4-pixel
		// margin. With a screen height of 240 and a button bottom of 100 this is 136 / 14 = 9
		// rows, capped at the option count and never fewer than 1, even with no room.
		int below = owner.height - button.getBottom() - 4;
		return Math.max(1, Math.min(options.size(), below / ROW_HEIGHT));
	}

	/** The menu's row under the point, or -1. */
	private int rowAt(double mouseX, double mouseY) {
		int top = button.getBottom();
		if (mouseX < button.getX() || mouseX >= button.getRight() || mouseY < top) {
			return -1;
		}
		// Returns a list index, not a screen row: with top 100 and mouseY 131, row is 2 and the
		// result is 2 + scroll. The result can exceed the option count, so callers check it.
		// Points above the menu, including the button itself, give -1.
		int row = (int) ((mouseY - top) / ROW_HEIGHT);
		return row < visibleRows() ? row + scroll : -1;
	}

	/** Takes every click while open: a choice picks it, anywhere else closes the menu. */
	public boolean mouseClickedWhileOpen(MouseButtonEvent event) {
		if (!open) {
			return false;
		}
		int row = rowAt(event.x(), event.y());
		// A click on the button while the menu is open also lands here and only closes the menu;
		// true is returned either way, so the owner treats the click as used.
		if (row >= 0 && row < options.size()) {
			pick(row);
		} else {
			open = false;
		}
		return true;
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double vertical) {
		if (!open) {
			return false;
		}
		// signum moves one row per wheel event whatever its size, and a positive vertical value
		// scrolls toward the top. The range is 0 to the option count minus the visible rows, e.g.
		// 12 options in 9 rows gives 0..3.
		scroll = Math.clamp(scroll - (int) Math.signum(vertical), 0, Math.max(0, options.size() - visibleRows()));
		return true;
	}

	public boolean keyPressed(KeyEvent event) {
		if (!open) {
			return false;
		}
		switch (event.key()) {
			case GLFW.GLFW_KEY_ESCAPE -> open = false;
			case GLFW.GLFW_KEY_UP -> highlighted = Math.max(0, highlighted - 1);
			case GLFW.GLFW_KEY_DOWN -> highlighted = Math.min(options.size() - 1, highlighted + 1);
			case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> pick(highlighted);
			default -> {
				return false;
			}
		}
		// Keeps the highlighted row on screen by clamping scroll into [highlighted - rows + 1,
		// highlighted]; with highlighted 10 and 9 rows that is 2..10.
		scroll = Math.clamp(scroll, Math.max(0, highlighted - visibleRows() + 1), highlighted);
		return true;
	}

	public void extractMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		if (!open) {
			return;
		}
		graphics.nextStratum();
		int left = button.getX();
		int top = button.getBottom();
		int rows = visibleRows();
		graphics.fill(left, top, button.getRight(), top + rows * ROW_HEIGHT, 0xF0101010);
		graphics.outline(left, top, button.getWidth(), rows * ROW_HEIGHT, 0xFF6A6A6A);
		int hovered = rowAt(mouseX, mouseY);
		// Stops at the end of the list even when more rows would fit.
		for (int row = 0; row < rows && row + scroll < options.size(); row++) {
			int index = row + scroll;
			int y = top + row * ROW_HEIGHT;
			// Mouse hover and the keyboard highlight share the same shading.
			if (index == hovered || index == highlighted) {
				graphics.fill(left + 1, y, button.getRight() - 1, y + ROW_HEIGHT, 0xFF303030);
			}
			// Labels are cut to the button width less 8 pixels, which leaves 4 pixels of padding
			// on each side.
			String text = font.plainSubstrByWidth(options.get(index).label().getString(), button.getWidth() - 8);
			// The current selection is drawn in its own colour so it stands out from the other
			// rows.
			graphics.text(font, Component.literal(text), left + 4, y + 3, index == selected ? 0xFFFFC45A : 0xFFE0E0E0);
		}
	}

	/** A choice; a null value means no filter. */
	public record Option(@Nullable String value, Component label) {
	}
}
