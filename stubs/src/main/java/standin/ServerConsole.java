/*
 * Paper server stand-in (not a real server): the console program. It loads the plug-in jar by its
 * paper-plugin.yml from plugins/, enables it and reads typed lines that play players and the
 * console; "help" lists the words. With --luckperms the LuckPerms stand-in is enabled beside it.
 */
package standin;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Team;

public final class ServerConsole {
    private static final String HELP = """
            Words: join <name> [op] | quit <name> | /<command> (as console) | as <player> /<command>
              tab <player|console> /<partial command> | chat <player> <message>
              place|break <player> <MATERIAL> <x> <y> <z> | kill <player> <MOB> | hit <attacker> <victim> [arrow]
              die <player> | world <player> <NORMAL|NETHER|THE_END> | gamemode <player> <SURVIVAL|CREATIVE|ADVENTURE|SPECTATOR>
              list | lp <player> | wait <seconds> | stop""";

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Server server = new Server(new File("plugins"));
    private LuckPermsStandIn luckPerms;

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        if (args.length == 0) {
            System.out.println("Usage: java -jar paper-standin-all.jar <plug-in jar> [--luckperms]");
            return;
        }
        new ServerConsole().run(new File(args[0]), Arrays.asList(args).contains("--luckperms"));
    }

    private void run(File jar, boolean withLuckPerms) throws Exception {
        if (withLuckPerms) {
            luckPerms = new LuckPermsStandIn();
            luckPerms.register();
            server.getPluginManager().addPlugin(new Plugin() {
                @Override
                public String getName() {
                    return "LuckPerms";
                }

                @Override
                public boolean isEnabled() {
                    return true;
                }
            });
            server.print("[Server] LuckPerms stand-in enabled.");
        }
        JavaPlugin plugin = server.loadPlugin(jar);
        server.print("[Server] Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        server.getScheduler().callSync(() -> server.enablePlugin(plugin));
        server.print("[Server] Done. " + (plugin.isEnabled() ? plugin.getName() + " is enabled." : plugin.getName() + " is disabled.")
                + " Type help for the words.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            if (line.trim().equals("stop")) {
                break;
            }
            String input = line;
            try {
                if (input.startsWith("wait ")) {
                    Thread.sleep((long) (Double.parseDouble(input.substring(5).trim()) * 1000));
                } else if (input.startsWith("chat ")) {
                    chat(input.split(" ", 3));
                } else {
                    server.getScheduler().callSync(() -> handle(input));
                }
            } catch (RuntimeException e) {
                server.print("[Server] " + e.getMessage());
            }
        }
        server.print("[Server] Stopping the server");
        server.getScheduler().callSync(() -> server.disablePlugin(plugin));
        server.print("[Server] " + plugin.getName() + " disabled.");
        System.exit(0);
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online.");
        }
        return player;
    }

    private void handle(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "help" -> server.print(HELP);
            case "join" -> {
                Player player = server.join(w[1], w.length > 2 && w[2].equals("op"));
                server.print("[Server] " + w[1] + " joined the game");
                server.getPluginManager().callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                Player player = player(w[1]);
                server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                server.quit(player);
                server.print("[Server] " + w[1] + " left the game");
            }
            case "as" -> command(player(w[1]), line.trim().substring(line.trim().indexOf('/') + 1));
            case "tab" -> {
                CommandSender sender = w[1].equals("console") ? server.getConsoleSender() : player(w[1]);
                String partial = line.substring(line.indexOf('/') + 1);
                server.print("[Server] suggestions: " + server.getCommands().suggest(new CommandSourceStack(sender), partial));
            }
            case "place", "break" -> {
                Player player = player(w[1]);
                Block block = new Block(player.getWorld(), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]),
                        new Material(w[2].toUpperCase(Locale.ROOT)));
                server.getPluginManager().callEvent(w[0].equals("place") ? new BlockPlaceEvent(block, player) : new BlockBreakEvent(block, player));
            }
            case "kill" -> {
                Player player = player(w[1]);
                LivingEntity mob = new LivingEntity(java.util.UUID.randomUUID(), new EntityType(w[2].toUpperCase(Locale.ROOT)),
                        player.getWorld(), player);
                server.getPluginManager().callEvent(new EntityDeathEvent(mob));
            }
            case "hit" -> {
                Player attacker = player(w[1]);
                boolean arrow = w.length > 3 && w[3].equals("arrow");
                server.getPluginManager().callEvent(new EntityDamageByEntityEvent(
                        arrow ? new Projectile(new EntityType("ARROW"), attacker) : attacker, player(w[2])));
            }
            case "die" -> {
                server.getPluginManager().callEvent(new PlayerDeathEvent(player(w[1])));
                server.print("[Server] " + w[1] + " died");
            }
            case "world" -> {
                Player player = player(w[1]);
                player.setWorld(server.getWorld(World.Environment.valueOf(w[2].toUpperCase(Locale.ROOT))));
                server.getPluginManager().callEvent(new PlayerChangedWorldEvent(player));
                server.print("[Server] " + w[1] + " is now in " + player.getWorld().getName());
            }
            case "gamemode" -> {
                player(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
                server.print("[Server] " + w[1] + " is now in " + w[2].toUpperCase(Locale.ROOT));
            }
            case "list" -> list();
            case "lp" -> server.print("[Server] LuckPerms prefixes of " + w[1] + ": "
                    + (luckPerms == null ? "(LuckPerms is not running)" : luckPerms.prefixes(player(w[1]).getUniqueId())));
            default -> {
                if (line.trim().startsWith("/")) {
                    command(server.getConsoleSender(), line.trim().substring(1));
                } else {
                    server.print("[Server] Unknown word. Type help for the words.");
                }
            }
        }
    }

    private void command(CommandSender sender, String command) {
        server.getCommands().execute(new CommandSourceStack(sender), command);
    }

    private void list() {
        List<? extends Player> players = server.getOnlinePlayers().stream()
                .sorted((a, b) -> a.getName().compareTo(b.getName())).toList();
        server.print("[Server] " + players.size() + " player(s) online:");
        for (Player p : players) {
            HoverEvent<?> hover = p.displayName().hoverEvent();
            Team team = server.getScoreboardManager().getMainScoreboard().getEntryTeam(p.getName());
            server.print("  " + p.getName() + ": display name '" + PLAIN.serialize(p.displayName()) + "'"
                    + (hover != null && hover.value() instanceof Component text ? " (hover: '" + PLAIN.serialize(text) + "')" : "")
                    + ", tab-list name '" + PLAIN.serialize(p.playerListName()) + "'"
                    + (team != null ? ", team " + team.getName() + " prefix '" + PLAIN.serialize(team.prefix()) + "'" : ", no team"));
        }
    }

    /** Chat is asynchronous on Paper: the event is called off the main thread, then each viewer's line is rendered. */
    private void chat(String[] w) {
        Player player = player(w[1]);
        AsyncChatEvent event = server.getPluginManager().callEvent(new AsyncChatEvent(player, Component.text(w.length > 2 ? w[2] : "")));
        if (event.isCancelled()) {
            return;
        }
        // Only the console's rendered line is printed, while Paper renders the message once for
        // each viewer of the event, players included.
        server.print("[Chat] " + PLAIN.serialize(event.renderer().render(player, player.displayName(), event.message(),
                server.getConsoleSender())));
    }
}
