/* Paper server stand-in (not the real Bukkit API): an entity with an id, a type and a world. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;

public class Entity {
    private final UUID id;
    private final EntityType type;
    private World world;

    public Entity(UUID id, EntityType type, World world) {
        this.id = id;
        this.type = type;
        this.world = world;
    }

    public UUID getUniqueId() {
        return id;
    }

    public EntityType getType() {
        return type;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }
}
