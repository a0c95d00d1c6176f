/*
 * Checks rules that need no server: numeric version comparison, parsing of the hub address, and
 * the updater's checks on a downloaded jar, using small jars built in memory.
 */
package dev.ralnetix.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

public class HubRulesTest {

	@Test
	void versionsCompareNumerically() {
		// 10 beats 9 as numbers; in "2.0.1" against "2.0" the missing third part counts as 0;
		// "2.0.0" equals "2.0", so it is not newer; 1 is below 2 whatever "-SNAPSHOT" follows.
		assertTrue(Versions.isNewer("1.10", "1.9"));
		assertTrue(Versions.isNewer("2.0.1", "2.0"));
		assertFalse(Versions.isNewer("2.0.0", "2.0"));
		assertFalse(Versions.isNewer("1.9.9", "2.0.0-SNAPSHOT"));
	}

	@Test
	void hubAddressNeedsHttpUrlWithHost() {
		// Spaces and trailing slashes are removed. An unfilled placeholder, a non-HTTP scheme, a
		// missing scheme and null all give null.
		assertEquals("https://hub.example/x", HubAddress.parse(" https://hub.example/x// ").toString());
		assertNull(HubAddress.parse("${ralnetix.hub.url}"));
		assertNull(HubAddress.parse("ftp://hub.example"));
		assertNull(HubAddress.parse("hub.example"));
		assertNull(HubAddress.parse(null));
	}

	/**
	 * Builds an in-memory zip with one text entry; it is public so UpdatesTest can make an offered
	 * jar with it.
	 */
	public static byte[] jar(String entry, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	@Test
	void updaterRefusesWrongHashNameVersionOrNonPlugin() throws Exception {
		byte[] good = jar("paper-plugin.yml", "name: RalneTix\nversion: '2.1.0'\n");
		// The hash check ignores case. Then each rejection is checked in turn: wrong hash, wrong
		// version, wrong plugin name, a plugin.yml without paper-plugin.yml, and an empty
		// download.
		Updater.check(good, "2.1.0", Updater.sha256(good).toUpperCase());
		assertEquals("the download's SHA-256 doesn't match what the hub announced",
				assertThrows(Updater.Rejected.class, () -> Updater.check(good, "2.1.0", "00")).getMessage());
		assertEquals("the download is not version 2.1.1",
				assertThrows(Updater.Rejected.class, () -> Updater.check(good, "2.1.1", Updater.sha256(good))).getMessage());
		byte[] other = jar("paper-plugin.yml", "name: Other\nversion: 2.1.0\n");
		assertEquals("the download is not RalneTix",
				assertThrows(Updater.Rejected.class, () -> Updater.check(other, "2.1.0", Updater.sha256(other))).getMessage());
		byte[] plain = jar("plugin.yml", "name: RalneTix\n");
		assertEquals("the download is not a plugin jar",
				assertThrows(Updater.Rejected.class, () -> Updater.check(plain, "2.1.0", Updater.sha256(plain))).getMessage());
		assertThrows(Updater.Rejected.class, () -> Updater.check(new byte[0], "2.1.0", Updater.sha256(new byte[0])));
	}
}
