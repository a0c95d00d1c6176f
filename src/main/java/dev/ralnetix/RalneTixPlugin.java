/*
 * Connects a Paper server to a remote Hub. On enable it merges new default settings into
 * config.yml and messages.yml, loads settings, messages and the server key, and builds one HTTP
 * client that HubClient and Updater share. It then registers the listeners and the command,
 * announces the server to the Hub and starts repeating async timers. The Hub answers through the
 * HubClient.Listener callbacks, which move onto the global scheduler and then onto each player's
 * entity scheduler before they touch players. settings, messages and hubKey are swapped as a whole
 * on reload, and other components read them through suppliers, so they see new values without
 * being rebuilt.
 */
package dev.ralnetix;

import dev.ralnetix.command.ChasterCommand;
import dev.ralnetix.config.ConfigUpdater;
import dev.ralnetix.config.ConsoleLogger;
import dev.ralnetix.config.Durations;
import dev.ralnetix.config.Messages;
import dev.ralnetix.config.PluginConfig;
import dev.ralnetix.hits.HitListener;
import dev.ralnetix.hub.HubAddress;
import dev.ralnetix.hub.HubClient;
import dev.ralnetix.hub.Updater;
import dev.ralnetix.hub.Versions;
import dev.ralnetix.prefix.ChasterIdentity;
import dev.ralnetix.prefix.PrefixService;
import dev.ralnetix.prefix.UserRole;
import dev.ralnetix.scheduler.BukkitTaskScheduler;
import dev.ralnetix.scheduler.TaskScheduler;
import dev.ralnetix.tasks.TaskListener;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The RalneTix plugin.
 *
 * <p>Players connect their Chaster locks through the RalneTix Hub; the plugin reports
 * game events to the Hub and shows what the Hub sends back.
 *
 * <p><b>Versions:</b> when the Hub reports a newer RalneTix, the plugin can download the
 * new jar itself into the server's update folder, to be activated on restart. It never
 * downloads an equal or older version, and it never replaces the running jar.
 *
 * <p>The HTTP client never follows redirects and runs its work on the async executor.
 */
public class RalneTixPlugin extends JavaPlugin implements Listener, HubClient.Listener {

    /**
     * Handles of the repeating tasks from startTimers. stopTimers cancels and empties the list, so
     * a reload that restarts the timers does not leave the old ones running beside the new ones.
     */
    private final List<TaskScheduler.Task> timers = new ArrayList<>();

    /**
     * Replaced as a whole by loadFiles and read from async timers and listeners through suppliers,
     * so it is volatile and every reader sees the newest object.
     */
    private volatile PluginConfig settings;
    private volatile Messages messages;
    /** The server's Hub key (<code>hub-key.txt</code>, created on first start). */
    private volatile String hubKey = "";

    /** Latest version the Hub reported, newer than this server's - for commands and players. */
    private volatile String updateAvailable;
    /** The version this server downloaded; in that case a restart is enough, no new download. */
    private volatile String updateDownloaded;
    /** A download is in progress. */
    private volatile boolean downloading;
    /** When the last download failed; retries wait an hour after that. */
    private volatile long downloadFailedAt;
    /** Downloads newer RalneTix versions into the update folder. */
    private Updater updater;
    /** Where players are sent to connect their locks; null if this build has no hub address. */
    private final URI hubUrl = HubAddress.resolve();

    /**
     * Set only by log(), which creates it lazily, so use log() rather than this field.
     */
    private ConsoleLogger log;
    private BukkitTaskScheduler scheduler;
    private HubClient hub;
    private PrefixService prefixes;

    @Override
    public void onEnable() {
        log(); // start the log as early as possible, also for the error branch
        // Any exception during start disables the plugin. Fields assigned before the failure stay
        // set, which is why onDisable checks hub, prefixes and scheduler for null.
        try {
            // Save defaults.
            saveDefaultConfig();
            // messages.yml is copied from the jar only when it is absent, so an operator's edited
            // file is never overwritten here.
            if (!new File(getDataFolder(), "messages.yml").exists()) {
                saveResource("messages.yml", false);
            }
            // Bring files written by an older RalneTix up to date: settings that a new
            // RalneTix version introduced do not stay missing.
            addMissingSettings();

            // Reloaded after addMissingSettings so that getConfig reflects keys that were just
            // merged into the file on disk.
            reloadConfig();
            loadFiles();

            // Must exist before the HTTP client, because the client's executor is
            // scheduler.async().
            scheduler = new BukkitTaskScheduler(this);

            // No redirects are followed; HTTP work runs on the async executor.
            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .executor(scheduler.async())
                    .build();

            // The key is passed as a supplier, so a new hubKey from a reload reaches the client
            // without rebuilding it.
            hub = new HubClient(http, () -> hubUrl, () -> hubKey, this, log());
            // Shares the same client, so update downloads also never follow redirects and also run
            // on the async executor.
            updater = new Updater(http);
            // Players already online when the plugin starts.
            hub.seedOnline(getServer().getOnlinePlayers().stream().map(Player::getUniqueId).toList());

            // Built after hub because it resolves player identities through hub::identity;
            // settings and messages are read through suppliers so that reloads apply.
            prefixes = new PrefixService(hub::identity, () -> settings, () -> messages, log());
            prefixes.reload();

            getServer().getPluginManager().registerEvents(prefixes, this);
            getServer().getPluginManager().registerEvents(new HitListener(hub, () -> settings.hits()), this);
            getServer().getPluginManager().registerEvents(new TaskListener(hub, () -> settings.tasks().enabled(), () -> messages), this);
            // This class itself handles joins and quits.
            getServer().getPluginManager().registerEvents(this, this);

            getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                    event.registrar().register(new ChasterCommand(this).build(), "Connect your Chaster lock", List.of()));

            // Needs both settings and hub, so it comes after them. The timers start last, so flush
            // and sync only run after registration has been requested.
            registerWithHub();
            startTimers();
        } catch (Exception e) {
            log().log(Level.SEVERE, "RalneTix could not start and will be disabled", e);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Timers are cancelled first, so no new flush, presence or sync run is started while the
        // hub shuts down.
        stopTimers();
        if (hub != null) {
            // The hub is given up to three seconds to shut down.
            hub.shutdown(Duration.ofSeconds(3));
        }
        if (prefixes != null) {
            prefixes.shutdown();
        }
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    /** Reload config and messages and apply everything ({@code /ralnetix reload}). */
    public void reload() throws IOException {
        // Repeats the start-up order. A failure in addMissingSettings is logged there and does not
        // stop the rest of the reload.
        addMissingSettings();
        reloadConfig();
        loadFiles();
        prefixes.reload();
        registerWithHub(); // announce a changed name or address
        // Restart the timers.
        stopTimers();
        startTimers();
    }

    /** Drop newly introduced settings into users' existing files (each file keeps a <code>.bak</code>). */
    private void addMissingSettings() {
        // Each file is handled on its own, so a failure on config.yml still lets messages.yml be
        // checked. getResource supplies the default copy bundled in the jar.
        for (String file : List.of("config.yml", "messages.yml")) {
            try {
                List<String> added = ConfigUpdater.addMissing(new File(getDataFolder(), file), getResource(file));
                if (!added.isEmpty()) {
                    log().info("Added " + added.size() + " new setting(s) to " + file + ": " + String.join(", ", added)
                            + ". Your old file was saved as " + file + ".bak.");
                }
            } catch (Exception e) {
                log().warning("Could not check " + file + " for new settings (" + e.getMessage()
                        + "). Missing settings use their defaults.");
            }
        }
    }

    /** Read config and messages from disk and apply them. */
    private void loadFiles() {
        // Fresh objects replace the old ones in one assignment each, so readers never see a
        // half-updated configuration.
        settings = PluginConfig.load(getConfig(), log());
        messages = Messages.load(new File(getDataFolder(), "messages.yml"), getResource("messages.yml"));
        loadHubKey();
    }

    /**
     * Reads (or, on the first start, creates) this server's Hub key from
     * <code>hub-key.txt</code>. The key is the first line that is neither blank nor a
     * comment.
     */
    private void loadHubKey() {
        // The key file lives in the plugin's data folder beside config.yml.
        final Path file = getDataFolder().toPath().resolve("hub-key.txt");
        String key = "";
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    String trimmed = line.trim();
                    // Example: a file holding "# note", an empty line and "  clh_abc  " yields the
                    // key "clh_abc".
                    if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                        key = trimmed;
                        break;
                    }
                }
            }
            // This also covers a file that exists but holds only comments or blank lines. It is
            // then rewritten with a fresh key, so the server registers as a new one.
            if (key.isEmpty()) {
                // First start: generate the Hub key and file it where the operator can find it.
                key = newServerKey();
                // Creates the data folder if it does not exist yet, because writeString does not
                // create missing parent directories.
                Files.createDirectories(file.getParent());
                Files.writeString(file, "# This server's key for the RalneTix Hub, made by RalneTix. Never share this file:\n"
                        + "# anyone with it can report game events as this server. If you delete it, this server\n"
                        + "# registers again as a new server and players have to connect their locks again.\n"
                        + key + "\n");
            }
        } catch (IOException e) {
            // If writing fails after a key was generated, that key is still used for this run but
            // is not saved, so the next start generates another one.
            log().warning("Could not read or write hub-key.txt (" + e.getMessage() + ").");
        }
        // Assigned even after an IOException, so hubKey can be empty when reading the file failed.
        hubKey = key;
        if (hubUrl == null) {
            log().warning("This RalneTix build has no hub address, so players can't connect their locks.");
        }
    }

    /** Creates a new server key: 32 random bytes, URL-safe, recognizable by the <code>clh_</code> prefix. */
    static String newServerKey() {
        // 32 bytes encode to 43 Base64 characters without padding, so a key is 47 characters long
        // including the prefix.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        return "clh_" + Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    /**
     * Announces the server's name and address to the Hub. With no configured name, the
     * server's MOTD is used; a blank or default MOTD becomes "Minecraft server".
     */
    private void registerWithHub() {
        PluginConfig.Hub h = settings.hub();
        String name = h.serverName();
        if (name.isEmpty()) {
            // The plain-text serializer drops colours and styles. Runs of whitespace, including
            // line breaks, collapse to one space, so "Hello\n   world" becomes "Hello world".
            name = PlainTextComponentSerializer.plainText().serialize(getServer().motd()).replaceAll("\\s+", " ").trim();
            // The comparison ignores case, so any capitalisation of the server's stock MOTD counts
            // as the default.
            if (name.isEmpty() || name.equalsIgnoreCase("A Minecraft Server")) {
                name = "Minecraft server";
            }
        }
        // The last argument tells whether a name or address was configured.
        hub.register(name, h.serverAddress(), !h.serverName().isEmpty() || !h.serverAddress().isEmpty());
    }

    /**
     * Four repeating async timers drive all regular traffic to the Hub.
     */
    private void startTimers() {
        // Flushes every two seconds, with the first run two seconds after start.
        timers.add(scheduler.runAsyncTimer(hub::flush, Duration.ofSeconds(2), Duration.ofSeconds(2)));
        // Presence and sync first run one second after start; after that, presence repeats every
        // minute and sync every 30 seconds.
        timers.add(scheduler.runAsyncTimer(hub::sendPresence, Duration.ofSeconds(1), Duration.ofMinutes(1)));
        timers.add(scheduler.runAsyncTimer(hub::sync, Duration.ofSeconds(1), Duration.ofSeconds(30)));
        // Play time is counted once a minute while tasks are enabled.
        timers.add(scheduler.runAsyncTimer(() -> {
            // The setting is checked on every tick, not once when the timer is created.
            if (settings.tasks().enabled()) {
                // The 60 seconds match the one-minute period of this timer; changing the period
                // requires changing this amount to match.
                hub.countPlayTime(60L);
            }
        }, Duration.ofMinutes(1), Duration.ofMinutes(1)));
    }

    private void stopTimers() {
        // Each task is cancelled before the list is cleared, so no handle is lost while its task
        // is still running.
        timers.forEach(TaskScheduler.Task::cancel);
        timers.clear();
    }

    /** The Hub reports players whose connection changed. */
    @Override
    public void connectionsChanged(Set<UUID> players) {
        // The callback can arrive off the main thread, so player lookups run on the global
        // scheduler.
        scheduler.runGlobal(() -> {
            for (UUID playerId : players) {
                Player player = Bukkit.getPlayer(playerId);
                // Players who are offline are skipped; their prefix is handled when they next
                // join.
                if (player == null) {
                    continue;
                }
                // Linked players get their prefix refreshed, unlinked ones have it cleared.
                if (hub.identity(playerId).isPresent()) {
                    // Applying a prefix touches the player entity, so it runs on that player's own
                    // scheduler, while clearing needs only the id and the name.
                    scheduler.runForEntity(player, () -> prefixes.apply(player));
                } else {
                    prefixes.clear(playerId, player.getName());
                }
            }
        });
    }

    /** The Hub reports time added to a lock. */
    @Override
    public void timeAdded(HubClient.Applied applied) {
        // A completed task arrives as time added too - report it with its own wording
        // instead of the generic hit lines.
        if ("task".equals(applied.type())) {
            // Tasks return here, so the hit keys below never see the "task" type.
            taskDone(applied);
            return;
        }
        final String key;
        // Each prefix ends with a dot, and "wearer" or "keyholder" is appended later, for example
        // "hits.death.wearer".
        if ("keyholder-hit".equals(applied.type())) {
            key = "hits.keyholder-hit.";
        } else if ("wearer-hit".equals(applied.type())) {
            key = "hits.wearer-hit.";
        } else if ("death".equals(applied.type())) {
            key = "hits.death.";
        } else {
            key = null;
        }
        // Other types and amounts of zero or less are not announced.
        if (key == null || applied.seconds() <= 0) {
            // Example: a death that carries zero seconds sends nothing to anyone.
            return;
        }
        // The placeholders are built once and shared by both messages, so wearer and keyholder see
        // the same names and amount.
        TagResolver vars = TagResolver.resolver(
                Messages.text("keyholder", chasterName(applied.keyholder())),
                Messages.text("wearer", chasterName(applied.wearer())),
                Messages.text("amount", Durations.format(applied.seconds())));
        // Each party gets the message only if online.
        if (applied.wearer() != null) {
            // If wearer and keyholder are the same player, that player receives both messages.
            withOnlinePlayer(applied.wearer(), player -> messages.send(player, key + "wearer", vars));
        }
        if (applied.keyholder() != null) {
            withOnlinePlayer(applied.keyholder(), player -> messages.send(player, key + "keyholder", vars));
        }
    }

    /**
     * A task was completed. The wearer is told the reward, or the limit message when
     * there is no reward; the keyholder is only told about a reward.
     */
    private void taskDone(HubClient.Applied applied) {
        // A missing task name becomes an empty string rather than failing the placeholder.
        TagResolver vars = TagResolver.resolver(
                Messages.text("task", applied.task() == null ? "" : applied.task()),
                Messages.text("wearer", chasterName(applied.wearer())),
                Messages.text("reward", Durations.format(applied.seconds())));
        // Zero seconds or less means no reward.
        boolean noReward = applied.seconds() <= 0L;
        // The wearer always hears about a completed task: the reward message when seconds are
        // positive, otherwise the limit message.
        if (applied.wearer() != null) {
            withOnlinePlayer(applied.wearer(), player ->
                    messages.send(player, noReward ? "tasks.done.limit" : "tasks.done.wearer", vars));
        }
        // The keyholder hears nothing when there is no reward.
        if (applied.keyholder() != null && !noReward) {
            withOnlinePlayer(applied.keyholder(), player -> messages.send(player, "tasks.done.keyholder", vars));
        }
    }

    /** Name for messages: preference is the Chaster account, fallback the MC name. */
    private String chasterName(UUID playerId) {
        // A missing id gives an empty name, so placeholders still resolve.
        if (playerId == null) {
            return "";
        }
        // A player with a linked identity shows that account's username; otherwise the player's
        // Minecraft name is used if the player is online, else an empty string.
        return hub.identity(playerId).map(ChasterIdentity::username).orElseGet(() -> {
            var player = Bukkit.getPlayer(playerId);
            return player != null ? player.getName() : "";
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The prefix is applied as soon as the player joins.
        prefixes.apply(player);
        hub.playerJoined(player.getUniqueId());
        // Only players who may link are shown the hint.
        if (player.hasPermission(ChasterCommand.PERM_LINK)) {
            messages.send(player, "join.hint");
        }
        // Operators learn about a pending update on join, in case the console message was missed.
        String latest = updateAvailable;
        // updateAvailable is read once into a local, so the check and the message use the same
        // value even if a Hub report changes the field meanwhile.
        if (latest != null && player.hasPermission(ChasterCommand.PERM_ADMIN)) {
            messages.send(player,
                    latest.equals(updateDownloaded) ? "update.downloaded" : "update.available",
                    updatePlaceholders(latest));
        }
    }

    /**
     * The Hub publishes the latest RalneTix version. If it is newer than this
     * server's and automatic downloads are enabled, the version is downloaded from the Hub
     * with its <code>sha256</code> into the update folder. It takes effect on the next
     * restart. The plugin never downloads an older or equal version.
     */
    @Override
    public void latestPlugin(String latest, String sha256) {
        // The running version comes from the plugin metadata and is compared with the Hub's
        // version.
        String current = getPluginMeta().getVersion();
        boolean newer = latest != null && Versions.isNewer(latest, current);
        // A null latest version counts as not newer.
        if (!newer) {
            // No newer release: forget a pending update.
            updateAvailable = null;
            // Clearing updateAvailable stops join notices for a version that is no longer newer.
            return;
        }
        // Auto-download needs the setting, a checksum and a hub address. A known version is
        // only handled again when it is to be downloaded and isn't downloaded, downloading,
        // or failed within the last hour.
        boolean auto = settings.updates().autoDownload() && sha256 != null && hubUrl != null;
        if (latest.equals(updateAvailable)) {
            // downloadFailedAt starts at 0, so the first attempt is never blocked. Example:
            // version 1.3 is known, auto is on, and the last failure was 20 minutes ago, so this
            // returns. Once 60 minutes have passed, the download is tried again.
            if (!auto || latest.equals(updateDownloaded) || downloading || System.currentTimeMillis() - downloadFailedAt < 3_600_000L) {
                return;
            }
        }
        // Worked out before updateAvailable is overwritten, because the failure handler needs to
        // know whether this version is new.
        boolean firstTime = !latest.equals(updateAvailable);
        updateAvailable = latest;
        // With auto off, a known version returns earlier, so this console warning and the in-game
        // notice appear once per version.
        if (!auto) {
            log().warning("RalneTix " + latest + " is available (this server has " + current
                    + "). Download: " + downloadUrl() + " - replace the jar in plugins/ and restart.");
            tellOps("update.available", latest);
            return;
        }
        // Set before the download starts, so later reports of the same version return early until
        // the download completes.
        downloading = true;
        // The file keeps the running jar's name, so the server's update folder swaps it in on the
        // next start.
        Path target = getServer().getUpdateFolderFile().toPath().resolve(getFile().getName());
        updater.download(URI.create(downloadUrl()), latest, sha256, target).whenComplete((path, error) -> {
            // Cleared on both success and failure, so a failed download can be retried after the
            // hour has passed.
            downloading = false;
            if (error == null) {
                updateDownloaded = latest;
                log().info("Downloaded RalneTix " + latest + " (this server has " + current
                        + "). It's installed the next time the server starts.");
                tellOps("update.downloaded", latest);
                return;
            }
            downloadFailedAt = System.currentTimeMillis();
            // Failures in a CompletableFuture usually arrive wrapped in a CompletionException;
            // unwrapping it gives the real message.
            Throwable cause = error instanceof CompletionException ? error.getCause() : error;
            log().warning("RalneTix " + latest + " is available, but downloading it failed ("
                    + cause.getMessage() + "). Trying again in an hour. Or download it yourself: " + downloadUrl());
            // A failed retry does not repeat the in-game notice that operators already received.
            if (firstTime) {
                tellOps("update.available", latest);
            }
        });
    }

    /** Tells every online operator (ralnetix.admin) about an update. */
    private void tellOps(String key, String latest) {
        // Runs on the global scheduler because it walks the online players.
        scheduler.runGlobal(() -> getServer().getOnlinePlayers().stream()
                .filter(p -> p.hasPermission(ChasterCommand.PERM_ADMIN))
                .forEach(p -> messages.send(p, key, updatePlaceholders(latest))));
    }

    /** Download link to the current jar on the Hub. */
    private String downloadUrl() {
        // Trailing slashes of the base address are stripped so the path is joined with exactly one
        // slash. With no hub address the link is empty.
        return hubUrl == null ? "" : hubUrl.toString().replaceAll("/+$", "") + "/download/RalneTix.jar";
    }

    /**
     * The download placeholder is a clickable component that opens the same link shown as its
     * text.
     */
    private TagResolver updatePlaceholders(String latest) {
        String url = downloadUrl();
        return TagResolver.resolver(
                Messages.text("latest", latest),
                Messages.text("current", getPluginMeta().getVersion()),
                Messages.component("download", Component.text(url)
                        .clickEvent(ClickEvent.openUrl(url))));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only the player's id is reported to the Hub when the player quits.
        hub.playerQuit(event.getPlayer().getUniqueId());
    }

    /**
     * Runs an action for a player, but only if the player is online: the player is looked
     * up on the global scheduler, then the action runs on the player's own scheduler.
     */
    public void withOnlinePlayer(UUID playerId, Consumer<Player> action) {
        // The action runs later, and runs not at all if the player has gone offline by then.
        scheduler.runGlobal(() -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                scheduler.runForEntity(player, () -> action.accept(player));
            }
        });
    }

    /** Translated role name, for placeholders. */
    public String roleName(UserRole role) {
        // For example, a role whose key is "owner" is looked up under "roles.owner" in
        // messages.yml.
        return messages.raw("roles." + role.key());
    }

    // --- Accessors (for command and listeners) ----------------------------------

    public Logger log() {
        // The colour supplier returns true while settings is still null, so console colours are on
        // until the config has loaded.
        if (log == null) {
            // Created on first use, so it is available before the config is loaded.
            log = new ConsoleLogger(getLogger(), ConsoleLogger.componentLoggerOf(this),
                    () -> settings == null || settings.consoleColors());
        }
        return log;
    }

    /**
     * This is null until loadFiles has run during start-up.
     */
    public PluginConfig settings() {
        return settings;
    }

    public Messages messages() {
        return messages;
    }

    public TaskScheduler scheduler() {
        return scheduler;
    }

    public HubClient hub() {
        return hub;
    }

    /** The Hub address built into this plugin, or null if there is none. */
    public URI hubUrl() {
        // Resolved once when the plugin object is created, and it does not change on reload.
        return hubUrl;
    }

}
