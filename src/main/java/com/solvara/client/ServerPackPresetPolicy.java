/*
 * Allows a saved preset to be applied without asking only if it exists and holds every pack the
 * catalog marks required; optional packs are ignored, and an empty catalog always passes.
 */
package com.solvara.client;

import com.solvara.network.ServerPackInfo;

import java.util.List;
import java.util.Set;

final class ServerPackPresetPolicy {
	private ServerPackPresetPolicy() {
	}

	static boolean canApplySilently(boolean presetExists, Set<String> savedPackIds, List<ServerPackInfo> catalog) {
		return presetExists
				&& catalog.stream()
						.filter(ServerPackInfo::required)
						.allMatch(pack -> savedPackIds.contains(pack.id()));
	}
}
