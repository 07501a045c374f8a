// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.inventory;

/** Slots in order: main hand, off-hand, helmet, chestplate, leggings, boots. */
public class EntityEquipment {
    public final ItemStack[] slots = new ItemStack[6];

    public ItemStack getItemInMainHand() {
        return slots[0];
    }

    public ItemStack getItemInOffHand() {
        return slots[1];
    }

    public ItemStack getHelmet() {
        return slots[2];
    }

    public ItemStack getChestplate() {
        return slots[3];
    }

    public ItemStack getLeggings() {
        return slots[4];
    }

    public ItemStack getBoots() {
        return slots[5];
    }
}
