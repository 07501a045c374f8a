// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public class DoubleChest {
    private final InventoryHolder left;

    public DoubleChest(InventoryHolder left) {
        this.left = left;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }
}
