/*
 * A java.util.logging Logger placed in front of the plugin's plain logger. When a ComponentLogger
 * exists and the enabled supplier returns true, it reprints records as colored Adventure
 * components behind a bracketed name tag. The supplier is asked on every record, so the switch can
 * change at runtime. Records below INFO are dropped before either path.
 */
package dev.ralnetix.config;

import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.plugin.Plugin;

/**
 * Logger that writes colored console output through an Adventure {@link ComponentLogger} when one is available and colors are enabled, and otherwise
 * falls back to the plain logger.
 *
 * <p>
 * The log level is always INFO.
 * </p>
 */
public final class ConsoleLogger extends Logger {

	public static final TextColor TAG = TextColor.color(0xFF8C00);
	public static final TextColor INFO = NamedTextColor.LIGHT_PURPLE;
	public static final TextColor WARNING = NamedTextColor.YELLOW;
	public static final TextColor ERROR = NamedTextColor.RED;

	/** Used to format the record's message text with its parameters. */
	private static final SimpleFormatter FORMATTER = new SimpleFormatter();

	private final Logger plain;
	private final ComponentLogger colored;
	private final Component tag;
	private final BooleanSupplier enabled;

	public ConsoleLogger(Logger plain, ComponentLogger colored, BooleanSupplier enabled) {
		// The resource bundle name is null. The level set to INFO below makes isLoggable reject
		// FINE and lower.
		super(plain.getName(), null);
		this.plain = plain;
		this.colored = colored;
		this.enabled = enabled;
		this.tag = Component.text("[" + plain.getName() + "] ", TAG);
		this.setLevel(Level.INFO);
	}

	@Override
	public void log(LogRecord record) {
		if (!this.isLoggable(record.getLevel())) {
			return;
		}

		// With colors off, the record is forwarded untouched, so the plain logger's own handlers
		// and formatting apply.
		if (this.colored == null || !this.enabled.getAsBoolean()) {
			this.plain.log(record);
			return;
		}

		// The message is colored by level and logged as a component; the exception, if any, is passed along.
		int level = record.getLevel().intValue();
		// Thresholds follow the standard level values: SEVERE (1000) and above becomes red error,
		// WARNING (900) up to SEVERE becomes yellow warn, and anything else that passed the INFO
		// filter becomes purple info. formatMessage fills in the record's parameters.
		Component line = this.tag.append(Component.text(FORMATTER.formatMessage(record),
				level >= Level.SEVERE.intValue() ? ERROR : level >= Level.WARNING.intValue() ? WARNING : INFO));
		Throwable thrown = record.getThrown();
		if (level >= Level.SEVERE.intValue()) {
			this.colored.error(line, thrown);
		} else if (level >= Level.WARNING.intValue()) {
			this.colored.warn(line, thrown);
		} else {
			this.colored.info(line, thrown);
		}
	}

	/**
	 * The "Minecraft" component logger while Adventure is linked in, otherwise {@code null}, so that the {@linkplain ConsoleLogger
	 * ConsoleLogger} logs colorlessly.
	 */
	public static ComponentLogger componentLoggerOf(Plugin plugin) {
		// Catching LinkageError as well as runtime exceptions covers servers where the Adventure
		// SLF4J logger classes cannot be loaded.
		try {
			return ComponentLogger.logger("Minecraft");
		} catch (RuntimeException | LinkageError e) {
			return null;
		}
	}
}
