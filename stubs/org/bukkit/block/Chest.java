// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;

/** Once paired, either half hands out the whole double chest's inventory. */
public class Chest extends Container {
    private DoubleChest doubleChest;

    public Chest() {
        super(Material.CHEST, 27);
    }

    /** Server side: joins this placed chest, as the left half, with a placed right half. */
    public void pair(Chest right) {
        doubleChest = new DoubleChest(this, right);
        right.doubleChest = doubleChest;
    }

    /** The block and its state are one object here. */
    public BlockState getBlock() {
        return this;
    }

    @Override
    public Inventory getInventory() {
        return doubleChest == null ? half() : doubleChest.getInventory();
    }

    Inventory half() {
        return super.getInventory();
    }
}
