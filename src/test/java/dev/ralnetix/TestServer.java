/*
 * Wraps one plugin instance on a test Server. The constructor passes the hub URL through the
 * process-wide ralnetix.hub property, loads RalneTix.jar and enables the plugin. Helpers join
 * players, run commands and call events, each on the server's sync scheduler, while every printed
 * line is collected in out. await polls that output, because replies come from other threads, and
 * close disables the plugin.
 */
package dev.ralnetix;

import static org.junit.jupiter.api.Assertions.fail;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;

/** Starts RalneTix from its paper-plugin.yml on the stand-in server, as the console program does. */
final class TestServer implements AutoCloseable {
	/**
	 * The test thread reads this list while the server appends to it, so it is copy-on-write.
	 */
	final List<String> out = new CopyOnWriteArrayList<>();
	final Server server;
	final RalneTixPlugin plugin;

	TestServer(Path dir, String hubUrl) throws Exception {
		if (hubUrl == null) {
			// The property is global to the JVM, so each instance sets or clears it to keep a
			// previous test's hub address out.
			System.clearProperty("ralnetix.hub");
		} else {
			System.setProperty("ralnetix.hub", hubUrl);
		}
		server = new Server(dir.resolve("plugins").toFile());
		server.setOutput(out::add);
		plugin = (RalneTixPlugin) server.loadPlugin(getClass().getClassLoader(), new File("RalneTix.jar"));
		sync(() -> server.enablePlugin(plugin));
	}

	File dataFolder() {
		return plugin.getDataFolder();
	}

	void sync(Runnable task) {
		server.getScheduler().callSync(task);
	}

	Player join(String name, boolean op) {
		// A one-element array carries the player out of the lambda, since a captured local must be
		// effectively final.
		Player[] player = new Player[1];
		sync(() -> {
			player[0] = server.join(name, op);
			server.getPluginManager().callEvent(new PlayerJoinEvent(player[0]));
		});
		return player[0];
	}

	void run(CommandSender sender, String command) {
		sync(() -> server.getCommands().execute(new CommandSourceStack(sender), command));
	}

	void call(Event event) {
		sync(() -> server.getPluginManager().callEvent(event));
	}

	/** Waits until a printed line contains the text and returns it. */
	String await(String text) {
		await(() -> out.stream().anyMatch(l -> l.contains(text)), text);
		// Returns the first matching line, which may be older than the one that ended the wait.
		return out.stream().filter(l -> l.contains(text)).findFirst().orElseThrow();
	}

	static void await(BooleanSupplier condition, String what) {
		// Checks every 20 ms for up to 8 seconds and fails the test with the given description on
		// timeout.
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) {
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	@Override
	public void close() {
		sync(() -> server.disablePlugin(plugin));
	}
}
