package com.solvara.client;

/**
 * Releases the editor projection held by GUI entity rendering.
 */
public interface GuiEntityRendererProjectionAccessor {

    /**
     * Implemented by a mixin on GUI entity rendering; the prefixed name avoids clashes with other
     * mods.
     */
    void combinedResourceLoader$releaseEditorProjection();
}
