/*
 * After any picture-in-picture renderer's prepare method finishes, this checks whether that
 * renderer also implements GuiEntityRendererProjectionAccessor and, if it does, tells it to
 * release its editor projection.
 */
package com.solvara.client.mixin;

import com.solvara.client.GuiEntityRendererProjectionAccessor;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PictureInPictureRenderer.class)
abstract class PictureInPictureRendererMixin {
    @Inject(method = "prepare", at = @At("TAIL"))
    private void combinedResourceLoader$releaseEditorProjection(CallbackInfo callbackInfo) {
        // Assigning this to Object first lets the instanceof test compile, because the mixin class
        // does not itself implement that interface.
        Object renderer = this;
        if (renderer instanceof GuiEntityRendererProjectionAccessor projectionOwner) {
            projectionOwner.combinedResourceLoader$releaseEditorProjection();
        }
    }
}
