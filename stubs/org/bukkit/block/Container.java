// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A block holding an inventory of its own. */
public class Container extends BlockState implements InventoryHolder {
    private final Inventory inventory;

    public Container(Material type, int size) {
        super(type);
        this.inventory = new Inventory(this, InventoryType.CHEST, size);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
