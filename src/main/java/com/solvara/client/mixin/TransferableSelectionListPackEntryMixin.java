/*
 * Extends each pack-list entry with two client-side hooks. The hook at the start of mouseClicked
 * handles left clicks: a click inside the Sync badge starts a sync of that pack and swallows the
 * click, and any other left click records the pack as the local selection and refreshes an open
 * pack screen. The hook at the end of extractContent draws the badge over the entry. Drawing and
 * hit-testing build the badge's box from the same helpers, so the clickable area always matches
 * what is drawn.
 */
package com.solvara.client.mixin;

import com.solvara.client.ClientUrlPackStore;
import com.solvara.client.ClientUrlPackSync;
import com.solvara.client.LocalPackSelection;
import com.solvara.client.OverrideManager;
import com.solvara.client.PackSelectionScreenBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds client-side behaviour to a selection-list entry:
 *
 *  - a left click records the pack in {@link LocalPackSelection} and refreshes
 *    the URL-pack actions of an open pack screen;
 *  - a URL pack shows a small Sync badge (when manual syncing is allowed) whose
 *    click starts a sync of that pack.
 */
@Mixin(TransferableSelectionList.PackEntry.class)
public abstract class TransferableSelectionListPackEntryMixin {

    /**
     * Badge height in pixels; the font line is centred inside it.
     */
    @Unique private static final int COMBINEDRESOURCELOADER$BADGE_HEIGHT = 12;
    /**
     * Horizontal gap between the badge border and its label, applied on both sides.
     */
    @Unique private static final int COMBINEDRESOURCELOADER$BADGE_PADDING = 3;
    /**
     * Inset of the badge from the entry content's right and top edges.
     */
    @Unique private static final int COMBINEDRESOURCELOADER$BADGE_MARGIN = 2;

    @Shadow @Final private PackSelectionModel.Entry pack;
    @Shadow @Final protected Minecraft minecraft;

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void combinedresourceloader$rememberPack(MouseButtonEvent event, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        // Only the left button (0) is handled; other buttons pass through without recording a
        // selection.
        if (event.button() != 0) {
            return;
        }
        // A click on the Sync badge syncs this pack from its URL and consumes the click,
        // where manual syncing is allowed.
        if (combinedresourceloader$syncOffered() && combinedresourceloader$isOverBadge(event.x(), event.y())) {
            ClientUrlPackSync.syncFromUi(this.pack.getId());
            // Setting a return value cancels the original mouseClicked, so a badge click does not
            // also select or move the pack.
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            cir.setReturnValue(true);
            return;
        }
        // Record the local selection and let the click proceed normally, then
        // refresh the URL-pack action buttons of an open pack screen.
        LocalPackSelection.select(this.pack.getId());
        // The refresh only runs when the current screen carries the bridge interface; other
        // screens just get the recorded selection.
        if (this.minecraft.gui.screen() instanceof PackSelectionScreenBridge bridge) {
            bridge.combinedresourceloader$refreshUrlPackActions();
        }
    }

    /**
     * Injecting at TAIL paints the badge after, and therefore on top of, the entry's own content.
     */
    @Inject(method = "extractContent", at = @At("TAIL"))
    private void combinedresourceloader$drawSyncBadge(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovering, float tickDelta, CallbackInfo ci) {
        // Nothing is drawn for packs without a stored URL, or when the config forbids manual
        // syncing.
        if (ClientUrlPackStore.urlForPackId(this.pack.getId()) == null
                || !combinedresourceloader$syncOffered()) {
            return;
        }

        boolean syncing = ClientUrlPackSync.isSyncing(this.pack.getId());
        // The label changes while a sync runs, and so does its width, so the box position is
        // recomputed every frame.
        Component label = Component.translatable(syncing ? "combinedresourceloader.url_pack.syncing" : "combinedresourceloader.url_pack.sync");
        int width = this.combinedresourceloader$badgeWidth(label);
        int left = this.combinedresourceloader$badgeLeft(width);
        int top = this.combinedresourceloader$badgeTop();
        // While syncing, the badge is dimmed and never shows the hover highlight.
        boolean hovered = !syncing && this.combinedresourceloader$isOverBadge(mouseX, mouseY);
        graphics.fill(left, top, left + width, top + COMBINEDRESOURCELOADER$BADGE_HEIGHT, hovered ? 0xE0303030 : 0xC0181818);
        graphics.outline(left, top, width, COMBINEDRESOURCELOADER$BADGE_HEIGHT, hovered ? 0xFF8FE58F : 0xFF6A6A6A);
        // Vertical centring: with a 9-pixel line height, (12 - 9) / 2 + 1 puts the text 2 pixels
        // below the badge top.
        graphics.text(this.minecraft.font, label, left + COMBINEDRESOURCELOADER$BADGE_PADDING,
                top + (COMBINEDRESOURCELOADER$BADGE_HEIGHT - this.minecraft.font.lineHeight) / 2 + 1,
                syncing ? 0xFFAAAAAA : 0xFFFFFFFF);
    }

    @Unique
    private int combinedresourceloader$badgeWidth(Component label) {
        // For a label 30 pixels wide the badge is 30 + 3 * 2 = 36 wide.
        return this.minecraft.font.width(label) + COMBINEDRESOURCELOADER$BADGE_PADDING * 2;
    }

    @Unique
    private int combinedresourceloader$badgeLeft(int width) {
        // Right-aligned: with a content right of 200 and width 36, left is 200 - 2 - 36 = 162, so
        // the badge spans 162 to 198.
        return this.combinedresourceloader$entry().getContentRight() - COMBINEDRESOURCELOADER$BADGE_MARGIN - width;
    }

    @Unique
    private int combinedresourceloader$badgeTop() {
        return this.combinedresourceloader$entry().getContentY() + COMBINEDRESOURCELOADER$BADGE_MARGIN;
    }

    @Unique
    private boolean combinedresourceloader$isOverBadge(double mouseX, double mouseY) {
        // Packs without a URL have no badge, so their clicks fall through to normal selection.
        if (ClientUrlPackStore.urlForPackId(this.pack.getId()) == null) {
            return false;
        }
        // Rebuilds the same label the draw hook uses, so the hit box width matches the drawn
        // badge.
        Component label = Component.translatable(ClientUrlPackSync.isSyncing(this.pack.getId())
                ? "combinedresourceloader.url_pack.syncing" : "combinedresourceloader.url_pack.sync");
        int width = this.combinedresourceloader$badgeWidth(label);
        int left = this.combinedresourceloader$badgeLeft(width);
        int top = this.combinedresourceloader$badgeTop();
        // Half-open bounds: the right and bottom edges are outside the badge.
        return mouseX >= left && mouseX < left + width
                && mouseY >= top && mouseY < top + COMBINEDRESOURCELOADER$BADGE_HEIGHT;
    }

    @Unique
    private TransferableSelectionList.Entry combinedresourceloader$entry() {
        // The cast through Object compiles because the mixin class is unrelated to Entry. It
        // relies on the target class being an Entry at runtime.
        return (TransferableSelectionList.Entry) (Object) this;
    }

    @Unique
    private static boolean combinedresourceloader$syncOffered() {
        // Read from the config on each call, so a changed sync setting applies on the next frame
        // or click.
        return OverrideManager.config().syncFrequency().allowsManualSync();
    }
}
