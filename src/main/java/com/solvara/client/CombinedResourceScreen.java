/*
 * Lists every texture found by an off-thread PackCatalog scan, filtered by search text, namespace,
 * folder type and an optional world pick, and lets the player choose a source pack, the automatic
 * pick or a custom texture for the selected one. Choices live in this instance's maps, copied from
 * OverrideManager.config() at construction, until save() writes them and rebuilds the managed
 * pack. init() recreates every widget from the fields each time the screen is rebuilt, so filters,
 * pick, selection and unsaved choices survive rebuildWidgets() and trips through sub-screens. In
 * sound mode the same list shows SoundRows, and this object serves as the SoundEditingHost that
 * the sound screens write their choices back into.
 */
package com.solvara.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.util.FormattedCharSequence;

/**
 * Every texture of every pack, and which pack (or the automatic choice, or a custom texture)
 * supplies each one; saving writes the choices into the managed pack. It also keeps the sound
 * assignments the sound screens edit, opens a texture's model JSON, starts a pick in the world,
 * and holds the settings and the server actions.
 */
public final class CombinedResourceScreen extends Screen implements SoundEditingHost {
	/**
	 * Passed to the list as the height of each entry; the 24-pixel icon is centred inside it.
	 */
	private static final int ROW_HEIGHT = 28;
	private static final int ICON_SIZE = 24;
	private static final int MARGIN = 8;
	private static final int GAP = 4;
	private static final int SIDE_WIDTH = 150;
	/**
	 * tick() clears the whole preview cache once it grows past this count; rows recreate their
	 * previews on the next draw.
	 */
	private static final int MAX_LIVE_PREVIEWS = 256;
	/** One clipboard for every sound screen, so copies outlive the screen they were made on. */
	private static final SoundClipboard SOUND_CLIPBOARD = new SoundClipboard();

	/**
	 * Told to reload its packs after each save so that it shows the managed pack as selected.
	 */
	private final PackSelectionScreen packScreen;
	/**
	 * Where Done and onClose go; this is the pack screen, except for screens made by forTexture.
	 */
	private final Screen returnTo;
	private final PreviewTextureCache previews = new PreviewTextureCache();
	/**
	 * Texture resource id to source: a pack id, the automatic marker or a custom texture source.
	 * Edited here and written only by save().
	 */
	private final Map<String, String> overrides = new LinkedHashMap<>(OverrideManager.config().textureOverrides());
	private final Map<String, SoundOverride> soundOverrides = new LinkedHashMap<>(OverrideManager.config().soundOverrides());
	/**
	 * Extra sound choices per sound resource id, kept only in memory; save() does not write them.
	 */
	private final Map<String, List<SoundOverride>> extraSoundChoices = new HashMap<>();
	private final Map<String, String> modelOverrides = new LinkedHashMap<>(OverrideManager.config().modelOverrides());

	/**
	 * Null until the async scan finishes, and set back to null when hiding server packs is toggled
	 * so that init() scans again.
	 */
	private PackCatalog catalog;
	private Map<String, Pack> packsById = Map.of();
	private SoundCatalog soundCatalog;
	private String searchValue = "";
	/**
	 * A null namespace or type filter means all values pass.
	 */
	private String namespaceFilter;
	private String typeFilter;
	/**
	 * When set, only textures that picked() matches are listed.
	 */
	private TextureSelectionResult pick;
	private String selectedTexture;
	/** The list shows the sounds, each opening its SoundChoiceScreen, instead of the textures. */
	private boolean soundMode;
	/**
	 * Feedback drawn under the side buttons, wrapped to the side panel width.
	 */
	private Component status = Component.empty();

	private EditBox search;
	private CrlFilterDropdown modDropdown;
	private CrlFilterDropdown typeDropdown;
	private CrlFilterDropdown sourceDropdown;
	private Button modelButton;
	private TextureList list;

	/**
	 * Done returns to the same pack screen that is reloaded after saving.
	 */
	public CombinedResourceScreen(PackSelectionScreen packScreen) {
		this(packScreen, packScreen);
	}

	private CombinedResourceScreen(PackSelectionScreen packScreen, Screen returnTo) {
		super(Component.translatable("combinedresourceloader.combined.title"));
		this.packScreen = packScreen;
		this.returnTo = returnTo;
	}

	/** The list searched for and selecting one texture; Done goes back to returnTo. */
	public static Screen forTexture(PackSelectionScreen packScreen, Screen returnTo, String textureResourceId) {
		// The search box is prefilled with the id, so the list shows every texture whose id or
		// name contains it, with this one selected.
		CombinedResourceScreen screen = new CombinedResourceScreen(packScreen, returnTo);
		screen.searchValue = textureResourceId;
		screen.selectedTexture = textureResourceId;
		return screen;
	}

	@Override
	protected void init() {
		// Leaves room for the left margin, the gap before the side panel and the right margin;
		// with a width of 480 this is 480 - 150 - 24 = 306.
		int listWidth = this.width - SIDE_WIDTH - MARGIN * 3;
		this.search = new EditBox(this.font, MARGIN, 20, listWidth, 20, Component.translatable("combinedresourceloader.combined.search"));
		this.search.setHint(Component.translatable("combinedresourceloader.combined.search"));
		this.search.setMaxLength(200);
		this.search.setValue(this.searchValue);
		// Each keystroke stores the text and filters the rows again.
		this.search.setResponder(value -> {
			this.searchValue = value;
			rebuildRows();
		});
		addRenderableWidget(this.search);

		// Two filters share the list width; for 306 the mod filter gets (306 - 4) / 2 = 151 and
		// the type filter gets the remaining 151.
		int filterWidth = (listWidth - GAP) / 2;
		this.modDropdown = new CrlFilterDropdown(this, this.font, Component.translatable("combinedresourceloader.filter.mod"),
				filterOptions(CombinedResourceScreen::namespaceOf), this.namespaceFilter, value -> {
					this.namespaceFilter = value;
					rebuildRows();
				});
		this.modDropdown.setBounds(MARGIN, 44, filterWidth);
		this.typeDropdown = new CrlFilterDropdown(this, this.font, Component.translatable("combinedresourceloader.filter.type"),
				filterOptions(CombinedResourceScreen::typeOf), this.typeFilter, value -> {
					this.typeFilter = value;
					rebuildRows();
				});
		this.typeDropdown.setBounds(MARGIN + filterWidth + GAP, 44, listWidth - filterWidth - GAP);
		addDropdown(this.modDropdown);
		addDropdown(this.typeDropdown);

		int side = this.width - SIDE_WIDTH - MARGIN;
		Button pickButton = addRenderableWidget(Button.builder(this.pick == null
				? Component.translatable("combinedresourceloader.combined.pick")
				: Component.translatable("combinedresourceloader.combined.clear_pick", this.pick.displayName()),
				button -> pickOrClear()).bounds(side, 20, SIDE_WIDTH, 20).build());
		// Starting a pick needs a player in a world; clearing a pick is always possible.
		pickButton.active = this.pick != null || this.minecraft.player != null;
		addSourceDropdown();
		this.modelButton = addRenderableWidget(Button.builder(Component.translatable("combinedresourceloader.combined.edit_model"),
				button -> openModelJson()).bounds(side, 68, SIDE_WIDTH / 2 - GAP / 2, 20).build());
		// Enabled once a texture is selected; a TextureRow click also sets it active.
		this.modelButton.active = this.selectedTexture != null;
		// Painting makes a texture choice, so it is locked with the others.
		addRenderableWidget(Button.builder(Component.translatable("combinedresourceloader.combined.edit_texture"),
				button -> openPaintEditor()).bounds(side + SIDE_WIDTH / 2 + GAP / 2, 68, SIDE_WIDTH / 2 - GAP / 2, 20).build()).active = editsAllowed();

		int top = 68;
		// The list runs from y 68 to 56 pixels above the bottom, but it is always at least 40
		// pixels tall.
		int bottom = Math.max(top + 40, this.height - 56);
		this.list = new TextureList(this.minecraft, listWidth, bottom - top, top);
		this.list.updateSizeAndPosition(listWidth, bottom - top, MARGIN, top);
		addRenderableWidget(this.list);

		// The buttons toggle relative to this snapshot; each press saves and rebuilds the widgets,
		// so the next snapshot reflects the new value.
		CombinedResourceConfig config = OverrideManager.config();
		addRow(this.height - 50, List.of(
				button(Component.translatable("combinedresourceloader.combined.sync", config.syncFrequency().label()), true,
						() -> saveDisplayPreferences(config.hideServerPacks(), config.syncFrequency().next(), config.zipManagedPacks())),
				button(Component.translatable("combinedresourceloader.combined.hide_server_packs", CommonComponents.optionStatus(config.hideServerPacks())), true,
						() -> saveDisplayPreferences(!config.hideServerPacks(), config.syncFrequency(), config.zipManagedPacks())),
				button(Component.translatable("combinedresourceloader.combined.zip_managed_packs", CommonComponents.optionStatus(config.zipManagedPacks())), true,
						() -> saveDisplayPreferences(config.hideServerPacks(), config.syncFrequency(), !config.zipManagedPacks())),
				button(Component.translatable("combinedresourceloader.combined.presets"), true,
						() -> this.minecraft.setScreenAndShow(new PackPresetScreen(this))),
				button(Component.translatable(this.soundMode ? "combinedresourceloader.combined.textures" : "combinedresourceloader.combined.sounds"), true,
						() -> {
							// Rebuilding reruns init(), which relabels this button and refills the
							// list with the other kind of row.
							this.soundMode = !this.soundMode;
							rebuildWidgets();
						})));
		// The server actions are enabled according to what ClientServerContent reports the player
		// may do.
		addRow(this.height - 26, List.of(
				button(Component.translatable("combinedresourceloader.combined.server_packs"), ClientServerContent.isAvailable(),
						() -> ClientServerContent.openServerPackSelection(this)),
				button(Component.translatable("combinedresourceloader.combined.upload"), ClientServerContent.canManage(),
						() -> ClientServerContent.openUploadScreen(this)),
				button(Component.translatable("combinedresourceloader.combined.suggest"), ClientServerContent.maySuggest(),
						() -> ClientServerContent.openSuggestScreen(this)),
				button(Component.translatable("combinedresourceloader.combined.publish"), ClientServerContent.canManage(),
						() -> ClientServerContent.publishRefresh(this)),
				button(Component.translatable("combinedresourceloader.combined.save"), editsAllowed(), this::save),
				button(CommonComponents.GUI_DONE, true, this::onClose)));

		// The scan runs only once per catalog; a rebuild after a pick, a mode switch or a return
		// from a sub-screen reuses it.
		if (this.catalog == null) load();
		else rebuildRows();
		setInitialFocus(this.search);
	}

	/**
	 * No position or width is set here; addRow sets both.
	 */
	private static Button button(Component message, boolean active, Runnable action) {
		Button button = Button.builder(message, pressed -> action.run()).build();
		button.active = active;
		return button;
	}

	/** Spreads the buttons evenly across the screen's width. */
	private void addRow(int y, List<Button> buttons) {
		// Splits the width after margins and gaps; for a width of 480 and six buttons, (480 - 16 -
		// 20) / 6 = 74, placed at x 8, 86, 164 and so on. Any remainder from the integer division
		// is left at the right edge.
		int each = (this.width - MARGIN * 2 - GAP * (buttons.size() - 1)) / buttons.size();
		for (int index = 0; index < buttons.size(); index++) {
			Button button = buttons.get(index);
			button.setPosition(MARGIN + index * (each + GAP), y);
			button.setWidth(each);
			addRenderableWidget(button);
		}
	}

	/**
	 * Only the dropdown's button becomes a widget; this screen draws the open menu and routes
	 * input to it.
	 */
	private void addDropdown(CrlFilterDropdown dropdown) {
		// Opening one menu closes the others, so at most one takes clicks, scrolls and keys.
		dropdown.setOnOpened(opened -> {
			for (CrlFilterDropdown other : dropdowns())
				if (other != opened) other.close();
		});
		addRenderableWidget(dropdown.button());
	}

	/** The source choice of the selected texture, made again whenever another one is selected. */
	private void addSourceDropdown() {
		// Removes the previous button so that reselecting does not stack buttons on top of each
		// other.
		if (this.sourceDropdown != null) removeWidget(this.sourceDropdown.button());
		this.sourceDropdown = new CrlFilterDropdown(this, this.font, Component.translatable("combinedresourceloader.combined.source"),
				sourceOptions(), this.overrides.get(this.selectedTexture), this::setSource);
		this.sourceDropdown.setBounds(this.width - SIDE_WIDTH - MARGIN, 44, SIDE_WIDTH);
		// Inactive when the selection is not in the catalog or when the server locks edits.
		this.sourceDropdown.button().active = selectedInfo() != null && editsAllowed();
		addDropdown(this.sourceDropdown);
	}

	/**
	 * Empty until all three dropdowns exist, so the input and render loops do nothing before the
	 * first init().
	 */
	private List<CrlFilterDropdown> dropdowns() {
		return this.modDropdown == null || this.typeDropdown == null || this.sourceDropdown == null
				? List.of()
				: List.of(this.modDropdown, this.typeDropdown, this.sourceDropdown);
	}

	/** The packs offered as sources: every available pack but server ones when the setting hides them. */
	private List<Pack> sourcePacks() {
		// World-supplied packs are recognized by their pack source.
		boolean hideServerPacks = OverrideManager.config().hideServerPacks();
		return this.minecraft.getResourcePackRepository().getAvailablePacks().stream()
				.filter(pack -> !hideServerPacks || !ClientServerContent.isWorldSuppliedPack(pack.getPackSource()))
				.toList();
	}

	private void load() {
		// The pack list is taken on this thread before the scan starts, and the same list is later
		// used to build packsById.
		List<Pack> packs = sourcePacks();
		// Scanned off the render thread; the result is handed back through minecraft.execute.
		CompletableFuture.supplyAsync(() -> PackCatalog.scan(packs))
				.whenComplete((scanned, error) -> this.minecraft.execute(() -> {
					// On failure the catalog stays null, so the list keeps showing the loading
					// text while the status reports the failure.
					if (error != null) {
						CombinedResourceLoaderClient.LOGGER.warn("Could not list the packs' textures", error);
						this.status = Component.translatable("combinedresourceloader.combined.load_failed");
						return;
					}
					this.catalog = scanned;
					// Maps the ids of the scanned packs to their Pack objects, so that the titles
					// match the scanned sources.
					Map<String, Pack> byId = new HashMap<>();
					packs.forEach(pack -> byId.put(pack.getId(), pack));
					this.packsById = byId;
					// The filter and source options come from the catalog, so the widgets are made again.
					rebuildWidgets();
				}));
	}

	/**
	 * The first option is null (all). Distinct values follow, sorted without regard to case;
	 * without a catalog, all is the only option.
	 */
	private List<CrlFilterDropdown.Option> filterOptions(Function<String, String> key) {
		List<CrlFilterDropdown.Option> options = new ArrayList<>();
		options.add(new CrlFilterDropdown.Option(null, Component.translatable("combinedresourceloader.filter.all")));
		if (this.catalog == null) return options;
		this.catalog.textures().stream().map(texture -> key.apply(texture.resourceId())).distinct()
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.forEach(value -> options.add(new CrlFilterDropdown.Option(value, Component.literal(value))));
		return options;
	}

	/**
	 * Text before the first colon: "minecraft:textures/block/dirt.png" gives "minecraft". With no
	 * colon, indexOf returns -1, clamped to 0, so the result is "".
	 */
	private static String namespaceOf(String resourceId) {
		return resourceId.substring(0, Math.max(0, resourceId.indexOf(':')));
	}

	/** The folder under textures/: {@code block} for {@code minecraft:textures/block/dirt.png}. */
	private static String typeOf(String resourceId) {
		// With no colon, indexOf(':') + 1 is 0, so the whole id is treated as the path.
		// "minecraft:textures/dirt.png" has no folder and gives "other", as does a path that
		// starts with a slash.
		String path = resourceId.substring(resourceId.indexOf(':') + 1);
		if (path.startsWith("textures/")) path = path.substring("textures/".length());
		int slash = path.indexOf('/');
		return slash > 0 ? path.substring(0, slash) : "other";
	}

	private void rebuildRows() {
		// Before init() has made the list there is nothing to fill.
		if (this.list == null) return;
		String query = this.searchValue.trim().toLowerCase(Locale.ROOT);
		// Sound mode applies only the search text; the mod, type and pick filters are ignored.
		// searchPriority returns MAX_VALUE for sounds that do not match, and the catalog order is
		// kept.
		if (this.soundMode) {
			this.list.replaceRows(soundCatalog().sounds().stream()
					.filter(sound -> sound.searchPriority(query) != Integer.MAX_VALUE)
					.map(SoundRow::new)
					.toList());
			return;
		}
		// All filters must pass; the search matches a substring of the id or of the friendly name,
		// ignoring case.
		List<TextureRow> rows = this.catalog == null ? List.of() : this.catalog.textures().stream()
				.filter(texture -> this.namespaceFilter == null || namespaceOf(texture.resourceId()).equals(this.namespaceFilter))
				.filter(texture -> this.typeFilter == null || typeOf(texture.resourceId()).equals(this.typeFilter))
				.filter(texture -> query.isEmpty() || texture.resourceId().toLowerCase(Locale.ROOT).contains(query)
						|| texture.friendlyName().toLowerCase(Locale.ROOT).contains(query))
				.filter(texture -> this.pick == null || picked(texture.resourceId()))
				.map(TextureRow::new)
				.toList();
		this.list.replaceRows(rows);
	}

	/** Whether the texture draws the target picked in the world. */
	private boolean picked(String resourceId) {
		// Textures the pick listed explicitly always match. Items and entities may also match
		// through their lookups, while blocks match only through the explicit list.
		return this.pick.textures().contains(resourceId) || switch (this.pick.kind()) {
			case ITEM -> ItemTextureLookup.matchesItemTexture(this.pick.targetId(), resourceId);
			case ENTITY -> EntityTextureLookup.matchesEntityTexture(this.pick.targetId(), resourceId);
			case BLOCK -> false;
		};
	}

	/**
	 * With no pick, the screens close so the player can aim; the next use click picks the target
	 * and this screen comes back, filtered to its textures and keeping its unsaved choices.
	 */
	private void pickOrClear() {
		// Clearing rebuilds the widgets so that the button label and the rows drop the pick.
		if (this.pick != null) {
			this.pick = null;
			rebuildWidgets();
			return;
		}
		// The callback reopens this same instance, so the catalog, selection and unsaved overrides
		// are still there and init() filters by the pick at once.
		CombinedResourceLoaderClient.TEXTURE_SELECTION.begin(result -> {
			this.pick = result;
			this.minecraft.setScreenAndShow(this);
		});
		// Closing every screen hands control back to the world so the player can aim.
		this.minecraft.setScreenAndShow(null);
	}

	/**
	 * A linear search of the catalog; returns null when there is no catalog, no selection, or an
	 * id that is not in the catalog.
	 */
	private PackCatalog.TextureInfo selectedInfo() {
		if (this.catalog == null || this.selectedTexture == null) return null;
		return this.catalog.textures().stream()
				.filter(texture -> texture.resourceId().equals(this.selectedTexture)).findFirst().orElse(null);
	}

	/**
	 * Pack order (no override), automatic, each pack that has the texture, and each custom texture of
	 * the library (plus the current one if the library no longer lists it).
	 */
	private List<CrlFilterDropdown.Option> sourceOptions() {
		List<CrlFilterDropdown.Option> options = new ArrayList<>();
		options.add(new CrlFilterDropdown.Option(null, Component.translatable("combinedresourceloader.combined.source.pack_order")));
		PackCatalog.TextureInfo texture = selectedInfo();
		if (texture == null) return options;
		options.add(new CrlFilterDropdown.Option(AutomaticSelection.AUTOMATIC,
				Component.translatable("combinedresourceloader.combined.source.automatic", packTitle(texture.automaticPackId()))));
		// One option per pack that contains the selected texture.
		for (String packId : texture.packIds())
			options.add(new CrlFilterDropdown.Option(packId, Component.literal(packTitle(packId))));
		// Custom entries are labelled by their position; with three library textures they are
		// Custom 1 to 3, and a current source missing from the library is appended as 4.
		List<String> custom = new ArrayList<>(CustomTextureLibrary.load().sourceIds());
		String current = this.overrides.get(texture.resourceId());
		if (CustomTextureStore.isCustomSource(current) && !custom.contains(current)) custom.add(current);
		for (int index = 0; index < custom.size(); index++)
			options.add(new CrlFilterDropdown.Option(custom.get(index),
					Component.translatable("combinedresourceloader.combined.source.custom", index + 1)));
		return options;
	}

	/** A null source removes the override. The choice is kept until Save. */
	private void setSource(String source) {
		// Does nothing without a selection. Rows read overrides on every draw, so the new label
		// appears at once.
		if (this.selectedTexture == null) return;
		if (source == null) this.overrides.remove(this.selectedTexture);
		else this.overrides.put(this.selectedTexture, source);
		this.status = Component.translatable("combinedresourceloader.combined.unsaved");
	}

	private String packTitle(String packId) {
		// An unknown id is shown raw, and null is shown as "null" through String.valueOf.
		Pack pack = packId == null ? null : this.packsById.get(packId);
		return pack != null ? pack.getTitle().getString() : String.valueOf(packId);
	}

	private Component sourceLabel(PackCatalog.TextureInfo texture) {
		// Checked in this order: no override, the automatic marker, a custom texture, then a plain
		// pack id.
		String source = this.overrides.get(texture.resourceId());
		if (source == null) return Component.translatable("combinedresourceloader.combined.source.pack_order");
		if (AutomaticSelection.isAutomaticOverride(source))
			return Component.translatable("combinedresourceloader.combined.source.automatic", packTitle(texture.automaticPackId()));
		if (CustomTextureStore.isCustomSource(source))
			return Component.translatable("combinedresourceloader.combined.source.custom_texture");
		return Component.literal(packTitle(source));
	}

	/** The source a preview is read from: the chosen pack or custom texture, else the automatic pack. */
	private String previewSource(PackCatalog.TextureInfo texture) {
		String source = this.overrides.get(texture.resourceId());
		// Both the pack-order case and the automatic case preview from the automatic pack.
		return source == null || AutomaticSelection.isAutomaticOverride(source) ? texture.automaticPackId() : source;
	}

	/**
	 * Saves the texture and sound choices, writes them into the managed pack and makes them live,
	 * then has the pack screen read the packs again so its Done keeps the managed pack selected.
	 */
	private void save() {
		// The pre-save config is handed to ManagedCombinedPackManager.apply, and the three display
		// flags are passed through unchanged. Model overrides are not written here, only by
		// saveModel.
		CombinedResourceConfig previous = OverrideManager.config();
		try {
			OverrideManager.saveResources(this.overrides, this.soundOverrides, previous.showOptifineTextures(),
					previous.showAllModTextures(), previous.hideIncompatiblePacks());
			ManagedCombinedPackManager.apply(previous);
			this.status = Component.translatable("combinedresourceloader.combined.saved");
		} catch (IOException exception) {
			CombinedResourceLoaderClient.LOGGER.warn("Could not save the resource choices", exception);
			this.status = Component.translatable("combinedresourceloader.combined.save_failed", String.valueOf(exception.getMessage()));
		}
		// Runs even after a failed save, and only when the pack screen implements the bridge.
		if (this.packScreen instanceof PackSelectionScreenBridge bridge) bridge.combinedresourceloader$reloadPacks();
	}

	private void saveDisplayPreferences(boolean hideServerPacks, SyncFrequency syncFrequency, boolean zipManagedPacks) {
		// Compared before saving, because once the save succeeds the config already holds the new
		// value.
		boolean rescan = hideServerPacks != OverrideManager.config().hideServerPacks();
		try {
			OverrideManager.saveDisplayPreferences(hideServerPacks, syncFrequency, zipManagedPacks);
		} catch (IOException exception) {
			CombinedResourceLoaderClient.LOGGER.warn("Could not save the settings", exception);
			this.status = Component.translatable("combinedresourceloader.combined.save_failed", String.valueOf(exception.getMessage()));
		}
		// Hiding or showing server packs changes the sources, so the packs are listed again.
		if (rescan) {
			this.catalog = null;
			this.soundCatalog = null;
		}
		// Reruns init(), which starts a fresh scan when the catalog was cleared.
		rebuildWidgets();
	}

	/**
	 * A server that forces its packs (ServerTextureChangePolicy) locks texture and sound choices,
	 * except for its administrators.
	 */
	private static boolean editsAllowed() {
		// Edits are allowed off a server with this content, for players who can manage it, or when
		// force mode is not active.
		return !ClientServerContent.isAvailable() || ClientServerContent.canManage()
				|| !ServerTextureChangePolicy.forceModeActive(ClientServerContent.packsRestricted(), ClientServerContent.packs());
	}

	/**
	 * The JSON editor on the selected texture's block model: the blockstate and model named like the
	 * texture (and the block picked in the world), with every model they reach.
	 */
	private void openModelJson() {
		// For "minecraft:textures/block/dirt.png" the seeds are "minecraft:blockstates/dirt.json"
		// and "minecraft:models/block/dirt.json". A picked block such as "minecraft:oak_log" adds
		// "minecraft:blockstates/oak_log.json" before them.
		if (this.selectedTexture == null) return;
		List<String> seeds = new ArrayList<>();
		if (this.pick != null && this.pick.kind() == TextureSelectionResult.TargetKind.BLOCK) {
			seeds.add(namespaceOf(this.pick.targetId()) + ":blockstates/" + this.pick.targetId().substring(this.pick.targetId().indexOf(':') + 1) + ".json");
		}
		String namespace = namespaceOf(this.selectedTexture);
		// Everything after the namespace and its colon.
		String path = this.selectedTexture.substring(namespace.length() + 1);
		// Only .png textures under textures/ produce name-based seeds; any other path relies on
		// the picked block.
		if (path.startsWith("textures/") && path.endsWith(".png")) {
			String model = path.substring("textures/".length(), path.length() - ".png".length());
			seeds.add(namespace + ":blockstates/" + model.substring(model.lastIndexOf('/') + 1) + ".json");
			seeds.add(namespace + ":models/" + model + ".json");
		}
		// Follows the seeds through every model they reach, reading each through CrlModelSource;
		// if nothing can be read, only the status changes.
		List<String> closure = CrlModelClosure.resolveThrough(CrlModelSource::read, seeds);
		if (closure.isEmpty()) {
			this.status = Component.translatable("combinedresourceloader.combined.no_model");
			return;
		}
		// Each target carries the full id, the id without its namespace and the label of its model
		// source. The editor opens on the first one.
		List<JsonEditorScreen.Target> targets = closure.stream()
				.map(id -> new JsonEditorScreen.Target(id, id.substring(id.indexOf(':') + 1), modelSourceLabel(id)))
				.toList();
		this.minecraft.setScreenAndShow(new JsonEditorScreen(this, targets, 0, CrlModelSource::read, this::saveModel,
				(parent, id, json) -> new ModelEditorScreen(parent, id, ResourceNames.friendlyName(id), modelSourceLabel(id),
						json, text -> saveModel(id, text), null)));
	}

	/** The texture editor on the selected texture; its Done makes the painted image a custom texture override and saves. */
	private void openPaintEditor() {
		// The editor's Done stores the painted source and calls save(), which also writes every
		// other unsaved texture and sound choice.
		PackCatalog.TextureInfo texture = selectedInfo();
		if (texture == null) return;
		this.minecraft.setScreenAndShow(new TexturePaintEditorScreen(this, texture, source -> {
			this.overrides.put(texture.resourceId(), source);
			save();
		}, this::saveModel, this::modelSourceLabel));
	}

	/**
	 * Returns a plain string for the editor screens, in the same order of cases as sourceLabel.
	 */
	private String modelSourceLabel(String resourceId) {
		String source = this.modelOverrides.get(resourceId);
		if (source == null) return Component.translatable("combinedresourceloader.combined.source.pack_order").getString();
		if (CrlModelStore.isCustomSource(source)) return Component.translatable("combinedresourceloader.combined.source.custom_model").getString();
		return packTitle(source);
	}

	/**
	 * An edited model is stored as a custom model, saved as its override and written into the managed
	 * pack, which the pack screen then lists as selected, as after save.
	 */
	private void saveModel(String resourceId, String json) throws IOException {
		// The override is put into the map before saving, so if the save throws, the map keeps the
		// new entry and the exception goes to the editor that called this.
		CombinedResourceConfig previous = OverrideManager.config();
		this.modelOverrides.put(resourceId, CrlModelStore.store(json));
		OverrideManager.saveModelOverrides(this.modelOverrides);
		ManagedCombinedPackManager.apply(previous);
		if (this.packScreen instanceof PackSelectionScreenBridge bridge) bridge.combinedresourceloader$reloadPacks();
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// An open menu gets the click first; returning true keeps it from reaching the list and
		// buttons underneath.
		for (CrlFilterDropdown dropdown : dropdowns())
			if (dropdown.mouseClickedWhileOpen(event)) return true;
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
		for (CrlFilterDropdown dropdown : dropdowns())
			if (dropdown.mouseScrolled(mouseX, mouseY, vertical)) return true;
		return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		for (CrlFilterDropdown dropdown : dropdowns())
			if (dropdown.keyPressed(event)) return true;
		return super.keyPressed(event);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		graphics.centeredText(this.font, this.title, this.width / 2, 6, 0xFFFFFFFF);
		int side = this.width - SIDE_WIDTH - MARGIN;
		// The status starts below the edit buttons, which end at y 88.
		int lineY = 96;
		for (FormattedCharSequence line : this.font.split(this.status, SIDE_WIDTH)) {
			graphics.text(this.font, line, side, lineY, 0xFFAAAAAA);
			lineY += this.font.lineHeight;
		}
		// Also stays on screen after a failed scan, since the catalog remains null.
		if (this.catalog == null)
			graphics.centeredText(this.font, Component.translatable("combinedresourceloader.combined.loading"), this.list.getX() + this.list.getWidth() / 2, this.height / 2, 0xFFAAAAAA);
		else if (this.list.children().isEmpty())
			graphics.centeredText(this.font, Component.translatable("combinedresourceloader.combined.no_results"), this.list.getX() + this.list.getWidth() / 2, this.height / 2, 0xFFAAAAAA);
		// Menus are drawn last so they sit on top of the list.
		for (CrlFilterDropdown dropdown : dropdowns()) dropdown.extractMenu(graphics, mouseX, mouseY);
	}

	@Override
	public void tick() {
		super.tick();
		// Clears everything at once rather than evicting single previews; the visible ones are
		// rebuilt by previewFor as rows draw.
		if (this.previews.size() > MAX_LIVE_PREVIEWS) this.previews.close();
	}

	@Override
	public void onClose() {
		// Choices that were not saved are not written anywhere by this.
		this.minecraft.setScreenAndShow(this.returnTo);
	}

	@Override
	public void removed() {
		// Releases the previews whenever the screen is removed, including when a sub-screen opens.
		this.previews.close();
	}

	// SoundEditingHost: the sound choices are kept here with the texture choices and saved with them.

	@Override
	public SoundClipboard soundClipboard() {
		// Static, so every instance and every sound screen share it.
		return SOUND_CLIPBOARD;
	}

	@Override
	public boolean soundEditsAllowed() {
		return editsAllowed();
	}

	@Override
	public SoundOverride effectiveSoundSource(SoundCatalog.SoundInfo sound) {
		return SoundSelectionState.effectiveSource(soundCatalog(), sound, selectedSoundPackIds(), this.soundOverrides.get(sound.resourceId()));
	}

	/** The sounds of the source packs but the managed pack, which only carries the choices. */
	private SoundCatalog soundCatalog() {
		// Scanned lazily on the calling thread the first time sound mode or a sound screen needs
		// it, and cleared together with the texture catalog.
		if (this.soundCatalog == null) this.soundCatalog = SoundCatalog.scan(sourcePacks().stream()
				.filter(pack -> !ManagedPackStore.isManagedRepositoryId(pack.getId())).toList());
		return this.soundCatalog;
	}

	/** Highest priority first, as SoundSelectionState reads them. */
	private List<String> selectedSoundPackIds() {
		// The selected ids are reversed so that the last selected one comes first, with managed
		// packs left out.
		return this.minecraft.getResourcePackRepository().getSelectedIds().stream()
				.filter(id -> !ManagedPackStore.isManagedRepositoryId(id)).toList().reversed();
	}

	private Component soundSourceLabel(SoundCatalog.SoundInfo sound) {
		SoundOverride source = this.soundOverrides.get(sound.resourceId());
		if (source == null) return Component.translatable("combinedresourceloader.combined.source.pack_order");
		if (CustomSoundStore.isCustomSource(source.packId())) return Component.translatable("combinedresourceloader.sounds.custom");
		return Component.literal(packTitle(source.packId()));
	}

	@Override
	public void setSoundOverride(String resourceId, SoundOverride override) {
		// A null override returns the sound to pack order; either change is kept until Save.
		if (override == null) this.soundOverrides.remove(resourceId);
		else this.soundOverrides.put(resourceId, override);
		this.status = Component.translatable("combinedresourceloader.combined.unsaved");
	}

	/** An imported sound becomes one of the target's extra choices. */
	@Override
	public void registerImportedSound(String sourceId, String title, String resourceId) {
		// The source id and the target resource id form the choice; addExtraSoundChoice skips it
		// if an equal choice is already there.
		addExtraSoundChoice(resourceId, new SoundOverride(sourceId, resourceId));
	}

	@Override
	public List<SoundOverride> extraSoundChoices(String resourceId) {
		// Returns a copy, so callers cannot change the stored list.
		return List.copyOf(this.extraSoundChoices.getOrDefault(resourceId, List.of()));
	}

	@Override
	public void addExtraSoundChoice(String resourceId, SoundOverride choice) {
		List<SoundOverride> extras = this.extraSoundChoices.computeIfAbsent(resourceId, key -> new ArrayList<>());
		// Duplicates are detected by equals, so adding the same choice twice keeps one entry.
		if (!extras.contains(choice)) extras.add(choice);
	}

	@Override
	public void removeExtraSoundChoice(String resourceId, SoundOverride choice) {
		List<SoundOverride> extras = this.extraSoundChoices.get(resourceId);
		// Nothing happens when the sound has no extras.
		if (extras != null) extras.remove(choice);
	}

	/** The rows shown: textures, or sounds in sound mode. */
	private final class TextureList extends ContainerObjectSelectionList<Row> {
		private TextureList(Minecraft minecraft, int width, int height, int top) {
			super(minecraft, width, height, top, ROW_HEIGHT);
		}

		/**
		 * Each refilter scrolls back to the top, so typing in the search box jumps the list up.
		 */
		private void replaceRows(List<? extends Row> rows) {
			replaceEntries(List.copyOf(rows));
			setScrollAmount(0);
		}

		/**
		 * Leaves 12 pixels for the scrollbar and never goes below 1.
		 */
		@Override public int getRowWidth() { return Math.max(1, this.width - 12); }
		@Override protected int scrollBarX() { return getRight() - scrollbarWidth(); }
	}

	private abstract static class Row extends ContainerObjectSelectionList.Entry<Row> {
	}

	private final class TextureRow extends Row {
		private final PackCatalog.TextureInfo texture;

		private TextureRow(PackCatalog.TextureInfo texture) {
			this.texture = texture;
		}

		@Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
			// Only a left click inside this row selects it.
			if (event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
			selectedTexture = this.texture.resourceId();
			// The source options depend on the selected texture, so the dropdown is made again.
			addSourceDropdown();
			modelButton.active = true;
			return true;
		}

		@Override public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
			int x = getContentX();
			int y = getContentY();
			int right = getContentRight();
			boolean selected = this.texture.resourceId().equals(selectedTexture);
			// The colours mark the row as selected, hovered or plain, in that order of precedence.
			graphics.fill(x, y, right, y + getContentHeight(), selected ? 0xC0253141 : hovered ? 0xB0202830 : 0xB0101418);
			int tileY = y + (getContentHeight() - ICON_SIZE) / 2;
			try {
				// previewFor may throw for an image it cannot read; the row then draws a grey tile
				// in place of the preview.
				Identifier preview = previews.previewFor(this.texture, previewSource(this.texture), packsById);
				graphics.blit(preview, x, tileY, x + ICON_SIZE, tileY + ICON_SIZE, 0, 1, 0, 1);
			} catch (RuntimeException unreadable) {
				graphics.fill(x, tileY, x + ICON_SIZE, tileY + ICON_SIZE, 0xFF383838);
			}
			Component source = sourceLabel(this.texture);
			int sourceWidth = font.width(source) + 6;
			int textX = x + ICON_SIZE + 6;
			// The name and id are cut to the space left by the right-aligned source label, but
			// never to less than 20 pixels.
			int textWidth = Math.max(20, right - textX - sourceWidth);
			graphics.text(font, Component.literal(font.plainSubstrByWidth(this.texture.friendlyName(), textWidth)), textX, y + 3, 0xFFFFFFFF);
			graphics.text(font, Component.literal(font.plainSubstrByWidth(this.texture.resourceId(), textWidth)), textX, y + 15, 0xFF9A9A9A);
			graphics.text(font, source, right - font.width(source), y + 9,
					overrides.containsKey(this.texture.resourceId()) ? 0xFFFFC45A : 0xFF6F6F6F);
		}

		/**
		 * Rows have no child widgets, so clicks are handled only by mouseClicked.
		 */
		@Override public List<? extends GuiEventListener> children() { return List.of(); }
		@Override public List<? extends NarratableEntry> narratables() { return List.of(); }
	}

	/** A sound of the sounds list: clicking it opens the choice of its source. */
	private final class SoundRow extends Row {
		private final SoundCatalog.SoundInfo sound;

		private SoundRow(SoundCatalog.SoundInfo sound) {
			this.sound = sound;
		}

		@Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
			if (event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
			// This screen is passed both as the parent to return to and as the host that stores
			// the choice.
			minecraft.setScreenAndShow(new SoundChoiceScreen(CombinedResourceScreen.this, CombinedResourceScreen.this, soundCatalog(),
					this.sound, selectedSoundPackIds(), soundOverrides.get(this.sound.resourceId())));
			return true;
		}

		@Override public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
			int x = getContentX();
			int y = getContentY();
			int right = getContentRight();
			graphics.fill(x, y, right, y + getContentHeight(), hovered ? 0xB0202830 : 0xB0101418);
			SoundChoiceScreen.drawWaveformIcon(graphics, this.sound.resourceId(), x, y + (getContentHeight() - ICON_SIZE) / 2, ICON_SIZE);
			Component source = soundSourceLabel(this.sound);
			int textX = x + ICON_SIZE + 6;
			// The same layout as a texture row: text is cut so it does not run into the
			// right-aligned source label.
			int textWidth = Math.max(20, right - textX - font.width(source) - 6);
			graphics.text(font, Component.literal(font.plainSubstrByWidth(this.sound.friendlyName(), textWidth)), textX, y + 3, 0xFFFFFFFF);
			graphics.text(font, Component.literal(font.plainSubstrByWidth(this.sound.resourceId(), textWidth)), textX, y + 15, 0xFF9A9A9A);
			graphics.text(font, source, right - font.width(source), y + 9,
					soundOverrides.containsKey(this.sound.resourceId()) ? 0xFFFFC45A : 0xFF6F6F6F);
		}

		@Override public List<? extends GuiEventListener> children() { return List.of(); }
		@Override public List<? extends NarratableEntry> narratables() { return List.of(); }
	}
}
