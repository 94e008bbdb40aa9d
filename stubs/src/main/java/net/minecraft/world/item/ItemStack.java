// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

/** A stack of one item; EMPTY holds none. */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public boolean isEmpty() {
        // The game also counts air or a zero count as empty.
        return item == null;
    }

    public Item getItem() {
        return item;
    }

    public Component getHoverName() {
        return Component.translatable(item.getDescriptionId());
    }
}
