// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.entity;

import org.bukkit.World;

public class Villager extends Entity {
    public Villager(World world) {
        super(EntityType.VILLAGER, world);
    }
}
