/* Paper server stand-in (not the real Bukkit API): a player's game mode. */
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
