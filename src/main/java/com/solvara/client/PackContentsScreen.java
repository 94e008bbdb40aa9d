/*
 * Shows every file of one resource pack as a scrolling list that can be narrowed by search text
 * and by three dropdowns for namespace, type and kind. The first init starts an asynchronous read
 * of the pack. The result comes back on the client thread, where the per-kind counts are filled in
 * and rebuildWidgets runs init again, so the dropdowns are rebuilt with options taken from the
 * loaded entries. Search and filter changes only call rebuildRows, which filters the cached
 * entries into fresh list rows. Open dropdown menus get the first claim on clicks, scrolls and
 * keys, and are drawn last. Texture rows draw previews from a shared cache that is dropped when it
 * grows large or when the screen is removed.
 */
package com.solvara.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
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

/** Detailed inventory of one pack. */
public final class PackContentsScreen extends Screen {
	/**
	 * Serves as the list item height and also lets fillEmptyListArea work out where the last row
	 * ends.
	 */
	private static final int ROW_HEIGHT = 32;
	private static final int ICON_SIZE = 24;
	private static final int MARGIN = 20;
	private static final int GAP = 6;
	/**
	 * Once the preview cache holds more than this many textures, tick closes the whole cache.
	 */
	private static final int MAX_LIVE_PREVIEWS = 256;

	private final Screen parent;
	private final String packId;
	private final String packTitle;
	/**
	 * One cache is shared by all rows, is closed in removed and tick, and is refilled on demand by
	 * drawTexture.
	 */
	private final PreviewTextureCache previews = new PreviewTextureCache();
	/**
	 * Counts per kind, filled in by load. A kind with no entries has no key here, which is why
	 * readers use getOrDefault.
	 */
	private final Map<PackContents.Kind, Integer> counts = new EnumMap<>(PackContents.Kind.class);

	/**
	 * Stays null until a read succeeds. With unreadable false, a null here makes init start the
	 * load.
	 */
	private List<PackContents.Entry> entries;
	private boolean loading = true;
	private boolean unreadable;

	private EditBox search;
	private CrlFilterDropdown modFilter;
	private CrlFilterDropdown typeFilter;
	private CrlFilterDropdown kindFilterDropdown;
	private ContentList list;
	/**
	 * The filter state lives in screen fields so it survives rebuildWidgets. For each filter, null
	 * means all.
	 */
	private PackContents.Kind kindFilter;
	private String namespaceFilter;
	private String typeFilterValue;
	private String searchValue = "";

	public PackContentsScreen(Screen parent, String packId, String packTitle) {
		super(Component.translatable("combinedresourceloader.pack_contents.title", packTitle));
		this.parent = parent;
		this.packId = packId;
		this.packTitle = packTitle;
	}

	@Override
	protected void init() {
		// Clamps the content width to 240..460. For example, a 400-wide screen gives 360, a
		// 1000-wide screen gives 460, and a 200-wide screen gives 240, which is wider than the
		// screen.
		int width = Math.max(240, Math.min(460, this.width - MARGIN * 2));
		int left = this.width / 2 - width / 2;
		this.search = new EditBox(this.font, left, 34, width, 20, Component.translatable("combinedresourceloader.pack_contents.search"));
		this.search.setHint(Component.translatable("combinedresourceloader.pack_contents.search"));
		this.search.setMaxLength(120);
		// Restores the previous query when init runs again after a resize or after loading.
		this.search.setValue(this.searchValue);
		this.search.setResponder(value -> {
			this.searchValue = value;
			rebuildRows();
		});
		addRenderableWidget(this.search);

		int y = this.search.getBottom() + 4;
		// Splits the width into three columns with two gaps. For example, a width of 361 gives
		// (361 - 12) / 3 = 116.
		int filterWidth = Math.max(1, (width - GAP * 2) / 3);
		this.modFilter = new CrlFilterDropdown(this, this.font,
				Component.translatable("combinedresourceloader.filter.mod"), namespaceOptions(), this.namespaceFilter,
				value -> {
					this.namespaceFilter = value;
					rebuildRows();
				});
		this.modFilter.setBounds(left, y, filterWidth);
		this.typeFilter = new CrlFilterDropdown(this, this.font,
				Component.translatable("combinedresourceloader.filter.type"), typeOptions(), this.typeFilterValue,
				value -> {
					this.typeFilterValue = value;
					rebuildRows();
				});
		this.typeFilter.setBounds(left + filterWidth + GAP, y, filterWidth);
		this.kindFilterDropdown = new CrlFilterDropdown(this, this.font,
				Component.translatable("combinedresourceloader.pack_contents.filter.file"), kindOptions(),
				this.kindFilter == null ? null : this.kindFilter.name(), value -> {
					this.kindFilter = value == null ? null : PackContents.Kind.valueOf(value);
					rebuildRows();
				});
		// The last dropdown takes whatever width is left so rounding is absorbed. With 361, kindX
		// is left + 244 and its width is 117.
		int kindX = left + (filterWidth + GAP) * 2;
		this.kindFilterDropdown.setBounds(kindX, y, left + width - kindX);
		for (CrlFilterDropdown dropdown : dropdowns()) {
			// Opening any one dropdown closes the other two, so at most one menu is open.
			dropdown.setOnOpened(opened -> {
				for (CrlFilterDropdown other : dropdowns())
					if (other != opened) other.close();
			});
			addRenderableWidget(dropdown.button());
		}

		int top = this.kindFilterDropdown.button().getBottom() + 4;
		// Keeps the list at least 40 pixels tall even on very short screens.
		int bottom = Math.max(top + 40, this.height - 32);
		this.list = new ContentList(this.minecraft, width, bottom - top, top);
		// The constructor takes no x position, so this call moves the list to the left edge of the
		// content column.
		this.list.updateSizeAndPosition(width, bottom - top, left, top);
		addRenderableWidget(this.list);

		addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
				.bounds(this.width / 2 - 75, this.height - 26, 150, 20).build());

		// Only the first init loads. After a load, rebuildWidgets comes back here with entries set
		// and just builds rows. After a failure, rebuildRows shows an empty list.
		if (this.entries == null && !this.unreadable) load();
		else rebuildRows();
		setInitialFocus(this.search);
	}

	private void load() {
		// If the id is no longer in the repository, the screen is marked unreadable at once and no
		// background task starts.
		Pack pack = this.minecraft.getResourcePackRepository().getPack(this.packId);
		if (pack == null) {
			this.loading = false;
			this.unreadable = true;
			return;
		}
		// The read runs on the common pool. The completion is handed to minecraft.execute so that
		// fields and widgets are only touched on the client thread.
		CompletableFuture.supplyAsync(() -> PackContents.read(pack))
				.whenComplete((contents, error) -> this.minecraft.execute(() -> {
					this.loading = false;
					if (error != null || contents == null) {
						this.unreadable = true;
						if (error != null) CombinedResourceLoaderClient.LOGGER.warn("Could not list the contents of {}", this.packId, error);
						return;
					}
					this.entries = contents;
					this.counts.clear();
					for (PackContents.Entry entry : contents)
						this.counts.merge(entry.kind(), 1, Integer::sum);
					// Rebuilds the widgets so the dropdowns receive the namespaces, types and kind
					// counts that are now known.
					refreshFilterOptions();
				}));
	}

	/**
	 * Lists all kinds first, then only the kinds with at least one entry, in enum order and
	 * labelled with their count.
	 */
	private List<CrlFilterDropdown.Option> kindOptions() {
		List<CrlFilterDropdown.Option> options = new ArrayList<>();
		options.add(new CrlFilterDropdown.Option(null, Component.translatable("combinedresourceloader.pack_contents.filter.all")));
		for (PackContents.Kind kind : PackContents.Kind.values()) {
			int count = this.counts.getOrDefault(kind, 0);
			if (count > 0) options.add(new CrlFilterDropdown.Option(kind.name(),
					Component.translatable("combinedresourceloader.pack_contents.filter.count",
							Component.translatable(kind.translationKey()), count)));
		}
		return options;
	}

	/**
	 * Returns an empty list until init has built all three dropdowns, so the input and render
	 * loops do nothing before then.
	 */
	private List<CrlFilterDropdown> dropdowns() {
		return this.modFilter == null || this.typeFilter == null || this.kindFilterDropdown == null
				? List.of()
				: List.of(this.modFilter, this.typeFilter, this.kindFilterDropdown);
	}

	/**
	 * Gives an all option, then each distinct type sorted case-insensitively. Before loading, only
	 * the all option is returned.
	 */
	private List<CrlFilterDropdown.Option> typeOptions() {
		List<CrlFilterDropdown.Option> options = new ArrayList<>();
		options.add(new CrlFilterDropdown.Option(null, Component.translatable("combinedresourceloader.filter.all")));
		if (this.entries == null) return options;
		this.entries.stream().map(PackContents.Entry::type).distinct()
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.forEach(value -> options.add(new CrlFilterDropdown.Option(value, Component.literal(ResourceNames.friendlyName(value)))));
		return options;
	}

	private List<CrlFilterDropdown.Option> namespaceOptions() {
		List<CrlFilterDropdown.Option> options = new ArrayList<>();
		options.add(new CrlFilterDropdown.Option(null, Component.translatable("combinedresourceloader.filter.all")));
		if (this.entries == null) return options;
		this.entries.stream().map(PackContents.Entry::namespace).distinct()
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.forEach(value -> options.add(new CrlFilterDropdown.Option(value, Component.literal(value))));
		return options;
	}

	private void rebuildRows() {
		if (this.list == null) return;
		// The query is trimmed before Entry.matches sees it.
		String query = this.search == null ? "" : this.search.getValue().trim();
		// The filters are combined with AND, and a null filter lets every entry through. Before
		// loading, the result is empty.
		List<PackContents.Entry> filtered = this.entries == null ? List.of() : this.entries.stream()
				.filter(entry -> this.kindFilter == null || entry.kind() == this.kindFilter)
				.filter(entry -> this.namespaceFilter == null || entry.namespace().equals(this.namespaceFilter))
				.filter(entry -> this.typeFilterValue == null || entry.type().equals(this.typeFilterValue))
				.filter(entry -> entry.matches(query))
				.toList();
		// replaceRows also scrolls back to the top, because the old offset may not fit the new row
		// count.
		this.list.replaceRows(filtered.stream().map(ContentRow::new).toList());
	}

	/**
	 * Dropdown options are only passed to the constructors in init, so the whole widget set is
	 * rebuilt.
	 */
	private void refreshFilterOptions() {
		rebuildWidgets();
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// An open menu overlaps the list, so it claims the click before the widgets underneath can
		// see it.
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
		// The title is cut to the screen width minus both margins.
		graphics.centeredText(this.font, Component.literal(this.font.plainSubstrByWidth(this.packTitle, this.width - MARGIN * 2)), this.width / 2, 12, 0xFFFFFFFF);
		graphics.centeredText(this.font, summary(), this.width / 2, 24, 0xFF9A9A9A);
		// Drawn before the status messages so the messages stay visible on top of the fill.
		fillEmptyListArea(graphics);
		// Only one message is shown, in this order: loading, then unreadable, then no results.
		if (this.loading) graphics.centeredText(this.font, Component.translatable("combinedresourceloader.pack_contents.loading"), this.width / 2, this.height / 2, 0xFFAAAAAA);
		else if (this.unreadable) graphics.centeredText(this.font, Component.translatable("combinedresourceloader.pack_contents.unreadable"), this.width / 2, this.height / 2, 0xFFFF8080);
		else if (this.list != null && this.list.children().isEmpty()) graphics.centeredText(this.font, Component.translatable("combinedresourceloader.pack_contents.no_results"), this.width / 2, this.height / 2, 0xFFAAAAAA);
		// Menus are drawn last so they cover the list rows.
		for (CrlFilterDropdown dropdown : dropdowns()) dropdown.extractMenu(graphics, mouseX, mouseY);
	}

	private void fillEmptyListArea(GuiGraphicsExtractor graphics) {
		if (this.list == null) return;
		// Ignores scrolling. For example, a list at y 80 with 3 rows gives 176, and the area from
		// 176 to the list bottom is filled.
		int usedBottom = this.list.getY() + this.list.children().size() * ROW_HEIGHT;
		if (usedBottom < this.list.getBottom())
			graphics.fill(this.list.getX(), usedBottom, this.list.getRight(), this.list.getBottom(), 0xB0101418);
	}

	private Component summary() {
		// Until the entries load, the pack id stands in for the breakdown.
		if (this.entries == null) return Component.literal(this.packId);
		StringBuilder breakdown = new StringBuilder();
		for (PackContents.Kind kind : PackContents.Kind.values()) {
			int count = this.counts.getOrDefault(kind, 0);
			if (count == 0) continue;
			if (!breakdown.isEmpty()) breakdown.append(", ");
			// Uses the singular key when the count is 1 and lowercases the text. Counts of 3 and 1
			// give "3 <plural>, 1 <singular>".
			breakdown.append(count).append(' ').append(Component.translatable(
					count == 1 ? kind.singularKey() : kind.translationKey()).getString().toLowerCase(Locale.ROOT));
		}
		return Component.translatable("combinedresourceloader.pack_contents.summary", this.entries.size(), breakdown.toString());
	}

	@Override public void tick() {
		super.tick();
		// Closing the whole cache frees every texture at once. Visible rows ask previewFor again
		// on their next draw.
		if (this.previews.size() > MAX_LIVE_PREVIEWS) this.previews.close();
	}

	@Override public void onClose() { this.minecraft.setScreenAndShow(this.parent); }
	@Override public void removed() { this.previews.close(); }
	private void playClickSound() { AbstractWidget.playButtonClickSound(this.minecraft.getSoundManager()); }

	/**
	 * A negative size gives an empty string, which hides the size column. For example, 512 gives
	 * "512 B", 1536 gives "1.5 kB", and 2097152 gives "2.0 MB".
	 */
	private static String formatSize(long bytes) {
		if (bytes < 0) return "";
		if (bytes >= 1_048_576) return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0);
		if (bytes >= 1_024) return String.format(Locale.ROOT, "%.1f kB", bytes / 1_024.0);
		return bytes + " B";
	}

	private final class ContentList extends ContainerObjectSelectionList<ContentRow> {
		private ContentList(Minecraft minecraft, int width, int height, int top) {
			super(minecraft, width, height, top, ROW_HEIGHT);
		}
		private void replaceRows(List<ContentRow> rows) {
			replaceEntries(rows);
			setScrollAmount(0);
		}
		/**
		 * Rows are 12 pixels narrower than the list.
		 */
		@Override public int getRowWidth() { return Math.max(1, this.width - 12); }
		/**
		 * Places the scroll bar flush against the right edge of the list.
		 */
		@Override protected int scrollBarX() { return getRight() - scrollbarWidth(); }
	}

	private final class ContentRow extends ContainerObjectSelectionList.Entry<ContentRow> {
		private final PackContents.Entry entry;
		private final PackCatalog.TextureInfo textureInfo;

		private ContentRow(PackContents.Entry entry) {
			this.entry = entry;
			// Only texture entries that have a resource id get a TextureInfo. That info drives
			// both the preview and the click action.
			this.textureInfo = entry.kind() == PackContents.Kind.TEXTURE && entry.resourceId() != null
					? new PackCatalog.TextureInfo(entry.resourceId(), entry.friendlyName(), Set.of(packId), packId)
					: null;
		}

		private boolean isActionable() {
			// The click handler casts parent to PackSelectionScreen, so rows are only clickable
			// when that cast holds.
			return this.textureInfo != null && parent instanceof PackSelectionScreen;
		}

		@Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
			// Only left clicks inside an actionable row are handled. Anything else falls through.
			if (event.button() != 0 || !isActionable() || !isMouseOver(event.x(), event.y())) return false;
			playClickSound();
			// Passes this screen as the return target so leaving the texture screen comes back
			// here.
			minecraft.setScreenAndShow(CombinedResourceScreen.forTexture((PackSelectionScreen) parent,
					PackContentsScreen.this, entry.resourceId()));
			return true;
		}

		@Override public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
			int x = getContentX();
			int y = getContentY();
			int right = getContentRight();
			int height = getContentHeight();
			// The highlight only appears on rows that respond to clicks.
			boolean focused = hovered && isActionable();
			graphics.fill(x, y, right, y + height, focused ? 0xC0253141 : 0xB0101418);

			// Centres the 24-pixel icon vertically in the row content.
			int tileY = y + (height - ICON_SIZE) / 2;
			if (this.textureInfo != null) {
				drawChecker(graphics, x, tileY);
				drawTexture(graphics, x, tileY);
			} else {
				drawBadge(graphics, x, tileY);
			}

			String size = formatSize(this.entry.size());
			// Adds 6 pixels of padding when a size is shown. The text column never gets narrower
			// than 20 pixels, even if it then overlaps the size.
			int sizeWidth = size.isEmpty() ? 0 : font.width(size) + 6;
			int textX = x + ICON_SIZE + 8;
			int textWidth = Math.max(20, right - textX - sizeWidth);
			graphics.text(font, Component.literal(font.plainSubstrByWidth(this.entry.friendlyName(), textWidth)),
					textX, y + 4, focused ? 0xFFB8D8F0 : 0xFFFFFFFF);
			// The second line shows the resource id, or the raw path when the entry has none.
			graphics.text(font, Component.literal(font.plainSubstrByWidth(
					this.entry.resourceId() == null ? this.entry.path() : this.entry.resourceId(), textWidth)),
					textX, y + 17, 0xFF9A9A9A);
			if (!size.isEmpty())
				graphics.text(font, Component.literal(size), right - font.width(size), y + 11, 0xFF6F6F6F);
		}

		private void drawChecker(GuiGraphicsExtractor graphics, int x, int y) {
			int step = 6;
			for (int row = 0; row < ICON_SIZE; row += step) for (int column = 0; column < ICON_SIZE; column += step) {
				// Alternates the two greys across 6-pixel cells, making a 4 by 4 checkerboard
				// behind transparent textures.
				int colour = ((column / step + row / step) & 1) == 0 ? 0xFF585858 : 0xFF383838;
				graphics.fill(x + column, y + row, x + Math.min(ICON_SIZE, column + step),
						y + Math.min(ICON_SIZE, row + step), colour);
			}
		}

		private void drawTexture(GuiGraphicsExtractor graphics, int x, int y) {
			try {
				// Any runtime failure while making or drawing the preview falls back to the kind
				// badge.
				Identifier icon = previews.previewFor(this.textureInfo, packId, Map.of());
				graphics.blit(icon, x, y, x + ICON_SIZE, y + ICON_SIZE, 0, 1, 0, 1);
			} catch (RuntimeException ignored) {
				drawBadge(graphics, x, y);
			}
		}

		private void drawBadge(GuiGraphicsExtractor graphics, int x, int y) {
			graphics.fill(x, y, x + ICON_SIZE, y + ICON_SIZE, this.entry.kind().fill());
			graphics.outline(x, y, ICON_SIZE, ICON_SIZE, this.entry.kind().outline());
			String badge = this.entry.kind().badge();
			// Centres the badge text both across and down inside the icon square.
			graphics.text(font, Component.literal(badge), x + (ICON_SIZE - font.width(badge)) / 2,
					y + (ICON_SIZE - font.lineHeight) / 2, 0xFFFFFFFF);
		}

		/**
		 * Rows have no child widgets. Clicks are handled by this row's own mouseClicked.
		 */
		@Override public List<? extends GuiEventListener> children() { return List.of(); }
		@Override public List<? extends NarratableEntry> narratables() { return List.of(); }
	}
}
