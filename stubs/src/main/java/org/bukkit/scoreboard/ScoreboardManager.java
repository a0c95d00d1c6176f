/* Paper server stand-in (not the real Bukkit API): hands out the server's main scoreboard. */
package org.bukkit.scoreboard;

public final class ScoreboardManager {
    private final Scoreboard main = new Scoreboard();

    public Scoreboard getMainScoreboard() {
        return main;
    }
}
