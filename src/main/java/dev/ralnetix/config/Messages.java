/*
 * Wraps a YAML messages file and turns its MiniMessage templates into Adventure components. get,
 * item, lines and send render through withPrefix, so those templates may use <prefix>, which is
 * itself parsed from the file's prefix key. A key can hold one string or a list of strings: send
 * and lines handle both, while get and raw treat the value as one string. Values passed through
 * text() are inserted unparsed, so tags inside them are not interpreted.
 */
package dev.ralnetix.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * All messages for the players, such as `messages.yml`. Everything is MiniMessage.
 */
public final class Messages {

	private final MiniMessage miniMessage = MiniMessage.miniMessage();
	private final YamlConfiguration yaml;

	private Messages(YamlConfiguration yaml) {
		this.yaml = yaml;
	}

	/**
	 * Loads the messages file, padded with the defaults from the jar: keys missing from the file fall back to the bundled values.
	 */
	public static Messages load(File file, InputStream defaults) {
		// Defaults are attached, not merged, so the file on disk is unchanged and getString falls
		// back to the bundled value for missing keys.
		YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
		if (defaults != null) {
			yaml.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
		}
		return new Messages(yaml);
	}

	/** Reads the messages from a YAML string. */
	public static Messages fromString(String yamlText) {
		YamlConfiguration yaml = new YamlConfiguration();
		try {
			// Parse errors are rethrown unchecked, so callers need not handle the checked
			// exception.
			yaml.loadFromString(yamlText);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return new Messages(yaml);
	}

	/** The raw MiniMessage template, or the key itself if it is missing. */
	public String raw(String key) {
		// A missing key renders as its own name, e.g. hub.failed, instead of failing.
		String value = this.yaml.getString(key);
		return value != null ? value : key;
	}

	/** A message with {@code <prefix>} and possible placeholders applied. */
	public Component get(String key, TagResolver... resolvers) {
		return this.miniMessage.deserialize(this.raw(key), this.withPrefix(resolvers));
	}

	/** Like {@link #get}, but for item names and lores: italics stay off, unless the template sets them. */
	public Component item(String key, TagResolver... resolvers) {
		return this.get(key, resolvers).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
	}

	/** A list of lines with the same rules applied as to {@link #item}. */
	public List<Component> lines(String key, TagResolver... resolvers) {
		// A non-list value becomes a one-line list, so single-string keys still render as one lore
		// line.
		List<String> raw = this.yaml.isList(key) ? this.yaml.getStringList(key) : List.of(this.raw(key));
		List<Component> out = new ArrayList<>(raw.size());
		for (String line : raw) {
			out.add(this.miniMessage.deserialize(line, this.withPrefix(resolvers)).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
		}
		return out;
	}

	/** Sends a message, or a list of messages; an empty message is skipped. */
	public void send(Audience audience, String key, TagResolver... resolvers) {
		// List messages send every line, even blank ones; the empty check below applies only to
		// single strings, so setting such a key to an empty string silences it.
		if (this.yaml.isList(key)) {
			for (String line : this.yaml.getStringList(key)) {
				audience.sendMessage(this.miniMessage.deserialize(line, this.withPrefix(resolvers)));
			}
			return;
		}
		String raw = this.raw(key);
		if (raw.isEmpty()) {
			return;
		}
		audience.sendMessage(this.get(key, resolvers));
	}

	/** Parses MiniMessage text directly, without a key or placeholders. */
	public Component parse(String miniMessageText) {
		return this.miniMessage.deserialize(miniMessageText);
	}

	public static TagResolver text(String name, String value) {
		// The value is inserted as literal text, and null becomes an empty string.
		return Placeholder.unparsed(name, value == null ? "" : value);
	}

	public static TagResolver component(String name, Component value) {
		return Placeholder.component(name, value);
	}

	private TagResolver withPrefix(TagResolver[] resolvers) {
		// The prefix is a parsed placeholder, so it may carry its own MiniMessage formatting; a
		// missing prefix key yields an empty string.
		String prefix = this.yaml.getString("prefix");
		return TagResolver.resolver(
				TagResolver.resolver(resolvers),
				Placeholder.parsed("prefix", prefix != null ? prefix : ""));
	}

}
