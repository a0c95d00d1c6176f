/*
 * Reads the Bukkit config into immutable records and applies a default for each value that is
 * missing. load first warns about obsolete top-level sections, then reads the prefix,
 * display-name, hub, hits, tasks and updates sections. section() substitutes an empty section for
 * any that is absent, so each getter falls back to its default. The role-keyed maps get an entry
 * for every UserRole and are copied immutably.
 */
package dev.ralnetix.config;

import dev.ralnetix.prefix.UserRole;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed view of `config.yml`. The hub address plays no part in here anymore: it is built into the plugin.
 */
public record PluginConfig(PluginConfig.Hub hub, PluginConfig.Prefix prefix, PluginConfig.DisplayName displayName, boolean consoleColors,
		PluginConfig.Hits hits, PluginConfig.Tasks tasks, PluginConfig.Updates updates) {

	public record Hub(String serverName, String serverAddress) {
	}

	public record Updates(boolean autoDownload) {
	}

	public record Tasks(boolean enabled) {
	}

	public record Hits(boolean countProjectiles) {
	}

	public record DisplayName(boolean enabled, String chat, String tabList, String hover) {
	}

	public record Prefix(boolean chat, boolean tabList,
			Map<UserRole, String> formats, boolean luckPerms, int luckPermsPriority, Map<UserRole, String> luckPermsPrefixes) {
	}

	/** Leftovers from RalneTix 1 that are no longer used; a warning is logged for each one still present. */
	private static final List<String> OBSOLETE = List.of("oauth", "api", "extension", "hit-penalties", "death-penalty", "panel");

	public static PluginConfig load(FileConfiguration file, Logger logger) {
		// These are only warnings; obsolete sections stay in the file and are otherwise ignored.
		for (String old : OBSOLETE) {
			if (file.contains(old)) {
				logger.warning("config.yml: the '" + old + "' section is no longer used (RalneTix 2 works through a RalneTix Hub). You can delete it.");
			}
		}

		ConfigurationSection p = section(file, "prefix");
		Map<UserRole, String> formats = new EnumMap<>(UserRole.class);
		Map<UserRole, String> lpPrefixes = new EnumMap<>(UserRole.class);
		// Every role gets an entry, an empty string when unset, so lookups by role find a value
		// and Map.copyOf, which rejects null values, succeeds.
		for (UserRole role : UserRole.values()) {
			formats.put(role, p.getString("formats." + role.key(), ""));
			lpPrefixes.put(role, p.getString("luckperms.prefixes." + role.key(), ""));
		}
		Prefix prefix = new Prefix(p.getBoolean("chat", true), p.getBoolean("tab-list", true),
				Map.copyOf(formats),
				p.getBoolean("luckperms.enabled", false),
				p.getInt("luckperms.priority", 100),
				Map.copyOf(lpPrefixes));

		// Missing display-name keys fall back to templates built on the <chaster_username> and
		// <minecraft_name> placeholders.
		ConfigurationSection d = section(file, "display-name");
		DisplayName displayName = new DisplayName(d.getBoolean("enabled", true),
				d.getString("chat", "<chaster_username>"),
				d.getString("tab-list", "<chaster_username>"),
				d.getString("hover", "<gray>Minecraft name: <white><minecraft_name>"));

		return new PluginConfig(hub(section(file, "hub"), logger), prefix, displayName,
				file.getBoolean("console-colors", true),
				new Hits(section(file, "hits").getBoolean("count-projectiles", true)),
				new Tasks(section(file, "tasks").getBoolean("enabled", true)),
				new Updates(section(file, "updates").getBoolean("auto-download", true)));
	}

	/**
	 * A non-blank url key only triggers an info log. Server name and address are trimmed, and
	 * missing ones become empty strings rather than null.
	 */
	private static Hub hub(ConfigurationSection h, Logger logger) {
		// The hub URL is built into the plugin; a leftover hub.url setting is only reported.
		if (!h.getString("url", "").isBlank()) {
			logger.info("hub.url in config.yml is no longer used: the hub's address is built into RalneTix. You can delete it.");
		}
		return new Hub(h.getString("server-name", "").trim(), h.getString("server-address", "").trim());
	}

	/**
	 * A missing section is created only on the loaded configuration in memory, so the typed
	 * getters can apply their defaults; nothing is saved here.
	 */
	private static ConfigurationSection section(FileConfiguration file, String name) {
		ConfigurationSection section = file.getConfigurationSection(name);
		return section != null ? section : file.createSection(name);
	}

	/**
	 * Trims whitespace and then removes at most one trailing slash, e.g. "a/b/ " becomes "a/b" and
	 * "a//" becomes "a/".
	 */
	private static String stripSlash(String url) {
		String trimmed = url.trim();
		return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
	}
}
