/* Paper server stand-in (not the real Bukkit API): a projectile such as an arrow, with its shooter. */
package org.bukkit.entity;

import java.util.UUID;

public class Projectile extends Entity {
    private final Entity shooter;

    public Projectile(EntityType type, Entity shooter) {
        super(UUID.randomUUID(), type, shooter.getWorld());
        this.shooter = shooter;
    }

    public Entity getShooter() {
        return shooter;
    }
}
