// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.entity;

import org.bukkit.World;

public class Projectile extends Entity {
    private final Entity shooter;

    public Projectile(EntityType type, World world, Entity shooter) {
        super(type, world);
        this.shooter = shooter;
    }

    public Entity getShooter() {
        return shooter;
    }
}
