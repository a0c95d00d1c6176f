/*
 * Downloads an announced plugin jar into memory and installs it only after check passes. The size
 * must be within MAX_BYTES, the SHA-256 must equal the announced hash, and the jar's
 * paper-plugin.yml must name RalneTix at exactly the announced version. The verified bytes are
 * written to a .part sibling and then moved onto the target in one atomic move. Any refusal or I/O
 * error fails the returned future.
 */
package dev.ralnetix.hub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches a version the hub has announced, verifies it and installs it.
 *
 * <p>The bytes are hashed and compared with the announced SHA-256, and the jar must describe
 * itself as RalneTix of the announced version before it replaces anything.
 */
public final class Updater {

  /** The largest jar accepted. */
  static final int MAX_BYTES = 20 * 1024 * 1024;

  private final HttpClient http;

  public Updater(HttpClient http) {
    this.http = http;
  }

  /** Why a download was refused. */
  public static final class Rejected extends IOException {
    /**
     * Rejected is an IOException, so download wraps it like any other I/O failure; callers can
     * tell refusals apart by type.
     */
    public Rejected(String message) {
      super(message);
    }
  }

  /**
   * Downloads and verifies the jar, writes it next to the target under a temporary name and then
   * moves it onto the target.
   */
  public CompletableFuture<Path> download(URI url, String version, String sha256, Path target) {
    var request =
        HttpRequest.newBuilder(url)
            .timeout(Duration.ofMinutes(2))
            .header("User-Agent", "RalneTix (Minecraft Paper plugin)")
            .GET()
            .build();
    return http.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
        .thenApply(
            response -> {
              try {
                // Any status but 200, redirects included, fails the download.
                if (response.statusCode() != 200)
                  throw new IOException("the hub answered " + response.statusCode());
                var jar = response.body();
                check(jar, version, sha256);
                Files.createDirectories(target.getParent());
                // A target of RalneTix.jar is staged as RalneTix.jar.part in the same
                // directory, which keeps the atomic move within one file system.
                var staged = target.resolveSibling(target.getFileName() + ".part");
                Files.write(staged, jar);
                Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return target;
              } catch (IOException e) {
                // Wrapped so the future fails with the IOException or Rejected as its cause.
                throw new CompletionException(e);
              }
            });
  }

  /** Throws unless the bytes are exactly what the hub announced and genuinely RalneTix {@code version}. */
  static void check(byte[] jar, String version, String sha256) throws IOException {
    // MAX_BYTES is 20,971,520 bytes; an empty body is also refused.
    if (jar.length == 0 || jar.length > MAX_BYTES) throw new Rejected("the download is " + jar.length + " bytes");
    // Compared case-insensitively with the lowercase hex digest; a null hash always refuses.
    if (sha256 == null || !sha256.equalsIgnoreCase(sha256(jar)))
      throw new Rejected("the download's SHA-256 doesn't match what the hub announced");
    var descriptor = pluginYml(jar);
    if (descriptor == null) throw new Rejected("the download is not a plugin jar");
    Matcher name = NAME.matcher(descriptor);
    Matcher found = VERSION.matcher(descriptor);
    // Only the first name: and version: at the start of a line count, and a quote before the value
    // is allowed. The version must match exactly.
    if (!name.find() || !"RalneTix".equals(name.group(1)))
      throw new Rejected("the download is not RalneTix");
    if (!found.find() || !found.group(1).equals(version))
      throw new Rejected("the download is not version " + version);
  }

  private static final Pattern VERSION =
      Pattern.compile("(?m)^version:\\s*['\"]?([0-9A-Za-z.+-]+)");

  private static final Pattern NAME =
      Pattern.compile("(?m)^name:\\s*['\"]?([0-9A-Za-z_-]+)");

  /** The text of the jar's paper-plugin.yml, or null when it has none. */
  private static String pluginYml(byte[] jar) throws IOException {
    try (var zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        // Only an entry at the jar's root with this exact name counts, and at most 64 KiB of it is
        // read.
        if ("paper-plugin.yml".equals(entry.getName()))
          return new String(zip.readNBytes(64 * 1024), StandardCharsets.UTF_8);
      }
      return null;
    }
  }

  static String sha256(byte[] data) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    } catch (NoSuchAlgorithmException impossible) {
      // Every Java platform must provide SHA-256, so this is not expected to be reached.
      throw new IllegalStateException(impossible);
    }
  }
}
