/* Paper server stand-in (not the real Bukkit API): a configuration read from and saved to a file. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

/**
 * Reads a file or reader as whole UTF-8 text into loadFromString and writes saveToString back,
 * creating parent folders first. Its Options hold only the comment flag, while Bukkit's options
 * also hold copyDefaults, the header and the path separator.
 */
public abstract class FileConfiguration extends ConfigurationSection {
    public final class Options {
        private boolean parseComments = true;

        public Options parseComments(boolean value) {
            parseComments = value;
            return this;
        }

        public boolean parseComments() {
            return parseComments;
        }
    }

    private final Options options = new Options();

    public Options options() {
        return options;
    }

    /** Values missing from this configuration are read from the defaults by get(path). */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) > 0; ) {
            text.append(buffer, 0, n);
        }
        loadFromString(text.toString());
    }

    public void save(File file) throws IOException {
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public abstract String saveToString();
}
