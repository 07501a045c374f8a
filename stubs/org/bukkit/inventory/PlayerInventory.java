// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.event.inventory.InventoryType;

/** 36 storage slots; the contents are those and the off-hand after them. */
public class PlayerInventory extends Inventory {
    private ItemStack offHand;

    public PlayerInventory() {
        super(null, InventoryType.PLAYER, 36);
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = Arrays.copyOf(getStorageContents(), 37);
        contents[36] = getItemInOffHand();
        return contents;
    }

    public ItemStack[] getStorageContents() {
        return super.getContents();
    }

    public ItemStack getItemInOffHand() {
        return offHand = present(offHand);
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item;
    }
}
