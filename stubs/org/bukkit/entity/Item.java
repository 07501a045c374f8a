// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.entity;

import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/** A stack lying in the world. */
public class Item extends Entity {
    private final ItemStack itemStack;

    public Item(World world, ItemStack itemStack) {
        super(EntityType.ITEM, world);
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}
