/*
 * Checks update handling: a newer jar offered by the hub is saved into plugins/update and reported
 * to ops, and an announced newer version is told to ops only once.
 */
package dev.ralnetix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.ralnetix.hub.HubRulesTest;

import standin.HubServer;

class UpdatesTest {

	@TempDir
	Path dir;

	@Test
	void newerVersionIsDownloadedIntoUpdateFolder() throws Exception {
		// The offered jar claims version 9.0.0, above the running plugin, so it must be written
		// byte for byte to plugins/update/RalneTix.jar.
		byte[] newer = HubRulesTest.jar("paper-plugin.yml", "name: RalneTix\nversion: '9.0.0'\n");
		HubServer hub = HubJobsTest.hub(newer);
		try (TestServer s = new TestServer(dir, "http://127.0.0.1:" + hub.port())) {
			Path target = dir.resolve("plugins/update/RalneTix.jar");
			TestServer.await(() -> Files.exists(target), "the download");
			assertArrayEquals(newer, Files.readAllBytes(target));
			s.join("admin", true);
			s.await("admin <- [RalneTix] RalneTix 9.0.0 was downloaded");
		} finally {
			hub.stop();
		}
	}

	@Test
	void withoutAutoDownloadOpsAreToldOncePerNewerVersion() throws Exception {
		// Port 1 makes the download link in the notice predictable.
		try (TestServer s = new TestServer(dir, "http://127.0.0.1:1")) {
			s.join("admin", true);
			s.join("player", false);
			// The running version is not newer and produces nothing, and 9.0.0 announced twice
			// must reach the op once and the non-op player never.
			s.plugin.latestPlugin(s.plugin.getPluginMeta().getVersion(), null);
			s.plugin.latestPlugin("9.0.0", null);
			s.plugin.latestPlugin("9.0.0", null);
			s.await("admin <- [RalneTix] RalneTix 9.0.0 is available (this server has 2.0.0): http://127.0.0.1:1/download/RalneTix.jar");
			// An empty sync task lets messages already queued for the main thread go out before
			// counting.
			s.sync(() -> { });
			assertEquals(1, s.out.stream().filter(l -> l.contains("is available")).count());
		}
	}
}
