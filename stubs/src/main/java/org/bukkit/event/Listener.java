/* Paper server stand-in (not the real Bukkit API): a class holding event handlers. */
package org.bukkit.event;

public interface Listener {
}
