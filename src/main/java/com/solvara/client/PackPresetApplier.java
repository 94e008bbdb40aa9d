package com.solvara.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Applies and removes one pack preset group.
 *
 * <p>A toggle updates the selection in the client {@link PackRepository}, writes it to the options,
 * and then tries to swap the affected textures in place. When the swap cannot be applied, Minecraft's
 * normal reload is used instead.
 */
public final class PackPresetApplier {
    /**
     * Id prefix of every player-installed pack.
     */
    private static final String PLAYER_INSTALLED_PREFIX = "file/";

    private PackPresetApplier() {
    }

    /**
     * A preset is "on" only when at least one of its packs is installed and every installed one is
     * selected. A group with no installed packs is never active.
     */
    static boolean isActive(
        List<String> groupPacks,
        Collection<String> availableIds,
        Collection<String> currentSelection
    ) {
        // Only packs present in the repository count, so a group whose packs were all removed
        // reads as inactive and the next press turns it on.
        List<String> installed = groupPacks.stream().filter(availableIds::contains).toList();
        return !installed.isEmpty() && currentSelection.containsAll(installed);
    }

    /**
     * Selection for turning a group on. Everything selected before stays below the group, in its
     * current order, and the group's installed packs are added above it.
     *
     * <p>{@code stayOnTop} names packs that are not members of the group but must stay above it;
     * they are moved to the very top.
     */
    static List<String> selectionWith(
        List<String> currentSelection,
        List<String> groupPacks,
        Collection<String> availableIds,
        Predicate<String> stayOnTop
    ) {
        // A pack that is both pinned and a group member is treated as a member and placed with the
        // group, not at the top.
        Set<String> group = new LinkedHashSet<>(groupPacks);
        LinkedHashSet<String> kept = new LinkedHashSet<>();
        LinkedHashSet<String> pinned = new LinkedHashSet<>();
        for (String id : currentSelection) {
            if (stayOnTop.test(id) && !group.contains(id)) {
                pinned.add(id);
            } else if (!group.contains(id)) {
                kept.add(id);
            }
        }

        // Duplicates in the group list are dropped and missing packs are skipped. The list is
        // reversed because later selection entries sit higher, so the group's first pack ends up
        // on top. For example, group [a, b] over selection [x] gives [x, b, a].
        List<String> applied = new ArrayList<>(groupPacks.stream()
            .distinct()
            .filter(availableIds::contains)
            .toList());
        Collections.reverse(applied);
        kept.addAll(applied);
        // Pinned packs are appended last, so they stay above the group in the order they had
        // before.
        kept.addAll(pinned);
        // The LinkedHashSet also collapses any duplicates already in the current selection.
        return List.copyOf(kept);
    }

    /**
     * Removes every group member from the selection and keeps the rest in order, with duplicates
     * dropped. Group packs that are not installed have no effect.
     */
    static List<String> selectionWithout(List<String> currentSelection, List<String> groupPacks) {
        Set<String> group = new LinkedHashSet<>(groupPacks);
        return currentSelection.stream().distinct().filter(id -> !group.contains(id)).toList();
    }

    static boolean isPlayerInstalled(String packId) {
        return packId != null && packId.startsWith(PLAYER_INSTALLED_PREFIX);
    }

    public static void toggle(String keyName, PackPresets presets) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        PackRepository repository = minecraft.getResourcePackRepository();
        if (repository == null) {
            return;
        }
        List<String> group = presets.packsFor(keyName);
        if (group.isEmpty()) {
            return;
        }
        // Refused when the server restricts packs and the player may not manage them.
        if (ClientServerContent.packsRestricted() && !ClientServerContent.canManage()) {
            announce(minecraft, Component.translatable("combinedresourceloader.presets.restricted"));
            return;
        }
        // Refused while other pack work is in progress.
        if (ClientServerContent.isBusy()) {
            announce(minecraft, Component.translatable("combinedresourceloader.presets.busy"));
            return;
        }

        // The current selection is copied so the comparison with the target below is not affected
        // by setSelected.
        Set<String> available = repository.getAvailablePacks().stream().map(Pack::getId).collect(Collectors.toSet());
        List<String> current = List.copyOf(repository.getSelectedIds());
        // Whether the press turns the group off is decided from the live selection, not from any
        // remembered state, so the key always toggles against what is actually selected.
        boolean turningOff = isActive(group, available, current);

        List<String> target = turningOff
            ? selectionWithout(current, group)
            : selectionWith(current, group, available, ManagedPackStore::isManagedRepositoryId);
        Component label = keyLabel(keyName, turningOff);

        // When nothing would change, the player still gets the toast, but there is no write and no
        // reload.
        if (target.equals(current)) {
            announce(minecraft, label);
            return;
        }

        repository.setSelected(target);
        // The selection is written to the options before the swap, so it is kept even if the swap
        // fails and a reload follows.
        persistSelection(minecraft, repository);

        // Reload only when the textures could not be swapped in place.
        if (!swapWithoutReloading(group, target)) {
            CrlQuietReload.reload();
        }
        announce(minecraft, label);
    }

    /**
     * Tries to make a group's art live by swapping textures in place.
     *
     * @return {@code true} when the swap was applied and no reload is needed; {@code false} when the
     *     change cannot be expressed that way, in which case the caller reloads
     */
    static boolean swapWithoutReloading(List<String> group, List<String> newSelection) {
        // The start time is used only for the duration in the log line below.
        long started = System.nanoTime();
        CrlPackSwap.Plan plan = CrlPackSwap.plan(group);
        if (!plan.applicable()) {
            CombinedResourceLoaderClient.LOGGER.info("Reloading rather than swapping packs: {}", plan.declineReason());
            return false;
        }
        if (!CrlPackSwap.apply(plan, newSelection)) {
            // The selection is already committed, so a reload still applies it.
            CombinedResourceLoaderClient.LOGGER.info("Pack swap could not complete; reloading instead");
            return false;
        }
        CombinedResourceLoaderClient.LOGGER.info(
            "Swapped {} texture(s) in {} ms without reloading",
            plan.textures().size(),
            (System.nanoTime() - started) / 1_000_000
        );
        return true;
    }

    /**
     * Writes the selection into {@code options.txt} immediately, so a preset keypress is kept
     * without going through the pack screen. Fixed-position packs are left out, and incompatible
     * packs are recorded as such.
     */
    static void persistSelection(Minecraft minecraft, PackRepository repository) {
        if (minecraft.options == null) {
            return;
        }
        // Both lists are rebuilt from scratch, so packs that are no longer selected also drop out
        // of the incompatible list.
        minecraft.options.resourcePacks.clear();
        minecraft.options.incompatibleResourcePacks.clear();
        for (Pack pack : repository.getSelectedPacks()) {
            if (pack.isFixedPosition()) {
                continue;
            }
            minecraft.options.resourcePacks.add(pack.getId());
            if (!pack.getCompatibility().isCompatible()) {
                minecraft.options.incompatibleResourcePacks.add(pack.getId());
            }
        }
        minecraft.options.save();
    }

    private static Component keyLabel(String keyName, boolean turningOff) {
        // Key names that cannot be parsed are shown as they are.
        Component key = PackPresets.parseKey(keyName) == null
            ? Component.literal(keyName)
            : PackPresets.parseKey(keyName).getDisplayName();
        return Component.translatable(
            turningOff ? "combinedresourceloader.presets.group_off" : "combinedresourceloader.presets.group_on",
            key
        );
    }

    private static void announce(Minecraft minecraft, Component message) {
        // No toast is shown before the GUI exists; the toggle itself has already happened by then.
        if (minecraft.gui != null) {
            SystemToast.addOrUpdate(
                minecraft.gui.toastManager(),
                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                Component.literal("Combined Resource Loader"),
                message
            );
        }
    }
}
