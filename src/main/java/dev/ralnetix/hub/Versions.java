/*
 * Compares dotted version numbers part by part as numbers, so 1.10 is newer than 1.9 and a
 * missing part counts as 0 (1.2 equals 1.2.0). Anything after a part's leading digits, such as
 * "-SNAPSHOT", is ignored.
 */
package dev.ralnetix.hub;

/** Version comparison for the Hub's announced releases. */
public final class Versions {

  private Versions() {}

  /** Whether {@code latest} is a higher version than {@code current}. */
  public static boolean isNewer(String latest, String current) {
    var a = latest.split("\\.");
    var b = current == null ? new String[0] : current.split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      long x = part(a, i);
      long y = part(b, i);
      if (x != y) return x > y;
    }
    return false;
  }

  private static long part(String[] parts, int index) {
    if (index >= parts.length) return 0;
    var digits = parts[index].trim().replaceAll("^(\\d*).*$", "$1");
    return digits.isEmpty() ? 0 : Long.parseLong(digits);
  }
}
