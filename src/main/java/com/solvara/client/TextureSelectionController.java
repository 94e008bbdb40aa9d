package com.solvara.client;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * Picks a texture from the world: once begun, the next use click with no screen open captures
 * the entity, block or held item in view and hands it to the waiting callback.
 */
public class TextureSelectionController {
	private Consumer<TextureSelectionResult> onPicked;

	public void begin(Consumer<TextureSelectionResult> onPicked) {
		this.onPicked = onPicked;
	}

	public boolean isActive() {
		return onPicked != null;
	}

	public void tick(Minecraft client) {
		// consumeClick runs last, so clicks are only taken while a pick is waiting, a player
		// exists and no screen is open.
		if (onPicked == null || client.player == null || client.gui.screen() != null || !client.options.keyUse.consumeClick()) {
			return;
		}
		// Entity first, then block, then held item. If none is found, the click is still spent and
		// the pick stays active.
		TextureSelectionResult result = EntityTextureLookup.capture(client);
		if (result == null) {
			result = BlockTextureLookup.capture(client);
		}
		if (result == null) {
			result = ItemTextureLookup.captureHeldItem(client);
		}
		if (result != null) {
			Consumer<TextureSelectionResult> callback = onPicked;
			// Cleared before the call, so the callback may begin a new pick.
			onPicked = null;
			callback.accept(result);
		}
	}
}
