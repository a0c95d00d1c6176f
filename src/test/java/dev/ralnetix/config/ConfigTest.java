/*
 * Tests the config helpers. It covers duration text, merging missing keys from the bundled config
 * with a backup, reading PluginConfig with defaults and warnings about leftover keys, and
 * ConsoleLogger switching output on its color flag. Log records are captured by a handler on a
 * private logger.
 */
package dev.ralnetix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralnetix.prefix.UserRole;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

	final List<LogRecord> records = new CopyOnWriteArrayList<>();

	/**
	 * An anonymous logger with parent handlers off keeps records out of the console and collects
	 * them in records.
	 */
	Logger logger() {
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		return logger;
	}

	@Test
	void durationsReadLargestUnitFirst() {
		assertEquals("0s", Durations.format(0));
		assertEquals("59s", Durations.format(59));
		assertEquals("1h 2m 5s", Durations.format(3725));
		// 86460 is 86400 + 60, which gives 1 day and 1 minute; the zero hours and seconds are left
		// out.
		assertEquals("1d 1m", Durations.format(86_460));
	}

	@Test
	void configUpdaterAddsOnlyMissingKeysWithComments(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("config.yml");
		// The user's file has a.b set to 5 with an inline comment. Only the bundled a.c and d.e
		// are missing, so they are added with their comments, and the user's line stays unchanged.
		Files.writeString(file, "# mine\na:\n  b: 5 # kept\n");
		String bundled = "a:\n  b: 1\n  # new one\n  c: 2 # inline\n# section\nd:\n  e: x\n";
		List<String> added = ConfigUpdater.addMissing(file.toFile(), new ByteArrayInputStream(bundled.getBytes(StandardCharsets.UTF_8)));
		assertEquals(List.of("a.c", "d.e"), added);
		assertEquals("# mine\na:\n  b: 5 # kept\n  # new one\n  c: 2 # inline\n# section\nd:\n  e: x\n", Files.readString(file));
		assertEquals("# mine\na:\n  b: 5 # kept\n", Files.readString(dir.resolve("config.yml.bak")));
		// A second merge finds nothing missing, and a missing target file yields an empty list.
		assertEquals(List.of(), ConfigUpdater.addMissing(file.toFile(), new ByteArrayInputStream(bundled.getBytes(StandardCharsets.UTF_8))));
		assertEquals(List.of(), ConfigUpdater.addMissing(dir.resolve("absent.yml").toFile(), new ByteArrayInputStream(new byte[0])));
	}

	@Test
	void pluginConfigFallsBackToDefaultsAndWarnsAboutLeftovers() throws Exception {
		YamlConfiguration file = new YamlConfiguration();
		// Leftover oauth and hub.url keys cause the two warnings. server-name is trimmed, roles
		// without a format get an empty one, and every unset key takes its default.
		file.loadFromString("oauth:\n  id: x\nhub:\n  url: https://old\n  server-name: ' Lobby '\nprefix:\n  formats:\n    switch: '<aqua>S'\n");
		PluginConfig config = PluginConfig.load(file, logger());
		assertEquals("Lobby", config.hub().serverName());
		assertEquals("<aqua>S", config.prefix().formats().get(UserRole.SWITCH));
		assertEquals("", config.prefix().formats().get(UserRole.WEARER));
		assertEquals(100, config.prefix().luckPermsPriority());
		assertTrue(config.prefix().chat() && config.hits().countProjectiles() && config.tasks().enabled() && config.updates().autoDownload());
		assertEquals("<chaster_username>", config.displayName().chat());
		assertEquals(2, records.size());
		assertEquals(Level.WARNING, records.get(0).getLevel());
		assertTrue(records.get(1).getMessage().startsWith("hub.url in config.yml is no longer used"));
	}

	@Test
	void consoleLoggerUsesColorsOnlyWhileEnabled() {
		// The flag is read through the supplier on each call. While it is false, "plain" reaches
		// this logger and "dropped" is not recorded; once it is true, the warning goes somewhere
		// else.
		boolean[] colors = {false};
		ConsoleLogger log = new ConsoleLogger(logger(), ComponentLogger.logger("test"), () -> colors[0]);
		log.info("plain");
		log.fine("dropped");
		colors[0] = true;
		log.warning("colored");
		assertEquals(List.of("plain"), records.stream().map(LogRecord::getMessage).toList());
	}
}
