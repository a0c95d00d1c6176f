/* Paper server stand-in (not the real Bukkit API): a mob or player that a player can kill. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;

public class LivingEntity extends Entity {
    private final Player killer;

    public LivingEntity(UUID id, EntityType type, World world, Player killer) {
        super(id, type, world);
        this.killer = killer;
    }

    public Player getKiller() {
        return killer;
    }
}
