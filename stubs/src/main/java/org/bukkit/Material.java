/* Paper server stand-in (not the real Bukkit API): a block material, named as typed on the console. */
package org.bukkit;

public record Material(String name) {
}
