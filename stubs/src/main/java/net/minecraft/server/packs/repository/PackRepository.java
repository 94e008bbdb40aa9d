// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackResources;

/**
 * The packs its sources offer, and the selected ones in order, lowest priority first. Required
 * packs are always selected: fixed-position ones at the bottom or top as they were found.
 */
public class PackRepository {
    private final List<RepositorySource> sources;
    private Map<String, Pack> available = new LinkedHashMap<>();
    private List<Pack> selected = List.of();

    public PackRepository(RepositorySource... sources) {
        this.sources = List.of(sources);
    }

    /** Looks for packs again; the selection keeps what is still there. */
    public void reload() {
        List<String> previous = List.copyOf(getSelectedIds());
        Map<String, Pack> found = new LinkedHashMap<>();
        for (RepositorySource source : sources) {
            source.loadPacks(pack -> found.put(pack.getId(), pack));
        }
        available = found;
        setSelected(previous);
    }

    public void setSelected(Collection<String> ids) {
        List<Pack> packs = new ArrayList<>();
        for (String id : ids) {
            Pack pack = available.get(id);
            if (pack != null && !packs.contains(pack)) {
                packs.add(pack);
            }
        }
        for (Pack pack : available.values()) {
            if (pack.isRequired() && !packs.contains(pack)) {
                // In this stub the source decides which end a required pack goes to; the game uses
                // the pack's own default position.
                if (pack.getPackSource() == PackSource.BUILT_IN) {
                    packs.addFirst(pack);
                } else {
                    packs.add(pack);
                }
            }
        }
        selected = List.copyOf(packs);
    }

    public Collection<String> getAvailableIds() {
        return List.copyOf(available.keySet());
    }

    public Collection<Pack> getAvailablePacks() {
        return List.copyOf(available.values());
    }

    public Collection<String> getSelectedIds() {
        return selected.stream().map(Pack::getId).toList();
    }

    public Collection<Pack> getSelectedPacks() {
        return selected;
    }

    public Pack getPack(String id) {
        return available.get(id);
    }

    public boolean isAvailable(String id) {
        return available.containsKey(id);
    }

    public List<PackResources> openAllSelected() {
        return selected.stream().map(Pack::open).toList();
    }
}
