/*
 * Builds one badge Component per role from the configured formats and applies it, with the Chaster
 * username, to each player's chat line, chat name, tab-list name, scoreboard team and, when
 * enabled, LuckPerms prefix. reload() must run first: it fills the volatile chatPrefixes map,
 * configures the teams and resolves the luckPerms hook, and only then re-applies every online
 * player through apply(). The apply() and clear() methods read that shared state, while the async
 * onChat handler only reads the immutable badge map. The renamed set records whose names this
 * service changed, so a reset only undoes its own renames and onQuit drops departing players from
 * it.
 */
package dev.ralnetix.prefix;

import dev.ralnetix.config.Messages;
import dev.ralnetix.config.PluginConfig;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Decorates linked players with their Chaster username and role badge.
 *
 * <p>Each surface is toggled in config and rendered as a MiniMessage {@link Component}:
 * <ul>
 *   <li><b>Display name</b> — the chat name (with an optional hover tooltip) and the tab-list
 *       name show the Chaster username, via {@code Player.displayName()} /
 *       {@code playerListName()}; the tab-list name is prefixed by the badge when tab-list mode
 *       is on.</li>
 *   <li><b>Chat</b> — an {@link AsyncChatEvent} renderer wrapper prepends the badge to chat.</li>
 *   <li><b>Tab list</b> — the badge is set as the prefix of per-role scoreboard teams
 *       ({@link TeamPrefixManager}) and, optionally, written to LuckPerms
 *       ({@link LuckPermsPrefixHook}).</li>
 * </ul>
 *
 * <p>The rendered badges are immutable and published through a volatile map, so the async chat
 * renderer can read them safely.
 */
public final class PrefixService implements Listener {

    /**
     * Queried on every call rather than cached, so apply() resolves the player once for the role
     * and applyDisplayName() resolves them again.
     */
    private final Function<UUID, Optional<ChasterIdentity>> identities;
    private final Supplier<PluginConfig> config;
    private final Supplier<Messages> messages;
    private final Logger logger;

    /**
     * Holds its own copy of which roles have badges, which is refreshed only by configure() during
     * reload().
     */
    private final TeamPrefixManager teams = new TeamPrefixManager();

    /** Role -&gt; rendered Chaster badge, read by the async chat renderer. */
    private volatile Map<UserRole, Component> chatPrefixes = Map.of();

    /** LuckPerms hook, present only when the mode is on AND the API is actually there. */
    private LuckPermsPrefixHook luckPerms;

    /** Online players whose chat name / tab-list name we have renamed (to undo later). */
    private final Set<UUID> renamed = ConcurrentHashMap.newKeySet();

    /**
     * @param identities resolves a player UUID to their Chaster identity
     * @param config     live config
     * @param messages   MiniMessage parser/factory
     * @param logger     reports a missing LuckPerms plugin or API when the mode is on
     */
    public PrefixService(Function<UUID, Optional<ChasterIdentity>> identities,
                         Supplier<PluginConfig> config,
                         Supplier<Messages> messages,
                         Logger logger) {
        this.identities = identities;
        this.config = config;
        this.messages = messages;
        this.logger = logger;
    }

    /**
     * Rebuild from config: re-render the badges, rebuild the scoreboard teams, (re)resolve the
     * LuckPerms hook, and re-apply every online player so prefixes reflect the new formats.
     */
    public void reload() {
        // Reads the prefix section once, so the badge loop, the team branch and the LuckPerms
        // branch all see the same config.
        final PluginConfig.Prefix prefix = config.get().prefix();

        final Map<UserRole, Component> rendered = new EnumMap<>(UserRole.class);
        for (UserRole role : UserRole.values()) {
            // A role with no format, or an empty one, gets Component.empty(), so every role has an
            // entry in the map.
            final String format = prefix.formats().getOrDefault(role, "");
            rendered.put(role, format.isEmpty()
                    ? Component.empty()
                    : messages.get().parse(format));
        }
        // The finished map is published in a single volatile write of an unmodifiable copy, so a
        // chat thread sees either the complete old map or the complete new one.
        chatPrefixes = Map.copyOf(rendered);

        // With tab-list mode off the teams are removed, and apply() then skips team assignment
        // altogether.
        if (prefix.tabList()) {
            teams.configure(rendered);
        } else {
            teams.unregisterAll();
        }

        // (Re)resolve the LuckPerms hook; drop it if the mode is off or the API is unavailable.
        luckPerms = null;
        if (prefix.luckPerms()) {
            if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
                try {
                    // If the API classes are absent, create() can fail with NoClassDefFoundError
                    // as well as IllegalStateException; both are caught and the hook stays null.
                    luckPerms = LuckPermsPrefixHook.create();
                    logger.info("LuckPerms prefix mode is on (priority "
                            + prefix.luckPermsPriority() + ").");
                } catch (IllegalStateException | NoClassDefFoundError e) {
                    logger.warning("prefix.luckperms.enabled is true, but the LuckPerms API is not available.");
                }
            } else {
                logger.warning("prefix.luckperms.enabled is true, but LuckPerms is not installed.");
            }
        }

        // Runs last so that every player is re-applied with the new badges, teams and hook already
        // in place.
        Bukkit.getOnlinePlayers().forEach(this::apply);
    }

    /**
     * Apply the prefixes for one player from their identity: join/leave their tab-list team,
     * update their display names and (optionally) write their LuckPerms prefix. Unlinked players
     * are taken out of every team, get their names reset and an empty LuckPerms prefix.
     */
    public void apply(Player player) {
        final PluginConfig.Prefix prefix = config.get().prefix();
        // A null role means the player is unlinked; assign() then takes them out of every team.
        final UserRole role = identities.apply(player.getUniqueId())
                .map(ChasterIdentity::role)
                .orElse(null);

        if (prefix.tabList()) {
            teams.assign(player, role);
        }

        applyDisplayName(player);

        if (luckPerms != null) {
            // An unlinked player, or a role with no LuckPerms prefix configured, still gets a
            // write, with an empty string.
            final String group = role == null
                    ? ""
                    : prefix.luckPermsPrefixes().getOrDefault(role, "");
            // The write is not awaited: a failure is only logged, and returning null lets the
            // resulting future complete normally.
            luckPerms.set(player.getUniqueId(), group, prefix.luckPermsPriority())
                    .exceptionally(error -> {
                        logger.warning("Could not set the LuckPerms prefix for "
                                + player.getName() + ": " + error.getMessage());
                        return null;
                    });
        }
    }

    /** Remove all of a player's prefixes. Safe when they are offline. */
    public void clear(UUID playerId, String playerName) {
        // Team entries are player names, so this works without the player being online.
        teams.remove(playerName);
        // getPlayer returns null for an offline player, so names are reset only when the player is
        // online.
        final Player online = Bukkit.getPlayer(playerId);
        if (online != null) {
            resetDisplayName(online);
        }
        if (luckPerms != null) {
            luckPerms.clear(playerId, config.get().prefix().luckPermsPriority());
        }
    }

    public void shutdown() {
        teams.unregisterAll();
        Bukkit.getOnlinePlayers().forEach(this::resetDisplayName);
    }

    /**
     * Set the player's chat name (with hover tooltip) and tab-list name to the rendered Chaster
     * username, or reset them to the server defaults when the feature is off / unlinked.
     *
     * <p>The chat name is the MiniMessage format {@code display-name.chat}. The tab-list name is
     * {@code display-name.tab-list}, with the role badge prepended when {@code prefix.tab-list}
     * is on.
     */
    private void applyDisplayName(Player player) {
        final PluginConfig.DisplayName display = config.get().displayName();
        final ChasterIdentity identity = identities.apply(player.getUniqueId()).orElse(null);
        // Any of these three cases falls back to a reset, which does nothing unless this service
        // had renamed the player.
        if (!display.enabled() || identity == null || identity.username() == null) {
            resetDisplayName(player);
            return;
        }

        final MiniMessage mm = MiniMessage.miniMessage();
        // Both formats, and the hover text, can use the chaster_username and minecraft_name
        // placeholders.
        final TagResolver ctx = TagResolver.resolver(
                Messages.text("chaster_username", identity.username()),
                Messages.text("minecraft_name", player.getName()));

        // Chat: the configured format, with an optional hover tooltip.
        Component chatName = mm.deserialize(display.chat(), ctx);
        // An empty hover format means no tooltip is attached at all.
        if (!display.hover().isEmpty()) {
            chatName = chatName.hoverEvent(HoverEvent.showText(mm.deserialize(display.hover(), ctx)));
        }
        player.displayName(chatName);

        // Tab list: the configured format, with the badge prepended when tab-list mode is on.
        Component tabName = mm.deserialize(display.tabList(), ctx);
        if (config.get().prefix().tabList()) {
            // The badge and the name become sibling children of an empty root, so the badge's
            // styling does not carry over into the name; a role without a badge adds nothing.
            tabName = Component.empty()
                    .append(chatPrefixes.getOrDefault(identity.role(), Component.empty()))
                    .append(tabName);
        }
        player.playerListName(tabName);

        // Recorded only after both names are set, so that a later reset knows there is something
        // to undo.
        renamed.add(player.getUniqueId());
    }

    private void resetDisplayName(Player player) {
        // remove() returns true only for tracked players, so names this service never set are left
        // alone; passing null restores the server's default names.
        if (renamed.remove(player.getUniqueId())) {
            player.displayName(null);
            player.playerListName(null);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Keeps the set limited to players who are online, without touching the departing player's
        // names.
        renamed.remove(event.getPlayer().getUniqueId());
    }

    /** The chat-prefix {@link Component} for a player — empty when unlinked or the role has no format. */
    public Component chatPrefix(UUID playerId) {
        // Uses whatever badge map is current; an unlinked player or an unknown role yields an
        // empty component.
        return identities.apply(playerId)
                .map(identity -> chatPrefixes.getOrDefault(identity.role(), Component.empty()))
                .orElse(Component.empty());
    }

    /**
     * Prepends the Chaster badge to the chat line by wrapping the event's renderer — the
     * sender's display name and the message body pass through untouched.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // The chat toggle is read from the live config on every message.
        if (!config.get().prefix().chat()) {
            return;
        }
        final Component prefix = chatPrefix(event.getPlayer().getUniqueId());
        // Roles whose format was empty are stored as Component.empty(), so this check skips
        // wrapping for them.
        if (prefix.equals(Component.empty())) {
            return;
        }
        final ChatRenderer original = event.renderer();
        // Wraps whichever renderer earlier handlers installed, so their formatting is kept inside
        // the badge wrapper.
        event.renderer(new PrefixedRenderer(prefix, original));
    }

    /** Delegates to the prior renderer, prepending the Chaster badge. Immutable. */
    record PrefixedRenderer(Component prefix, ChatRenderer delegate) implements ChatRenderer {
        @Override
        public Component render(Player source, Component sourceDisplayName, Component message, Audience viewer) {
            // An empty root makes the badge and the rendered line siblings, so the badge's style
            // does not spill onto the line.
            return Component.empty()
                    .append(prefix)
                    .append(delegate.render(source, sourceDisplayName, message, viewer));
        }
    }
}
