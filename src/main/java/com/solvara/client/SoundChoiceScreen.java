/*
 * Lets the user pick which source supplies one target sound. A scrollable list shows the extra
 * choices the host remembers, the base source resolved from the selected packs, and the
 * catalogue's other providers. Beside it are buttons to copy, edit, upload or remove a source, and
 * a drop zone for files. Picking a row writes the choice through host.setSoundOverride and keeps
 * it in selectedOverride, where null stands for the base source. Changes that alter the set of
 * choices call rebuildWidgets, which reruns init and buildChoices. Audio for the editor is read
 * and decoded on a background future, and the result is handed back to the client thread before
 * the screen changes. A nested clipboard screen shares selectedOverride and the host with this
 * screen, so it can swap, replace or apply sources between the target and stored clipboard
 * entries.
 */
package com.solvara.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

public final class SoundChoiceScreen extends Screen {
    /**
     * Choice rows are 56 tall so the three text lines drawn at offsets 5, 18 and 32 fit. Clipboard
     * rows use 40, which fits two text lines beside a 24 pixel icon.
     */
    private static final int ROW_HEIGHT = 56;
    private static final int CLIPBOARD_ROW_HEIGHT = 40;
    /**
     * Caps a source read for editing at 64 MiB, which is 67,108,864 bytes.
     */
    private static final int MAX_SOURCE_BYTES = 64 * 1024 * 1024;

    private final Screen parent;
    private final SoundEditingHost host;
    private final SoundCatalog catalog;
    private final SoundCatalog.SoundInfo target;
    /**
     * Copied with List.copyOf, so later changes to the caller's list cannot shift the base source
     * computed here.
     */
    private final List<String> selectedPackIds;
    private final List<Choice> choices = new ArrayList<>();

    /**
     * Null means the target uses the base source from the selected packs. Otherwise it holds the
     * source that was chosen, imported, saved from the editor or applied from the clipboard.
     */
    private SoundOverride selectedOverride;

    private ChoiceList choiceList;
    private Button removeButton;
    private Component status = Component.translatable("combinedresourceloader.sounds.choose.hint");
    private int statusColor = 0xFFAAAAAA;
    /**
     * The drop zone geometry is set in init. dropSize stays 0 before then, and both the render
     * path and isOverDropZone treat 0 as no zone.
     */
    private int dropX;
    private int dropY;
    private int dropSize;

    public SoundChoiceScreen(
            Screen parent,
            SoundEditingHost host,
            SoundCatalog catalog,
            SoundCatalog.SoundInfo target,
            List<String> selectedPackIds,
            SoundOverride selectedOverride
    ) {
        super(Component.translatable("combinedresourceloader.sounds.choose.title", target.friendlyName()));
        this.parent = parent;
        this.host = host;
        this.catalog = catalog;
        this.target = target;
        this.selectedPackIds = List.copyOf(selectedPackIds);
        this.selectedOverride = selectedOverride;
    }

    /**
     * Asked on every call rather than cached. The action methods and the per-tick refresh of the
     * remove button therefore follow the host's current answer.
     */
    private boolean editable() {
        return host.soundEditsAllowed();
    }

    @Override
    protected void init() {
        // Worked layout for a width of 400: contentWidth is 360 and rightWidth is 360*35/100 =
        // 126, which is clamped up to 140. listWidth is then 360-140-14 = 206 and rightX is
        // 20+206+14 = 240.
        int contentWidth = Math.max(260, this.width - 40);
        int gap = 14;
        int rightWidth = clamp(contentWidth * 35 / 100, 140, 260);
        int listWidth = Math.max(120, contentWidth - rightWidth - gap);
        int leftX = 20;
        int top = 40;
        int listHeight = Math.max(40, this.height - top - 32);
        int rightX = leftX + listWidth + gap;

        // Must run before the list is built, because the ChoiceList constructor turns the choices
        // field into rows.
        buildChoices();
        choiceList = new ChoiceList(
                this.minecraft,
                listWidth,
                listHeight,
                top
        );
        // The constructor takes only a y position, so this call also places the list at the left
        // margin.
        choiceList.updateSizeAndPosition(listWidth, listHeight, leftX, top);
        this.addRenderableWidget(choiceList);

        int actionGap = 4;
        // With rightWidth 140, copyWidth is (140-4)/2 = 68, and the clipboard button gets the
        // remaining 140-68-4 = 68.
        int copyWidth = Math.max(44, (rightWidth - actionGap) / 2);
        Button copy = Button.builder(
                Component.translatable("combinedresourceloader.clipboard.copy"),
                ignored -> this.copyCurrentToClipboard()
        ).bounds(rightX, top, copyWidth, 20)
                .tooltip(Tooltip.create(Component.translatable("combinedresourceloader.sound_clipboard.copy.tooltip")))
                .build();
        this.addRenderableWidget(copy);
        Button clipboard = Button.builder(
                Component.translatable("combinedresourceloader.clipboard.open"),
                ignored -> this.minecraft.setScreenAndShow(new SoundClipboardScreen())
        ).bounds(rightX + copyWidth + actionGap, top, rightWidth - copyWidth - actionGap, 20)
                .tooltip(Tooltip.create(Component.translatable("combinedresourceloader.sound_clipboard.open.tooltip")))
                .build();
        this.addRenderableWidget(clipboard);
        Button editAudio = Button.builder(
                Component.translatable("combinedresourceloader.audio_editor.edit"),
                ignored -> this.openAudioEditor()
        ).bounds(rightX, copy.getBottom() + actionGap, rightWidth, 20)
                .tooltip(Tooltip.create(Component.translatable("combinedresourceloader.audio_editor.edit.tooltip")))
                .build();
        // Edit and upload take their enabled state from the host once, here in init. Unlike the
        // remove button, tick does not refresh them.
        editAudio.active = editable();
        this.addRenderableWidget(editAudio);
        Button upload = Button.builder(
                Component.translatable("combinedresourceloader.sounds.upload"),
                ignored -> this.chooseAndImport()
        ).bounds(rightX, editAudio.getBottom() + actionGap, rightWidth, 20)
                .tooltip(Tooltip.create(Component.translatable("combinedresourceloader.sounds.upload.tooltip")))
                .build();
        upload.active = editable();
        this.addRenderableWidget(upload);
        this.removeButton = Button.builder(
                Component.translatable("combinedresourceloader.sounds.remove_source"),
                ignored -> this.removeSelectedSource()
        ).bounds(rightX, upload.getBottom() + actionGap, rightWidth, 20)
                .tooltip(Tooltip.create(Component.translatable("combinedresourceloader.sounds.remove_source.tooltip")))
                .build();
        this.addRenderableWidget(this.removeButton);
        // Sets the remove button from whichever row the list constructor has already highlighted.
        this.refreshRemoveButton();

        // Worked example with height 240 and a line height of 9: the remove button ends at 132, so
        // dropY is 138 and availableDropHeight is 240-32-138 = 70. reservedText is 24, so
        // maximumSquare is min(140, 46) = 46. That gives dropSize 46 and dropX 240+(140-46)/2 =
        // 287. The reserved text leaves room below the square for the caption and the status.
        int dropY = removeButton.getBottom() + 6;
        int availableDropHeight = this.height - 32 - dropY;
        int reservedText = this.font.lineHeight * 2 + 6;
        int maximumSquare = Math.min(rightWidth, availableDropHeight - reservedText);
        this.dropSize = clamp(maximumSquare, 32, 72);
        this.dropX = rightX + (rightWidth - this.dropSize) / 2;
        this.dropY = dropY;

        this.addRenderableWidget(Button.builder(
                        CommonComponents.GUI_DONE,
                        ignored -> this.onClose()
                ).bounds(this.width / 2 - 75, this.height - 26, 150, 20)
                .build());
    }

    /**
     * Returns null both before init has created the list and when no row is highlighted.
     */
    private Choice highlightedChoice() {
        return choiceList == null || choiceList.getSelected() == null
                ? null
                : choiceList.getSelected().choice;
    }

    /**
     * Runs every tick as well as after select. The button therefore follows the list's highlighted
     * row whatever moved it, and follows the host's current edit permission.
     */
    private void refreshRemoveButton() {
        if (removeButton == null) {
            return;
        }
        Choice highlighted = highlightedChoice();
        // Only rows built from the host's extra choices are removable. The base row and catalogue
        // rows never are.
        removeButton.active = highlighted != null && highlighted.removable() && this.editable();
    }

    /**
     * Acts on the highlighted row, which can differ from the applied choice in selectedOverride.
     */
    private void removeSelectedSource() {
        Choice highlighted = highlightedChoice();
        if (highlighted == null || !highlighted.removable()) {
            status = Component.translatable("combinedresourceloader.sounds.remove_source.unavailable");
            statusColor = 0xFFFF8080;
            return;
        }
        host.removeExtraSoundChoice(target.resourceId(), highlighted.source());
        // If the removed source was the applied one, the override is cleared so the target falls
        // back to its base source, instead of pointing at a choice the list no longer offers.
        if (Objects.equals(selectedOverride, highlighted.source())) {
            selectedOverride = null;
            host.setSoundOverride(target.resourceId(), null);
        }
        status = Component.translatable("combinedresourceloader.sounds.remove_source.removed");
        statusColor = 0xFFAAAAAA;
        // Reruns init, so buildChoices drops the removed extra and the list is rebuilt without it.
        this.rebuildWidgets();
    }

    @Override
    public void tick() {
        refreshRemoveButton();
        super.tick();
    }

    /**
     * Orders the rows as extras first (removable), then the base source, then catalogue providers.
     * Each source is listed once: the base is skipped among extras, and catalogue entries are
     * skipped when they equal the base or are already extras.
     */
    private void buildChoices() {
        choices.clear();
        SoundOverride base = SoundSelectionState.baseSource(target, selectedPackIds);
        List<SoundOverride> catalogued = catalog.choicesFor(target).stream()
                .map(choice -> new SoundOverride(choice.packId(), choice.resourceId()))
                .toList();
        // A selected source that the catalogue does not list and that is not the base source is
        // registered as an extra first. This lets an imported or clipboard-applied source show up
        // as its own row.
        if (selectedOverride != null && !catalogued.contains(selectedOverride) && !selectedOverride.equals(base)) {
            host.addExtraSoundChoice(target.resourceId(), selectedOverride);
        }
        List<SoundOverride> extras = host.extraSoundChoices(target.resourceId());
        for (SoundOverride extra : extras) {
            if (!extra.equals(base)) {
                // Extras are checked for availability, because a stored custom clip or a pack
                // providing the sound may no longer resolve.
                choices.add(choiceFor(extra, false, sourceAvailable(extra)).asRemovable());
            }
        }
        if (base != null) {
            // The base row is marked available without any check.
            choices.add(choiceFor(base, true, true));
        }
        for (SoundCatalog.SoundChoice choice : catalog.choicesFor(target)) {
            SoundOverride override = new SoundOverride(choice.packId(), choice.resourceId());
            if (!Objects.equals(base, override) && !extras.contains(override)) {
                // Catalogue rows take their title, name and duration directly from the catalogue
                // entry and are always available, non-base and non-removable.
                choices.add(new Choice(
                        override,
                        choice.packTitle(),
                        choice.friendlyName(),
                        choice.durationMillis(),
                        choice.resourceId(),
                        false,
                        true,
                        false
                ));
            }
        }
    }

    /**
     * For custom sources, returns the generic custom label, the target's friendly name and a
     * duration probed at once from the stored clip. For pack sources, falls back to the raw pack
     * id when the pack is unknown. When the sound is not catalogued, it also falls back to a name
     * derived from the resource id and a duration of -1.
     */
    private Choice choiceFor(SoundOverride source, boolean base, boolean available) {
        if (CustomSoundStore.isCustomSource(source.packId())) {
            return new Choice(
                    source,
                    Component.translatable("combinedresourceloader.sounds.custom").getString(),
                    target.friendlyName(),
                    customDuration(source.packId()),
                    source.resourceId(),
                    false,
                    available,
                    false
            );
        }
        Map<String, PackCatalog.PackInfo> packs = catalog.packsById();
        PackCatalog.PackInfo pack = packs.get(source.packId());
        SoundCatalog.SoundInfo sourceSound = catalog.sound(source.resourceId());
        return new Choice(
                source,
                pack == null ? source.packId() : pack.title(),
                sourceSound == null ? ResourceNames.friendlyName(source.resourceId()) : sourceSound.friendlyName(),
                sourceSound == null ? -1L : sourceSound.durationFor(source.packId()),
                source.resourceId(),
                base,
                available,
                false
        );
    }

    /**
     * A custom source counts as available when the store still yields a supplier for it, and an
     * IOException counts as unavailable. A pack source needs a catalogued sound that the named
     * pack provides.
     */
    private boolean sourceAvailable(SoundOverride source) {
        if (CustomSoundStore.isCustomSource(source.packId())) {
            try {
                return CustomSoundStore.supplierFor(source.packId()) != null;
            } catch (IOException ignored) {
                return false;
            }
        }
        SoundCatalog.SoundInfo sourceSound = catalog.sound(source.resourceId());
        return sourceSound != null && sourceSound.isProvidedBy(source.packId());
    }

    /**
     * Returns null when nothing is selected and the selected packs give no base source. Callers
     * treat null as unavailable.
     */
    private SoundOverride currentSource() {
        return selectedOverride != null ? selectedOverride : SoundSelectionState.baseSource(target, selectedPackIds);
    }

    /**
     * Uses the same labelling as choiceFor: the custom label for stored clips, the pack title when
     * known, otherwise the raw pack id.
     */
    private String sourceTitle(SoundOverride source) {
        if (source == null) {
            return Component.translatable("combinedresourceloader.sounds.unavailable").getString();
        }
        if (CustomSoundStore.isCustomSource(source.packId())) {
            return Component.translatable("combinedresourceloader.sounds.custom").getString();
        }
        PackCatalog.PackInfo pack = catalog.packsById().get(source.packId());
        return pack == null ? source.packId() : pack.title();
    }

    /**
     * Copies whatever the target currently resolves to, so copying with no override stores the
     * base source.
     */
    private void copyCurrentToClipboard() {
        SoundOverride source = currentSource();
        if (source == null) {
            status = Component.translatable("combinedresourceloader.sound_clipboard.status.unavailable");
            statusColor = 0xFFFF8080;
            return;
        }
        host.soundClipboard().copy(target, source, target.friendlyName());
        status = Component.translatable("combinedresourceloader.clipboard.copied", target.friendlyName());
        statusColor = 0xFFB8E7B8;
    }

    private void chooseAndImport() {
        // A null path comes back when the picker yields no file, and it is ignored.
        Path selected = CustomSoundStore.chooseSoundFile();
        if (selected != null) {
            importSound(selected);
        }
    }

    /**
     * Stores the file, registers it as an imported sound for the target, and applies it.
     * selectedOverride is assigned only after store and registration return, so an IOException
     * from either leaves the current choice untouched.
     */
    private void importSound(Path path) {
        // Guards both the file picker and drag-and-drop, so neither path can import while edits
        // are disallowed.
        if (!editable() || path == null) {
            return;
        }
        try {
            String sourceId = CustomSoundStore.store(path);
            host.registerImportedSound(sourceId, path.getFileName().toString(), target.resourceId());
            selectedOverride = new SoundOverride(sourceId, target.resourceId());
            host.setSoundOverride(target.resourceId(), selectedOverride);
            status = Component.translatable("combinedresourceloader.sounds.upload.ready", path.getFileName().toString());
            statusColor = 0xFFB8E7B8;
            // Rebuilding lets buildChoices register the new custom source as an extra row and
            // highlight it.
            this.rebuildWidgets();
        } catch (IOException exception) {
            status = Component.translatable("combinedresourceloader.sounds.upload.invalid", path.getFileName().toString());
            statusColor = 0xFFFF8080;
            CombinedResourceLoaderClient.LOGGER.warn("Could not import custom sound {}", path, exception);
        }
    }

    /**
     * Loads the current source, which may be the base source when there is no override, and opens
     * the editor with this screen as its parent.
     */
    private void openAudioEditor() {
        SoundOverride source = currentSource();
        if (source == null || !editable()) {
            status = Component.translatable("combinedresourceloader.sound_clipboard.status.unavailable");
            statusColor = 0xFFFF8080;
            return;
        }
        // The whole clip is read and decoded off the render thread.
        status = Component.translatable("combinedresourceloader.audio_editor.loading");
        statusColor = 0xFFAAAAAA;
        // supplyAsync cannot throw checked exceptions, so an IOException is wrapped in a
        // CompletionException and surfaces as the error in whenComplete.
        CompletableFuture.supplyAsync(() -> {
            try {
                return CrlAudioClip.decode(readSourceBytes(source));
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }).whenComplete((clip, error) -> Minecraft.getInstance().execute(() -> {
            if (error != null) {
                status = Component.translatable("combinedresourceloader.audio_editor.load_failed");
                statusColor = 0xFFFF8080;
                CombinedResourceLoaderClient.LOGGER.warn(
                        "Could not open {} for editing", target.resourceId(), error);
                return;
            }
            // The editor gets onEditedClipSaved as its callback, so a saved clip comes back here
            // and becomes the applied source.
            minecraft.setScreenAndShow(new AudioEditorScreen(
                    this,
                    target,
                    clip,
                    sourceTitle(source),
                    this::onEditedClipSaved
            ));
        }));
    }

    /**
     * Registers the saved clip under the target's friendly name, applies it, and rebuilds so it
     * appears as an extra row.
     */
    private void onEditedClipSaved(String sourceId) {
        host.registerImportedSound(sourceId, target.friendlyName(), target.resourceId());
        selectedOverride = new SoundOverride(sourceId, target.resourceId());
        host.setSoundOverride(target.resourceId(), selectedOverride);
        status = Component.translatable("combinedresourceloader.audio_editor.saved");
        statusColor = 0xFFB8E7B8;
        this.rebuildWidgets();
    }

    /**
     * Custom clips are read through the store. Pack sources are opened from the client's pack
     * repository. A missing pack, an unparsable resource id or a missing resource each become an
     * IOException with its own message.
     */
    private byte[] readSourceBytes(SoundOverride source) throws IOException {
        if (CustomSoundStore.isCustomSource(source.packId())) {
            IoSupplier<InputStream> supplier = CustomSoundStore.supplierFor(source.packId());
            if (supplier == null) {
                throw new IOException("The custom clip is missing.");
            }
            return read(supplier);
        }
        Pack pack = Minecraft.getInstance().getResourcePackRepository().getPack(source.packId());
        if (pack == null) {
            throw new IOException("Could not open source pack: " + source.packId());
        }
        Identifier id = Identifier.tryParse(source.resourceId());
        if (id == null) {
            throw new IOException("Invalid sound resource ID: " + source.resourceId());
        }
        // The resource is read inside the try-with-resources block, so the stream is fully
        // consumed before the pack is closed.
        try (PackResources resources = pack.open()) {
            IoSupplier<InputStream> supplier = resources.getResource(PackType.CLIENT_RESOURCES, id);
            if (supplier == null) {
                throw new IOException(source.packId() + " does not provide " + source.resourceId());
            }
            return read(supplier);
        }
    }

    /**
     * Asking for one byte more than the cap tells an at-limit file from a larger one without
     * reading the rest. A 67,108,864-byte file returns in full. Any larger file returns 67,108,865
     * bytes and is rejected.
     */
    private static byte[] read(IoSupplier<InputStream> supplier) throws IOException {
        try (InputStream input = supplier.get()) {
            byte[] data = input.readNBytes(MAX_SOURCE_BYTES + 1);
            if (data.length > MAX_SOURCE_BYTES) {
                throw new IOException("That sound file is too large to edit.");
            }
            return data;
        }
    }

    /**
     * Applying the base row stores null rather than the base source, so the target keeps resolving
     * through baseSource if the selected packs change.
     */
    private void select(Choice choice) {
        if (!editable()) {
            return;
        }
        selectedOverride = choice.base ? null : choice.source;
        host.setSoundOverride(target.resourceId(), selectedOverride);
        // Rows are matched by instance identity. If no row holds this exact Choice, the highlight
        // is cleared.
        choiceList.setSelected(choiceList.children().stream()
                .filter(row -> row.choice == choice)
                .findFirst()
                .orElse(null));
        refreshRemoveButton();
    }

    /**
     * Only the first dropped path is considered, and it is accepted wherever it is dropped on the
     * screen, not just over the drop zone.
     */
    public void onFilesDrop(List<Path> paths) {
        if (paths.isEmpty() || paths.getFirst() == null) {
            return;
        }
        if (!editable()) {
            status = Component.translatable("combinedresourceloader.sound_clipboard.status.unavailable");
            statusColor = 0xFFFF8080;
            return;
        }
        Path path = paths.getFirst();
        // Filters by file name before importing, so an unsupported type gets its own status
        // instead of a failed store.
        if (!CustomSoundStore.isSupportedAudioName(path.getFileName().toString())) {
            status = Component.translatable("combinedresourceloader.sounds.drop_unsupported");
            statusColor = 0xFFFF8080;
            return;
        }
        importSound(path);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // A confirmation key applies the highlighted row, which is how a row chosen with the
        // keyboard becomes the applied choice.
        if (choiceList != null && event.isConfirmation() && choiceList.getSelected() != null) {
            select(choiceList.getSelected().choice);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 9, 0xFFFFFFFF);
        graphics.centeredText(font, Component.literal(target.resourceId()), width / 2, 21, 0xFF999999);
        if (dropSize > 0) {
            renderDropZone(graphics, mouseX, mouseY);
        }
        if (removeButton != null) {
            // With the example drop zone (dropY 138, size 46, line height 9), the status starts at
            // 138+46+9+4 = 197, just below the caption. It is wrapped to at most three lines at
            // the remove button's width.
            int statusTop = dropSize > 0 ? dropY + dropSize + font.lineHeight + 4 : removeButton.getBottom() + 8;
            drawWrapped(graphics, status, removeButton.getX(), statusTop, removeButton.getWidth(), statusColor, 3);
        }
    }

    /**
     * The bounds are half-open, so a square of size 46 at x 287 covers x from 287 up to but not
     * including 333.
     */
    private boolean isOverDropZone(double mouseX, double mouseY) {
        return dropSize > 0
                && mouseX >= dropX && mouseX < dropX + dropSize
                && mouseY >= dropY && mouseY < dropY + dropSize;
    }

    /**
     * Draws a decorative waveform. A sine envelope makes the bars tallest in the middle, and a
     * faster ripple varies neighbouring bars. For size 46: waveWidth is 36, barCount 12 and
     * maximumHalfHeight 18. Bar 0 has envelope 0, so it takes the minimum half height of 1. Bar 5
     * sits at position 5/11, with envelope about 0.99 and ripple about 0.47, giving round(8.41) =
     * 8.
     */
    private void renderDropZone(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        boolean hovered = isOverDropZone(mouseX, mouseY);
        graphics.fill(dropX, dropY, dropX + dropSize, dropY + dropSize, hovered ? 0xFF1B2530 : 0xFF12161C);
        graphics.outline(dropX, dropY, dropSize, dropSize, hovered ? 0xFF7FC4F0 : 0xFF3A4350);

        int centreY = dropY + dropSize / 2;
        int sidePadding = 5;
        int waveWidth = Math.max(4, dropSize - sidePadding * 2);
        int barSpacing = 3;
        int barCount = Math.max(3, waveWidth / barSpacing);
        int maximumHalfHeight = Math.max(2, dropSize / 2 - sidePadding);
        // Baseline through the middle of the drop zone.
        graphics.fill(dropX + sidePadding, centreY, dropX + dropSize - sidePadding, centreY + 1, 0xFF2E3A46);
        for (int bar = 0; bar < barCount; bar++) {
            int barX = dropX + sidePadding + bar * barSpacing;
            // Stops before a bar would cross the right padding, which can happen when the floor of
            // 3 bars exceeds the room in a small square.
            if (barX + 1 >= dropX + dropSize - sidePadding) {
                break;
            }
            double position = bar / (double) Math.max(1, barCount - 1);
            double envelope = Math.sin(position * Math.PI);
            double ripple = 0.45 + 0.55 * Math.abs(Math.sin(position * 7.0));
            int halfHeight = Math.max(1, (int) Math.round(maximumHalfHeight * envelope * ripple));
            int color = hovered ? 0xFF8FD0F5 : 0xFF5E7C93;
            graphics.fill(barX, centreY - halfHeight, barX + 2, centreY + halfHeight + 1, color);
        }
        Component caption = Component.translatable("combinedresourceloader.sounds.drop_hint");
        graphics.centeredText(
                font,
                caption,
                dropX + dropSize / 2,
                dropY + dropSize + 3,
                hovered ? 0xFFBFDCEF : 0xFF7E8A96
        );
    }

    /**
     * Returns the y just below the last drawn line. The clipboard screen uses it to stack text
     * blocks. Text past maxLines is dropped, and the width is clamped to at least 1 before
     * splitting.
     */
    private int drawWrapped(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color, int maxLines) {
        int lines = 0;
        for (FormattedCharSequence line : this.font.split(text, Math.max(1, width))) {
            if (lines >= maxLines) {
                break;
            }
            graphics.text(this.font, line, x, y + lines * this.font.lineHeight, color);
            lines++;
        }
        return y + lines * this.font.lineHeight;
    }

    /**
     * Returns min when value is below it and max when value is above it, for example clamp(126,
     * 140, 260) = 140. If min exceeds max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public void onClose() {
        this.minecraft.setScreenAndShow(parent);
    }

    /**
     * Truncates rather than rounds: 75,340 ms gives minutes 1, seconds 75 mod 60 = 15 and tenths
     * 753 mod 10 = 3, so "1:15.3". Negative values, used for unknown durations, show the unknown
     * text.
     */
    public static String formatDuration(long durationMillis) {
        if (durationMillis < 0) {
            return Component.translatable("combinedresourceloader.sounds.duration.unknown").getString();
        }
        long minutes = durationMillis / 60_000L;
        long seconds = (durationMillis / 1_000L) % 60L;
        long tenths = (durationMillis / 100L) % 10L;
        return String.format(Locale.ROOT, "%d:%02d.%d", minutes, seconds, tenths);
    }

    /**
     * Probes the stored clip synchronously while choices are being built. A missing supplier or an
     * IOException gives -1.
     */
    private static long customDuration(String sourceId) {
        try {
            IoSupplier<InputStream> supplier = CustomSoundStore.supplierFor(sourceId);
            if (supplier == null) {
                return -1;
            }
            try (InputStream input = supplier.get()) {
                return CrlAudioProbe.durationMillis(input);
            }
        } catch (IOException ignored) {
            return -1;
        }
    }

    /**
     * The constructor turns each Choice into a row and highlights the first row that matches
     * selectedOverride. When the override is null, it highlights the base row instead.
     */
    private final class ChoiceList extends ContainerObjectSelectionList<ChoiceRow> {
        private ChoiceList(Minecraft minecraft, int width, int height, int y) {
            super(minecraft, width, height, y, ROW_HEIGHT);
            replaceEntries(choices.stream().map(ChoiceRow::new).toList());
            for (ChoiceRow row : children()) {
                if ((selectedOverride == null && row.choice.base) || row.choice.matches(selectedOverride)) {
                    setSelected(row);
                    break;
                }
            }
        }

        @Override
        public int getRowWidth() {
            // Rows are 20 narrower than the list.
            return Math.max(1, width - 20);
        }

        @Override
        protected int scrollBarX() {
            // Puts the scrollbar flush with the list's right edge.
            return getRight() - scrollbarWidth();
        }
    }

    /**
     * Duration lookups start lazily, the first time a row is drawn.
     */
    private final class ChoiceRow extends ContainerObjectSelectionList.Entry<ChoiceRow> {
        private final Choice choice;
        private final Button button;
        /**
         * Written from the Minecraft.execute callback once an asynchronous lookup finishes.
         */
        private volatile long durationMillis;
        private volatile boolean durationResolved;
        private boolean durationRequested;

        private ChoiceRow(Choice choice) {
            this.choice = choice;
            this.durationMillis = choice.durationMillis;
            // No lookup is needed when the duration is already known, when the source is
            // unavailable, or when the source is custom, because choiceFor has already probed
            // custom clips and -1 there means unreadable.
            this.durationResolved = durationMillis >= 0
                    || !choice.available
                    || CustomSoundStore.isCustomSource(choice.source.packId());
            // The bounds are placeholders, because extractContent stretches the button over the
            // row every frame. Clicks reach select through the row's own mouseClicked.
            this.button = Button.builder(
                    Component.literal(choice.packTitle),
                    ignored -> SoundChoiceScreen.this.select(choice)
            ).bounds(0, 0, 1, 1).build();
            this.button.active = SoundChoiceScreen.this.editable();
        }

        /**
         * Issues at most one catalogue request per row instance. A failed future becomes -1, which
         * formatDuration shows as unknown.
         */
        private void ensureDuration() {
            if (durationResolved || durationRequested) {
                return;
            }
            durationRequested = true;
            catalog.durationAsync(choice.source.packId(), choice.source.resourceId())
                    .exceptionally(ignored -> -1L)
                    .thenAccept(duration -> Minecraft.getInstance().execute(() -> {
                        durationMillis = duration;
                        durationResolved = true;
                    }));
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Only a primary-button click inside the row is handled. Anything else returns false
            // so the list can treat it.
            if (event.button() != 0 || !isMouseOver(event.x(), event.y())) {
                return false;
            }
            if (SoundChoiceScreen.this.editable()) {
                SoundChoiceScreen.this.select(choice);
                // The click sound is played by hand because the row handles the click itself
                // instead of pressing the button.
                button.playDownSound(SoundChoiceScreen.this.minecraft.getSoundManager());
                return true;
            }
            return false;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            ensureDuration();
            int x = getContentX();
            int y = getContentY();
            int rowWidth = getContentWidth();
            int rowHeight = getContentHeight();
            button.setX(x);
            button.setY(y);
            button.setWidth(rowWidth);
            button.setHeight(rowHeight);

            // The applied choice comes from selectedOverride, not from the list highlight, so the
            // two can differ until a row is clicked or confirmed.
            boolean selected = (selectedOverride == null && choice.base) || choice.matches(selectedOverride);
            int background = hovered ? 0xB0252525 : 0x9A101010;
            graphics.fill(x, y, x + rowWidth, y + rowHeight, background);
            if (selected) {
                graphics.fill(x, y, x + rowWidth, y + rowHeight, 0x3334B44A);
                graphics.outline(x, y, rowWidth, rowHeight, 0xFF8FE58F);
            }
            // The unavailable tint is drawn last, over the hover and selection fills.
            if (!choice.available) {
                graphics.fill(x, y, x + rowWidth, y + rowHeight, 0x44CC3333);
            }

            // The base row wraps its pack title in a label marking it as the normal-priority
            // source.
            String packTitle = choice.base
                    ? Component.translatable("combinedresourceloader.sounds.normal_priority", choice.packTitle).getString()
                    : choice.packTitle;
            graphics.text(
                    font,
                    Component.literal(packTitle),
                    x + 8,
                    y + 5,
                    choice.available ? 0xFFFFFFFF : 0xFFFF8888
            );
            // Shows the loading text until the asynchronous lookup, or the constructor's check,
            // marks the duration as resolved.
            String duration = durationResolved
                    ? formatDuration(durationMillis)
                    : Component.translatable("combinedresourceloader.sounds.duration.loading").getString();
            graphics.text(
                    font,
                    Component.literal(choice.trackTitle + " | " + duration),
                    x + 8,
                    y + 18,
                    0xFFBFBFBF
            );
            graphics.text(font, Component.literal(choice.resourceId), x + 8, y + 32, 0xFF8F8F8F);
        }

        /**
         * Exposing the button gives the row a focusable and narratable child.
         */
        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(button);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(button);
        }
    }

    /**
     * A row's data. base marks the source resolved from the selected packs, removable is set only
     * for host extras through asRemovable, and durationMillis uses -1 for unknown.
     */
    private record Choice(
            SoundOverride source,
            String packTitle,
            String trackTitle,
            long durationMillis,
            String resourceId,
            boolean base,
            boolean available,
            boolean removable
    ) {
        private boolean matches(SoundOverride candidate) {
            // Compares whole sources, so a null candidate matches no row.
            return Objects.equals(source, candidate);
        }

        private Choice asRemovable() {
            return new Choice(source, packTitle, trackTitle, durationMillis, resourceId, base, available, true);
        }
    }

    /**
     * Lists clipboard entries filtered by the search box and acts on one selected entry. Swap
     * exchanges the target's current source with the entry's. Replace gives the target the entry's
     * source. Apply gives the entry's sound the target's current source. In apply mode, selecting
     * an entry applies immediately.
     */
    private final class SoundClipboardScreen extends Screen {
        private EditBox searchBox;
        private ClipboardList clipboardList;
        private SoundClipboard.Entry selectedEntry;
        private Button swapButton;
        private Button applyModeButton;
        private Button replaceButton;
        private Button removeButton;
        private boolean applyMode;
        private Component statusMessage = Component.translatable("combinedresourceloader.sound_clipboard.status.ready");
        private int statusColor = 0xFFAAAAAA;

        private SoundClipboardScreen() {
            super(Component.translatable("combinedresourceloader.sound_clipboard.title"));
        }

        @Override
        protected void init() {
            int gap = 14;
            int contentWidth = Math.max(260, width - 40);
            // For a width of 400: contentWidth is 360, rightWidth is 120 and leftWidth is
            // 360-120-14 = 226.
            int rightWidth = clamp(contentWidth / 3, 120, 240);
            int leftWidth = Math.max(120, contentWidth - rightWidth - gap);
            int leftX = 20;
            int rightX = leftX + leftWidth + gap;
            int top = 28;

            searchBox = new EditBox(
                    font,
                    leftX,
                    top,
                    leftWidth,
                    18,
                    Component.translatable("combinedresourceloader.clipboard.search")
            );
            searchBox.setHint(Component.translatable("combinedresourceloader.clipboard.search"));
            // Each edit of the search text rebuilds the list and scrolls back to the top.
            searchBox.setResponder(ignored -> refreshClipboardList(true));
            addRenderableWidget(searchBox);

            int listTop = searchBox.getBottom() + 6;
            int listHeight = Math.max(40, height - listTop - 34);
            clipboardList = new ClipboardList(minecraft, leftWidth, listHeight, listTop);
            clipboardList.updateSizeAndPosition(leftWidth, listHeight, leftX, listTop);
            addRenderableWidget(clipboardList);

            // Leaves room for the info panel drawn from y 30. With a line height of 9, buttonY is
            // 28+45+10 = 83, while the panel's five lines at most end at 79.
            int buttonY = top + font.lineHeight * 5 + 10;
            swapButton = Button.builder(
                    Component.translatable("combinedresourceloader.clipboard.swap"),
                    ignored -> runAction(this::swapSelected)
            ).bounds(rightX, buttonY, rightWidth, 20)
                    .tooltip(Tooltip.create(Component.translatable("combinedresourceloader.sound_clipboard.swap.tooltip")))
                    .build();
            addRenderableWidget(swapButton);

            applyModeButton = Button.builder(Component.empty(), ignored -> toggleApplyMode())
                    .bounds(rightX, swapButton.getBottom() + 4, rightWidth, 20)
                    .tooltip(Tooltip.create(Component.translatable("combinedresourceloader.sound_clipboard.apply_mode.tooltip")))
                    .build();
            addRenderableWidget(applyModeButton);

            replaceButton = Button.builder(
                    Component.translatable("combinedresourceloader.clipboard.replace"),
                    ignored -> runAction(this::replaceSelected)
            ).bounds(rightX, applyModeButton.getBottom() + 4, rightWidth, 20)
                    .tooltip(Tooltip.create(Component.translatable("combinedresourceloader.sound_clipboard.replace.tooltip")))
                    .build();
            addRenderableWidget(replaceButton);

            removeButton = Button.builder(
                    Component.translatable("combinedresourceloader.clipboard.remove"),
                    ignored -> deleteSelected()
            ).bounds(rightX, replaceButton.getBottom() + 4, rightWidth, 20)
                    .build();
            addRenderableWidget(removeButton);

            addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, ignored -> onClose())
                    .bounds(width / 2 - 75, height - 26, 150, 20)
                    .build());
            // These refreshes run after every widget exists, because each refresh method skips
            // widgets that are still null.
            refreshApplyModeButton();
            refreshActionButtons();
            refreshClipboardList(false);
            this.setInitialFocus(searchBox);
        }

        /**
         * Rebuilds the rows from the filtered entries. The selection is cleared when its key is no
         * longer among them, so the action buttons never act on a hidden entry.
         */
        private void refreshClipboardList(boolean resetScroll) {
            if (clipboardList == null) {
                return;
            }
            String query = searchBox == null ? "" : searchBox.getValue().trim();
            List<SoundClipboard.Entry> filtered = host.soundClipboard().entries().stream()
                    .filter(entry -> entry.matches(query))
                    .toList();
            clipboardList.replaceClipboardEntries(filtered, resetScroll);
            if (selectedEntry != null && filtered.stream().noneMatch(entry -> entry.key().equals(selectedEntry.key()))) {
                selectedEntry = null;
            }
            refreshActionButtons();
        }

        /**
         * In apply mode, selecting an entry immediately gives it the target's current source.
         */
        private void selectEntry(SoundClipboard.Entry entry) {
            selectedEntry = entry;
            if (applyMode) {
                runAction(this::applyCurrentToSelected);
            }
            refreshActionButtons();
        }

        /**
         * Removing an entry only changes the clipboard, so it needs a selection but not edit
         * permission.
         */
        private void refreshActionButtons() {
            boolean hasSelection = selectedEntry != null;
            boolean changesAllowed = editable();
            if (swapButton != null) {
                swapButton.active = hasSelection && changesAllowed;
            }
            if (replaceButton != null) {
                replaceButton.active = hasSelection && changesAllowed;
            }
            if (applyModeButton != null) {
                applyModeButton.active = changesAllowed;
            }
            if (removeButton != null) {
                removeButton.active = hasSelection;
            }
        }

        /**
         * Turning apply mode on while an entry is selected applies to that entry at once.
         */
        private void toggleApplyMode() {
            applyMode = !applyMode;
            refreshApplyModeButton();
            if (applyMode && selectedEntry != null) {
                runAction(this::applyCurrentToSelected);
            }
        }

        private void refreshApplyModeButton() {
            if (applyModeButton != null) {
                applyModeButton.setMessage(Component.translatable(
                        "combinedresourceloader.clipboard.apply_mode",
                        CommonComponents.optionStatus(applyMode)
                ));
            }
        }

        /**
         * Each action is refused when nothing is selected, when the entry is the target sound
         * itself, or when the target has no current source. On success the action sets its own
         * message, and the list is refreshed.
         */
        private void runAction(Runnable action) {
            if (selectedEntry == null) {
                statusMessage = Component.translatable("combinedresourceloader.sound_clipboard.status.no_selection");
                statusColor = 0xFFFF8080;
                return;
            }
            if (selectedEntry.sound().resourceId().equals(target.resourceId())) {
                statusMessage = Component.translatable("combinedresourceloader.sound_clipboard.status.same_sound");
                statusColor = 0xFFFF8080;
                return;
            }
            SoundOverride current = currentSource();
            if (current == null) {
                statusMessage = Component.translatable("combinedresourceloader.sound_clipboard.status.unavailable");
                statusColor = 0xFFFF8080;
                return;
            }
            action.run();
            statusColor = 0xFFB8E7B8;
            refreshClipboardList(false);
        }

        /**
         * The current source is captured before applyToTarget changes selectedOverride, which
         * currentSource reads. Otherwise both sounds would end up with the entry's source.
         */
        private void swapSelected() {
            SoundOverride current = currentSource();
            applyToTarget(selectedEntry.source());
            host.setSoundOverride(selectedEntry.sound().resourceId(), current);
            statusMessage = Component.translatable(
                    "combinedresourceloader.sound_clipboard.status.swapped",
                    selectedEntry.sound().friendlyName()
            );
        }

        private void replaceSelected() {
            applyToTarget(selectedEntry.source());
            statusMessage = Component.translatable(
                    "combinedresourceloader.sound_clipboard.status.replaced",
                    selectedEntry.sound().friendlyName()
            );
        }

        /**
         * Writes only the entry's sound override. The target and selectedOverride stay unchanged.
         */
        private void applyCurrentToSelected() {
            host.setSoundOverride(selectedEntry.sound().resourceId(), currentSource());
            statusMessage = Component.translatable(
                    "combinedresourceloader.sound_clipboard.status.applied",
                    selectedEntry.sound().friendlyName()
            );
        }

        /**
         * Also updates the outer screen's selectedOverride, whose rows draw the applied state from
         * that field.
         */
        private void applyToTarget(SoundOverride source) {
            selectedOverride = source;
            host.setSoundOverride(target.resourceId(), source);
        }

        /**
         * Removes the entry by key and clears the selection before refreshing, so no button stays
         * bound to the deleted entry.
         */
        private void deleteSelected() {
            if (selectedEntry == null) {
                return;
            }
            host.soundClipboard().remove(selectedEntry.key());
            selectedEntry = null;
            statusMessage = Component.translatable("combinedresourceloader.clipboard.status.deleted");
            statusColor = 0xFFAAAAAA;
            refreshClipboardList(false);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Delete removes the selected entry unless the search box has focus, so it can still
            // erase text there.
            if (event.input() == GLFW.GLFW_KEY_DELETE && this.getFocused() != searchBox) {
                deleteSelected();
                return true;
            }
            return super.keyPressed(event);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            graphics.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);
            if (host.soundClipboard().isEmpty()) {
                graphics.centeredText(
                        font,
                        Component.translatable("combinedresourceloader.sound_clipboard.empty"),
                        clipboardList.getX() + clipboardList.getWidth() / 2,
                        clipboardList.getY() + 24,
                        0xFFAAAAAA
                );
            }
            // Falls back to fixed positions if the right-hand buttons do not exist yet.
            int rightX = swapButton == null ? width - 260 : swapButton.getX();
            int rightWidth = swapButton == null ? 240 : swapButton.getWidth();
            int y = 30;
            // Stacks the target name, current source and resource id, using each drawWrapped
            // result as the next y.
            y = SoundChoiceScreen.this.drawWrapped(
                    graphics,
                    Component.literal(target.friendlyName()),
                    rightX,
                    y,
                    rightWidth,
                    0xFFFFFFFF,
                    2
            );
            y = SoundChoiceScreen.this.drawWrapped(
                    graphics,
                    Component.literal(sourceTitle(currentSource())),
                    rightX,
                    y + 2,
                    rightWidth,
                    0xFFBFBFBF,
                    1
            );
            SoundChoiceScreen.this.drawWrapped(
                    graphics,
                    Component.literal(target.resourceId()),
                    rightX,
                    y + 2,
                    rightWidth,
                    0xFF999999,
                    2
            );
            if (removeButton != null) {
                SoundChoiceScreen.this.drawWrapped(
                        graphics,
                        statusMessage,
                        rightX,
                        removeButton.getBottom() + 8,
                        rightWidth,
                        statusColor,
                        4
                );
            }
        }

        @Override
        public void onClose() {
            // Returns to the same outer screen instance, so its state, including any override
            // applied here, carries over.
            minecraft.setScreenAndShow(SoundChoiceScreen.this);
        }

        private final class ClipboardList extends ContainerObjectSelectionList<ClipboardRow> {
            private ClipboardList(Minecraft minecraft, int width, int height, int y) {
                super(minecraft, width, height, y, CLIPBOARD_ROW_HEIGHT);
            }

            /**
             * Creates fresh rows on each refresh. Selection survives because rows compare keys,
             * not row instances.
             */
            private void replaceClipboardEntries(List<SoundClipboard.Entry> entries, boolean resetScroll) {
                replaceEntries(entries.stream().map(ClipboardRow::new).toList());
                if (resetScroll) {
                    setScrollAmount(0.0);
                }
            }

            @Override
            public int getRowWidth() {
                return Math.max(1, width - 16);
            }

            @Override
            protected int scrollBarX() {
                return getRight() - scrollbarWidth();
            }
        }

        /**
         * Holds one clipboard entry. A primary click inside the row selects it, and in apply mode
         * that selection also triggers the apply.
         */
        private final class ClipboardRow extends ContainerObjectSelectionList.Entry<ClipboardRow> {
            private final SoundClipboard.Entry entry;

            private ClipboardRow(SoundClipboard.Entry entry) {
                this.entry = entry;
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                if (event.button() != 0 || !isMouseOver(event.x(), event.y())) {
                    return false;
                }
                selectEntry(entry);
                return true;
            }

            @Override
            public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
                int x = getContentX();
                int y = getContentY();
                int rowWidth = getContentWidth();
                int rowHeight = getContentHeight();
                // Matching on key keeps the outline correct after the rows are rebuilt.
                boolean selected = selectedEntry != null && selectedEntry.key().equals(entry.key());
                graphics.fill(x, y, x + rowWidth, y + rowHeight, hovered ? 0xA0202020 : 0x90000000);
                if (selected) {
                    graphics.outline(x, y, rowWidth, rowHeight, 0xFFE0E0E0);
                }
                int icon = 24;
                // Centres the 24 pixel icon vertically. In a content height of 40 this leaves 8
                // above and below.
                int iconY = y + (rowHeight - icon) / 2;
                SoundChoiceScreen.drawWaveformIcon(graphics, entry.sound().resourceId(), x + 4, iconY, icon);
                int textX = x + 4 + icon + 8;
                int textWidth = Math.max(20, rowWidth - icon - 20);
                int textY = SoundChoiceScreen.this.drawWrapped(
                        graphics,
                        Component.literal(entry.title()),
                        textX,
                        y + 5,
                        textWidth,
                        0xFFFFFFFF,
                        1
                );
                SoundChoiceScreen.this.drawWrapped(
                        graphics,
                        Component.literal(sourceTitle(entry.source())),
                        textX,
                        textY + 1,
                        textWidth,
                        0xFF999999,
                        1
                );
            }

            /**
             * The row has no child widgets, and clicks are handled by mouseClicked above.
             */
            @Override
            public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
                return java.util.List.of();
            }

            @Override
            public java.util.List<? extends net.minecraft.client.gui.narration.NarratableEntry> narratables() {
                return java.util.List.of();
            }
        }
    }

    /**
     * Draws bars whose heights come from the resource id's hash, so the same id always gets the
     * same icon. For size 24 there are 5 bars at x offsets 3, 7, 11, 15 and 19. Each height is 4
     * plus floorMod of the shifted seed by 16, so heights range from 4 to 19. floorMod keeps bar 0
     * non-negative even when the hash is negative.
     */
    static void drawWaveformIcon(GuiGraphicsExtractor graphics, String resourceId, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, 0xB0101010);
        graphics.outline(x, y, size, size, 0xFF686868);
        int seed = resourceId.hashCode();
        int bars = Math.max(3, (size - 4) / 4);
        for (int bar = 0; bar < bars; bar++) {
            int height = 4 + Math.floorMod(seed >>> (bar * 3), Math.max(2, size - 8));
            int barX = x + 3 + bar * 4;
            if (barX + 2 > x + size - 2) {
                break;
            }
            // Centres each bar vertically within the square.
            int barY = y + (size - height) / 2;
            graphics.fill(barX, barY, barX + 2, barY + height, 0xFF70B7E8);
        }
    }
}
