/* Paper server stand-in (not the real Paper API): who sent a command and which entity it runs as. */
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

public final class CommandSourceStack {
    private final CommandSender sender;

    public CommandSourceStack(CommandSender sender) {
        this.sender = sender;
    }

    public CommandSender getSender() {
        return sender;
    }

    /** The player who runs the command, or null for the console. */
    public Entity getExecutor() {
        return sender instanceof Entity entity ? entity : null;
    }
}
