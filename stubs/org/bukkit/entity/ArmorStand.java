// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.entity;

import org.bukkit.World;
import org.bukkit.inventory.EntityEquipment;

public class ArmorStand extends Entity {
    private final EntityEquipment equipment = new EntityEquipment();

    public ArmorStand(World world) {
        super(EntityType.ARMOR_STAND, world);
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }
}
