// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.block;

import org.bukkit.Material;

public class Chest extends Container {
    public Chest() {
        super(Material.CHEST, 27);
    }

    /** The block and its state are one object here. */
    public BlockState getBlock() {
        return this;
    }
}
