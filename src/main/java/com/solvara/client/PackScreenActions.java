package com.solvara.client;

import com.solvara.client.mixin.PackSelectionModelAccessor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;

/**
 * The mod's buttons on the vanilla resource-pack screen, kept by PackSelectionScreenMixin: the
 * combined-resources screen, the Modrinth browser, the contents of the pack last clicked, and,
 * when that pack was downloaded from a URL, sync, forget and delete.
 */
public final class PackScreenActions {
	private static final int BUTTON_WIDTH = 100;

	private final PackSelectionScreen screen;
	private final Path packDir;
	private final Runnable reload;
	private Button contentsButton;
	private Button syncButton;
	private Button forgetButton;
	private Button deleteButton;

	private PackScreenActions(PackSelectionScreen screen, Path packDir, Runnable reload) {
		this.screen = screen;
		this.packDir = packDir;
		this.reload = reload;
	}

	/**
	 * The actions of a newly opened pack screen, or null for the data-pack screen, which shares the
	 * class. The pack clicked on an earlier screen is forgotten.
	 */
	public static PackScreenActions forScreen(PackSelectionScreen screen, Path packDir, Runnable reload) {
		// The data-pack screen uses another folder and gets no actions.
		if (!packDir.equals(Minecraft.getInstance().getResourcePackDirectory())) {
			return null;
		}
		// Drops the pack clicked on an earlier screen so the buttons start with no selection.
		LocalPackSelection.clear();
		return new PackScreenActions(screen, packDir, reload);
	}

	/**
	 * Run after the pack screen read the packs again. It keeps its own selection over that, so the
	 * managed pack that a save selected, maybe under a new id, is put on top there too, as in the
	 * repository, for the screen's Done to keep it.
	 */
	public static void selectManagedPack(PackSelectionModel model) {
		String managedId = OverrideManager.config().activeManagedPackId();
		// Only mirrors a selection the repository already has, so the screen never selects a pack
		// the game did not.
		if (managedId == null || !Minecraft.getInstance().getResourcePackRepository().getSelectedIds().contains(managedId)) {
			return;
		}
		PackSelectionModelAccessor lists = (PackSelectionModelAccessor) model;
		List<Pack> selected = lists.combinedresourceloader$getSelected();
		List<Pack> unselected = lists.combinedresourceloader$getUnselected();
		// The managed pack may sit in either list. It is removed from both, so it ends up exactly
		// once, first in the selected list.
		Stream.concat(selected.stream(), unselected.stream()).filter(pack -> pack.getId().equals(managedId)).findFirst()
				.ifPresent(pack -> {
					selected.remove(pack);
					unselected.remove(pack);
					selected.addFirst(pack);
				});
	}

	/** Adds the buttons; runs at the end of every init of the screen. */
	public void addButtons(Consumer<Button> add) {
		Minecraft minecraft = Minecraft.getInstance();
		add.accept(Button.builder(Component.translatable("combinedresourceloader.pack_screen.combined"),
				button -> minecraft.setScreenAndShow(new CombinedResourceScreen(this.screen)))
				.bounds(6, 6, BUTTON_WIDTH, 20).build());
		// An install rescans the pack folder, so the browser can find the new pack in the list.
		add.accept(Button.builder(Component.translatable("combinedresourceloader.pack_screen.browse"),
				button -> minecraft.setScreenAndShow(new ModrinthBrowseScreen(this.screen, this.reload)))
				.bounds(6 + BUTTON_WIDTH + 4, 6, BUTTON_WIDTH, 20).build());
		this.contentsButton = Button.builder(Component.translatable("combinedresourceloader.pack_screen.contents"),
				button -> openContents()).bounds(this.screen.width - 6 - BUTTON_WIDTH, 6, BUTTON_WIDTH, 20).build();
		int y = this.screen.height - 24;
		this.syncButton = Button.builder(Component.translatable("combinedresourceloader.url_pack.sync"), button -> sync())
				.bounds(this.screen.width / 2 - 154, y, BUTTON_WIDTH, 20).build();
		this.forgetButton = Button.builder(Component.translatable("combinedresourceloader.url_pack.forget"), button -> forget())
				.bounds(this.screen.width / 2 - 50, y, BUTTON_WIDTH, 20).build();
		this.deleteButton = Button.builder(Component.translatable("combinedresourceloader.url_pack.delete"), button -> confirmDelete())
				.bounds(this.screen.width / 2 + 54, y, BUTTON_WIDTH, 20).build();
		add.accept(this.contentsButton);
		add.accept(this.syncButton);
		add.accept(this.forgetButton);
		add.accept(this.deleteButton);
		// Runs after every init, so a resize or reopen shows the buttons for the current
		// selection.
		refresh();
	}

	/** Puts the buttons in step with the pack last clicked. */
	public void refresh() {
		String packId = LocalPackSelection.selectedPackId();
		Pack pack = selectedPack();
		this.contentsButton.active = pack != null;
		// Needs both a pack in the repository and a stored URL. A known URL whose pack is gone
		// hides the URL buttons.
		boolean urlPack = pack != null && ClientUrlPackStore.urlForPackId(packId) != null;
		boolean syncing = urlPack && ClientUrlPackSync.isSyncing(packId);
		this.syncButton.visible = urlPack && OverrideManager.config().syncFrequency().allowsManualSync();
		// Stays visible while syncing but cannot be pressed again, and reads as syncing.
		this.syncButton.active = !syncing;
		this.syncButton.setMessage(Component.translatable(syncing ? "combinedresourceloader.url_pack.syncing" : "combinedresourceloader.url_pack.sync"));
		this.forgetButton.visible = urlPack;
		this.deleteButton.visible = urlPack;
		this.deleteButton.active = urlPack && LocalPackDeletion.deletablePath(pack, this.packDir) != null;
	}

	private Pack selectedPack() {
		String packId = LocalPackSelection.selectedPackId();
		return packId == null ? null : Minecraft.getInstance().getResourcePackRepository().getPack(packId);
	}

	private void openContents() {
		Pack pack = selectedPack();
		if (pack != null) {
			Minecraft.getInstance().setScreenAndShow(new PackContentsScreen(this.screen, pack.getId(), pack.getTitle().getString()));
		}
	}

	private void sync() {
		// The callback refreshes the buttons when the sync ends. The call below shows the syncing
		// state at once.
		ClientUrlPackSync.syncFromUi(LocalPackSelection.selectedPackId(), this::refresh);
		refresh();
	}

	private void forget() {
		ClientUrlPackStore.forget(fileName(LocalPackSelection.selectedPackId()));
		refresh();
	}

	private void confirmDelete() {
		Minecraft minecraft = Minecraft.getInstance();
		// The pack is captured now, so the confirmation acts on it even if the selection changes
		// meanwhile.
		Pack pack = selectedPack();
		if (pack == null) {
			return;
		}
		minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
			if (confirmed) {
				try {
					LocalPackDeletion.delete(pack, this.packDir);
				} catch (IOException exception) {
					// On failure the URL and the selection are kept, and the alert leads back to
					// the pack screen.
					minecraft.setScreenAndShow(new AlertScreen(() -> minecraft.setScreenAndShow(this.screen),
							Component.translatable("combinedresourceloader.url_pack.delete_failed"),
							Component.literal(String.valueOf(exception.getMessage()))));
					return;
				}
				// A deleted pack's URL would only bring it back on the next sync.
				ClientUrlPackStore.forget(fileName(pack.getId()));
				// Cleared before the reload so no selection points at the deleted pack.
				LocalPackSelection.clear();
				this.reload.run();
			}
			// Also runs when the deletion is declined.
			minecraft.setScreenAndShow(this.screen);
		}, Component.translatable("combinedresourceloader.url_pack.delete.title"),
				Component.translatable("combinedresourceloader.url_pack.delete.message", pack.getTitle())));
	}

	private static String fileName(String packId) {
		// Cuts the prefix by its length without checking for it, so the id must begin with
		// LOCAL_PACK_PREFIX.
		return packId.substring(ClientUrlPackStore.LOCAL_PACK_PREFIX.length());
	}
}
