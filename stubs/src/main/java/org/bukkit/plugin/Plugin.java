/* Paper server stand-in (not the real Bukkit API): a plug-in, known by its name. */
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
