/*
 * Starts the plugin with no hub address and checks first-run files, the saved hub key, basic
 * command replies, and how reload merges an older config.yml.
 */
package dev.ralnetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RalneTixPluginTest {

	@TempDir
	Path dir;

	@Test
	void startWritesFilesAndKeyAndAnswersCommands() throws Exception {
		// A null hubUrl clears the ralnetix.hub property, so the plugin starts without a hub
		// address from it.
		try (TestServer s = new TestServer(dir, null)) {
			assertTrue(s.plugin.isEnabled());
			assertTrue(new File(s.dataFolder(), "config.yml").isFile());
			assertTrue(new File(s.dataFolder(), "messages.yml").isFile());
			// The key is read from the fourth line of hub-key.txt and must be "clh_" followed by
			// 43 characters from the URL-safe Base64 alphabet.
			String key = Files.readAllLines(s.dataFolder().toPath().resolve("hub-key.txt")).get(3);
			assertTrue(key.matches("clh_[A-Za-z0-9_-]{43}"), key);

			Player alice = s.join("alice", false);
			s.run(alice, "chaster");
			s.await("alice <- /chaster connect <code>");
			s.run(s.server.getConsoleSender(), "chaster status");
			s.await("CONSOLE <- [RalneTix] Only players can use this command.");
			// alice joined as a non-op, so reload must print nothing.
			s.run(alice, "chaster reload");
			assertFalse(s.out.stream().anyMatch(l -> l.contains("reloaded")), "reload needs ralnetix.admin");
		}
		// A second start on the same folder must keep the saved key file exactly as it was.
		try (TestServer again = new TestServer(dir, null)) {
			assertEquals(Files.readString(dir.resolve("plugins/RalneTix/hub-key.txt")),
					Files.readString(again.dataFolder().toPath().resolve("hub-key.txt")));
		}
	}

	@Test
	void reloadMergesNewSettingsAndKeepsBackup() throws Exception {
		try (TestServer s = new TestServer(dir, null)) {
			Path config = s.dataFolder().toPath().resolve("config.yml");
			// Removing the tasks section and flipping count-projectiles makes an older-looking
			// file. Reload must add the section back with its comment, keep the user's false, and
			// save the old text as config.yml.bak.
			String old = Files.readString(config).replace("  count-projectiles: true", "  count-projectiles: false")
					.replace("tasks:\n  # Count mining, kills, world changes and play time towards Chaster tasks.\n  enabled: true\n", "");
			Files.writeString(config, old);
			s.run(s.server.getConsoleSender(), "chaster reload");
			s.await("RalneTix reloaded.");
			String merged = Files.readString(config);
			assertTrue(merged.contains("tasks:\n  # Count mining, kills, world changes and play time"), merged);
			assertTrue(merged.contains("count-projectiles: false"), merged);
			assertEquals(old, Files.readString(config.resolveSibling("config.yml.bak")));
			assertTrue(s.plugin.settings().tasks().enabled());
			assertFalse(s.plugin.settings().hits().countProjectiles());
		}
	}
}
