// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.block.DoubleChest;
import org.bukkit.event.inventory.InventoryType;

/** The left half's slots, then the right half's; it keeps none of its own. */
public class DoubleChestInventory extends Inventory {
    private final Inventory left;
    private final Inventory right;

    public DoubleChestInventory(DoubleChest holder, Inventory left, Inventory right) {
        super(holder, InventoryType.CHEST, 0);
        this.left = left;
        this.right = right;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] leftSlots = left.getContents();
        ItemStack[] rightSlots = right.getContents();
        ItemStack[] contents = Arrays.copyOf(leftSlots, leftSlots.length + rightSlots.length);
        System.arraycopy(rightSlots, 0, contents, leftSlots.length, rightSlots.length);
        return contents;
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        int leftSize = left.getContents().length;
        if (slot < leftSize) {
            left.setItem(slot, item);
        } else {
            right.setItem(slot - leftSize, item);
        }
    }

    @Override
    public Location getLocation() {
        return ((DoubleChest) getHolder()).getLocation();
    }
}
