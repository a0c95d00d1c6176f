/*
 * Resolves the hub's base URI. A non-blank ralnetix.hub system property wins; otherwise the
 * hub-url entry of the bundled properties resource is used. Either text goes through parse, which
 * returns null for anything unusable, so callers get a usable http(s) URI or null and never an
 * exception.
 */
package dev.ralnetix.hub;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

/**
 * Which hub the plugin talks to.
 *
 * The address comes from the bundled {@code ralnetix.properties} ({@code hub-url}).
 * {@code ralnetix.hub} on the command line overrides it.
 */
public final class HubAddress {

  /** Command-line override. */
  public static final String OVERRIDE_PROPERTY = "ralnetix.hub";

  private HubAddress() {}

  /**
   * The configured hub, or null when none is set, the placeholder was never filled in, or it is
   * not an http(s) URL with a host.
   */
  public static URI resolve() {
    var override = System.getProperty(OVERRIDE_PROPERTY);
    return parse(override == null || override.isBlank() ? builtIn() : override);
  }

  static String builtIn() {
    try (InputStream in = HubAddress.class.getResourceAsStream("/ralnetix.properties")) {
      // A missing resource, or a resource without the key, yields an empty string, which parse
      // turns into null.
      if (in == null) return "";
      var props = new Properties();
      props.load(in);
      return props.getProperty("hub-url", "");
    } catch (IOException unreadable) {
      // Never worth failing the plugin's startup over.
      return "";
    }
  }

  static URI parse(String raw) {
    var text = raw == null ? "" : raw.trim().replaceAll("/+$", ""); // tolerate a trailing slash
    // An unexpanded placeholder means no address was filled in.
    if (text.isEmpty() || text.contains("${")) return null;
    try {
      var uri = URI.create(text);
      // URI.create also accepts relative or opaque text, so the scheme and host checks reject
      // anything that could not serve as a base for requests.
      var okScheme = "https".equals(uri.getScheme()) || "http".equals(uri.getScheme());
      return okScheme && uri.getHost() != null ? uri : null;
    } catch (IllegalArgumentException notAUri) {
      return null;
    }
  }
}
