// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * The values of one kind by id, iterated in registration order. The host (a test or the example)
 * fills it with {@link #register}.
 */
public final class Registry<T> implements Iterable<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> intrusiveHolders = new IdentityHashMap<>();

    /** The id of a registered value, or null. */
    public Identifier getKey(T value) {
        return keys.get(value);
    }

    /** The value registered under the id, or null. */
    public T getValue(Identifier id) {
        return byId.get(id);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }

    public Holder.Reference<T> createIntrusiveHolder(T value) {
        // Always gives a holder here; the game throws once frozen or for registries without
        // intrusive holders.
        return intrusiveHolders.computeIfAbsent(value, Holder.Reference::new);
    }

    /** Host side: adds a value under a new id; an id or a value is registered once only. */
    public <V extends T> V register(Identifier id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry");
        }
        if (keys.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        }
        byId.put(id, value);
        keys.put(value, id);
        Holder.Reference<T> holder = intrusiveHolders.get(value);
        if (holder != null) {
            holder.bindKey(id);
        }
        return value;
    }
}
