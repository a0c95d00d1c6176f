/*
 * Formats a number of seconds for players, largest unit first, with zero units left out, e.g.
 * 3725 seconds as "1h 2m 5s". Zero or less is "0s".
 */
package dev.ralnetix.config;

/** Readable durations for hit amounts, task rewards and play-time progress. */
public final class Durations {

	private static final long[] UNITS = {86_400, 3_600, 60, 1};
	private static final String[] NAMES = {"d", "h", "m", "s"};

	private Durations() {
	}

	public static String format(long seconds) {
		if (seconds <= 0) {
			return "0s";
		}
		StringBuilder out = new StringBuilder();
		long left = seconds;
		for (int i = 0; i < UNITS.length; i++) {
			long amount = left / UNITS[i];
			left %= UNITS[i];
			if (amount > 0) {
				out.append(out.isEmpty() ? "" : " ").append(amount).append(NAMES[i]);
			}
		}
		return out.toString();
	}
}
