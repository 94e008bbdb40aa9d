/*
 * Lets a render state carry a callback that runs just before that entity renders. The callbacks
 * are stored by weak key so they do not keep states alive, and every map access is synchronized.
 */
package com.solvara.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public final class Texture3DRenderHook {
	private static final Map<EntityRenderState, Runnable> BEFORE_RENDER = new WeakHashMap<>();

	private Texture3DRenderHook() {
	}

	static void register(EntityRenderState renderState, Runnable beforeRender) {
		if (renderState == null || beforeRender == null) {
			return;
		}
		synchronized (BEFORE_RENDER) {
			BEFORE_RENDER.put(renderState, beforeRender);
		}
	}

	static void unregister(EntityRenderState renderState) {
		if (renderState == null) {
			return;
		}
		synchronized (BEFORE_RENDER) {
			BEFORE_RENDER.remove(renderState);
		}
	}

	public static void beforeEntityRender(EntityRenderState renderState) {
		Runnable beforeRender;
		synchronized (BEFORE_RENDER) {
			beforeRender = BEFORE_RENDER.get(renderState);
		}
		// The callback runs outside the lock, so the lock is not held while it executes.
		if (beforeRender != null) {
			beforeRender.run();
		}
	}
}
