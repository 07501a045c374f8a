// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Two chests side by side; their inventory is made anew on each call, over the halves' own slots. */
public class DoubleChest implements InventoryHolder {
    private final Chest left;
    private final Chest right;

    public DoubleChest(Chest left, Chest right) {
        this.left = left;
        this.right = right;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    /** Halfway between the two halves. */
    public Location getLocation() {
        Location a = left.getLocation();
        Location b = right.getLocation();
        return new Location(a.world(), (a.x() + b.x()) / 2, (a.y() + b.y()) / 2, (a.z() + b.z()) / 2);
    }

    @Override
    public Inventory getInventory() {
        return new DoubleChestInventory(this, left.half(), right.half());
    }
}
