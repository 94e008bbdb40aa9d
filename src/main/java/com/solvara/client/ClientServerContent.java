/*
 * Runs the client side of a server pack exchange: during the configuration phase it takes the
 * server's catalog, applies a saved preset or shows a selection screen, downloads and pushes the
 * chosen packs and replies with the selection. In play it reconciles that selection with new
 * catalogs and downloads resource-patch archives. Downloads run as one Batch at a time, advanced
 * item by item either by server-sent blob chunks or by an HTTP worker whose result is posted back
 * to the client thread. The busy flag serialises selections, patch sets and publishing; work that
 * arrives meanwhile is parked and replayed by runPending. Disconnects call reset, which bumps
 * session so late async results are dropped.
 */
package com.solvara.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvara.network.CrlNetworkPayloads;
import com.solvara.network.ServerPackInfo;
import com.solvara.network.ServerPatchInfo;
import com.solvara.network.TransferKind;
import com.solvara.resource.HttpResourcePackDownloader;
import com.solvara.resource.ResourcePackUrl;
import com.solvara.server.FileHashes;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.packs.repository.PackSource;

/**
 * The client half of the CRL server protocol: it answers the join with a pack selection, downloads
 * server packs and resource refreshes, keeps the last server, patch and suggestion state for the
 * screens, and sends the admin and upload actions.
 *
 * <p>Receivers, screens and transfer steps run on the client thread. Everything a render, worker
 * or reload thread reads is volatile or an immutable snapshot.
 */
public final class ClientServerContent {
	/**
	 * Prefix of every translation key used for status text, toasts and disconnect messages.
	 */
	private static final String KEY = "combinedresourceloader.server_content.";
	/**
	 * A stored file whose schemaVersion differs is read as empty.
	 */
	private static final int STORE_SCHEMA = 1;
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Serialises reads and writes of presets and catalogs, because reloadStorage may run off the
	 * client thread.
	 */
	private static final Object STORAGE_LOCK = new Object();

	/**
	 * Keeps repeated register calls from attaching the receivers a second time.
	 */
	private static boolean registered;

	// Last ServerState.
	private static volatile boolean available;
	/**
	 * Reassigned as a whole by store and reset rather than edited in place.
	 */
	private static volatile List<ServerPackInfo> packs = List.of();
	private static volatile boolean canManage;
	/**
	 * Read through packsRestricted, which also requires available.
	 */
	private static volatile boolean restrictPacks;

	// Last SuggestionState.
	private static volatile boolean suggestionsEnabled;
	private static volatile boolean maySuggest;
	/**
	 * Also set locally by setUploadPolicy once its send succeeds.
	 */
	private static volatile CrlNetworkPayloads.UploadPolicy uploadPolicy = CrlNetworkPayloads.UploadPolicy.DEFAULT;
	private static volatile List<CrlNetworkPayloads.SuggestionSummary> suggestions = List.of();
	private static volatile List<CrlNetworkPayloads.SuggestionPlayer> players = List.of();

	// The selection last sent, and the hashes of the packs activated for it.
	private static volatile List<String> activeSelection = List.of();
	/**
	 * Pack id to the sha256 each activated pack had; hashesCurrent compares it with the catalog to
	 * spot changed content.
	 */
	private static volatile Map<String, String> activeHashes = Map.of();
	/**
	 * True while the downloaded-pack source holds packs pushed by activate, which tells activate
	 * and reset whether popAll is needed.
	 */
	private static boolean packsActivated;

	// Work in progress.
	private static volatile boolean busy;
	/**
	 * Empty, or a translated message for the screens to show.
	 */
	private static volatile String status = "";
	private static volatile TransferProgress progress = TransferProgress.IDLE;
	/**
	 * The running download, or null when idle; chunk receivers, failBatch and worker callbacks all
	 * check it.
	 */
	private static volatile Batch batch;
	/**
	 * Numbers batches so a worker callback can tell whether its batch is still the running one.
	 */
	private static int batchCounter;
	/** Bumped on every reset, so results of worker threads from an earlier connection are dropped. */
	private static volatile int session;
	/**
	 * True between sending PublishPatch and receiving the ActionResult that answers it.
	 */
	private static boolean publishPending;
	/**
	 * Set when a play-phase ServerState arrives while busy; runPending then reconciles.
	 */
	private static boolean pendingReconcile;
	/**
	 * The last PatchSet received while busy; a newer one replaces an older one, so only the latest
	 * is applied.
	 */
	private static List<ServerPatchInfo> pendingPatches;

	// Join and screens.
	private static PacketSender configurationSender;
	private static Screen joinParent;
	/**
	 * Lets finishJoin restore the earlier screen only when the join screen replaced it.
	 */
	private static boolean joinScreenShown;
	/**
	 * The screen over which a requested suggestion inspection opens; consumed by the first
	 * SuggestionDetails.
	 */
	private static Screen inspectParent;

	// Presets and remembered catalogs, keyed by the lower-cased, trimmed server address.
	private static volatile String presetAddress;
	private static volatile Map<String, List<String>> presets = Map.of();
	/**
	 * Both maps are immutable copies, replaced while holding STORAGE_LOCK.
	 */
	private static volatile Map<String, List<ServerPackInfo>> catalogs = Map.of();

	private ClientServerContent() {
	}

	/** Progress of the current download batch, summed over all of its files. */
	public record TransferProgress(boolean active, long receivedBytes, long totalBytes) {
		static final TransferProgress IDLE = new TransferProgress(false, 0L, 0L);

		public double fraction() {
			// A zero total reads as 0 rather than dividing by zero; 3 of 4 bytes gives 0.75, and a
			// received count above the total clamps to 1.0.
			if (totalBytes <= 0L) return 0.0;
			return Math.max(0.0, Math.min(1.0, (double) receivedBytes / totalBytes));
		}
	}

	public static synchronized void register() {
		if (registered) {
			return;
		}
		registered = true;

		// ServerState, BlobChunk and ActionResult are received in both phases; the configuration
		// receiver passes on the response sender so the join can reply or disconnect later.
		ClientConfigurationNetworking.registerGlobalReceiver(CrlNetworkPayloads.ServerState.TYPE,
				(payload, context) -> onConfigurationState(payload, context.responseSender()));
		ClientConfigurationNetworking.registerGlobalReceiver(CrlNetworkPayloads.BlobChunk.TYPE,
				(payload, context) -> onBlobChunk(payload));
		ClientConfigurationNetworking.registerGlobalReceiver(CrlNetworkPayloads.ActionResult.TYPE,
				(payload, context) -> onActionResult(payload));

		ClientPlayNetworking.registerGlobalReceiver(CrlNetworkPayloads.ServerState.TYPE,
				(payload, context) -> onPlayState(payload, context.responseSender()));
		ClientPlayNetworking.registerGlobalReceiver(CrlNetworkPayloads.BlobChunk.TYPE,
				(payload, context) -> onBlobChunk(payload));
		ClientPlayNetworking.registerGlobalReceiver(CrlNetworkPayloads.PatchSet.TYPE,
				(payload, context) -> onPatchSet(payload.patches()));
		ClientPlayNetworking.registerGlobalReceiver(CrlNetworkPayloads.SuggestionState.TYPE,
				(payload, context) -> onSuggestionState(payload));
		ClientPlayNetworking.registerGlobalReceiver(CrlNetworkPayloads.SuggestionDetails.TYPE,
				(payload, context) -> onSuggestionDetails(payload));
		ClientPlayNetworking.registerGlobalReceiver(CrlNetworkPayloads.ActionResult.TYPE,
				(payload, context) -> onActionResult(payload));

		// Both disconnect events reset, so no state from one connection carries into the next.
		ClientConfigurationConnectionEvents.DISCONNECT.register((handler, client) -> reset());
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());

		// Presets and catalogs are read once at registration; reloadStorage reads them again.
		loadStorage();
	}

	// ---------------------------------------------------------------------------------------------
	// Queries

	public static boolean isAvailable() {
		return available;
	}

	public static List<ServerPackInfo> packs() {
		return packs;
	}

	public static boolean canManage() {
		return canManage;
	}

	public static boolean packsRestricted() {
		// False whenever no CRL server state is held, whatever the last payload said.
		return available && restrictPacks;
	}

	public static boolean isBusy() {
		return busy;
	}

	public static String status() {
		return status;
	}

	public static TransferProgress transferProgress() {
		return progress;
	}

	public static boolean isWorldSuppliedPack(PackSource source) {
		// Packs from the SERVER and WORLD sources both count as world-supplied.
		return source == PackSource.SERVER || source == PackSource.WORLD;
	}

	/** Admins of a CRL server may move or remove world and server packs. */
	public static boolean canOverrideWorldResources() {
		return available && canManage;
	}

	public static CrlNetworkPayloads.UploadPolicy uploadPolicy() {
		return uploadPolicy;
	}

	public static List<CrlNetworkPayloads.SuggestionSummary> suggestionSummaries() {
		return suggestions;
	}

	public static List<CrlNetworkPayloads.SuggestionPlayer> suggestionPlayers() {
		return players;
	}

	public static boolean suggestionsEnabled() {
		return suggestionsEnabled;
	}

	public static boolean maySuggest() {
		return maySuggest;
	}

	// ---------------------------------------------------------------------------------------------
	// Join (configuration phase)

	private static void onConfigurationState(CrlNetworkPayloads.ServerState state, PacketSender sender) {
		// A new state during configuration abandons any download still running from before.
		cancelTransfers();
		// A mismatched protocol disconnects before any of the state is stored.
		if (state.protocolVersion() != CrlNetworkPayloads.PROTOCOL_VERSION) {
			versionMismatch(state, sender);
			return;
		}
		configurationSender = sender;
		// Configuration-phase state never grants management; canManage is taken from the payload
		// only in play.
		store(state, false);
		status = "";
		joinScreenShown = false;
		String address = currentAddress();
		presetAddress = address;
		// Remembered so the preset editor can later work offline over this catalog.
		rememberCatalog(address, state.packs());

		// An empty catalog needs no choice: the sender is cleared, since no join screen will wait
		// on it, and an empty selection is sent at once.
		if (state.packs().isEmpty()) {
			activeSelection = List.of();
			activeHashes = Map.of();
			configurationSender = null;
			sendConfiguration(new CrlNetworkPayloads.PackSelection(List.of()));
			return;
		}
		joinParent = currentScreen();
		// A missing preset (null) and an empty one differ; the policy is told whether a preset
		// exists at all.
		List<String> preset = address == null ? null : presets.get(address);
		Set<String> saved = preset == null ? Set.of() : Set.copyOf(preset);
		// When the policy allows, the preset is downloaded without showing a screen; if that
		// fails, the join screen opens with the preset preselected.
		if (ServerPackPresetPolicy.canApplySilently(preset != null, saved, state.packs())) {
			busy = true;
			// busy is set before selectPacks, as its contract requires.
			selectPacks(withRequired(saved, state.packs()), true, ClientServerContent::finishJoin,
					() -> openJoinScreen(saved));
			return;
		}
		openJoinScreen(saved);
	}

	private static void openJoinScreen(Set<String> preselected) {
		joinScreenShown = true;
		// The last argument marks the join variant of the screen; a confirmed choice arrives in
		// startJoinSelection.
		Minecraft.getInstance().setScreenAndShow(new ServerPackSelectionScreen(
				joinParent, packs, preselected, ClientServerContent::startJoinSelection, true));
	}

	private static void startJoinSelection(List<String> ids) {
		// Ignores a second confirmation while a download runs, and any confirmation after the join
		// has finished or been left.
		if (busy || configurationSender == null) {
			return;
		}
		status = "";
		busy = true;
		selectPacks(withRequired(ids, packs), true, ClientServerContent::finishJoin, null);
	}

	/**
	 * Clearing the sender ends the join, so later confirmations are ignored; the silent preset
	 * path never showed a screen and leaves the current one in place.
	 */
	private static void finishJoin() {
		configurationSender = null;
		Screen parent = joinParent;
		joinParent = null;
		if (joinScreenShown) {
			joinScreenShown = false;
			Minecraft.getInstance().setScreenAndShow(parent);
		}
	}

	/** Leaves a server whose join is waiting for the pack choice. */
	public static void leaveServer() {
		// The sender is captured before cancelTransfers and the clear, because the disconnect
		// below still needs it.
		PacketSender sender = configurationSender;
		cancelTransfers();
		configurationSender = null;
		if (sender != null) {
			sender.disconnect(Component.translatable(KEY + "join_cancelled"));
		}
		reset();
	}

	private static void versionMismatch(CrlNetworkPayloads.ServerState state, PacketSender sender) {
		// available goes false so the queries report no CRL server; the message quotes both
		// protocol numbers.
		available = false;
		CombinedResourceLoaderClient.LOGGER.warn("CRL server protocol {} does not match client protocol {}",
				state.protocolVersion(), CrlNetworkPayloads.PROTOCOL_VERSION);
		sender.disconnect(Component.translatable(KEY + "version_mismatch",
				state.protocolVersion(), CrlNetworkPayloads.PROTOCOL_VERSION));
	}

	// ---------------------------------------------------------------------------------------------
	// Play phase receivers

	private static void onPlayState(CrlNetworkPayloads.ServerState state, PacketSender sender) {
		if (state.protocolVersion() != CrlNetworkPayloads.PROTOCOL_VERSION) {
			versionMismatch(state, sender);
			return;
		}
		// A play-phase state means configuration is over, so any join sender is dropped.
		configurationSender = null;
		store(state, state.canManage());
		String address = currentAddress();
		// Unlike the configuration path, presetAddress and the catalog are left alone when no
		// address is known.
		if (address != null) {
			presetAddress = address;
			rememberCatalog(address, state.packs());
		}
		if (currentScreen() instanceof LocalPackUploadScreen screen) {
			screen.refreshFromServer();
		}
		// A reconcile while a transfer runs would start a second batch, so it is deferred to
		// runPending.
		if (busy) {
			pendingReconcile = true;
		} else {
			reconcileSelection();
		}
	}

	/**
	 * Keeps the active selection valid for the new catalog: required packs are added, packs whose
	 * content changed are fetched again and ids that left the catalog are dropped.
	 */
	private static void reconcileSelection() {
		List<String> current = activeSelection;
		List<String> next = withRequired(current, packs);
		// Example: active [a] and a catalog that now lists a required b before a gives next [b,
		// a], which differs and is downloaded; if the lists match but a's hash changed,
		// hashesCurrent fails and a is fetched again.
		if (next.equals(current) && hashesCurrent(next)) {
			return;
		}
		busy = true;
		// A background reconcile has no screen to restore, so success does nothing extra.
		selectPacks(next, false, () -> {
		}, null);
	}

	private static void onPatchSet(List<ServerPatchInfo> received) {
		if (busy) {
			pendingPatches = received;
			return;
		}
		startPatches(received);
	}

	private static void startPatches(List<ServerPatchInfo> list) {
		// An empty set withdraws all patches; the quiet reload runs only when clear reports that
		// something was removed.
		if (list.isEmpty()) {
			if (ClientServerPatchManager.clear()) {
				CrlQuietReload.reload();
			}
			return;
		}
		Path directory = CrlStorage.serverPackCache().resolve("patches");
		// Patches are cached by hash in a patches folder, so one already fetched is reused by
		// advance; the null url makes each one a blob transfer.
		List<Item> items = list.stream()
				.map(patch -> new Item(TransferKind.SERVER_PATCH, patch.scopePackId(), patch.sha256(), patch.size(),
						null, directory.resolve(patch.sha256() + ".zip")))
				.toList();
		busy = true;
		// Status is cleared before the reload, and runPending then starts any work deferred
		// meanwhile, on success or failure.
		startBatch(items, false, "downloading_refresh", paths -> {
			try {
				boolean changed = ClientServerPatchManager.applyArchives(paths);
				finishWork("");
				if (changed) {
					CrlQuietReload.reload();
				}
			} catch (IOException | RuntimeException exception) {
				CombinedResourceLoaderClient.LOGGER.warn("Could not apply the CRL resource refresh", exception);
				finishWork(text("refresh_failed", message(exception)));
			}
			runPending();
		}, failure -> {
			finishWork(text("refresh_failed", failure));
			runPending();
		});
	}

	private static void onSuggestionState(CrlNetworkPayloads.SuggestionState state) {
		suggestionsEnabled = state.enabled();
		maySuggest = state.maySuggest();
		uploadPolicy = state.uploadPolicy();
		suggestions = state.suggestions();
		players = state.players();
		// Whichever suggestion screen is open redraws from the new snapshot; other screens are
		// left alone.
		Screen screen = currentScreen();
		if (screen instanceof SuggestedPacksScreen suggested) {
			suggested.refreshFromServer();
		} else if (screen instanceof SuggestionAccessScreen access) {
			access.refreshFromServer();
		}
	}

	private static void onSuggestionDetails(CrlNetworkPayloads.SuggestionDetails details) {
		// The request's parent is consumed once; details with no pending request are ignored.
		Screen parent = inspectParent;
		inspectParent = null;
		if (parent == null) {
			return;
		}
		// If reset runs while the inspection is working, the changed session makes the result be
		// dropped.
		int current = session;
		// Archive inspection runs on the common pool off the client thread; an IOException is
		// wrapped so it can pass through the future.
		CompletableFuture.supplyAsync(() -> {
			try {
				return ClientImagePackArchive.inspect(details.packs());
			} catch (IOException exception) {
				throw new CompletionException(exception);
			}
		}).whenComplete((resources, error) -> Minecraft.getInstance().execute(() -> {
			if (current != session) {
				return;
			}
			if (error != null) {
				// Unwraps the CompletionException so the log and toast show the real cause.
				Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
				CombinedResourceLoaderClient.LOGGER.warn("Could not inspect a pack suggestion", cause);
				toast(Component.translatable(KEY + "inspect_failed", message(cause)));
				return;
			}
			Minecraft minecraft = Minecraft.getInstance();
			// The inspection screen opens only if the player is still on the screen that asked for
			// it.
			if (currentScreen() == parent) {
				minecraft.setScreenAndShow(new SuggestionInspectScreen(parent, details.playerName(), resources));
			}
		}));
	}

	private static void onActionResult(CrlNetworkPayloads.ActionResult result) {
		// Blob errors carry no request id, so a failure while a transfer runs is taken as its answer.
		// Successes still pass through, e.g. the reply to RequestRefresh that follows its PatchSet.
		if (batch != null && !result.success()) {
			failBatch(result.message());
			return;
		}
		// A pending publish takes this result as its answer, whether it succeeded or failed.
		if (publishPending) {
			publishPending = false;
			finishWork(result.success() ? "" : text("publish_failed", result.message()));
			runPending();
		} else if (batch == null) {
			status = result.message();
		}
		// The message goes to the upload screen when it is open, otherwise to a toast.
		if (currentScreen() instanceof LocalPackUploadScreen screen) {
			screen.serverActionCompleted(result.success(), result.message());
		} else {
			toast(Component.literal(result.message()));
		}
	}

	private static void store(CrlNetworkPayloads.ServerState state, boolean manage) {
		packs = state.packs();
		canManage = manage;
		restrictPacks = state.restrictPacks();
		available = true;
	}

	// ---------------------------------------------------------------------------------------------
	// Pack selection: download, activate, send

	/** Opens the pack choice for the server the player is on; applying downloads and sends it. */
	public static void openServerPackSelection(Screen parent) {
		if (!available) {
			toast(Component.translatable(KEY + "not_available"));
			return;
		}
		status = "";
		// The current selection is preselected; false marks the play variant of the screen.
		Minecraft.getInstance().setScreenAndShow(new ServerPackSelectionScreen(parent, packs,
				Set.copyOf(activeSelection), ids -> applyPlaySelection(parent, ids), false));
	}

	private static void applyPlaySelection(Screen parent, List<String> ids) {
		// Confirmations while busy are ignored.
		if (busy) {
			return;
		}
		List<String> next = withRequired(ids, packs);
		// An unchanged selection whose hashes are current just closes the screen, with no download
		// and no packet.
		if (next.equals(activeSelection) && hashesCurrent(next)) {
			Minecraft.getInstance().setScreenAndShow(parent);
			return;
		}
		status = "";
		busy = true;
		// Success returns to parent; on failure the screen stays and status carries the error.
		selectPacks(next, false, () -> Minecraft.getInstance().setScreenAndShow(parent), null);
	}

	/**
	 * Downloads the chosen packs one at a time, activates them as server packs and sends the
	 * selection. The caller has set busy; both outcomes clear it.
	 */
	private static void selectPacks(List<String> ids, boolean configuration, Runnable onSuccess, Runnable onFailure) {
		// chosen follows catalog order, not the order of ids, and ids missing from the catalog are
		// dropped.
		Set<String> wanted = new HashSet<>(ids);
		List<ServerPackInfo> chosen = packs.stream().filter(pack -> wanted.contains(pack.id())).toList();
		Path directory = CrlStorage.serverPackCache();
		List<Item> items = chosen.stream()
				.map(pack -> new Item(TransferKind.SERVER_PACK, pack.id(), pack.sha256(), pack.size(),
						pack.directDownload() ? pack.sourceUrl() : null,
						directory.resolve(fileSafe(pack.id()) + "-" + pack.sha256() + ".zip")))
				.toList();
		startBatch(items, configuration, "downloading_packs", paths -> {
			// paths come back in the order of chosen, so activate pairs them by index.
			activate(chosen, paths);
			List<String> chosenIds = chosen.stream().map(ServerPackInfo::id).toList();
			Map<String, String> hashes = new LinkedHashMap<>();
			chosen.forEach(pack -> hashes.put(pack.id(), pack.sha256()));
			// The active selection and hashes change only once the packs are activated.
			activeSelection = chosenIds;
			activeHashes = Map.copyOf(hashes);
			finishWork("");
			if (configuration) {
				sendConfiguration(new CrlNetworkPayloads.PackSelection(chosenIds));
			} else {
				// The server answers a new selection with a fresh PatchSet.
				pendingPatches = null;
				sendPlay(CrlNetworkPayloads.PackSelection.TYPE, () -> new CrlNetworkPayloads.PackSelection(chosenIds));
			}
			onSuccess.run();
			runPending();
		}, failure -> {
			finishWork(text("download_failed", failure));
			// The join path reopens the join screen here; the play path only shows the status.
			if (onFailure != null) {
				onFailure.run();
			}
			runPending();
		});
	}

	private static void activate(List<ServerPackInfo> chosen, List<Path> paths) {
		var source = Minecraft.getInstance().getDownloadedPackSource();
		// Without a downloaded-pack source nothing is pushed and packsActivated keeps its value.
		if (source == null) {
			return;
		}
		if (packsActivated) {
			// Previously pushed packs are popped first, so a new selection replaces them instead
			// of stacking.
			source.popAll();
		}
		for (int index = 0; index < chosen.size(); index++) {
			// A name-based UUID from the pack id gives the same pack the same UUID in every
			// selection.
			source.pushLocalPack(UUID.nameUUIDFromBytes(chosen.get(index).id().getBytes(StandardCharsets.UTF_8)),
					paths.get(index));
		}
		// After an empty selection there is nothing to pop next time.
		packsActivated = !chosen.isEmpty();
	}

	private static boolean hashesCurrent(List<String> ids) {
		Map<String, String> hashes = activeHashes;
		for (String id : ids) {
			// Fails for an id that left the catalog, one never activated (no stored hash) or one
			// whose hash changed.
			ServerPackInfo pack = packs.stream().filter(candidate -> candidate.id().equals(id)).findFirst().orElse(null);
			if (pack == null || !pack.sha256().equals(hashes.get(id))) {
				return false;
			}
		}
		return true;
	}

	/** The ids in catalog order, with every required pack added and unknown ids dropped. */
	private static List<String> withRequired(Collection<String> ids, List<ServerPackInfo> catalog) {
		// Example: catalog [r required, a, b] and ids [b, x] give [r, b].
		Set<String> wanted = new HashSet<>(ids);
		return catalog.stream()
				.filter(pack -> pack.required() || wanted.contains(pack.id()))
				.map(ServerPackInfo::id)
				.toList();
	}

	// ---------------------------------------------------------------------------------------------
	// Transfers

	private record Item(TransferKind kind, String id, String sha256, long size, String url, Path target) {
	}

	/**
	 * Apart from the final number, which the download worker's progress callback reads, its fields
	 * are used on the client thread.
	 */
	private static final class Batch {
		private final int number;
		private final List<Item> items;
		private final boolean configuration;
		private final String statusKey;
		private final long totalBytes;
		private final Consumer<List<Path>> onSuccess;
		private final Consumer<String> onFailure;
		private final List<Path> results = new ArrayList<>();
		/**
		 * index is the current item, completedBytes the sum of finished items and offset the bytes
		 * of the current blob written so far.
		 */
		private int index;
		private long completedBytes;
		private long offset;
		/**
		 * temporary and output are open only during a blob transfer; worker is set only during a
		 * URL download.
		 */
		private Path temporary;
		private OutputStream output;
		private Thread worker;

		private Batch(int number, List<Item> items, boolean configuration, String statusKey,
				Consumer<List<Path>> onSuccess, Consumer<String> onFailure) {
			this.number = number;
			this.items = items;
			this.configuration = configuration;
			this.statusKey = statusKey;
			// Progress is measured against the sizes the catalog declares.
			this.totalBytes = items.stream().mapToLong(Item::size).sum();
			this.onSuccess = onSuccess;
			this.onFailure = onFailure;
		}
	}

	private static void startBatch(List<Item> items, boolean configuration, String statusKey,
			Consumer<List<Path>> onSuccess, Consumer<String> onFailure) {
		// The caller has made sure no other batch runs, since a new batch simply replaces the
		// field.
		Batch started = new Batch(++batchCounter, items, configuration, statusKey, onSuccess, onFailure);
		batch = started;
		busy = true;
		progress = new TransferProgress(true, 0L, started.totalBytes);
		advance(started);
	}

	/** Reuses verified cached files and starts the next missing one, or ends the batch. */
	private static void advance(Batch current) {
		while (current.index < current.items.size()) {
			Item item = current.items.get(current.index);
			// A file of the right size and hash is reused without any network; if every item is
			// cached, onSuccess runs at once, inside startBatch.
			if (isCached(item)) {
				current.results.add(item.target());
				current.completedBytes += item.size();
				current.index++;
				continue;
			}
			// The count is one-based, so the second of three items reads as 2 of 3.
			status = text(current.statusKey, current.index + 1, current.items.size());
			progress = new TransferProgress(true, current.completedBytes, current.totalBytes);
			if (item.url() != null) {
				startUrlDownload(current, item);
			} else {
				startBlob(current, item);
			}
			return;
		}
		// The batch is cleared before onSuccess, so its callback and runPending may start a new
		// one.
		batch = null;
		progress = TransferProgress.IDLE;
		current.onSuccess.accept(List.copyOf(current.results));
	}

	private static void itemDone(Batch current, Item item) {
		// Same accounting as the cached path, then the next item starts.
		current.results.add(item.target());
		current.completedBytes += item.size();
		current.index++;
		progress = new TransferProgress(true, current.completedBytes, current.totalBytes);
		advance(current);
	}

	private static void startBlob(Batch current, Item item) {
		try {
			Files.createDirectories(item.target().getParent());
			// The partial file sits next to the target and keeps a separate name until
			// verifyAndMove replaces the target.
			current.temporary = Files.createTempFile(item.target().getParent(), "download-", ".part");
			current.output = Files.newOutputStream(current.temporary);
		} catch (IOException exception) {
			failBatch(message(exception));
			return;
		}
		// offset restarts at zero for each item.
		current.offset = 0L;
		if (item.size() == 0L) {
			// A zero-byte blob cannot be requested; the empty file only has to match its hash.
			finishBlob(current, item);
			return;
		}
		requestChunk(current, item);
	}

	private static void requestChunk(Batch current, Item item) {
		try {
			CrlNetworkPayloads.BlobRequest request =
					new CrlNetworkPayloads.BlobRequest(item.kind(), item.id(), item.sha256(), current.offset);
			// The configuration phase sends through configuration networking; play checks first
			// that the server takes the payload.
			if (current.configuration) {
				ClientConfigurationNetworking.send(request);
			} else if (ClientPlayNetworking.canSend(CrlNetworkPayloads.BlobRequest.TYPE)) {
				ClientPlayNetworking.send(request);
			} else {
				failBatch(text("not_available"));
			}
		} catch (RuntimeException exception) {
			failBatch(message(exception));
		}
	}

	private static void onBlobChunk(CrlNetworkPayloads.BlobChunk chunk) {
		Batch current = batch;
		// A chunk with no blob in progress is ignored, for example during a URL download or after
		// a failure.
		if (current == null || current.output == null) {
			return;
		}
		Item item = current.items.get(current.index);
		// Chunks for another item or offset are treated as stale, such as leftovers from a
		// cancelled batch, and skipped.
		if (chunk.kind() != item.kind() || !chunk.id().equals(item.id()) || !chunk.sha256().equals(item.sha256())
				|| chunk.offset() != current.offset) {
			CombinedResourceLoaderClient.LOGGER.debug("Ignoring an unexpected CRL blob chunk for {} at {}",
					chunk.id(), chunk.offset());
			return;
		}
		// A server size that disagrees with the catalog aborts the batch.
		if (chunk.totalSize() != item.size()) {
			failBatch(text("size_mismatch"));
			return;
		}
		byte[] data = chunk.data();
		try {
			current.output.write(data);
		} catch (IOException exception) {
			failBatch(message(exception));
			return;
		}
		// With 100-byte chunks for a 250-byte item the offsets go 0, 100 and 200, and the write
		// that reaches 250 ends the item.
		current.offset += data.length;
		progress = new TransferProgress(true, current.completedBytes + current.offset, current.totalBytes);
		// The next chunk is requested only after this one is written, so one request is in flight
		// at a time.
		if (current.offset < item.size()) {
			requestChunk(current, item);
		} else {
			finishBlob(current, item);
		}
	}

	private static void finishBlob(Batch current, Item item) {
		try {
			// The stream is closed before hashing; each field is cleared once done, so discard
			// never deletes a file already moved.
			current.output.close();
			current.output = null;
			verifyAndMove(current.temporary, item);
			current.temporary = null;
		} catch (IOException exception) {
			failBatch(message(exception));
			return;
		}
		itemDone(current, item);
	}

	private static void startUrlDownload(Batch current, Item item) {
		URI uri;
		try {
			// An unusable URL fails the batch before any thread starts.
			uri = ResourcePackUrl.parse(item.url());
		} catch (IllegalArgumentException exception) {
			failBatch(message(exception));
			return;
		}
		// Copied into locals so the worker does not read the batch's mutable fields.
		int number = current.number;
		long base = current.completedBytes;
		long total = current.totalBytes;
		Thread worker = new Thread(() -> {
			Path temporary = null;
			String failure = null;
			try {
				Files.createDirectories(item.target().getParent());
				temporary = Files.createTempFile(item.target().getParent(), "download-", ".part");
				// The downloader receives the byte limit, the expected size and the hash; its
				// callback reports bytes received.
				HttpResourcePackDownloader.download(uri, temporary, CrlNetworkPayloads.MAX_PACK_BYTES, item.size(),
						item.sha256(), (received, ignored) -> {
							Batch running = batch;
							// Progress is updated only while this batch is still the running one.
							if (running != null && running.number == number) {
								progress = new TransferProgress(true, base + Math.min(received, item.size()), total);
							}
						});
				verifyAndMove(temporary, item);
			} catch (IOException | RuntimeException exception) {
				failure = message(exception);
			} catch (InterruptedException exception) {
				failure = message(exception);
				Thread.currentThread().interrupt();
			}
			// Only a failed download's partial file is deleted here; a verified one has already
			// replaced the target.
			if (failure != null && temporary != null) {
				deleteQuietly(temporary);
			}
			String result = failure;
			// The outcome is posted to the client thread and ignored if another batch has taken
			// over.
			Minecraft.getInstance().execute(() -> {
				Batch running = batch;
				if (running == null || running.number != number) {
					return;
				}
				running.worker = null;
				if (result != null) {
					failBatch(result);
				} else {
					itemDone(running, item);
				}
			});
		}, "CRL server pack download");
		// A daemon thread does not keep the JVM alive when the game exits.
		worker.setDaemon(true);
		current.worker = worker;
		worker.start();
	}

	private static boolean isCached(Item item) {
		Path target = item.target();
		try {
			// Any I/O error counts as not cached, so the file is downloaded again.
			return Files.isRegularFile(target) && Files.size(target) == item.size()
					&& FileHashes.sha256(target).equals(item.sha256());
		} catch (IOException exception) {
			return false;
		}
	}

	private static void verifyAndMove(Path temporary, Item item) throws IOException {
		// Size and hash are both checked before the target is replaced; a mismatch surfaces as an
		// IOException with a translated message.
		if (Files.size(temporary) != item.size()) {
			throw new IOException(text("size_mismatch"));
		}
		if (!FileHashes.sha256(temporary).equals(item.sha256())) {
			throw new IOException(text("hash_mismatch"));
		}
		CrlStorage.replace(temporary, item.target());
	}

	private static void failBatch(String failure) {
		Batch current = batch;
		if (current == null) {
			return;
		}
		// The batch is cleared before discard and onFailure run, so their callbacks see no
		// transfer; with no batch this does nothing.
		batch = null;
		discard(current);
		progress = TransferProgress.IDLE;
		CombinedResourceLoaderClient.LOGGER.warn("CRL server download failed: {}", failure);
		current.onFailure.accept(failure);
	}

	private static void discard(Batch current) {
		if (current.output != null) {
			try {
				current.output.close();
			} catch (IOException ignored) {
				// The partial file is deleted next.
			}
			current.output = null;
		}
		if (current.temporary != null) {
			deleteQuietly(current.temporary);
			current.temporary = null;
		}
		if (current.worker != null) {
			// Interrupting the worker stops a URL download; its later result then finds another
			// batch or none and is dropped.
			current.worker.interrupt();
			current.worker = null;
		}
	}

	private static void cancelTransfers() {
		Batch current = batch;
		batch = null;
		if (current != null) {
			discard(current);
		}
		progress = TransferProgress.IDLE;
		// Deferred work is dropped and busy cleared without calling any onFailure.
		pendingPatches = null;
		pendingReconcile = false;
		publishPending = false;
		busy = false;
	}

	private static void finishWork(String newStatus) {
		busy = false;
		progress = TransferProgress.IDLE;
		status = newStatus;
	}

	/** Runs work that arrived while busy: first the selection check, then the latest PatchSet. */
	private static void runPending() {
		// Still busy means the running work calls runPending again when it ends.
		if (busy) {
			return;
		}
		if (pendingReconcile) {
			pendingReconcile = false;
			reconcileSelection();
			// If the reconcile started a batch, the patches wait for that batch to finish and call
			// runPending.
			if (busy) {
				return;
			}
		}
		List<ServerPatchInfo> next = pendingPatches;
		pendingPatches = null;
		if (next != null) {
			startPatches(next);
		}
	}

	private static void reset() {
		cancelTransfers();
		// The new session makes async results of the old connection be dropped when they arrive.
		session++;
		available = false;
		packs = List.of();
		canManage = false;
		restrictPacks = false;
		suggestionsEnabled = false;
		maySuggest = false;
		uploadPolicy = CrlNetworkPayloads.UploadPolicy.DEFAULT;
		suggestions = List.of();
		players = List.of();
		activeSelection = List.of();
		activeHashes = Map.of();
		configurationSender = null;
		joinParent = null;
		joinScreenShown = false;
		inspectParent = null;
		presetAddress = null;
		status = "";
		// Patches are removed and a quiet reload runs only when something changed; pushed server
		// packs are popped after.
		if (ClientServerPatchManager.clear()) {
			CrlQuietReload.reload();
		}
		if (packsActivated) {
			packsActivated = false;
			var source = Minecraft.getInstance().getDownloadedPackSource();
			if (source != null) {
				source.popAll();
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Senders

	public static void registerServerPackUrl(String url) {
		sendPlay(CrlNetworkPayloads.RegisterServerPackUrl.TYPE, () -> new CrlNetworkPayloads.RegisterServerPackUrl(url));
	}

	public static void setServerPackSource(String packId, boolean useUrl) {
		sendPlay(CrlNetworkPayloads.SetServerPackSource.TYPE,
				() -> new CrlNetworkPayloads.SetServerPackSource(packId, useUrl));
	}

	public static void deleteServerPacks(List<String> packIds) {
		sendPlay(CrlNetworkPayloads.DeleteServerPacks.TYPE, () -> new CrlNetworkPayloads.DeleteServerPacks(packIds));
	}

	public static void submitImagePacks(CrlNetworkPayloads.UploadPurpose purpose,
			List<CrlNetworkPayloads.ImagePackUpload> uploads) {
		sendPlay(CrlNetworkPayloads.SubmitImagePacks.TYPE, () -> new CrlNetworkPayloads.SubmitImagePacks(purpose, uploads));
	}

	/** Also kept locally, so the policy editor does not flick back before the server confirms it. */
	public static void setUploadPolicy(CrlNetworkPayloads.UploadPolicy policy) {
		// The policy is kept locally only when the send went out.
		if (sendPlay(CrlNetworkPayloads.SetUploadPolicy.TYPE, () -> new CrlNetworkPayloads.SetUploadPolicy(policy))) {
			uploadPolicy = policy;
		}
	}

	public static void suggestionCommand(CrlNetworkPayloads.SuggestionAction action, UUID playerId) {
		sendPlay(CrlNetworkPayloads.SuggestionCommand.TYPE, () -> new CrlNetworkPayloads.SuggestionCommand(action, playerId));
	}

	/** Asks for a suggestion's packs; they open over parent if it is still showing when they arrive. */
	public static void inspectSuggestion(Screen parent, UUID playerId) {
		// Set before sending and cleared again if the send fails, so stray details are ignored.
		inspectParent = parent;
		if (!sendPlay(CrlNetworkPayloads.SuggestionCommand.TYPE,
				() -> new CrlNetworkPayloads.SuggestionCommand(CrlNetworkPayloads.SuggestionAction.INSPECT, playerId))) {
			inspectParent = null;
		}
	}

	public static void setSuggestionsEnabled(boolean enabled) {
		sendPlay(CrlNetworkPayloads.SetSuggestionsEnabled.TYPE, () -> new CrlNetworkPayloads.SetSuggestionsEnabled(enabled));
	}

	public static void setSuggestionAccess(UUID playerId, boolean allowed) {
		sendPlay(CrlNetworkPayloads.SetSuggestionAccess.TYPE,
				() -> new CrlNetworkPayloads.SetSuggestionAccess(playerId, allowed));
	}

	/**
	 * Sends a play payload, or reports why it could not: the server does not take it, or the
	 * payload breaks a protocol limit.
	 */
	private static boolean sendPlay(CustomPacketPayload.Type<?> type, Supplier<? extends CustomPacketPayload> payload) {
		// The supplier is only called inside the try, so a payload that breaks a limit in its
		// constructor is reported as an invalid request.
		if (!ClientPlayNetworking.canSend(type)) {
			localFailure(text("not_available"));
			return false;
		}
		try {
			ClientPlayNetworking.send(payload.get());
			return true;
		} catch (IllegalArgumentException exception) {
			localFailure(text("invalid_request", message(exception)));
			return false;
		}
	}

	private static void sendConfiguration(CustomPacketPayload payload) {
		// Configuration sends only log a failure; there is no screen to report to.
		try {
			ClientConfigurationNetworking.send(payload);
		} catch (RuntimeException exception) {
			CombinedResourceLoaderClient.LOGGER.warn("Could not send the CRL pack selection", exception);
		}
	}

	private static void localFailure(String failure) {
		if (currentScreen() instanceof LocalPackUploadScreen screen) {
			screen.serverActionCompleted(false, failure);
		} else {
			toast(Component.literal(failure));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Screens for later work

	public static void openUploadScreen(Screen parent) {
		// Does nothing when the player may not manage the server.
		if (canManage) {
			Minecraft.getInstance().setScreenAndShow(
					new LocalPackUploadScreen(parent, CrlNetworkPayloads.UploadPurpose.ADMIN_UPLOAD));
		}
	}

	public static void openSuggestScreen(Screen parent) {
		// Does nothing when the player may not suggest.
		if (maySuggest) {
			Minecraft.getInstance().setScreenAndShow(
					new LocalPackUploadScreen(parent, CrlNetworkPayloads.UploadPurpose.SUGGESTION));
		}
	}

	/**
	 * Builds a patch from the player's explicit overrides off the client thread and publishes it;
	 * with two or more server packs the admin first picks the pack it applies to.
	 */
	public static void publishRefresh(Screen parent) {
		if (busy) {
			return;
		}
		if (!ClientPlayNetworking.canSend(CrlNetworkPayloads.PublishPatch.TYPE)) {
			localFailure(text("not_available"));
			return;
		}
		busy = true;
		status = text("preparing_refresh");
		// The session and the override maps are read on the client thread before the archive is
		// built off it.
		int current = session;
		Map<String, String> textures = OverrideManager.config().textureOverrides();
		Map<String, SoundOverride> sounds = OverrideManager.config().soundOverrides();
		CompletableFuture.supplyAsync(() -> {
			try {
				return ServerPatchArchiveBuilder.build(textures, sounds);
			} catch (IOException exception) {
				throw new CompletionException(exception);
			}
		}).whenComplete((bytes, error) -> {
			// The hash is computed off the client thread, before the result is posted back.
			String sha256 = error == null ? FileHashes.sha256(bytes) : null;
			Minecraft.getInstance().execute(() -> {
				if (current != session) {
					return;
				}
				if (error != null) {
					Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
					String failure = text("publish_failed", message(cause));
					finishWork(failure);
					localFailure(failure);
					runPending();
					return;
				}
				List<ServerPackInfo> catalog = packs;
				if (catalog.size() >= 2) {
					// Not busy while the admin chooses, since cancelling that screen reports nothing back.
					finishWork("");
					runPending();
					Minecraft.getInstance().setScreenAndShow(new ServerPatchTargetScreen(parent, catalog, scope -> {
						Minecraft.getInstance().setScreenAndShow(parent);
						sendPublish(scope, sha256, bytes);
					}));
				} else {
					// With one pack or none the patch is universal; busy is cleared first so the
					// check in sendPublish passes.
					busy = false;
					sendPublish(ServerPatchInfo.UNIVERSAL_SCOPE, sha256, bytes);
				}
			});
		});
	}

	private static void sendPublish(String scope, String sha256, byte[] bytes) {
		// Another task may have started while the admin picked a scope; then the publish is
		// refused with a toast.
		if (busy) {
			toast(Component.translatable(KEY + "busy"));
			return;
		}
		if (sendPlay(CrlNetworkPayloads.PublishPatch.TYPE, () -> new CrlNetworkPayloads.PublishPatch(scope, sha256, bytes))) {
			// Busy again until the ActionResult for the publish arrives.
			busy = true;
			publishPending = true;
			status = text("publishing_refresh");
		} else {
			finishWork("");
			runPending();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Presets and remembered catalogs

	/** Saves ids as the preset of the server being joined, or of the one whose preset is being edited. */
	public static void savePackPreset(List<String> ids) {
		// presetAddress wins over the current server, so the editor saves to the server it opened
		// for.
		String address = presetAddress != null ? presetAddress : currentAddress();
		if (address == null) {
			status = text("preset_no_address");
			return;
		}
		try {
			// The file is written before the in-memory map is replaced, so a failed write leaves
			// presets unchanged.
			synchronized (STORAGE_LOCK) {
				Map<String, List<String>> updated = new LinkedHashMap<>(presets);
				updated.put(address, List.copyOf(ids));
				StoredPresets stored = new StoredPresets();
				stored.schemaVersion = STORE_SCHEMA;
				stored.servers = updated;
				CrlStorage.writeAtomically(CrlStorage.serverPresetsFile(), GSON.toJson(stored));
				presets = Map.copyOf(updated);
			}
			status = text("preset_saved", address);
		} catch (IOException exception) {
			CombinedResourceLoaderClient.LOGGER.warn("Could not save the server pack preset for {}", address, exception);
			status = text("preset_save_failed", message(exception));
		}
	}

	/** Edits the preset of a server offline, over the catalog remembered from the last join. */
	public static void openPackPresetEditor(Screen parent, String address) {
		Minecraft minecraft = Minecraft.getInstance();
		// Normalised to match the stored keys.
		String key = normalizeAddress(address);
		List<ServerPackInfo> catalog = key == null ? null : catalogs.get(key);
		if (catalog == null || catalog.isEmpty()) {
			minecraft.setScreenAndShow(new AlertScreen(() -> minecraft.setScreenAndShow(parent),
					Component.translatable(KEY + "no_catalog.title"),
					Component.translatable(KEY + "no_catalog.message", address == null ? "" : address.trim())));
			return;
		}
		// Points savePackPreset at this server.
		presetAddress = key;
		status = "";
		List<String> preset = presets.get(key);
		minecraft.setScreenAndShow(new ServerPackSelectionScreen(parent, catalog,
				preset == null ? Set.of() : Set.copyOf(preset), ids -> {
					savePackPreset(ids);
					minecraft.setScreenAndShow(parent);
				}, false));
	}

	/** Re-reads everything kept under the storage base; may run off the client thread. */
	public static void reloadStorage() {
		loadStorage();
		OverrideManager.load();
		PackPresetKeys.refresh();
	}

	private static void loadStorage() {
		synchronized (STORAGE_LOCK) {
			presets = readPresets(CrlStorage.serverPresetsFile());
			catalogs = readCatalogs(CrlStorage.serverCatalogsFile());
		}
	}

	private static void rememberCatalog(String address, List<ServerPackInfo> catalog) {
		if (address == null) {
			return;
		}
		synchronized (STORAGE_LOCK) {
			// An unchanged catalog skips the write.
			if (catalog.equals(catalogs.get(address))) {
				return;
			}
			Map<String, List<ServerPackInfo>> updated = new LinkedHashMap<>(catalogs);
			updated.put(address, List.copyOf(catalog));
			// The in-memory map is updated before the write; if writing fails, only the log shows
			// it and memory keeps the new catalog.
			catalogs = Map.copyOf(updated);
			StoredCatalogs stored = new StoredCatalogs();
			stored.schemaVersion = STORE_SCHEMA;
			stored.servers = new LinkedHashMap<>();
			updated.forEach((server, list) -> stored.servers.put(server, list.stream().map(StoredPack::of).toList()));
			try {
				CrlStorage.writeAtomically(CrlStorage.serverCatalogsFile(), GSON.toJson(stored));
			} catch (IOException exception) {
				CombinedResourceLoaderClient.LOGGER.warn("Could not remember the server pack catalog of {}", address, exception);
			}
		}
	}

	private static Map<String, List<String>> readPresets(Path path) {
		if (!Files.isRegularFile(path)) {
			return Map.of();
		}
		try (Reader reader = Files.newBufferedReader(path)) {
			StoredPresets stored = GSON.fromJson(reader, StoredPresets.class);
			// A missing, mis-versioned or empty file reads as no presets.
			if (stored == null || stored.schemaVersion != STORE_SCHEMA || stored.servers == null) {
				return Map.of();
			}
			Map<String, List<String>> result = new LinkedHashMap<>();
			stored.servers.forEach((address, ids) -> {
				// Keys are normalised on load, so " MyServer:25565 " becomes "myserver:25565";
				// null id lists are skipped and null ids filtered out.
				String key = normalizeAddress(address);
				if (key != null && ids != null) {
					result.put(key, ids.stream().filter(Objects::nonNull).toList());
				}
			});
			return Map.copyOf(result);
		} catch (IOException | RuntimeException exception) {
			CombinedResourceLoaderClient.LOGGER.warn("Could not read server pack presets from {}", path, exception);
			return Map.of();
		}
	}

	private static Map<String, List<ServerPackInfo>> readCatalogs(Path path) {
		if (!Files.isRegularFile(path)) {
			return Map.of();
		}
		try (Reader reader = Files.newBufferedReader(path)) {
			StoredCatalogs stored = GSON.fromJson(reader, StoredCatalogs.class);
			if (stored == null || stored.schemaVersion != STORE_SCHEMA || stored.servers == null) {
				return Map.of();
			}
			Map<String, List<ServerPackInfo>> result = new LinkedHashMap<>();
			stored.servers.forEach((address, list) -> {
				String key = normalizeAddress(address);
				if (key == null || list == null) {
					return;
				}
				List<ServerPackInfo> catalog = new ArrayList<>();
				for (StoredPack pack : list) {
					// Entries the record rejects become null and are left out of the catalog.
					ServerPackInfo info = pack == null ? null : pack.toInfo();
					if (info != null) {
						catalog.add(info);
					}
				}
				result.put(key, List.copyOf(catalog));
			});
			return Map.copyOf(result);
		} catch (IOException | RuntimeException exception) {
			CombinedResourceLoaderClient.LOGGER.warn("Could not read remembered server pack catalogs from {}", path, exception);
			return Map.of();
		}
	}

	private static final class StoredPresets {
		private int schemaVersion;
		private Map<String, List<String>> servers;
	}

	private static final class StoredCatalogs {
		private int schemaVersion;
		private Map<String, List<StoredPack>> servers;
	}

	private static final class StoredPack {
		private String id;
		private String title;
		private long size;
		private String sha256;
		private boolean required;
		private String sourceUrl;
		private boolean useUrl;
		private boolean localAvailable;

		private static StoredPack of(ServerPackInfo info) {
			StoredPack stored = new StoredPack();
			stored.id = info.id();
			stored.title = info.title();
			stored.size = info.size();
			stored.sha256 = info.sha256();
			stored.required = info.required();
			stored.sourceUrl = info.sourceUrl();
			stored.useUrl = info.useUrl();
			stored.localAvailable = info.localAvailable();
			return stored;
		}

		/** Null for an entry the record no longer accepts. */
		private ServerPackInfo toInfo() {
			try {
				// A missing sourceUrl is passed on as an empty string.
				return new ServerPackInfo(id, title, size, sha256, required,
						sourceUrl == null ? "" : sourceUrl, useUrl, localAvailable);
			} catch (RuntimeException exception) {
				return null;
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers

	private static String currentAddress() {
		ServerData server = Minecraft.getInstance().getCurrentServer();
		return server == null ? null : normalizeAddress(server.ip);
	}

	private static String normalizeAddress(String address) {
		// A blank address counts as no address.
		if (address == null || address.isBlank()) {
			return null;
		}
		return address.trim().toLowerCase(Locale.ROOT);
	}

	private static Screen currentScreen() {
		Minecraft minecraft = Minecraft.getInstance();
		// Null while no gui exists yet.
		return minecraft.gui == null ? null : minecraft.gui.screen();
	}

	private static void toast(Component message) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.gui != null) {
			SystemToast.addOrUpdate(
					minecraft.gui.toastManager(),
					SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
					Component.literal("Combined Resource Loader"),
					message);
		}
	}

	private static String text(String name, Object... arguments) {
		// Resolved at once to a plain string in the current language.
		return Component.translatable(KEY + name, arguments).getString();
	}

	private static String message(Throwable throwable) {
		// Falls back to the class name when an exception has no message.
		return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
	}

	/** Keeps cache file names to safe characters; the hash beside it keeps them unique. */
	private static String fileSafe(String id) {
		// Any character outside letters, digits, dot, underscore and hyphen becomes an underscore,
		// e.g. "my pack/v2" becomes "my_pack_v2".
		return id.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private static void deleteQuietly(Path path) {
		try {
			// A file that cannot be deleted is only logged at debug level.
			Files.deleteIfExists(path);
		} catch (IOException exception) {
			CombinedResourceLoaderClient.LOGGER.debug("Could not delete {}", path, exception);
		}
	}
}
