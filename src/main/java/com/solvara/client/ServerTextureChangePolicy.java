/*
 * Force mode applies when the server restricts packs or any listed pack is required; an empty list
 * with no restriction gives false.
 */
package com.solvara.client;

import com.solvara.network.ServerPackInfo;

import java.util.List;

final class ServerTextureChangePolicy {
	private ServerTextureChangePolicy() {
	}

	static boolean forceModeActive(boolean restrictPacks, List<ServerPackInfo> packs) {
		return restrictPacks || packs.stream().anyMatch(ServerPackInfo::required);
	}
}
