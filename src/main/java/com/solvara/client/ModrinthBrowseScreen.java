/*
 * Shows a searchable, paged list of Modrinth search results and installs a chosen entry into the
 * client's resource pack folder. Typing only records a pending query. tick applies it after a
 * quiet period, and requestPage fetches pages on a background thread, then hands them to the
 * client thread, which appends to hits and rebuilds the rows. Rows call maybePrefetch while they
 * render, so the next page is pulled in as the user scrolls near the end. install fetches the
 * project's versions and either downloads the best match or opens ModrinthVersionScreen to pick
 * one. download records the file and runs onInstalled; the installing field allows one install at
 * a time.
 */
package com.solvara.client;

import com.solvara.resource.ModrinthApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;

/** Client-only Modrinth search browser. */
public final class ModrinthBrowseScreen extends Screen {
	private static final int ROW_HEIGHT = 40;
	private static final int ICON_SIZE = 32;
	private static final int INSTALL_BUTTON_WIDTH = 62;
	private static final int GAP = 6;
	/** Rows left to show before the end of the list when the next page is fetched. */
	private static final int PREFETCH_ROWS = 6;
	/** Quiet period after typing before the search fires. */
	private static final long SEARCH_DEBOUNCE_MS = 350L;

	/**
	 * Screen shown again by onClose.
	 */
	private final Screen parent;
	/**
	 * Run after each successful download; may be null, which download checks.
	 */
	private final Runnable onInstalled;
	/**
	 * Current game version name, sent with every search and used to pick a version to install.
	 */
	private final String gameVersion;
	private final ModrinthIconCache icons = new ModrinthIconCache();
	/**
	 * Hits gathered across every page of the applied query; its size is the offset of the next
	 * page.
	 */
	private final List<ModrinthApi.SearchHit> hits = new ArrayList<>();

	private EditBox search;
	private ResultList list;
	/**
	 * Query whose pages are in hits; empty at first, so the first page is an unfiltered search.
	 */
	private String appliedQuery = "";
	private String pendingQuery = "";
	/**
	 * Wall-clock time of the last edit, measured against SEARCH_DEBOUNCE_MS in tick.
	 */
	private long pendingQuerySince;
	/**
	 * Raised on each restart; a page completion applies its results only if the value it captured
	 * still matches.
	 */
	private int generation;
	private boolean loading;
	/**
	 * Set when the last page arrived, when a page came back empty, or when a request failed; it
	 * stops appends until a restart clears it.
	 */
	private boolean exhausted;
	/**
	 * Message of the last failed search, drawn in red by extractRenderState until the next
	 * restart.
	 */
	private String failure;
	/**
	 * Slug of the project being installed, or null; it blocks a second install and disables every
	 * install button.
	 */
	private String installing;

	public ModrinthBrowseScreen(Screen parent, Runnable onInstalled) {
		super(Component.translatable("combinedresourceloader.browse.title"));
		this.parent = parent;
		this.onInstalled = onInstalled;
		this.gameVersion = SharedConstants.getCurrentVersion().name();
	}

	@Override
	protected void init() {
		int margin = 20;
		// Clamps the width to 220..420 after a 20-pixel margin on each side, e.g. a 300-wide
		// screen gives 260 and a 1000-wide screen gives 420.
		int searchWidth = Math.max(220, Math.min(420, this.width - margin * 2));
		int left = this.width / 2 - searchWidth / 2;
		this.search = new EditBox(this.font, left, 26, searchWidth, 20,
				Component.translatable("combinedresourceloader.browse.search"));
		this.search.setHint(Component.translatable("combinedresourceloader.browse.search"));
		this.search.setMaxLength(120);
		// The responder only records the text and time; tick decides when the search actually
		// runs.
		this.search.setResponder(value -> {
			this.pendingQuery = value.trim();
			this.pendingQuerySince = System.currentTimeMillis();
		});
		this.addRenderableWidget(this.search);

		int listTop = 56;
		int listBottom = this.height - 32;
		// The constructor only takes a top y, so updateSizeAndPosition is also needed to move the
		// list's left edge under the search box.
		this.list = new ResultList(this.minecraft, searchWidth, Math.max(40, listBottom - listTop), listTop);
		this.list.updateSizeAndPosition(searchWidth, Math.max(40, listBottom - listTop), left, listTop);
		this.addRenderableWidget(this.list);
		this.addRenderableWidget(
				Button.builder(CommonComponents.GUI_DONE, ignored -> this.onClose()).bounds(this.width / 2 - 75, this.height - 26, 150, 20).build());

		// init runs again after a resize or on return from an alert or the version picker, so rows
		// are rebuilt from the hits already held rather than fetched again.
		this.rebuildRows();
		if (this.hits.isEmpty() && !this.loading) {
			this.requestPage(true);
		}
		this.setInitialFocus(this.search);
	}

	@Override
	public void tick() {
		super.tick();
		// A query is applied 350 ms after the last edit, once no page is loading; an edit back to
		// the applied text cancels the pending search.
		if (!this.loading && !this.pendingQuery.equals(this.appliedQuery)
				&& System.currentTimeMillis() - this.pendingQuerySince >= SEARCH_DEBOUNCE_MS) {
			// appliedQuery must be set first, because requestPage reads the query from it.
			this.appliedQuery = this.pendingQuery;
			this.requestPage(true);
		}
	}

	private void requestPage(boolean restart) {
		// Only one page is in flight at a time; tick holds a new query back until the page in
		// flight is in.
		if (this.loading || !restart && this.exhausted) {
			return;
		}
		// A restart empties hits before the offset is read, so the new query starts at offset 0.
		if (restart) {
			this.generation++;
			this.hits.clear();
			this.exhausted = false;
			this.failure = null;
			this.rebuildRows();
		}
		// Generation, offset and query are captured now, so the background task and its completion
		// use the values from the moment of the request.
		int wanted = this.generation;
		int offset = this.hits.size();
		String query = this.appliedQuery;
		this.loading = true;

		CompletableFuture.supplyAsync(() -> {
			try {
				return ModrinthApi.search(query, this.gameVersion, offset, ModrinthApi.SEARCH_PAGE_SIZE);
			} catch (IOException exception) {
				// The supplier cannot throw a checked IOException, so it is wrapped and unwrapped
				// again in the completion.
				throw new CompletionException(exception);
			}
		}).whenComplete((page, thrown) -> this.minecraft.execute(() -> {
			if (wanted != this.generation) {
				return;
			}
			this.loading = false;
			if (thrown != null) {
				// The thrown value usually wraps the real cause, so the cause's message is
				// preferred, falling back to its class name when the message is null.
				Throwable cause = thrown.getCause() == null ? thrown : thrown.getCause();
				this.failure = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
				// Marking the list exhausted keeps maybePrefetch from retrying on every frame; a
				// new query clears it.
				this.exhausted = true;
				return;
			}
			this.hits.addAll(page.hits());
			// The list is treated as finished when a page is empty or the API reports no more,
			// e.g. a short last page with hasMore false.
			this.exhausted = page.hits().isEmpty() || !page.hasMore();
			this.rebuildRows();
		}));
	}

	private void rebuildRows() {
		// rebuildRows can be reached from requestPage before init has created the list.
		if (this.list == null) {
			return;
		}
		// Every row is replaced, so the scroll position is saved and restored so that appending a
		// page doesn't jump back to the top.
		double scroll = this.list.scrollAmount();
		this.list.replaceHits(this.hits);
		this.list.setScrollAmount(scroll);
	}

	/** Called from a row; scrolling near the end pulls in the next page of hits. */
	private void maybePrefetch(int renderedIndex) {
		// With 30 hits and PREFETCH_ROWS of 6, drawing row index 24 or later asks for the next
		// page; requestPage ignores the call while loading or exhausted, so calling it every frame
		// is cheap.
		if (renderedIndex >= this.hits.size() - PREFETCH_ROWS) {
			this.requestPage(false);
		}
	}

	private void install(ModrinthApi.SearchHit hit) {
		if (this.installing != null) {
			return;
		}
		// Set before the versions request so the buttons disable and the status line shows the
		// slug right away.
		this.installing = hit.slug();
		CompletableFuture.supplyAsync(() -> {
			try {
				return ModrinthApi.fetchVersions(hit.slug());
			} catch (IOException exception) {
				throw new CompletionException(exception);
			}
		}).whenComplete((versions, thrown) -> this.minecraft.execute(() -> {
			if (thrown != null) {
				this.installing = null;
				Throwable cause = thrown.getCause() == null ? thrown : thrown.getCause();
				this.showFailure(Component.translatable("combinedresourceloader.modrinth.failed.title"),
						cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage());
				return;
			}
			if (versions.isEmpty()) {
				this.installing = null;
				this.showFailure(Component.translatable("combinedresourceloader.modrinth.failed.title"),
						Component.translatable("combinedresourceloader.modrinth.no_versions", hit.slug()).getString());
				return;
			}
			ModrinthApi.Version best = ModrinthApi.latestFor(versions, this.gameVersion);
			// When latestFor finds no suitable version, the user picks one; installing is cleared
			// meanwhile, and Cancel in the picker returns here without a download.
			if (best == null) {
				this.installing = null;
				this.minecraft.setScreenAndShow(new ModrinthVersionScreen(this, hit.slug(), this.gameVersion, versions, chosen -> {
					this.minecraft.setScreenAndShow(this);
					this.download(hit, chosen);
				}));
				return;
			}
			this.download(hit, best);
		}));
	}

	private void download(ModrinthApi.SearchHit hit, ModrinthApi.Version version) {
		// Set again because the picker path cleared it before the user chose.
		this.installing = hit.slug();
		ClientResourcePackUrlDownload.download(version.downloadUrl(), this.minecraft.getResourcePackDirectory()).whenComplete((path, thrown) -> this.minecraft.execute(() -> {
			this.installing = null;
			if (thrown != null) {
				Throwable cause = thrown.getCause() == null ? thrown : thrown.getCause();
				this.showFailure(Component.translatable("combinedresourceloader.url_pack.failed.title"),
						cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage());
				return;
			}
			String fileName = path.getFileName().toString();
			// Records the file name with the project URL; isInstalled reads these records to mark
			// rows as installed.
			ClientUrlPackStore.record(fileName, hit.projectUrl());
			if (this.onInstalled != null) {
				this.onInstalled.run();
			}
			this.warnIfUnreadable(hit, fileName);
		}));
	}

	/** When the repository does not list the downloaded file as a pack, tell the user which
	 * resource it is instead of leaving it silently unused. */
	private void warnIfUnreadable(ModrinthApi.SearchHit hit, String fileName) {
		PackRepository repository = this.minecraft.getResourcePackRepository();
		if (repository == null) {
			return;
		}
		// Looks for an available pack whose id is the downloaded file name prefixed with file/.
		String packId = "file/" + fileName;
		if (repository.getAvailablePacks().stream().anyMatch(pack -> packId.equals(pack.getId()))) {
			return;
		}
		this.showFailure(Component.translatable("combinedresourceloader.browse.unreadable.title"),
				Component.translatable("combinedresourceloader.browse.unreadable.message", hit.title(), fileName).getString());
	}

	private void showFailure(Component title, String message) {
		// Closing the alert shows this screen again, and init rebuilds the rows from the kept
		// hits.
		this.minecraft.setScreenAndShow(new AlertScreen(() -> this.minecraft.setScreenAndShow(this), title, Component.literal(message)));
	}

	private boolean isInstalled(ModrinthApi.SearchHit hit) {
		// Case-insensitive match of the project URL against every recorded URL; each visible row
		// runs it on every frame.
		return ClientUrlPackStore.recordedPacks().values().stream().anyMatch(url -> hit.projectUrl().equalsIgnoreCase(url));
	}

	@Override
	public void onClose() {
		// Releases the icon textures registered by this screen's cache before going back.
		this.icons.close();
		this.minecraft.setScreenAndShow(this.parent);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
		Component status = this.status();
		if (status != null) {
			guiGraphics.centeredText(this.font, status, this.width / 2, this.height - 40, this.failure != null ? 0xFFFF6B6B : 0xFFAAAAAA);
		}
	}

	/**
	 * Priority is failure, then install in progress, then loading, then no results; null hides the
	 * status line.
	 */
	private Component status() {
		if (this.failure != null) {
			return Component.translatable("combinedresourceloader.browse.failed", this.failure);
		}
		if (this.installing != null) {
			return Component.translatable("combinedresourceloader.browse.installing", this.installing);
		}
		if (this.loading) {
			return Component.translatable("combinedresourceloader.browse.loading");
		}
		if (this.hits.isEmpty()) {
			return Component.translatable("combinedresourceloader.browse.no_results", this.gameVersion);
		}
		return null;
	}

	private void drawMonogram(GuiGraphicsExtractor guiGraphics, int x, int y, ModrinthApi.SearchHit hit) {
		int hash = hit.slug().hashCode();
		// The colour comes from the slug's hash, so it stays the same for a project; each channel
		// adds a hash-derived remainder below 96 to 64 to keep the tone mid-range.
		int fill = 0xFF000000 | (64 + Math.abs(hash) % 96) << 16 | (64 + Math.abs(hash / 7) % 96) << 8 | 64 + Math.abs(hash / 53) % 96;
		guiGraphics.fill(x, y, x + ICON_SIZE, y + ICON_SIZE, fill);
		guiGraphics.outline(x, y, ICON_SIZE, ICON_SIZE, 0x40FFFFFF);
		// Uses the first character of the trimmed title, upper-cased, or ? for a blank title.
		String initial = hit.title().isBlank() ? "?" : hit.title().strip().substring(0, 1).toUpperCase(Locale.ROOT);
		guiGraphics.centeredText(this.font, Component.literal(initial), x + ICON_SIZE / 2, y + (ICON_SIZE - this.font.lineHeight) / 2 + 1, 0xFFFFFFFF);
	}

	/**
	 * For example, 1_234_567 becomes 1.2M, 4_560 becomes 4.6k and 999 stays 999; Locale.ROOT keeps
	 * the decimal point a dot.
	 */
	private static String formatDownloads(int downloads) {
		if (downloads >= 1_000_000) {
			return String.format(Locale.ROOT, "%.1fM", downloads / 1_000_000.0);
		}
		if (downloads >= 1_000) {
			return String.format(Locale.ROOT, "%.1fk", downloads / 1_000.0);
		}
		return Integer.toString(downloads);
	}

	private final class ResultList extends ContainerObjectSelectionList<ResultRow> {
		private ResultList(Minecraft minecraft, int width, int height, int y) {
			super(minecraft, width, height, y, ROW_HEIGHT);
		}

		private void replaceHits(List<ModrinthApi.SearchHit> hits) {
			this.replaceEntries(hits.stream().map(ResultRow::new).toList());
		}

		@Override
		public int getRowWidth() {
			// Leaves 12 pixels for the scroll bar, never less than 1.
			return Math.max(1, this.width - 12);
		}

		@Override
		protected int scrollBarX() {
			return this.getRight() - this.scrollbarWidth();
		}
	}

	/**
	 * One row per hit; rebuildRows replaces all rows, each with a fresh install button.
	 */
	private final class ResultRow extends ContainerObjectSelectionList.Entry<ResultRow> {
		private final ModrinthApi.SearchHit hit;
		private final Button installButton;

		private ResultRow(ModrinthApi.SearchHit hit) {
			this.hit = hit;
			this.installButton = Button.builder(Component.translatable("combinedresourceloader.browse.install"),
					ignored -> ModrinthBrowseScreen.this.install(hit)).bounds(0, 0, INSTALL_BUTTON_WIDTH, 20)
					.tooltip(Tooltip.create(Component.translatable("combinedresourceloader.browse.install.tooltip"))).build();
		}

		@Override
		public void extractContent(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
			// Each drawn row reports its index in hits, found by a linear search.
			ModrinthBrowseScreen.this.maybePrefetch(ModrinthBrowseScreen.this.hits.indexOf(this.hit));

			int x = this.getContentX();
			int y = this.getContentY();
			int rowRight = this.getContentRight();
			int rowHeight = this.getContentHeight();
			guiGraphics.fill(x, y, rowRight, y + rowHeight, hovered ? 0xB0252525 : 0x9A101010);

			int iconY = y + (rowHeight - ICON_SIZE) / 2;
			// Returns null until the icon is downloaded, or always for URLs the cache won't fetch;
			// the monogram is drawn instead.
			Identifier icon = ModrinthBrowseScreen.this.icons.get(this.hit.iconUrl());
			if (icon != null) {
				guiGraphics.blit(icon, x + 3, iconY, x + 3 + ICON_SIZE, iconY + ICON_SIZE, 0.0F, 1.0F, 0.0F, 1.0F);
			} else {
				ModrinthBrowseScreen.this.drawMonogram(guiGraphics, x + 3, iconY, this.hit);
			}

			boolean installed = ModrinthBrowseScreen.this.isInstalled(this.hit);
			// The button is positioned every frame because the row's place changes as the list
			// scrolls.
			this.installButton.setPosition(rowRight - INSTALL_BUTTON_WIDTH, y + (rowHeight - 20) / 2);
			this.installButton.active = ModrinthBrowseScreen.this.installing == null;
			this.installButton.setMessage(installed ? Component.translatable("combinedresourceloader.browse.reinstall") : Component.translatable("combinedresourceloader.browse.install"));
			this.installButton.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

			int textX = x + ICON_SIZE + 9;
			// Text fills the space between the icon and the button, less GAP, at least 20 pixels;
			// plainSubstrByWidth cuts each line to fit.
			int textWidth = Math.max(20, this.installButton.getX() - GAP - textX);
			guiGraphics.text(ModrinthBrowseScreen.this.font, Component.literal(ModrinthBrowseScreen.this.font.plainSubstrByWidth(this.hit.title(), textWidth)), textX, y + 5,
					installed ? 0xFF8FE58F : 0xFFFFFFFF);
			// The author and separator are left out when the author is null.
			String byline = (this.hit.author() == null ? "" : this.hit.author() + "  |  ") + formatDownloads(this.hit.downloads()) + " downloads";
			guiGraphics.text(ModrinthBrowseScreen.this.font, Component.literal(ModrinthBrowseScreen.this.font.plainSubstrByWidth(byline, textWidth)), textX, y + 16, 0xFF9A9A9A);
			if (this.hit.description() != null) {
				guiGraphics.text(ModrinthBrowseScreen.this.font, Component.literal(ModrinthBrowseScreen.this.font.plainSubstrByWidth(this.hit.description(), textWidth)), textX, y + 27, 0xFF7F7F7F);
			}
		}

		@Override
		public List<? extends GuiEventListener> children() {
			// The install button is the row's only child, so clicks inside the row reach it.
			return List.of(this.installButton);
		}

		@Override
		public List<? extends NarratableEntry> narratables() {
			return List.of(this.installButton);
		}
	}
}
