/* Paper server stand-in (not the real Bukkit API): a disabled plug-in tried to schedule a task. */
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
