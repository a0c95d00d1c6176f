/*
 * Reports player deaths and one player hitting another to the hub. A hit by a projectile counts
 * for the player who shot it, but only while hits.count-projectiles is on; the setting is read
 * through the supplier on every hit, so a reload applies at once.
 */
package dev.ralnetix.hits;

import dev.ralnetix.config.PluginConfig;
import dev.ralnetix.hub.HubClient;

import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

/** Queues deaths and player-on-player hits for the hub. */
public final class HitListener implements Listener {

	private final HubClient hub;
	private final Supplier<PluginConfig.Hits> settings;

	public HitListener(HubClient hub, Supplier<PluginConfig.Hits> settings) {
		this.hub = hub;
		this.settings = settings;
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onDeath(PlayerDeathEvent event) {
		hub.onDeath(event.getEntity().getUniqueId());
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onHit(EntityDamageByEntityEvent event) {
		if (!(event.getEntity() instanceof Player victim)) {
			return;
		}
		Player attacker = null;
		if (event.getDamager() instanceof Player player) {
			attacker = player;
		} else if (event.getDamager() instanceof Projectile projectile && settings.get().countProjectiles()
				&& projectile.getShooter() instanceof Player shooter) {
			attacker = shooter;
		}
		if (attacker != null) {
			hub.onHit(attacker.getUniqueId(), victim.getUniqueId());
		}
	}
}
