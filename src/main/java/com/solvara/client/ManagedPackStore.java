package com.solvara.client;

public final class ManagedPackStore {
	private ManagedPackStore() {
	}

	/** True when the id equals the config's {@code activeManagedPackId}, a repository id such as {@code file/<name>}. */
	public static boolean isManagedRepositoryId(String repositoryPackId) {
		// A null id never matches, even when no managed pack is active.
		return repositoryPackId != null && repositoryPackId.equals(OverrideManager.config().activeManagedPackId());
	}
}
