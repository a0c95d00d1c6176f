/* Paper server stand-in (not the real Bukkit API): who runs a command and receives messages. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);
}
