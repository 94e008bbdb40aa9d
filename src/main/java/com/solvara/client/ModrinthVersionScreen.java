/*
 * Lists a project's versions with their supported game versions and file names, with one download
 * button per row. Versions are sorted once in the constructor so those supporting the current game
 * version come first; the stream sort is stable, so each group keeps the order it was given in.
 * Clicking a row's button passes its version to onChosen, which decides which screen comes next.
 * Cancel returns to the parent without calling onChosen.
 */
package com.solvara.client;

import com.solvara.resource.ModrinthApi;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Lets the player pick one of a project's versions to download; compatible ones are listed first. */
public final class ModrinthVersionScreen extends Screen {
	private static final int ROW_HEIGHT = 44;

	/**
	 * Screen shown again when the user cancels.
	 */
	private final Screen parent;
	private final String projectName;
	private final String gameVersion;
	private final List<ModrinthApi.Version> versions;
	/**
	 * Receives the version whose download button was pressed.
	 */
	private final Consumer<ModrinthApi.Version> onChosen;

	private VersionList list;

	public ModrinthVersionScreen(Screen parent, String projectName, String gameVersion, List<ModrinthApi.Version> versions, Consumer<ModrinthApi.Version> onChosen) {
		super(Component.translatable("combinedresourceloader.modrinth.versions.title", projectName));
		this.parent = parent;
		this.projectName = projectName;
		this.gameVersion = gameVersion;
		// Comparing second before first puts supported versions first, e.g. [A unsupported, B
		// supported, C supported] becomes [B, C, A].
		this.versions = versions.stream()
				.sorted((first, second) -> Boolean.compare(second.supports(gameVersion), first.supports(gameVersion)))
				.toList();
		this.onChosen = onChosen;
	}

	@Override
	protected void init() {
		// A new list is built on each init, so it takes the screen's current size.
		this.list = new VersionList();
		this.addRenderableWidget(this.list);
		this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, ignored -> this.onClose()).bounds(this.width / 2 - 100, this.height - 28, 200, 20).build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.centeredText(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);
		guiGraphics.centeredText(this.font, Component.translatable("combinedresourceloader.modrinth.versions.subtitle", this.gameVersion), this.width / 2, 26, 0xFF9A9A9A);
	}

	@Override
	public void onClose() {
		this.minecraft.setScreenAndShow(this.parent);
	}

	private final class VersionList extends ContainerObjectSelectionList<VersionRow> {
		private VersionList() {
			// The list starts at y 40 below the subtitle and leaves 80 pixels for the title area
			// and the Cancel button.
			super(ModrinthVersionScreen.this.minecraft, ModrinthVersionScreen.this.width, ModrinthVersionScreen.this.height - 80, 40, ROW_HEIGHT);
			for (ModrinthApi.Version version : ModrinthVersionScreen.this.versions) {
				this.addEntry(new VersionRow(version));
			}
		}
	}

	private final class VersionRow extends ContainerObjectSelectionList.Entry<VersionRow> {
		private final ModrinthApi.Version version;
		private final Button downloadButton;

		private VersionRow(ModrinthApi.Version version) {
			this.version = version;
			this.downloadButton = Button.builder(Component.translatable("combinedresourceloader.modrinth.versions.download"),
					ignored -> ModrinthVersionScreen.this.onChosen.accept(version)).bounds(0, 0, 78, 20).build();
		}

		@Override
		public void extractContent(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
			int left = this.getContentX() + 6;
			int top = this.getContentY() + 4;
			boolean compatible = this.version.supports(ModrinthVersionScreen.this.gameVersion);
			// The label falls back from the name to the version number, then to the file name.
			String label = this.version.name() == null ? this.version.versionNumber() : this.version.name();
			guiGraphics.text(ModrinthVersionScreen.this.font, Component.literal(label == null ? this.version.fileName() : label), left, top, compatible ? 0xFFFFFFFF : 0xFF8A8A8A);
			// Supported game versions appear green for a compatible version and orange otherwise;
			// the title line is grey for incompatible ones.
			guiGraphics.text(ModrinthVersionScreen.this.font, Component.literal(String.join(", ", this.version.gameVersions())), left, top + 12, compatible ? 0xFF7FD37F : 0xFFCC8A5A);
			guiGraphics.text(ModrinthVersionScreen.this.font, Component.literal(this.version.fileName() == null ? "" : this.version.fileName()), left, top + 24, 0xFF787878);
			// Places the 78-wide button 6 pixels in from the row's right edge and centres it
			// vertically each frame.
			this.downloadButton.setX(this.getContentX() + this.getContentWidth() - 84);
			this.downloadButton.setY(this.getContentY() + (this.getContentHeight() - 20) / 2);
			this.downloadButton.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		}

		@Override
		public List<? extends GuiEventListener> children() {
			// The download button is the row's only child, so clicks reach it.
			return List.of(this.downloadButton);
		}

		@Override
		public List<? extends NarratableEntry> narratables() {
			return List.of(this.downloadButton);
		}
	}
}
