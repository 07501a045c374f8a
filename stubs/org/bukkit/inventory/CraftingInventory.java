// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** A crafting table's grid and its result slot. */
public class CraftingInventory extends Inventory {
    private ItemStack result;

    public CraftingInventory() {
        super(null, InventoryType.WORKBENCH, 9);
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }
}
