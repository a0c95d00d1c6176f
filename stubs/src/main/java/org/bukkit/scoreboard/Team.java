/* Paper server stand-in (not the real Bukkit API): a team with a prefix and its entries (player names). */
package org.bukkit.scoreboard;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

public final class Team {
    private final String name;
    private final Runnable unregister;
    private final Set<String> entries = ConcurrentHashMap.newKeySet();
    private volatile Component prefix = Component.empty();

    Team(String name, Runnable unregister) {
        this.name = name;
        this.unregister = unregister;
    }

    public String getName() {
        return name;
    }

    public Component prefix() {
        return prefix;
    }

    public void prefix(Component prefix) {
        this.prefix = prefix;
    }

    /**
     * An entry added here stays in any other team that already holds it, unlike Bukkit, where
     * adding an entry moves it out of its old team.
     */
    public void addEntry(String entry) {
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        return entries.remove(entry);
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    public void unregister() {
        entries.clear();
        unregister.run();
    }
}
