/*
 * Builds the Brigadier tree for /chaster on Paper and sends each leaf to a private handler that
 * reads hub state through the plugin and replies with keyed messages. Player subcommands go
 * through player(), which runs the action only when the executor is a Player. Admin subcommands
 * take a player name and resolve it with findConnected. Hub calls that return futures (connect,
 * disconnect) deliver their replies when the future completes, through withOnlinePlayer or
 * scheduler().runGlobal. All reply text comes from Messages keys, so wording lives in the messages
 * file.
 */
package dev.ralnetix.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.ralnetix.RalneTixPlugin;
import dev.ralnetix.config.Durations;
import dev.ralnetix.config.Messages;
import dev.ralnetix.hub.HubClient;
import dev.ralnetix.prefix.ChasterIdentity;
import dev.ralnetix.tasks.TaskListener;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Registers the /chaster command and its subcommands. */
public final class ChasterCommand {

	/**
	 * Permission for the player subcommands connect, disconnect, status and tasks; it is checked
	 * in requires(), so a source without it cannot run or be suggested those nodes.
	 */
	public static final String PERM_LINK = "ralnetix.link";
	/**
	 * Permission for reload and the admin branch; the single requires() on the admin literal
	 * guards hub, info and disconnect beneath it.
	 */
	public static final String PERM_ADMIN = "ralnetix.admin";

	private final RalneTixPlugin plugin;

	public ChasterCommand(RalneTixPlugin plugin) {
		this.plugin = plugin;
	}

	@SuppressWarnings("UnstableApiUsage")
	public LiteralCommandNode<CommandSourceStack> build() {
		// The bare root shows help to anyone. Each literal below carries its own requires() check,
		// so permissions are evaluated per subcommand and not on the root.
		LiteralArgumentBuilder<CommandSourceStack> root =
				Commands.literal("chaster")
						.executes(ctx -> {
							this.messages().send(ctx.getSource().getSender(), "command.help");
							return Command.SINGLE_SUCCESS;
						})
						.then(Commands.literal("connect")
								.requires(src -> src.getSender().hasPermission(PERM_LINK))
								.then(Commands.argument("code", StringArgumentType.word())
										.executes(ctx -> this.player(ctx, p -> this.connect(p,
												StringArgumentType.getString(ctx, "code"))))))
						.then(Commands.literal("disconnect")
								.requires(src -> src.getSender().hasPermission(PERM_LINK))
								.executes(ctx -> this.player(ctx, this::disconnect)))
						.then(Commands.literal("status")
								.requires(src -> src.getSender().hasPermission(PERM_LINK))
								.executes(ctx -> this.player(ctx, this::status)))
						.then(Commands.literal("tasks")
								.requires(src -> src.getSender().hasPermission(PERM_LINK))
								.executes(ctx -> this.player(ctx, this::tasks)))
						.then(Commands.literal("reload")
								.requires(src -> src.getSender().hasPermission(PERM_ADMIN))
								.executes(ctx -> {
									this.reload(ctx.getSource().getSender());
									return Command.SINGLE_SUCCESS;
								}))
						.then(Commands.literal("admin")
								.requires(src -> src.getSender().hasPermission(PERM_ADMIN))
								.then(Commands.literal("hub")
										.executes(ctx -> {
											this.adminHub(ctx.getSource().getSender());
											return Command.SINGLE_SUCCESS;
										}))
								.then(Commands.literal("info")
										.then(Commands.argument("player", StringArgumentType.word())
												.suggests((ctx, builder) -> {
													// Suggests every distinct player name that has a hub
													// connection, online or not; the typed name is still
													// matched separately by findConnected when the
													// command runs.
													this.connectedNames().forEach(builder::suggest);
													return builder.buildFuture();
												})
												.executes(ctx -> {
													this.adminInfo(ctx.getSource().getSender(),
															StringArgumentType.getString(ctx, "player"));
													return Command.SINGLE_SUCCESS;
												})))
								.then(Commands.literal("disconnect")
										.then(Commands.argument("player", StringArgumentType.word())
												.suggests((ctx, builder) -> {
													this.connectedNames().forEach(builder::suggest);
													return builder.buildFuture();
												})
												.executes(ctx -> {
													this.adminDisconnect(ctx.getSource().getSender(),
															StringArgumentType.getString(ctx, "player"));
													return Command.SINGLE_SUCCESS;
												}))));

		return root.build();
	}

	// ---- Player commands ----

	private int player(CommandContext<CommandSourceStack> ctx, Consumer<Player> action) {
		// Checks the executor, not the sender, so /execute as <player> runs the action for that
		// player, while a console or command block gets the players-only message and a result of
		// 0.
		CommandSender sender = ctx.getSource().getSender();
		if (ctx.getSource().getExecutor() instanceof Player player) {
			action.accept(player);
			return Command.SINGLE_SUCCESS;
		}
		this.messages().send(sender, "command.players-only");
		return 0;
	}

	/**
	 * Sends hub.working at once, then replies when the hub's future completes, routed through
	 * withOnlinePlayer by UUID instead of the captured Player object. On OK it shows the lock role
	 * from the result plus the adults-only notice; a result value without a case sends nothing.
	 */
	private void connect(Player player, String code) {
		HubClient hub = this.plugin.hub();
		if (!hub.active()) {
			this.messages().send(player, "hub.not-enabled");
			return;
		}
		this.messages().send(player, "hub.working");
		hub.connect(player.getUniqueId(), player.getName(), code).thenAccept(result ->
				this.plugin.withOnlinePlayer(player.getUniqueId(), p -> {
					switch (result.result()) {
						case OK -> {
							this.messages().send(p, "hub.connected",
									Messages.text("role", this.lockRole(result.role())));
							this.messages().send(p, "hub.adults-only");
						}
						case BAD_CODE -> this.messages().send(p, "hub.bad-code");
						case TOO_MANY_TRIES -> this.messages().send(p, "hub.too-many-tries");
						case SESSION_GONE -> this.messages().send(p, "hub.session-gone");
						case NOT_CONFIGURED -> this.messages().send(p, "hub.not-enabled");
						case FAILED -> this.messages().send(p, "hub.failed");
						default -> {
						}
					}
				}));
	}

	/**
	 * The future yields a count: negative means the hub call failed and zero means nothing was
	 * connected. Any positive value counts as success, e.g. removed = 2 sends hub.disconnected.
	 */
	private void disconnect(Player player) {
		HubClient hub = this.plugin.hub();
		if (!hub.active()) {
			this.messages().send(player, "hub.not-enabled");
			return;
		}
		hub.disconnect(player.getUniqueId()).thenAccept(removed -> this.plugin.withOnlinePlayer(player.getUniqueId(),
				p -> this.messages().send(p, removed < 0 ? "hub.failed"
						: removed == 0 ? "hub.not-connected" : "hub.disconnected")));
	}

	/**
	 * Reads connections and identity directly from the hub client without waiting on a future. The
	 * account line is sent only when an identity is present; then each connection prints its lock
	 * role followed by one line per rule.
	 */
	private void status(Player player) {
		HubClient hub = this.plugin.hub();
		if (!hub.active()) {
			this.messages().send(player, "status.hub-down");
			return;
		}
		List<HubClient.Connection> connections = hub.connectionsOf(player.getUniqueId());
		if (connections.isEmpty()) {
			this.messages().send(player, "status.none");
			return;
		}
		hub.identity(player.getUniqueId()).ifPresent(identity ->
				this.messages().send(player, "status.account",
						Messages.text("chaster_username", identity.username()),
						Messages.text("role", this.plugin.roleName(identity.role()))));
		for (HubClient.Connection c : connections) {
			this.messages().send(player, "status.lock",
					Messages.text("lock_role", this.lockRole(c.role())));
			for (String rule : c.rules()) {
				this.messages().send(player, "status.rule", Messages.text("rule", rule));
			}
		}
	}

	/**
	 * Gated by the tasks setting rather than by hub activity. Finished tasks print a short done
	 * line. Others show progress/goal formatted by TaskListener.amount, a percent, the reward as a
	 * duration, and a repeat marker that is an empty component for non-repeating tasks.
	 */
	private void tasks(Player player) {
		if (!this.plugin.settings().tasks().enabled()) {
			this.messages().send(player, "tasks.disabled");
			return;
		}
		List<HubClient.TaskProgress> tasks = this.plugin.hub().tasksOf(player.getUniqueId());
		if (tasks.isEmpty()) {
			this.messages().send(player, "tasks.none");
			return;
		}
		this.messages().send(player, "tasks.header", Messages.text("count", String.valueOf(tasks.size())));
		for (HubClient.TaskProgress p : tasks) {
			HubClient.Task task = p.task();
			if (p.finished()) {
				this.messages().send(player, "tasks.line-done", Messages.text("task", task.name()));
				continue;
			}
			this.messages().send(player, "tasks.line",
					Messages.text("task", task.name()),
					Messages.text("progress", TaskListener.amount(task, p.progress()) + "/"
							+ TaskListener.amount(task, task.goal())),
					Messages.text("percent", String.valueOf(TaskListener.percent(p))),
					Messages.text("reward", Durations.format(task.reward())),
					Messages.component("repeat", task.repeat()
							? this.messages().get("tasks.repeats") : Component.empty()));
		}
	}

	/**
	 * Any exception from plugin.reload is logged with its stack trace and reported to the sender;
	 * String.valueOf turns a null exception message into the word null for the placeholder.
	 */
	private void reload(CommandSender sender) {
		try {
			this.plugin.reload();
			this.messages().send(sender, "admin.reloaded");
		} catch (Exception e) {
			this.plugin.log().log(Level.SEVERE, "Reload failed", e);
			this.messages().send(sender, "admin.reload-failed", Messages.text("error", String.valueOf(e.getMessage())));
		}
	}

	// ---- Admin commands (ralnetix.admin) ----

	private List<String> connectedNames() {
		// distinct() is needed because one player can hold several connections, each with its own
		// lockId; the resulting list feeds tab completion for the admin arguments.
		return this.plugin.hub().connections().stream()
				.map(HubClient.Connection::playerName).distinct().toList();
	}

	/**
	 * An exact online name wins only if that player actually has a connection. Otherwise it falls
	 * back to a case-insensitive match over stored connection names and takes the first hit, so
	 * offline players can still be found. Connections with a null name are skipped.
	 */
	private Optional<UUID> findConnected(String name) {
		Player online = Bukkit.getPlayerExact(name);
		if (online != null && !this.plugin.hub().connectionsOf(online.getUniqueId()).isEmpty()) {
			return Optional.of(online.getUniqueId());
		}
		return this.plugin.hub().connections().stream()
				.filter(c -> c.playerName() != null && c.playerName().equalsIgnoreCase(name))
				.map(HubClient.Connection::player).findFirst();
	}

	/**
	 * findConnected only returns a UUID taken from a connection, and getFirst() relies on
	 * connectionsOf for that UUID being non-empty. The shown name comes from the first connection,
	 * and missing identity fields print ?.
	 */
	private void adminInfo(CommandSender sender, String name) {
		Optional<UUID> found = this.findConnected(name);
		if (found.isEmpty()) {
			this.messages().send(sender, "admin.unknown-player", Messages.text("player", name));
			return;
		}
		UUID id = found.get();
		List<HubClient.Connection> connections = this.plugin.hub().connectionsOf(id);
		Optional<ChasterIdentity> identity = this.plugin.hub().identity(id);
		this.messages().send(sender, "admin.info",
				Messages.text("player", connections.getFirst().playerName()),
				Messages.text("uuid", id.toString()),
				Messages.text("chaster_username", identity.map(ChasterIdentity::username).orElse("?")),
				Messages.text("role", identity.map(i -> this.plugin.roleName(i.role())).orElse("?")));
		for (HubClient.Connection c : connections) {
			this.messages().send(sender, "admin.info-lock",
					Messages.text("lock_role", this.lockRole(c.role())),
					Messages.text("lock_id", c.lockId() == null ? "?" : c.lockId()));
		}
	}

	/**
	 * The reply goes to a CommandSender that may be the console, so it runs inside
	 * scheduler().runGlobal. A count of zero still reports success here, unlike the player path,
	 * and the target player is told through withOnlinePlayer.
	 */
	private void adminDisconnect(CommandSender sender, String name) {
		Optional<UUID> found = this.findConnected(name);
		if (found.isEmpty()) {
			this.messages().send(sender, "admin.unknown-player", Messages.text("player", name));
			return;
		}
		this.plugin.hub().disconnect(found.get()).thenAccept(removed -> this.plugin.scheduler().runGlobal(() -> {
			if (removed < 0) {
				this.messages().send(sender, "hub.failed");
				return;
			}
			this.messages().send(sender, "admin.disconnected", Messages.text("player", name));
			this.plugin.withOnlinePlayer(found.get(), p -> this.messages().send(p, "hub.disconnected"));
		}));
	}

	/**
	 * The count is of distinct player UUIDs, not of connections; a null hub URL prints not set.
	 */
	private void adminHub(CommandSender sender) {
		URI url = this.plugin.hubUrl();
		this.messages().send(sender, "admin.hub",
				Messages.text("url", url == null ? "not set" : url.toString()),
				Messages.text("key", this.plugin.hub().registered() ? "registered" : "not registered yet"),
				Messages.text("count", String.valueOf(
						this.plugin.hub().connections().stream().map(HubClient.Connection::player).distinct().count())));
	}

	// ---- Helpers ----

	private String lockRole(String role) {
		// Any role other than exactly keyholder, including null, maps to the wearer label; raw()
		// returns the key itself if the messages file lacks it.
		return this.messages().raw("hub.role." + ("keyholder".equals(role) ? "keyholder" : "wearer"));
	}

	private Messages messages() {
		return this.plugin.messages();
	}
}
