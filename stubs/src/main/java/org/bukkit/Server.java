/*
 * Paper server stand-in (not the real Bukkit API): the running server. It holds the online players,
 * three worlds, the plug-ins with their paper-plugin.yml permissions, the event dispatcher, the
 * scheduler, the main scoreboard and the command tree, and prints what players and the console receive.
 */
package org.bukkit;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File pluginsFolder;
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    /**
     * Always these three fixed worlds here; a Bukkit server loads its worlds and plug-ins can
     * create more.
     */
    private final List<World> worlds = List.of(new World("world", World.Environment.NORMAL),
            new World("world_nether", World.Environment.NETHER), new World("world_the_end", World.Environment.THE_END));
    private final Map<String, Object> permissions = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final Commands commands = new Commands();
    private volatile Consumer<String> output = System.out::println;
    private final ConsoleCommandSender console = new ConsoleCommandSender(this::print);

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    /** Where the console and players' messages are printed. */
    public void setOutput(Consumer<String> output) {
        this.output = output;
    }

    public void print(String line) {
        output.accept(line);
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** A permission's default from the plug-ins' paper-plugin.yml: true, false, op or not op; unknown ones need op. */
    public boolean permissionDefault(String permission, boolean op) {
        String value = String.valueOf(permissions.getOrDefault(permission, "op"));
        // Only these four spellings are read here; Bukkit also accepts forms such as notop and
        // !op.
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public Player join(String name, boolean op) {
        Player player = new Player(this, name, op);
        players.put(player.getUniqueId(), player);
        return player;
    }

    public void quit(Player player) {
        players.remove(player.getUniqueId());
    }

    public Player getPlayer(UUID id) {
        return id == null ? null : players.get(id);
    }

    public Player getPlayerExact(String name) {
        // Matching is case-sensitive here; Bukkit's getPlayerExact ignores case.
        return players.values().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy here; Bukkit returns a live unmodifiable view.
        return List.copyOf(players.values());
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World getWorld(World.Environment environment) {
        return worlds.stream().filter(w -> w.getEnvironment() == environment).findFirst().orElseThrow();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboards;
    }

    public Commands getCommands() {
        return commands;
    }

    public File getUpdateFolderFile() {
        return new File(pluginsFolder, "update");
    }

    public Component motd() {
        // A fixed text here; Paper returns the motd set in server.properties.
        return Component.text("A Minecraft Server");
    }

    /** Loads a plug-in jar by its paper-plugin.yml. */
    public JavaPlugin loadPlugin(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        return loadPlugin(loader, jar);
    }

    /** Creates the plug-in whose paper-plugin.yml the class loader holds; its data folder is plugins/NAME. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader, File file) throws Exception {
        Map<String, Object> descriptor;
        try (InputStream in = loader.getResourceAsStream("paper-plugin.yml")) {
            if (in == null) {
                throw new IOException(file + " has no paper-plugin.yml");
            }
            descriptor = new Yaml().load(in);
        }
        PluginMeta meta = new PluginMeta(String.valueOf(descriptor.get("name")), String.valueOf(descriptor.get("version")));
        Object declared = descriptor.get("permissions");
        if (declared instanceof Map<?, ?> map) {
            ((Map<String, Object>) map).forEach((name, value) -> permissions.put(name,
                    value instanceof Map<?, ?> perm && perm.get("default") != null ? perm.get("default") : "op"));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(descriptor.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, meta, file, new File(pluginsFolder, meta.getName()));
        return plugin;
    }

    /** Enables the plug-in, then hands it the command registrar as Paper's lifecycle does. */
    public void enablePlugin(JavaPlugin plugin) {
        pluginManager.addPlugin(plugin);
        plugin.setEnabled(true);
        if (plugin.isEnabled()) {
            plugin.getLifecycleManager().fireCommands(commands);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.setEnabled(false);
        pluginManager.unregister(plugin);
        scheduler.cancelTasks(plugin);
        // Drops every plug-in's commands here, not only this one's, unlike Paper.
        commands.clear();
    }
}
