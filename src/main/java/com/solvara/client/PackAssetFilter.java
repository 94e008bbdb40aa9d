/*
 * Decides which pack paths get scanned: PNG textures, or model JSON as judged by CrlModelStore.
 */
package com.solvara.client;

public final class PackAssetFilter {
	private PackAssetFilter() {
	}

	public static boolean isScannable(String resourcePath) {
		return isTexture(resourcePath) || isModel(resourcePath);
	}

	public static boolean isTexture(String resourcePath) {
		return resourcePath != null && resourcePath.endsWith(".png");
	}

	public static boolean isModel(String resourcePath) {
		return CrlModelStore.isJsonAsset(resourcePath);
	}

	/**
	 * A name-only check that admits every .json file, so it may pass files that isModel would
	 * reject.
	 */
	public static boolean mayBeScannable(String fileName) {
		return fileName != null && (fileName.endsWith(".png") || fileName.endsWith(".json"));
	}
}
