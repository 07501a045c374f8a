// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.event.inventory.InventoryType;

/** A stack whose amount dropped to zero or below leaves its slot empty. */
public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, InventoryType type, int size) {
        this.holder = holder;
        this.type = type;
        this.slots = new ItemStack[size];
    }

    /** The stored stacks themselves, in a new array. */
    public ItemStack[] getContents() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = present(slots[i]);
        }
        return slots.clone();
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    /** Each stack goes into the first empty slot; what finds none is lost. */
    public void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            for (int i = 0; i < slots.length; i++) {
                if (present(slots[i]) == null) {
                    slots[i] = item;
                    break;
                }
            }
        }
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public InventoryType getType() {
        return type;
    }

    /** A block's inventory is where the block is; others have none. */
    public Location getLocation() {
        return holder instanceof BlockState state ? state.getLocation() : null;
    }

    static ItemStack present(ItemStack stack) {
        return stack == null || stack.getAmount() <= 0 ? null : stack;
    }
}
