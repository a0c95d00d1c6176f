/*
 * Keeps a thread-safe local picture of this server's hub state and exchanges JSON with the hub
 * over HTTP. Every request goes through call, which builds the authorized request, logs
 * unreachability once, registers again after a 401 and turns unsuccessful statuses into failed
 * futures. sync swaps in a new immutable connections snapshot and tells the listener which
 * players' Chaster identities changed. countTask records progress twice: in unsent, to report it,
 * and in sinceSync, to show it. flush turns unsent into task events before posting the queue.
 * Public request methods check active() first, because call reads the URL without a null check.
 */
package dev.ralnetix.hub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.ralnetix.prefix.ChasterIdentity;
import dev.ralnetix.prefix.UserRole;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Keeps this server in touch with the RalneTix hub.
 *
 * <p><b>Events</b> — a death, a hit, task progress — are queued in memory, bounded, and sent in
 * batches by {@link #flush()}; a failed send keeps them for the next flush. <b>Sync</b> fetches
 * the current connections for this server; a failed fetch leaves the last good picture in place.
 *
 * <p>Everything is best-effort: the plugin keeps working while the hub is unreachable.
 */
public final class HubClient {

  /** Someone who has a link to a player on this server. */
  public record Connection(
      UUID player,
      String playerName,
      String role,
      String sessionId,
      String lockId,
      /** Their Chaster identity, when the hub knows one. */
      String chasterName,
      String chasterRole,
      List<String> rules,
      /** The tasks, with progress as of the last sync. */
      List<Task> tasks) {
    /**
     * The comparison is case-sensitive. Any other role, null included, is not keyholder, and only
     * such connections get task progress in countTask and tasksOf.
     */
    public boolean keyholder() {
      return "keyholder".equals(role);
    }
  }

  /** One task, as the hub reported it. */
  public record Task(
      String key,
      String type,
      String name,
      List<String> targets,
      long goal,
      long progress,
      long reward,
      boolean repeat,
      boolean done) {}

  /** A task with its progress recomputed locally, between syncs. */
  public record TaskProgress(Task task, long progress) {
    /**
     * A repeating task finishes only when the hub marks it done. A one-off task also finishes once
     * local progress reaches the goal, e.g. goal 10 with progress 10.
     */
    public boolean finished() {
      return task.done() || (!task.repeat() && progress >= task.goal());
    }
  }

  /** A lock change the hub reports applied, for the keyholder's notification. */
  public record Applied(String type, UUID wearer, UUID keyholder, long seconds, String task) {}

  /** Told about what the hub reports. */
  public interface Listener {
    /**
     * Called from replace only with players whose Chaster identity differs between the old and new
     * snapshot, not on every change of connections.
     */
    void connectionsChanged(Set<UUID> affectedPlayers);

    /** A lock received time — tell the keyholder. */
    void timeAdded(Applied applied);

    /** The hub's newest published version, and its SHA-256 fingerprint. */
    default void latestPlugin(String version, String sha256) {}
  }

  /**
   * Cap on queued events; enqueue drops any event that would push pendingSize past it.
   */
  private static final int MAX_QUEUE = 1000;

  private final HttpClient http;
  private final Supplier<URI> url;
  private final Supplier<String> key;
  private final Listener listener;
  private final Logger logger;
  private final Gson gson = new Gson();

  /**
   * Players online on this server; this set feeds presence posts and play-time counting.
   */
  private final Set<UUID> online = ConcurrentHashMap.newKeySet();
  private final Queue<JsonObject> pending = new ConcurrentLinkedQueue<>();
  /**
   * The size is tracked separately because ConcurrentLinkedQueue.size walks the whole queue;
   * enqueue and flush keep it in step with pending.
   */
  private final AtomicInteger pendingSize = new AtomicInteger();
  /**
   * The list is replaced whole and never mutated, so readers get a consistent immutable list
   * without locking.
   */
  private volatile List<Connection> connections = List.of();
  /** Progress not yet reported back to the hub, per player/task. */
  private final Map<String, Long> unsent = new ConcurrentHashMap<>();
  /** Progress added since the last sync, per session/task, folded into what is shown. */
  private final Map<String, Long> sinceSync = new ConcurrentHashMap<>();
  /**
   * Limits the registration-refusal warning to one log line until a registration succeeds.
   */
  private volatile boolean warnedUnauthorized;
  /** How this server introduced itself — kept so it can register again after a 401. */
  private volatile JsonObject registration;
  /** The hub has accepted this server's key. Cleared the moment it stops. */
  private volatile boolean registered;
  /**
   * Epoch milliseconds of the last registration attempt; call uses it to register again after a
   * 401 at most once a minute.
   */
  private volatile long lastRegisterAttempt;
  /** Warned once that the hub is unreachable; reset when it answers again. */
  private volatile boolean warnedUnreachable;

  public HubClient(
      HttpClient http, Supplier<URI> url, Supplier<String> key, Listener listener, Logger logger) {
    this.http = http;
    this.url = url;
    this.key = key;
    this.listener = listener;
    this.logger = logger;
  }

  /**
   * Introduce this server to the hub, and remember the introduction so it can be sent again when
   * the hub stops accepting this server's key. Answers whether the hub accepted it.
   */
  public CompletableFuture<Boolean> register(String name, String address, boolean rename) {
    var body = new JsonObject();
    body.addProperty("name", name);
    body.addProperty("address", address);
    body.addProperty("rename", rename);
    // Stored before sending, so a later 401 can replay the same introduction through registerNow.
    registration = body;
    return registerNow();
  }

  /** Has the hub accepted this server's key? */
  public boolean registered() {
    return registered;
  }

  private CompletableFuture<Boolean> registerNow() {
    var body = registration;
    // With no stored registration, or no URL or key, this answers false without sending a request.
    if (body == null || !active()) return CompletableFuture.completedFuture(false);
    lastRegisterAttempt = System.currentTimeMillis();
    return call("POST", "register", body)
        .thenApply(
            response -> {
              // Logs only on the change to registered, so repeated re-registrations stay quiet. A
              // true "new" flag in the answer picks the first wording.
              if (!registered) {
                logger.info(
                    (response.has("new") && response.get("new").getAsBoolean()
                            ? "Registered this server with the hub as '"
                            : "Connected to the hub as '")
                        + string(response, "server")
                        + "'.");
              }
              registered = true;
              warnedUnauthorized = false;
              return true;
            })
        .exceptionally(
            error -> {
              registered = false;
              // Failures from an earlier stage arrive wrapped in CompletionException; unwrapping
              // exposes the HubStatus thrown by call. Network failures are not HubStatus and are
              // logged by call instead.
              var cause = error instanceof CompletionException c ? c.getCause() : error;
              if (cause instanceof HubStatus status && !warnedUnauthorized) {
                warnedUnauthorized = true;
                logger.warning(
                    switch (status.code) {
                      case 403 -> "The hub doesn't accept this server (suspended, or the hub takes no new servers).";
                      case 429 -> "The hub is taking no new servers right now. Trying again in a few minutes.";
                      default -> "The hub refused to register this server (" + status.code + ").";
                    });
              }
              return false;
            });
  }

  /** The hub answered with an unsuccessful status code. */
  static final class HubStatus extends IllegalStateException {
    /**
     * HTTP status of 300 or above, as thrown by call.
     */
    final int code;

    HubStatus(int code) {
      super("hub answered " + code);
      this.code = code;
    }
  }

  /** Is there a hub this server can usefully talk to? */
  public boolean active() {
    var k = key.get();
    // Both the URL and a non-blank key must be present; every method that sends a request checks
    // this first.
    return url.get() != null && k != null && !k.isBlank();
  }

  /** A snapshot of who is currently involved with whom, as of the latest sync. */
  public List<Connection> connections() {
    return connections;
  }

  /** The connections of this player. */
  public List<Connection> connectionsOf(UUID player) {
    // Linear scan of the current snapshot; the result is empty when the player has no connections.
    return connections.stream().filter(c -> c.player().equals(player)).toList();
  }

  /** This player's Chaster identity, when one of their connections has one. */
  public Optional<ChasterIdentity> identity(UUID player) {
    return identityIn(connections, player);
  }

  /** The identity as implied by one snapshot — what a sync is compared against, never cached. */
  private static Optional<ChasterIdentity> identityIn(List<Connection> list, UUID player) {
    // The first connection for the player that has a Chaster name decides, and its role is parsed
    // by UserRole.parse.
    for (var c : list) {
      if (c.player().equals(player) && c.chasterName() != null) {
        return Optional.of(new ChasterIdentity(c.chasterName(), UserRole.parse(c.chasterRole())));
      }
    }
    return Optional.empty();
  }

  /** The result of a connect request. */
  public record Connected(ConnectResult result, String role) {}

  public enum ConnectResult {
    OK,
    BAD_CODE,
    TOO_MANY_TRIES,
    SESSION_GONE,
    NOT_CONFIGURED,
    FAILED
  }

  /** Links a player using a lock code. */
  public CompletableFuture<Connected> connect(UUID player, String name, String code) {
    if (!active())
      return CompletableFuture.completedFuture(new Connected(ConnectResult.NOT_CONFIGURED, null));
    var body = new JsonObject();
    body.addProperty("code", code);
    body.addProperty("player", player.toString());
    body.addProperty("name", name);
    // Network errors and unsuccessful statuses fail the call future and end up as FAILED. sync
    // swallows its own errors, so an OK answer stays OK even when the refresh fails.
    return call("POST", "connect", body)
        .thenCompose(
            response -> {
              var result =
                  switch (string(response, "result") == null ? "" : string(response, "result")) {
                    case "ok" -> ConnectResult.OK;
                    case "bad-code" -> ConnectResult.BAD_CODE;
                    case "too-many-tries" -> ConnectResult.TOO_MANY_TRIES;
                    case "session-gone" -> ConnectResult.SESSION_GONE;
                    default -> ConnectResult.FAILED;
                  };
              // The role is kept as the hub sent it and is null when absent.
              var connected = new Connected(result, string(response, "role"));
              // Refresh right away so the new link shows up.
              return result == ConnectResult.OK
                  ? sync().thenApply(ignored -> connected)
                  : CompletableFuture.completedFuture(connected);
            })
        .exceptionally(error -> new Connected(ConnectResult.FAILED, null));
  }

  /** Asks the hub to remove a player's links. Returns how many were removed (-1 if the hub could not be reached). */
  public CompletableFuture<Integer> disconnect(UUID player) {
    if (!active()) return CompletableFuture.completedFuture(-1);
    var body = new JsonObject();
    body.addProperty("player", player.toString());
    return call("POST", "disconnect", body)
        .thenCompose(
            response -> {
              // A missing count reads as 0. The sync runs whatever the count and cannot fail the
              // chain, so -1 means only that the disconnect request itself failed.
              var removed = response.has("removed") ? response.get("removed").getAsInt() : 0;
              // Refresh so the removed links are forgotten here too.
              return sync().thenApply(ignored -> removed);
            })
        .exceptionally(error -> -1);
  }

  /** A player died. Queued — the notice never waits on the network. */
  public void onDeath(UUID player) {
    // Deaths of players with no connection in the current snapshot are not queued.
    if (!active() || connectionsOf(player).isEmpty()) return;
    var event = event("death");
    event.addProperty("player", player.toString());
    enqueue(event);
  }

  /** A player hit another. */
  public void onHit(UUID attacker, UUID victim) {
    // Self-hits are ignored, and both players need at least one connection.
    if (!active() || attacker.equals(victim)) return;
    if (connectionsOf(attacker).isEmpty() || connectionsOf(victim).isEmpty()) return;
    var event = event("hit");
    event.addProperty("attacker", attacker.toString());
    event.addProperty("victim", victim.toString());
    enqueue(event);
  }

  /** Adds progress to a player's tasks. Returns the tasks it moved, so someone can be told one finished. */
  public List<TaskProgress> countTask(UUID player, String type, String target, long amount) {
    // Non-positive amounts, and a client without a hub, record nothing.
    if (!active() || amount <= 0) return List.of();
    var moved = new ArrayList<TaskProgress>();
    for (var c : connectionsOf(player)) {
      // Keyholder connections and connections without tasks carry no progress.
      if (c.keyholder() || c.tasks() == null) continue;
      for (var task : c.tasks()) {
        if (!type.equals(task.type())) continue;
        // A null target matches every task of the type, which is how countPlayTime uses it;
        // otherwise the target must be listed.
        if (target != null && !task.targets().contains(target)) continue;
        var before = progress(c, task);
        if (before.finished()) continue; // no new progress for a task already completed
        // unsent is keyed per player and drained by flush. sinceSync is keyed per session, so each
        // connection shows its own add-back until the next sync.
        unsent.merge(player + "|" + task.key(), amount, Long::sum);
        sinceSync.merge(c.sessionId() + "|" + task.key(), amount, Long::sum);
        // Recomputed after merging, so the returned progress includes this amount. For example, a
        // one-off task with goal 10, hub progress 7 and amount 5 gives 10, and finished() is true.
        moved.add(progress(c, task));
      }
    }
    return moved;
  }

  /** Adds play time to every online player's play tasks. */
  public void countPlayTime(long seconds) {
    // The null target makes every play task match; players without connections add nothing.
    for (var player : online) countTask(player, "play", null, seconds);
  }

  /** The tasks set for a player, with local progress. */
  public List<TaskProgress> tasksOf(UUID player) {
    var out = new ArrayList<TaskProgress>();
    for (var c : connectionsOf(player)) {
      if (c.keyholder() || c.tasks() == null) continue;
      // Finished tasks are included, each with progress recomputed from sinceSync.
      c.tasks().forEach(task -> out.add(progress(c, task)));
    }
    return out;
  }

  /** The targets of every mine task, as seen at the last sync. */
  public Set<String> minedTargets() {
    var out = new HashSet<String>();
    // Reads every connection, keyholder ones included, and the set removes duplicate targets.
    for (var c : connections) {
      if (c.tasks() == null) continue;
      c.tasks().stream().filter(t -> "mine".equals(t.type())).forEach(t -> out.addAll(t.targets()));
    }
    return out;
  }

  /**
   * A task's progress including what was counted locally since the last sync. Repeating tasks
   * show progress within the current round.
   */
  private TaskProgress progress(Connection c, Task task) {
    var extra = sinceSync.getOrDefault(c.sessionId() + "|" + task.key(), 0L);
    var progress = task.progress() + extra;
    // A repeating task with goal 10, hub progress 7 and 5 counted locally gives 12 % 10 = 2 in the
    // current round. A goal of 0 skips the modulo, avoiding division by zero.
    if (task.repeat() && task.goal() > 0) progress %= task.goal();
    // Caps a one-off task at its goal: 7 + 5 with goal 10 shows 10.
    return new TaskProgress(task, Math.min(progress, task.goal()));
  }

  /** Progress counted since the last queue drain, as {@code task} events for the hub, per player/task. */
  private void queueTaskProgress() {
    // The keys are copied so entries can be removed while iterating. remove takes each amount
    // atomically, so progress merged after that stays in unsent for the next drain.
    for (var id : List.copyOf(unsent.keySet())) {
      var amount = unsent.remove(id);
      // The amount is null when the key vanished between the copy and the remove.
      if (amount == null || amount <= 0) continue;
      // The key is "<player>|<task>" — the player UUID holds no |, so the first | splits them.
      var split = id.indexOf('|');
      var event = event("task");
      event.addProperty("player", id.substring(0, split));
      event.addProperty("task", id.substring(split + 1));
      event.addProperty("amount", amount);
      enqueue(event);
    }
  }

  private JsonObject event(String type) {
    var event = new JsonObject();
    // A unique id per event.
    event.addProperty("id", UUID.randomUUID().toString());
    // The id stays with the object when a failed batch is queued again.
    event.addProperty("type", type);
    return event;
  }

  private void enqueue(JsonObject event) {
    // Incrementing first and undoing on overflow means concurrent callers cannot both take the
    // last slot, and no lock is needed.
    if (pendingSize.incrementAndGet() > MAX_QUEUE) {
      // The queue is bounded; once it is full, new events are dropped.
      pendingSize.decrementAndGet();
      return;
    }
    pending.add(event);
  }

  /** Sends up to 500 queued events; on failure they are queued again. */
  public CompletableFuture<Void> flush() {
    // Task progress becomes events first, so it rides in this batch when there is room.
    queueTaskProgress();
    // No request is sent when there is nothing to send or no hub; drained task events then wait in
    // pending.
    if (pending.isEmpty() || !active()) return CompletableFuture.completedFuture(null);
    var batch = new ArrayList<JsonObject>();
    JsonObject next;
    // Polls at most 500 events, decrementing pendingSize for each so the counter matches the
    // queue.
    while (batch.size() < 500 && (next = pending.poll()) != null) {
      pendingSize.decrementAndGet();
      batch.add(next);
    }
    var events = new JsonArray();
    batch.forEach(events::add);
    var body = new JsonObject();
    body.add("events", events);
    return call("POST", "events", body)
        .<Void>thenApply(
            response -> {
              // Each applied entry with a seconds field becomes a timeAdded call. Other entries,
              // and a missing or non-array applied, are ignored, and unparseable UUIDs arrive as
              // null.
              var applied = response.get("applied");
              if (applied instanceof JsonArray list) {
                for (var element : list)
                  if (element instanceof JsonObject a && a.has("seconds"))
                    listener.timeAdded(
                        new Applied(
                            string(a, "type"),
                            uuid(a, "wearer"),
                            uuid(a, "keyholder"),
                            a.get("seconds").getAsLong(),
                            string(a, "task")));
              }
              return null;
            })
        .exceptionally(
            error -> {
              // Keep the events for the next flush.
              for (var event : batch) enqueue(event);
              // Re-queued events go to the tail, behind anything queued meanwhile, and enqueue
              // drops any beyond MAX_QUEUE. The returned future completes normally either way.
              return null;
            });
  }

  /** Adds players who are already online. */
  public void seedOnline(Iterable<UUID> players) {
    // Adds players without posting presence; the next join, quit or sendPresence reports them.
    players.forEach(online::add);
  }

  public void playerJoined(UUID player) {
    online.add(player);
    // Each join and quit posts the full online set; the result is not awaited.
    sendPresence();
  }

  public void playerQuit(UUID player) {
    online.remove(player);
    sendPresence();
  }

  /** Tells the hub who is here right now. */
  public CompletableFuture<Void> sendPresence() {
    if (!active()) return CompletableFuture.completedFuture(null);
    var list = new JsonArray();
    // Sends the whole online set, not a change.
    online.forEach(id -> list.add(id.toString()));
    var body = new JsonObject();
    body.add("online", list);
    return call("POST", "presence", body)
        .thenApply(ignored -> (Void) null)
        .exceptionally(error -> null);
  }

  /** Fetches the connections for this server. A failure keeps the last picture. */
  public CompletableFuture<Void> sync() {
    if (!active()) {
      // Without a hub the snapshot is emptied, which notifies the listener for any player who had
      // a Chaster identity.
      replace(List.of());
      return CompletableFuture.completedFuture(null);
    }
    return call("GET", "sync", null)
        .<Void>thenApply(
            response -> {
              var fresh = new ArrayList<Connection>();
              if (response.get("connections") instanceof JsonArray list) {
                for (var element : list) {
                  // Entries without a player are skipped. Null lists become empty, and lists are
                  // copied into immutable ones.
                  var c = gson.fromJson(element, Connection.class);
                  if (c.player() != null)
                    fresh.add(
                        new Connection(
                            c.player(),
                            c.playerName(),
                            c.role(),
                            c.sessionId(),
                            c.lockId(),
                            c.chasterName(),
                            c.chasterRole(),
                            c.rules() == null ? List.of() : List.copyOf(c.rules()),
                            tasks(c.tasks())));
                }
              }
              // The hub's numbers replace the local add-backs.
              sinceSync.clear();
              // replace compares identities with the previous snapshot and may call the listener.
              replace(List.copyOf(fresh));
              var plugin =
                  response.get("plugin") instanceof JsonObject p ? p : new JsonObject();
              // Called on every successful sync; either value is null when the hub sent no plugin
              // object or no such field.
              listener.latestPlugin(string(plugin, "latest"), string(plugin, "sha256"));
              return null;
            })
        .exceptionally(error -> null); // keep the last good picture
  }

  private static List<Task> tasks(List<Task> raw) {
    if (raw == null) return List.of();
    var out = new ArrayList<Task>();
    for (var t : raw) {
      // Tasks without a key or type are dropped, since countTask and the progress keys depend on
      // both. A missing name falls back to the key.
      if (t == null || t.key() == null || t.type() == null) continue;
      out.add(
          new Task(
              t.key(),
              t.type(),
              t.name() == null ? t.key() : t.name(),
              t.targets() == null ? List.of() : List.copyOf(t.targets()),
              t.goal(),
              t.progress(),
              t.reward(),
              t.repeat(),
              t.done()));
    }
    return List.copyOf(out);
  }

  private void replace(List<Connection> fresh) {
    // The swap happens before the comparison, so readers already see the fresh list when the
    // listener runs.
    var old = connections;
    connections = fresh;
    // Players in either snapshot whose Chaster identity differs between the two.
    var players = new HashSet<UUID>();
    old.forEach(c -> players.add(c.player()));
    fresh.forEach(c -> players.add(c.player()));
    var changed = new HashSet<UUID>();
    for (var player : players) {
      // A player counts as changed when their identity appears, vanishes or no longer equals the
      // old one; other connection changes do not notify.
      if (!Objects.equals(identityIn(old, player), identityIn(fresh, player)))
        changed.add(player);
    }
    if (!changed.isEmpty()) listener.connectionsChanged(Set.copyOf(changed));
  }

  /** On disable: tell the hub everyone has left, and get queued events out if the hub answers. */
  public void shutdown(Duration timeout) {
    if (!active()) return;
    // Cleared before the chain, so the final presence post reports nobody online.
    online.clear();
    try {
      // flush swallows its own failure, so sendPresence runs even when events could not be sent.
      // get bounds the wait and throws on timeout, which is caught below.
      flush().thenCompose(ignored -> sendPresence()).get(timeout.toMillis(), TimeUnit.MILLISECONDS);
    } catch (Exception unreachable) {
      logger.warning(
          "Could not tell the hub this server is stopping. It notices within 3 minutes.");
    }
  }

  private CompletableFuture<JsonObject> call(String method, String route, JsonObject body) {
    // Assumed non-null, because callers check active() first.
    var base = url.get();
    // Strip trailing slashes from the configured URL.
    var target = URI.create(base.toString().replaceAll("/+$", "") + "/v1/" + route);
    var request =
        HttpRequest.newBuilder(target)
            .timeout(Duration.ofSeconds(10))
            .header("Authorization", "Bearer " + key.get())
            .header("Accept", "application/json")
            .header("User-Agent", "RalneTix (Minecraft Paper plugin)");
    if (body != null) {
      request
          .header("Content-Type", "application/json")
          .method(method, HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
    } else {
      // Requests without a body, such as the sync GET, carry no Content-Type.
      request.method(method, HttpRequest.BodyPublishers.noBody());
    }

    return http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
        .handle(
            (response, error) -> {
              if (error != null) {
                // Warn once, then stay quiet until the hub answers again.
                if (!warnedUnreachable) {
                  warnedUnreachable = true;
                  logger.warning(
                      "Could not reach the hub at "
                          + base
                          + " ("
                          + error.getClass().getSimpleName()
                          + "). Retrying in the background.");
                }
                // Thrown inside handle, so the returned future fails with a CompletionException
                // wrapping this.
                throw new IllegalStateException("hub unreachable", error);
              }
              if (warnedUnreachable) {
                warnedUnreachable = false;
                logger.info("Connected to the hub again.");
              }
              // The hub no longer accepts this server's key: register again, at most once a
              // minute, and let the request that tripped it fail.
              if (response.statusCode() == 401
                  && !"register".equals(route)) {
                registered = false;
                if (System.currentTimeMillis() - lastRegisterAttempt > 60_000) registerNow();
              }
              // Any status of 300 or above, redirects included, fails with a HubStatus carrying
              // the code.
              if (response.statusCode() >= 300) throw new HubStatus(response.statusCode());
              try {
                var parsed = JsonParser.parseString(response.body());
                // An empty, non-object or unparseable body on success yields an empty object,
                // whose fields the string helper reads as null.
                return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
              } catch (RuntimeException notJson) {
                return new JsonObject();
              }
            });
  }

  private static String string(JsonObject o, String key) {
    var v = o.get(key);
    // Arrays, objects and JSON null read as null; numbers and booleans come back as text.
    return v == null || !v.isJsonPrimitive() ? null : v.getAsString();
  }

  private static UUID uuid(JsonObject o, String key) {
    var v = string(o, key);
    try {
      return v == null ? null : UUID.fromString(v);
    } catch (IllegalArgumentException notAUuid) {
      return null;
    }
  }
}
