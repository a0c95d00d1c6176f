/* Paper server stand-in (not the real Bukkit API): an entity type, named as typed on the console. */
package org.bukkit.entity;

public record EntityType(String name) {
}
