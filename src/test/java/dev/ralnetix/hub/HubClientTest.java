/*
 * Tests HubClient directly against a HubServer on a chosen port. Each test registers the client
 * first, and a listener records identity changes and applied time. The tests cover connect results
 * and wrong-code limits, task counting per round, play time for online players, keeping events
 * while the hub is down, and losing registration when the hub no longer knows the server.
 */
package dev.ralnetix.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HubServer;

/** HubClient's rules against the Hub stand-in. */
class HubClientTest {

	final UUID alice = UUID.randomUUID();
	final List<Set<UUID>> changed = new CopyOnWriteArrayList<>();
	final List<HubClient.Applied> applied = new CopyOnWriteArrayList<>();
	final List<String> log = new CopyOnWriteArrayList<>();
	int port;
	HubServer hub;
	HubClient client;

	HubServer startHub() throws Exception {
		JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/hub-data.json"))).getAsJsonObject();
		HubServer server = new HubServer(data, null);
		server.start(port);
		return server;
	}

	@BeforeEach
	void connect() throws Exception {
		// Finds a free port and releases it, so the hub can later be restarted on this same port
		// within a test.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		hub = startHub();
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		// Both the hub address and the key are passed as suppliers, and the listener records every
		// callback for the assertions.
		client = new HubClient(HttpClient.newHttpClient(), () -> URI.create("http://127.0.0.1:" + port), () -> "clh_test",
				new HubClient.Listener() {
					@Override
					public void connectionsChanged(Set<UUID> players) {
						changed.add(players);
					}

					@Override
					public void timeAdded(HubClient.Applied a) {
						applied.add(a);
					}
				}, logger);
		// Every test starts from a successful registration.
		assertTrue(client.register("Test", "", false).join());
	}

	@AfterEach
	void stop() {
		hub.stop();
	}

	@Test
	void connectMapsResultsAndSyncReportsIdentityChanges() {
		assertEquals(HubClient.ConnectResult.SESSION_GONE, client.connect(alice, "alice", "GONE-3333").join().result());
		assertEquals(HubClient.ConnectResult.BAD_CODE, client.connect(alice, "alice", "NOPE").join().result());
		var ok = client.connect(alice, "alice", "WEAR-1111").join();
		assertEquals(new HubClient.Connected(HubClient.ConnectResult.OK, "wearer"), ok);
		// Only the successful link reports a change; sync with an unchanged identity must not
		// report again, and disconnect does.
		assertEquals(List.of(Set.of(alice)), changed);
		client.sync().join();
		assertEquals(1, changed.size(), "an unchanged identity is not reported again");
		assertEquals(1, client.disconnect(alice).join());
		assertEquals(2, changed.size());
		assertTrue(client.identity(alice).isEmpty());
		// After three wrong codes, the fourth attempt is refused as too many tries.
		for (int i = 0; i < 3; i++) {
			client.connect(alice, "alice", "NOPE").join();
		}
		assertEquals(HubClient.ConnectResult.TOO_MANY_TRIES, client.connect(alice, "alice", "NOPE").join().result());
	}

	@Test
	void taskProgressCountsPerRoundAndStopsAtGoal() {
		client.connect(alice, "alice", "WEAR-1111").join();
		// Three kills on the repeating two-kill task finish one round and leave 1 in the next, and
		// skeletons match no task.
		var kill = client.countTask(alice, "kill", "ZOMBIE", 3);
		assertEquals(1, kill.size());
		assertEquals(1, kill.getFirst().progress(), "a repeating task shows the current round");
		assertEquals(List.of(), client.countTask(alice, "kill", "SKELETON", 1));
		// Nine stone on a four-stone task stops at 4 and marks it finished, and a finished one-off
		// task ignores further blocks.
		var mine = client.countTask(alice, "mine", "STONE", 9);
		assertEquals(4, mine.getFirst().progress());
		assertTrue(mine.getFirst().finished());
		assertEquals(List.of(), client.countTask(alice, "mine", "STONE", 1), "a finished one-off task takes no more");
		// Play time is counted only for players seeded as online, so alice gets the full 60
		// seconds.
		client.seedOnline(List.of(alice));
		client.countPlayTime(60);
		assertEquals(60, client.tasksOf(alice).stream().filter(p -> p.task().type().equals("play")).findFirst().orElseThrow().progress());
	}

	@Test
	void unreachableHubWarnsOnceAndKeepsEvents() throws Exception {
		client.connect(alice, "alice", "WEAR-1111").join();
		hub.stop();
		// The death is queued while the hub is down. Two failed flushes must log the warning once
		// and keep the event.
		client.onDeath(alice);
		client.flush().join();
		client.flush().join();
		assertEquals(1, log.stream().filter(l -> l.startsWith("Could not reach the hub")).count());
		// After a restart on the same port, the next flush delivers the kept death and logs the
		// reconnect.
		hub.start(port);
		client.flush().join();
		assertTrue(log.contains("Connected to the hub again."));
		assertEquals(1, applied.size(), "the death was kept for the next flush");
		hub.stop();
		// A fresh hub does not know this server, so presence gets a 401 and the client drops its
		// registration.
		hub = startHub();
		client.sendPresence().join();
		assertTrue(!client.registered(), "a 401 from a hub that lost this server clears the registration");
	}
}
