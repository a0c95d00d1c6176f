/*
 * Merges keys from the bundled default YAML into an existing user config without overwriting
 * anything already set. Both documents are loaded with comment parsing, so inserted keys carry the
 * default's block and inline comments. The file is rewritten only when at least one leaf key was
 * added, and a .bak copy is written before that. Sections listed in OWNER_SECTIONS that already
 * exist in the file are skipped as a whole.
 */
package dev.ralnetix.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps an existing config file up to date: keys that are present in the bundled defaults but missing from the file are inserted.
 *
 * <p>
 * Keys below a section listed in {@link #OWNER_SECTIONS} are never merged when that section already exists in the file.
 * </p>
 */
public final class ConfigUpdater {

	/** Sections whose keys are left alone once the section exists in the user file. */
	private static final Set<String> OWNER_SECTIONS = Set.of();

	private ConfigUpdater() {
	}

	/**
	 * Inserts keys that are present in the jar version but missing from the user file. Comments are taken from there and written together with the value.
	 * If something has been inserted, a backup of the original file lies next to it: <code>config.yml.bak</code>.
	 *
	 * @param file     the user file
	 * @param bundled  the config from the jar
	 * @return dotted paths of the inserted keys, empty if nothing was missing
	 */
	public static List<String> addMissing(File file, InputStream bundled) throws IOException, InvalidConfigurationException {
		// Returns an empty list without touching disk when no defaults stream is given or the
		// target is not a regular file.
		if (bundled == null || !file.isFile()) {
			return List.of();
		}

		YamlConfiguration defaults = new YamlConfiguration();
		defaults.options().parseComments(true);
		try (InputStreamReader reader = new InputStreamReader(bundled, StandardCharsets.UTF_8)) {
			defaults.load(reader);
		}

		YamlConfiguration current = new YamlConfiguration();
		current.options().parseComments(true);
		current.load(file);

		// Only owned sections already present in the user file block merging; an owned section
		// missing from the file is filled from the defaults like any other.
		Set<String> ownedPresent = new HashSet<>();
		for (String section : OWNER_SECTIONS) {
			if (current.isConfigurationSection(section)) {
				ownedPresent.add(section);
			}
		}

		List<String> added = new ArrayList<>();
		for (String path : defaults.getKeys(true)) {
			// contains(path, true) ignores defaults attached to the configuration, so only keys
			// really written in the file count as present.
			if (current.contains(path, true) || insideOwnedSection(ownedPresent, path)) {
				continue;
			}
			Object value = defaults.get(path);
			if (value instanceof ConfigurationSection) {
				// Sections are created so their comments can be attached, but do not count as added keys
				current.createSection(path);
			} else {
				current.set(path, value);
				added.add(path);
			}
			current.setComments(path, defaults.getComments(path));
			current.setInlineComments(path, defaults.getInlineComments(path));
		}

		if (added.isEmpty()) {
			return List.of();
		}

		// The backup sits beside the file with .bak appended and is replaced on each merge. It is
		// copied before save, so it holds the pre-merge content.
		File backup = new File(file.getParentFile(), file.getName() + ".bak");
		Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
		current.save(file);
		return List.copyOf(added);
	}

	/**
	 * Matches on section plus a dot, so a sibling key such as tasksX is not treated as inside
	 * tasks, and the section's own path does not match.
	 */
	private static boolean insideOwnedSection(Set<String> ownedPresent, String path) {
		for (String section : ownedPresent) {
			if (path.startsWith(section + ".")) {
				return true;
			}
		}
		return false;
	}
}
