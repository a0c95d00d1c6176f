/*
 * Runs end-to-end checks of the plugin's hub jobs. Before each test, a HubServer loaded from
 * stubs/hub-data.json is started, and the plugin is booted against it through TestServer with
 * alice and bob linked. Tests drive the plugin by calling events and commands on the server's sync
 * scheduler, then wait for printed lines in s.out, because hub replies and name changes arrive on
 * other threads. Hits, deaths and task progress are queued until flush(), so tests join it before
 * awaiting the messages those events cause. Every test ends by disabling the plugin and stopping
 * the hub.
 */
package dev.ralnetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HubServer;

/** The Hub jobs, with RalneTix on the stand-in server talking to the Hub stand-in. */
class HubJobsTest {

	/**
	 * Turns Adventure components into plain strings, so display names, tab-list names, team
	 * prefixes and rendered chat lines can be compared with assertEquals.
	 */
	private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

	/**
	 * JUnit gives each test its own folder, which TestServer uses as the server root, so
	 * config.yml and hub-key.txt start fresh every time.
	 */
	@TempDir
	Path dir;
	HubServer hub;
	TestServer s;
	Player alice;
	Player bob;

	/**
	 * UpdatesTest shares this helper and passes a jar here, while this class passes null; port 0
	 * lets the system choose a free port, so callers build the hub URL from port().
	 */
	static HubServer hub(byte[] jar) throws Exception {
		JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/hub-data.json"))).getAsJsonObject();
		HubServer hub = new HubServer(data, jar);
		hub.start(0);
		return hub;
	}

	/**
	 * Joins and connects wait until registration is done. alice joins as a non-op and bob as an
	 * op. bob's link is checked through his tab-list name instead of a "Linked!" line.
	 */
	@BeforeEach
	void linkTwoPlayers() throws Exception {
		hub = hub(null);
		s = new TestServer(dir, "http://127.0.0.1:" + hub.port());
		TestServer.await(() -> s.plugin.hub().registered(), "registration");
		alice = s.join("alice", false);
		bob = s.join("bob", true);
		s.run(alice, "chaster connect WEAR-1111");
		s.await("alice <- [RalneTix] Linked! You are connected as wearer.");
		s.run(bob, "chaster connect HOLD-2222");
		s.await("bob <- [RalneTix] Chaster and RalneTix are for adults only.");
		// The tab-list name changes asynchronously after linking, so it is polled until it shows
		// the prefix and Chaster name.
		TestServer.await(() -> PLAIN.serialize(bob.playerListName()).equals("[KH] master_key"), "bob's tab-list name");
	}

	@AfterEach
	void stop() {
		s.close();
		hub.stop();
	}

	@Test
	void linkShowsIdentityAndAdminCommandsWork() {
		// Linking must show up in the status reply, the display name with the Minecraft name on
		// hover, the team prefix, and the rendered chat line.
		s.run(alice, "chaster status");
		s.await("alice <- [RalneTix] Chaster account: kitten_locked (Wearer)");
		s.await("alice <-   - Dying adds 15 minutes");
		assertEquals("kitten_locked", PLAIN.serialize(alice.displayName()));
		assertEquals("Minecraft name: alice", PLAIN.serialize((Component) alice.displayName().hoverEvent().value()));
		assertEquals("[W] ", PLAIN.serialize(s.server.getScoreboardManager().getMainScoreboard().getEntryTeam("alice").prefix()));
		// The plugin sets this event's renderer when it is called; rendering with bob as the
		// viewer gives the exact line bob would see.
		AsyncChatEvent chat = new AsyncChatEvent(alice, Component.text("hi"));
		s.server.getPluginManager().callEvent(chat);
		assertEquals("[W] <kitten_locked> hi", PLAIN.serialize(chat.renderer().render(alice, alice.displayName(), chat.message(), bob)));

		var console = s.server.getConsoleSender();
		// The suggestions are sorted so the check does not depend on the order they come back in.
		assertEquals(List.of("alice", "bob"), s.server.getCommands().suggest(new CommandSourceStack(console), "chaster admin info ").stream().sorted().toList());
		s.run(console, "chaster admin hub");
		s.await(", registered, 2 connected player(s).");
		// alice quits first, so info has to find an offline player, and "ALICE" in capitals shows
		// that the name lookup ignores case.
		s.sync(() -> s.server.quit(alice));
		s.run(console, "chaster admin info ALICE");
		s.await("CONSOLE <- [RalneTix] alice (" + alice.getUniqueId() + "): Chaster kitten_locked (Wearer)");
		s.run(console, "chaster admin info carol");
		s.await("carol has no Chaster link.");
		// Disconnecting must undo what linking set: bob's tab-list name goes back to "bob" and he
		// leaves every scoreboard team.
		s.run(console, "chaster admin disconnect bob");
		s.await("bob <- [RalneTix] Your Chaster links were removed.");
		TestServer.await(() -> PLAIN.serialize(bob.playerListName()).equals("bob"), "bob's default name");
		assertNull(s.server.getScoreboardManager().getMainScoreboard().getEntryTeam("bob"));
	}

	@Test
	void wrongCodesAndStopRemovesNamesAndSendsQueuedProgress() throws Exception {
		Player carol = s.join("carol", false);
		for (int i = 0; i < 3; i++) {
			s.run(carol, "chaster connect NOPE");
		}
		// Waiting for all three replies keeps the fourth attempt from overtaking them; the fourth
		// is refused even with a different code.
		TestServer.await(() -> s.out.stream().filter(l -> l.contains("carol <- [RalneTix] That code is not valid.")).count() == 3, "bad codes");
		s.run(carol, "chaster connect GONE-3333");
		s.await("carol <- [RalneTix] Too many wrong codes.");
		// This break is never flushed before close, so it only reaches the hub if disabling the
		// plugin sends queued progress.
		s.call(new BlockBreakEvent(new Block(alice.getWorld(), 1, 0, 0, new Material("STONE")), alice));
		// Closing must also put alice's display name back and remove the wearer team.
		s.close();
		assertEquals("alice", PLAIN.serialize(alice.displayName()));
		assertNull(s.server.getScoreboardManager().getMainScoreboard().getTeam("ralnetix_wearer"));
		// A second server on the same folder and hub acts as a restart; progress 1 read back from
		// the hub proves the break from before the stop was sent.
		s = new TestServer(dir, "http://127.0.0.1:" + hub.port());
		Player back = s.join("alice", false);
		TestServer.await(() -> s.plugin.hub().tasksOf(back.getUniqueId()).stream().anyMatch(t -> t.progress() == 1), "the block broken before the stop");
	}

	@Test
	void hitsAndDeathsAreToldAfterFlush() {
		// bob hits alice directly, and alice's arrow hits bob, which counts as alice hitting bob
		// while count-projectiles is on (its default).
		s.call(new EntityDamageByEntityEvent(bob, alice));
		s.call(new EntityDamageByEntityEvent(new Projectile(new EntityType("ARROW"), alice), bob));
		PlayerDeathEvent undone = new PlayerDeathEvent(alice);
		// HitListener ignores cancelled events, so this death must never be reported.
		undone.setCancelled(true);
		s.call(undone);
		s.call(new PlayerDeathEvent(alice));
		s.plugin.hub().flush().join();
		s.await("alice <- [RalneTix] master_key hit you: 5m added to your lock.");
		s.await("bob <- [RalneTix] kitten_locked hit you: 10m added to their lock.");
		s.await("bob <- [RalneTix] kitten_locked died: 15m added to their lock.");
		// Exactly one death line proves the cancelled death was dropped.
		assertEquals(1, s.out.stream().filter(l -> l.contains("kitten_locked died")).count());
	}

	@Test
	void tasksCountProgressAndTellCompletion() {
		World world = alice.getWorld();
		Block placed = new Block(world, 0, 0, 0, new Material("STONE"));
		// Breaking a block the player placed must not count, and neither must the creative-mode
		// break that follows.
		s.call(new BlockPlaceEvent(placed, alice));
		s.call(new BlockBreakEvent(placed, alice));
		s.sync(() -> alice.setGameMode(GameMode.CREATIVE));
		s.call(new BlockBreakEvent(new Block(world, 1, 0, 0, new Material("STONE")), alice));
		s.sync(() -> alice.setGameMode(GameMode.SURVIVAL));
		// Only this break counts, so the action bar shows 1/4, and the last assertion checks that
		// 2/4 never appears.
		s.call(new BlockBreakEvent(new Block(world, 2, 0, 0, new Material("STONE")), alice));
		s.await("alice <- [action bar] Mine 4 stone 1/4 (25%)");
		// Four kills finish the repeating "Kill 2 zombies" task twice. The second finish reports
		// that the reward limit is reached.
		for (int i = 0; i < 4; i++) {
			s.call(new EntityDeathEvent(new LivingEntity(java.util.UUID.randomUUID(), new EntityType("ZOMBIE"), world, alice)));
		}
		alice.setWorld(s.server.getWorld(World.Environment.NETHER));
		s.call(new PlayerChangedWorldEvent(alice));
		s.run(alice, "chaster tasks");
		// Kills show 0/2 because a repeating task shows the progress of its current round, and the
		// four kills finished two whole rounds.
		s.await("alice <- - Mine 4 stone: 1/4 (25%), reward 10m");
		s.await("alice <- - Kill 2 zombies: 0/2 (0%), reward 5m (repeats)");
		s.plugin.hub().flush().join();
		s.await("alice <- [RalneTix] Task done: Kill 2 zombies! 5m was added to your lock.");
		s.await("alice <- [RalneTix] Task done: Kill 2 zombies. The reward limit is reached");
		s.await("bob <- [RalneTix] kitten_locked finished the task Visit the Nether: 2m added.");
		// bob is told about the zombie task only once, though it was finished twice.
		assertEquals(1, s.out.stream().filter(l -> l.startsWith("bob <-") && l.contains("Kill 2 zombies")).count());
		assertFalse(s.out.stream().anyMatch(l -> l.contains("Mine 4 stone 2/4")));
	}

	@Test
	void settingsTurnTasksAndProjectilesOff() throws Exception {
		Path config = s.dataFolder().toPath().resolve("config.yml");
		// The replace targets the tasks section's enabled key through the blank line and the
		// updates section that follow it, so other enabled keys stay as they are.
		Files.writeString(config, Files.readString(config).replace("  enabled: true\n\nupdates", "  enabled: false\n\nupdates")
				.replace("count-projectiles: true", "count-projectiles: false"));
		s.run(s.server.getConsoleSender(), "chaster reload");
		s.await("RalneTix reloaded.");
		s.run(alice, "chaster tasks");
		s.await("alice <- [RalneTix] Tasks are turned off on this server.");
		s.call(new EntityDamageByEntityEvent(new Projectile(new EntityType("ARROW"), alice), bob));
		s.call(new BlockBreakEvent(new Block(alice.getWorld(), 2, 0, 0, new Material("STONE")), alice));
		s.plugin.hub().flush().join();
		// The status reply is a marker: once it is printed, any hit or action-bar line from before
		// would already be in the output.
		s.run(alice, "chaster status");
		s.await("alice <- [RalneTix] Chaster account");
		assertFalse(s.out.stream().anyMatch(l -> l.contains("hit you") || l.contains("action bar")));
	}
}
