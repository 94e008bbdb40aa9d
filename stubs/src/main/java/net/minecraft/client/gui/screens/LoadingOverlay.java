// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.gui.screens;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.server.packs.resources.ReloadInstance;

/** Shown while resources reload; once the reload is done it reports and goes away. */
public class LoadingOverlay extends Overlay implements com.solvara.client.mixin.LoadingOverlayAccessor {
    private final Minecraft minecraft;
    private final ReloadInstance reload;
    private final Consumer<Optional<Throwable>> onFinish;

    public LoadingOverlay(Minecraft minecraft, ReloadInstance reload, Consumer<Optional<Throwable>> onFinish, boolean fadeIn) {
        this.minecraft = minecraft;
        this.reload = reload;
        this.onFinish = onFinish;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The fadeIn argument is ignored and the overlay goes at once, with no fade as in
        // Minecraft.
        if (reload.isDone()) {
            minecraft.gui.setOverlay(null);
            Optional<Throwable> failure = Optional.empty();
            try {
                reload.checkExceptions();
            } catch (RuntimeException exception) {
                failure = Optional.of(exception);
            }
            onFinish.accept(failure);
        }
    }

    /** The mod's accessor mixin, applied as Fabric Loader does. */
    @Override
    public ReloadInstance combinedResourceLoader$getReload() {
        return reload;
    }

    /** The mod's accessor mixin, applied as Fabric Loader does. */
    @Override
    public Consumer<Optional<Throwable>> combinedResourceLoader$getOnFinish() {
        return onFinish;
    }
}
