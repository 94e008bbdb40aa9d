// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.gui.screens.packs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;

/** The pack screen's two columns; the selected one lists the top pack first. Commit writes the selection back. */
public class PackSelectionModel implements com.solvara.client.mixin.PackSelectionModelAccessor {
    private final PackRepository repository;
    private final Consumer<PackRepository> output;
    private final Runnable onListChanged;
    private final List<Pack> selected = new ArrayList<>();
    private final List<Pack> unselected = new ArrayList<>();

    public PackSelectionModel(Runnable onListChanged, PackRepository repository, Consumer<PackRepository> output) {
        this.onListChanged = onListChanged;
        this.repository = repository;
        this.output = output;
        repository.reload();
        selected.addAll(List.copyOf(repository.getSelectedPacks()).reversed());
        repository.getAvailablePacks().stream().filter(pack -> !selected.contains(pack)).forEach(unselected::add);
    }

    public Stream<Entry> getUnselected() {
        return unselected.stream().map(pack -> new UnselectedPackEntry(pack));
    }

    public Stream<Entry> getSelected() {
        return selected.stream().map(pack -> new SelectedPackEntry(pack));
    }

    /** Reads the packs again: the screen keeps its own selection, less what is gone, and new packs become available. */
    public void findNewPacks() {
        repository.reload();
        List<String> ids = selected.stream().map(Pack::getId).filter(repository::isAvailable).toList();
        selected.clear();
        ids.forEach(id -> selected.add(repository.getPack(id)));
        unselected.clear();
        repository.getAvailablePacks().stream().filter(pack -> !ids.contains(pack.getId())).forEach(unselected::add);
    }

    /** The mod's accessor mixin, applied as Fabric Loader does. */
    @Override
    public List<Pack> combinedresourceloader$getSelected() {
        return selected;
    }

    @Override
    public List<Pack> combinedresourceloader$getUnselected() {
        return unselected;
    }

    public void commit() {
        repository.setSelected(selected.reversed().stream().map(Pack::getId).toList());
        output.accept(repository);
    }

    public interface Entry {
        String getId();

        Component getTitle();

        Component getDescription();

        PackSource getPackSource();

        boolean isRequired();

        boolean isFixedPosition();

        boolean isSelected();

        void select();

        void unselect();
    }

    public abstract class EntryBase implements Entry {
        protected final Pack pack;

        EntryBase(Pack pack) {
            this.pack = pack;
        }

        @Override
        public String getId() {
            return pack.getId();
        }

        @Override
        public Component getTitle() {
            return pack.getTitle();
        }

        @Override
        public Component getDescription() {
            return pack.getDescription();
        }

        @Override
        public PackSource getPackSource() {
            return pack.getPackSource();
        }

        @Override
        public boolean isRequired() {
            return pack.isRequired();
        }

        @Override
        public boolean isFixedPosition() {
            return pack.isFixedPosition();
        }

        protected void toggleSelection() {
            if (selected.remove(pack)) {
                unselected.add(pack);
            } else {
                unselected.remove(pack);
                // A newly selected pack always goes to the top of the selected list, and an
                // unselected one goes to the end of the other list. The real model places each
                // pack by its default position and its fixed-position flag.
                selected.addFirst(pack);
            }
            onListChanged.run();
        }
    }

    class SelectedPackEntry extends EntryBase {
        SelectedPackEntry(Pack pack) {
            super(pack);
        }

        @Override
        public boolean isSelected() {
            return true;
        }

        @Override
        public void select() {
        }

        @Override
        public void unselect() {
            if (!isRequired()) {
                toggleSelection();
            }
        }
    }

    class UnselectedPackEntry extends EntryBase {
        UnselectedPackEntry(Pack pack) {
            super(pack);
        }

        @Override
        public boolean isSelected() {
            return false;
        }

        @Override
        public void select() {
            toggleSelection();
        }

        @Override
        public void unselect() {
        }
    }
}
