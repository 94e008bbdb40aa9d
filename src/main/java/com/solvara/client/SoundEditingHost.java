package com.solvara.client;

import java.util.List;

/**
 * Callbacks that sound-editing screens use to read and change the assignments kept by their owner.
 */
public interface SoundEditingHost {
	SoundClipboard soundClipboard();

	boolean soundEditsAllowed();

	SoundOverride effectiveSoundSource(SoundCatalog.SoundInfo sound);

	void setSoundOverride(String resourceId, SoundOverride override);

	/** Makes an imported custom sound (sourceId) known as a choice for the sound resourceId; title names it. */
	void registerImportedSound(String sourceId, String title, String resourceId);

	List<SoundOverride> extraSoundChoices(String resourceId);

	void addExtraSoundChoice(String resourceId, SoundOverride choice);

	void removeExtraSoundChoice(String resourceId, SoundOverride choice);
}
