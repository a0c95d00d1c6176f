/*
 * Paper server stand-in (not the real Bukkit API): an online player. What the player receives is
 * printed in plain text with the player's name; permissions come from the plug-in's defaults and op.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/**
 * Every player gets a UUID derived from the name alone and starts in the server's first world.
 * Game mode and names are kept in volatile fields.
 */
public class Player extends LivingEntity implements CommandSender {
    private final Server server;
    private final String name;
    private final boolean op;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile Component displayName;
    private volatile Component playerListName;

    public Player(Server server, String name, boolean op) {
        // The killer passed up is always null, so getKiller on a player gives null in this stub.
        // Paper gives the player who made the last kill.
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                new EntityType("PLAYER"), server.getWorlds().getFirst(), null);
        this.server = server;
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permissionDefault(permission, op);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name + " <- " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void sendActionBar(Component message) {
        server.print(name + " <- [action bar] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public Component displayName() {
        return displayName != null ? displayName : Component.text(name);
    }

    /** Null restores the default name. */
    public void displayName(Component name) {
        this.displayName = name;
    }

    public Component playerListName() {
        return playerListName != null ? playerListName : Component.text(name);
    }

    public void playerListName(Component name) {
        this.playerListName = name;
    }
}
