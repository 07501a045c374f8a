// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** 36 slots; the off-hand is kept apart from them. */
public class PlayerInventory extends Inventory {
    private ItemStack offHand;

    public PlayerInventory() {
        super(null, InventoryType.PLAYER, 36);
    }

    public ItemStack getItemInOffHand() {
        return offHand = present(offHand);
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item;
    }
}
