// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;

/** An entity is one of its world's entities from creation until remove(). */
public class Entity {
    protected final World world;
    private final EntityType type;
    private final UUID uniqueId;
    private boolean dead;

    public Entity(EntityType type, World world) {
        this(type, world, UUID.randomUUID());
    }

    protected Entity(EntityType type, World world, UUID uniqueId) {
        this.type = type;
        this.world = world;
        this.uniqueId = uniqueId;
        world.getEntities().add(this);
    }

    public EntityType getType() {
        return type;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void remove() {
        dead = true;
        world.getEntities().remove(this);
    }

    public boolean isValid() {
        return !dead;
    }

    public boolean isDead() {
        return dead;
    }
}
