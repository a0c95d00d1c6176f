/*
 * Keeps one team on the main scoreboard for each role whose badge is non-empty and moves players'
 * name entries between these teams. configure() rebuilds the teams from a role-to-badge map and
 * records which roles got a team. assign() relies on that record, so a player joins a team only
 * after configure() has run for their role. remove() and unregisterAll() clear entries or whole
 * teams by looping over every role's team name.
 */
package dev.ralnetix.prefix;

import java.util.EnumMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Prefixes the tab list via teams on the server's main scoreboard: each role maps to a team
 * whose prefix is the role's rendered badge.
 *
 * <p>All teams are namespaced {@code ralnetix_<role>} so they never collide with another
 * plugin's teams.
 */
final class TeamPrefixManager {

    private static final String TEAM_PREFIX = "ralnetix_";

    /** Only roles whose rendered prefix is non-empty get a team. */
    private final Map<UserRole, Component> prefixes = new EnumMap<>(UserRole.class);

    /** Create/update the team+prefix for each role; drop teams for roles with no prefix. */
    void configure(Map<UserRole, Component> newPrefixes) {
        // Cleared first, so a role whose badge was removed no longer counts as having a team.
        prefixes.clear();
        final Scoreboard board = board();
        for (UserRole role : UserRole.values()) {
            final Component prefix = newPrefixes.get(role);
            // An existing team is reused, which keeps its entries across a reload while its prefix
            // is updated in place.
            final Team existing = board.getTeam(teamName(role));
            // A role missing from the map, or with an empty badge, loses its team, and its members
            // lose the prefix.
            if (prefix == null || prefix.equals(Component.empty())) {
                if (existing != null) {
                    existing.unregister();
                }
            } else {
                prefixes.put(role, prefix);
                final Team team = existing != null ? existing : board.registerNewTeam(teamName(role));
                team.prefix(prefix);
            }
        }
    }

    /** Add the player to their role's team (and out of any other) — or out of all if no role. */
    void assign(Player player, UserRole role) {
        final Scoreboard board = board();
        final String entry = player.getName();
        // Every other team is cleared of the player; with a null role this takes them out of all
        // teams, because no role equals null.
        for (UserRole other : UserRole.values()) {
            final Team team = board.getTeam(teamName(other));
            if (team != null && other != role && team.hasEntry(entry)) {
                team.removeEntry(entry);
            }
        }
        // Example: if WEARER's format is empty, configure() has removed its team, so assign(p,
        // WEARER) leaves p in no team.
        if (role != null && prefixes.containsKey(role)) {
            final Team team = board.getTeam(teamName(role));
            // Checks for an existing entry so that re-applying an unchanged player does not re-add
            // them.
            if (team != null && !team.hasEntry(entry)) {
                team.addEntry(entry);
            }
        }
    }

    /** Remove a player from every team. */
    void remove(String playerName) {
        final Scoreboard board = board();
        for (UserRole role : UserRole.values()) {
            final Team team = board.getTeam(teamName(role));
            if (team != null && team.hasEntry(playerName)) {
                team.removeEntry(playerName);
            }
        }
    }

    /** Drop every prefix team and forget the configured prefixes. */
    void unregisterAll() {
        final Scoreboard board = board();
        for (UserRole role : UserRole.values()) {
            final Team team = board.getTeam(teamName(role));
            if (team != null) {
                team.unregister();
            }
        }
        // Cleared as well, so assign() joins nobody to a team until configure() runs again.
        prefixes.clear();
    }

    static String teamName(UserRole role) {
        // For example, KEYHOLDER gives "ralnetix_keyholder".
        return TEAM_PREFIX + role.key();
    }

    private static Scoreboard board() {
        // Always the server's main scoreboard, which is shared with everything else that registers
        // teams there.
        return Bukkit.getScoreboardManager().getMainScoreboard();
    }
}
