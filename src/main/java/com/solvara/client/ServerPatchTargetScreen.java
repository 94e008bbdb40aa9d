/*
 * Shows the server's packs as a scrollable list of rows and hands the chosen pack's id to a
 * callback when Done is pressed, while Cancel returns to the parent screen. The `selected` field
 * is shared state: a row's `choose` sets it, highlights that row in the list and enables Done, and
 * `init` rebuilds the widgets from it, so a resize keeps the choice. Rows call into `list` and
 * `doneButton`, so they only work after `init` has built those widgets. Pressing Done does not
 * change the screen itself; only the callback does.
 */
package com.solvara.client;

import com.solvara.network.ServerPackInfo;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class ServerPatchTargetScreen extends Screen {
	private final Screen parent;
	private final List<ServerPackInfo> packs;
	private final Consumer<String> selectedAction;

	private @org.jspecify.annotations.Nullable ServerPackInfo selected;
	private PackList list;
	private Button doneButton;

	public ServerPatchTargetScreen(Screen parent, List<ServerPackInfo> packs, Consumer<String> selectedAction) {
		super(Component.translatable("combinedresourceloader.server_refresh.single.title"));
		this.parent = parent;
		// Keeps its own copy, so later changes to the caller's list do not change the rows;
		// `List.copyOf` rejects null elements.
		this.packs = List.copyOf(packs);
		this.selectedAction = selectedAction;
	}

	@Override
	protected void init() {
		// Clamps the width to 180..500, with 20 pixels of margin on each side where that fits: a
		// 300-wide screen gives 260, a 900-wide one gives 500 and a 100-wide one still gives 180.
		int listWidth = Math.min(500, Math.max(180, this.width - 40));
		int listY = 30;
		// Leaves 30 pixels above for the title and 34 below for the buttons at height - 26, so a
		// 240-high screen gives 176; it is never less than 40.
		int listHeight = Math.max(40, this.height - 64);
		this.list = new PackList(this.minecraft, listWidth, listHeight, listY);
		// Centres the list horizontally; for a 300-wide screen with a 260-wide list, x = 150 - 130
		// = 20.
		this.list.updateSizeAndPosition(listWidth, listHeight, this.width / 2 - listWidth / 2, listY);
		this.addRenderableWidget(this.list);

		this.doneButton = Button.builder(CommonComponents.GUI_DONE, button -> {
			if (this.selected != null) {
				this.selectedAction.accept(this.selected.id());
			}
		}).bounds(this.width / 2 - 155, this.height - 26, 150, 20).build();
		// Recomputed from `selected` on every `init`, so a choice made before a resize still
		// leaves Done enabled.
		this.doneButton.active = this.selected != null;
		this.addRenderableWidget(this.doneButton);
		this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> this.onClose())
				.bounds(this.width / 2 + 5, this.height - 26, 150, 20).build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		graphics.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
	}

	@Override
	public void onClose() {
		this.minecraft.setScreenAndShow(this.parent);
	}

	private final class PackList extends ContainerObjectSelectionList<PackRow> {
		private PackList(Minecraft minecraft, int width, int height, int y) {
			// Rows are 42 pixels high, which holds both text lines drawn at y + 7 and y + 22.
			super(minecraft, width, height, y, 42);
			// One row per pack, in the order the packs were given.
			this.replaceEntries(ServerPatchTargetScreen.this.packs.stream().map(PackRow::new).toList());
		}

		@Override
		public int getRowWidth() {
			// The row is 20 pixels narrower than the list but never below 1, so a very narrow list
			// cannot give a zero or negative width.
			return Math.max(1, this.width - 20);
		}

		@Override
		protected int scrollBarX() {
			// Places the scrollbar flush with the list's right edge.
			return this.getRight() - this.scrollbarWidth();
		}
	}

	private final class PackRow extends ContainerObjectSelectionList.Entry<PackRow> {
		private final ServerPackInfo pack;
		private final Button button;

		private PackRow(ServerPackInfo pack) {
			this.pack = pack;
			// These bounds are overwritten every frame in `extractContent`, which sizes the button
			// to the row; pressing it runs the same `choose` as a row click.
			this.button = Button.builder(Component.literal(pack.title()), button -> this.choose()).bounds(0, 0, 1, 1).build();
		}

		/**
		 * Updates the screen's selection, the list's highlighted entry and the Done button
		 * together, so they always agree.
		 */
		private void choose() {
			ServerPatchTargetScreen.this.selected = this.pack;
			ServerPatchTargetScreen.this.list.setSelected(this);
			ServerPatchTargetScreen.this.doneButton.active = true;
		}

		@Override
		public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
			// Only the left button (0) selects a row. Returning true stops the list from passing
			// the click on, and the click sound is played here because this path does not go
			// through the button's own press.
			if (event.button() == 0 && this.isMouseOver(event.x(), event.y())) {
				this.choose();
				this.button.playDownSound(ServerPatchTargetScreen.this.minecraft.getSoundManager());
				return true;
			}
			return false;
		}

		@Override
		public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
			int x = this.getContentX();
			int y = this.getContentY();
			int rowWidth = this.getContentWidth();
			int rowHeight = this.getContentHeight();
			this.button.setX(x);
			this.button.setY(y);
			this.button.setWidth(rowWidth);
			this.button.setHeight(rowHeight);
			// A hovered row gets a lighter, more opaque background.
			int background = hovered ? 0xB0252525 : 0x9A101010;
			graphics.fill(x, y, x + rowWidth, y + rowHeight, background);
			// Compares by identity, so only the row holding the chosen object is highlighted, even
			// if another row holds an equal record.
			if (ServerPatchTargetScreen.this.selected == this.pack) {
				graphics.fill(x, y, x + rowWidth, y + rowHeight, 0x3334B44A);
				graphics.outline(x, y, rowWidth, rowHeight, 0xFF8FE58F);
			}
			graphics.text(ServerPatchTargetScreen.this.font, Component.literal(this.pack.title()), x + 8, y + 7, 0xFFFFFFFF);
			graphics.text(ServerPatchTargetScreen.this.font, Component.literal(this.pack.id()), x + 8, y + 22, 0xFF999999);
		}

		/**
		 * Exposes the inner button so the list can route focus and input to it.
		 */
		@Override
		public List<? extends GuiEventListener> children() {
			return List.of(this.button);
		}

		@Override
		public List<? extends NarratableEntry> narratables() {
			return List.of(this.button);
		}
	}
}
