package com.solvara.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Reads model and blockstate JSON, honouring the model overrides saved with the config —
 * or a staged set of overrides supplied by a caller.
 */
public final class CrlModelSource {

	/** What applies when no caller is staging anything. */
	private static final Supplier<Map<String, String>> SAVED = () -> OverrideManager.config().modelOverrides();

	/**
	 * Volatile so a staged supplier set from one thread is seen by readers on another.
	 */
	private static volatile Supplier<Map<String, String>> overrides = SAVED;

	private CrlModelSource() {
	}

	/**
	 * Resolve model overrides from {@code staged} until {@link #clearStaged()}; a
	 * {@code null} supplier means the saved overrides.
	 */
	public static void useStaged(Supplier<Map<String, String>> staged) {
		overrides = staged == null ? SAVED : staged;
	}

	/** Back to the overrides saved with the config. */
	public static void clearStaged() {
		overrides = SAVED;
	}

	/**
	 * The JSON behind {@code resourceId}, or {@code null} when there is none. An override
	 * is read first; when it yields nothing, the loaded resources are read instead.
	 */
	public static String read(String resourceId) {
		if (resourceId == null) {
			return null;
		}
		// The supplier is consulted on every read, so staged or saved changes take effect at once.
		String source = overrides.get().get(resourceId);
		if (source != null) {
			String overridden = readOverride(source, resourceId);
			// An override that cannot be read falls back to the loaded resources instead of hiding
			// the model.
			if (overridden != null) {
				return overridden;
			}
		}
		return readLoaded(resourceId);
	}

	/**
	 * Reads {@code resourceId} from the override source: a stored custom model, or the
	 * installed pack with that id.
	 */
	private static String readOverride(String source, String resourceId) {
		// A stored custom source is read from the store; any other source is treated as a pack id.
		if (CrlModelStore.isCustomSource(source)) {
			try {
				return CrlModelStore.read(source);
			} catch (IOException exception) {
				CombinedResourceLoaderClient.LOGGER.debug("Stored model {} could not be read", source, exception);
				return null;
			}
		}
		Identifier id = Identifier.tryParse(resourceId);
		Minecraft minecraft = Minecraft.getInstance();
		if (id == null || minecraft == null || minecraft.getResourcePackRepository() == null) {
			return null;
		}
		Pack pack = minecraft.getResourcePackRepository().getPack(source);
		if (pack == null) {
			return null;
		}
		// The pack is opened per read and closed by try-with-resources.
		try (PackResources resources = pack.open()) {
			IoSupplier<InputStream> supplier = resources.getResource(PackType.CLIENT_RESOURCES, id);
			if (supplier == null) {
				return null;
			}
			try (InputStream stream = supplier.get()) {
				return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException | RuntimeException exception) {
			CombinedResourceLoaderClient.LOGGER.debug("Could not read {} from {}", resourceId, source, exception);
			return null;
		}
	}

	private static String readLoaded(String resourceId) {
		Identifier id = Identifier.tryParse(resourceId);
		Minecraft minecraft = Minecraft.getInstance();
		if (id == null || minecraft == null || minecraft.getResourceManager() == null) {
			return null;
		}
		Optional<Resource> resource = minecraft.getResourceManager().getResource(id);
		if (resource.isEmpty()) {
			return null;
		}
		try (InputStream stream = resource.get().open()) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException exception) {
			// Failures of the loaded resources log at warn, while override failures log only at
			// debug.
			CombinedResourceLoaderClient.LOGGER.warn("Could not read {}", resourceId, exception);
			return null;
		}
	}
}
