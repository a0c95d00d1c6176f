/* Paper server stand-in (not the real Bukkit API): the console, which holds every permission. */
package org.bukkit.command;

import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class ConsoleCommandSender implements CommandSender {
    private final Consumer<String> out;

    public ConsoleCommandSender(Consumer<String> out) {
        this.out = out;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        // Always true here; Bukkit's operator console still lacks permissions defaulting to false.
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        out.accept("CONSOLE <- " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
