/*
 * RalneTix Hub stand-in (not the real Hub): a plain HTTP/JSON server on the routes the plug-in
 * calls. Lock sessions, their codes, rules and tasks and the seconds each kind of event adds come
 * from a data file; servers, links, presence and task progress live in memory and every answer is
 * computed from the requests. Started with a plug-in jar, it announces that jar's version and
 * SHA-256 on /v1/sync and serves it on /download/RalneTix.jar.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class HubServer {
    /** A player linked to a session through a code, on one server. */
    private record Link(String server, String player, String playerName, JsonObject session, JsonObject code) {
        String role() {
            return code.get("role").getAsString();
        }
    }

    private final JsonObject data;
    private final byte[] jar;
    private final Map<String, String> servers = new HashMap<>();
    private final List<Link> links = new ArrayList<>();
    private final Map<String, Integer> wrongCodes = new HashMap<>();
    private final Map<String, Set<String>> online = new HashMap<>();
    private final Set<String> seenEvents = new HashSet<>();
    /** Progress within the current round, and rewards given, per session and task key. */
    private final Map<String, Long> progress = new HashMap<>();
    private final Map<String, Integer> rewarded = new HashMap<>();
    private final Set<String> done = new HashSet<>();
    private HttpServer http;

    public HubServer(JsonObject data, byte[] jar) {
        this.data = data;
        this.jar = jar;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("Usage: HubServer <port> <hub-data.json> [plug-in jar]");
            return;
        }
        JsonObject data = JsonParser.parseString(Files.readString(Path.of(args[1]))).getAsJsonObject();
        byte[] jar = args.length > 2 ? Files.readAllBytes(Path.of(args[2])) : null;
        HubServer hub = new HubServer(data, jar);
        hub.start(Integer.parseInt(args[0]));
        System.out.println("[Hub] Listening on http://127.0.0.1:" + hub.port()
                + (jar != null ? ", announcing RalneTix " + version(jar) : ""));
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/download/RalneTix.jar") && jar != null) {
                send(exchange, 200, jar, "application/java-archive");
                return;
            }
            if (!path.startsWith("/v1/")) {
                reply(exchange, 404, error("not found"));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            String route = path.substring(4);
            if (route.equals("register")) {
                reply(exchange, 200, register(key, in));
            } else if (!servers.containsKey(key)) {
                reply(exchange, 401, error("unknown server key"));
            } else {
                JsonObject out = switch (route) {
                    case "connect" -> connect(key, in);
                    case "disconnect" -> disconnect(key, in);
                    case "presence" -> presence(key, in);
                    case "sync" -> sync(key);
                    case "events" -> events(in);
                    default -> null;
                };
                reply(exchange, out == null ? 404 : 200, out == null ? error("not found") : out);
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private static String version(byte[] jar) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("paper-plugin.yml")) {
                    Matcher m = Pattern.compile("(?m)^version:\\s*['\"]?([^'\"\\s]+)").matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    return m.find() ? m.group(1) : null;
                }
            }
        }
        return null;
    }

    private JsonObject register(String key, JsonObject in) {
        boolean fresh = !servers.containsKey(key);
        if (fresh || in.get("rename").getAsBoolean()) {
            servers.put(key, in.get("name").getAsString());
        }
        JsonObject out = new JsonObject();
        out.addProperty("server", servers.get(key));
        out.addProperty("new", fresh);
        return out;
    }

    private JsonObject connect(String server, JsonObject in) {
        String player = in.get("player").getAsString();
        String typed = in.get("code").getAsString();
        JsonObject out = new JsonObject();
        if (wrongCodes.getOrDefault(player, 0) >= data.get("wrongCodesAllowed").getAsInt()) {
            out.addProperty("result", "too-many-tries");
            return out;
        }
        for (JsonElement s : data.getAsJsonArray("sessions")) {
            for (JsonElement c : s.getAsJsonObject().getAsJsonArray("codes")) {
                JsonObject code = c.getAsJsonObject();
                if (!code.get("code").getAsString().equalsIgnoreCase(typed)) {
                    continue;
                }
                wrongCodes.remove(player);
                if (s.getAsJsonObject().get("ended").getAsBoolean()) {
                    out.addProperty("result", "session-gone");
                    return out;
                }
                links.removeIf(l -> l.player().equals(player) && l.session() == s);
                links.add(new Link(server, player, in.get("name").getAsString(), s.getAsJsonObject(), code));
                out.addProperty("result", "ok");
                out.addProperty("role", code.get("role").getAsString());
                return out;
            }
        }
        wrongCodes.merge(player, 1, Integer::sum);
        out.addProperty("result", "bad-code");
        return out;
    }

    private JsonObject disconnect(String server, JsonObject in) {
        String player = in.get("player").getAsString();
        int before = links.size();
        links.removeIf(l -> l.server().equals(server) && l.player().equals(player));
        JsonObject out = new JsonObject();
        out.addProperty("removed", before - links.size());
        return out;
    }

    private JsonObject presence(String server, JsonObject in) {
        Set<String> now = new HashSet<>();
        in.getAsJsonArray("online").forEach(id -> now.add(id.getAsString()));
        online.put(server, now);
        JsonObject out = new JsonObject();
        out.addProperty("online", now.size());
        return out;
    }

    private JsonObject sync(String server) throws IOException {
        JsonArray connections = new JsonArray();
        for (Link l : links) {
            if (!l.server().equals(server)) {
                continue;
            }
            JsonObject c = new JsonObject();
            c.addProperty("player", l.player());
            c.addProperty("playerName", l.playerName());
            c.addProperty("role", l.role());
            c.addProperty("sessionId", l.session().get("id").getAsString());
            c.addProperty("lockId", l.session().get("lock").getAsString());
            c.addProperty("chasterName", l.code().get("chasterName").getAsString());
            c.addProperty("chasterRole", l.code().get("chasterRole").getAsString());
            c.add("rules", l.session().get("rules"));
            JsonArray tasks = new JsonArray();
            if (l.role().equals("wearer")) {
                for (JsonElement t : l.session().getAsJsonArray("tasks")) {
                    JsonObject task = t.getAsJsonObject().deepCopy();
                    String id = taskId(l.session(), task.get("key").getAsString());
                    task.addProperty("progress", progress.getOrDefault(id, 0L));
                    task.addProperty("done", done.contains(id));
                    tasks.add(task);
                }
            }
            c.add("tasks", tasks);
            connections.add(c);
        }
        JsonObject out = new JsonObject();
        out.add("connections", connections);
        if (jar != null) {
            JsonObject plugin = new JsonObject();
            plugin.addProperty("latest", version(jar));
            try {
                plugin.addProperty("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar)));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            out.add("plugin", plugin);
        }
        return out;
    }

    private static String taskId(JsonObject session, String task) {
        return session.get("id").getAsString() + "|" + task;
    }

    private JsonObject events(JsonObject in) {
        JsonArray applied = new JsonArray();
        for (JsonElement e : in.getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            if (!seenEvents.add(event.get("id").getAsString())) {
                continue;
            }
            switch (event.get("type").getAsString()) {
                case "death" -> linksAs(event.get("player").getAsString(), "wearer").forEach(w ->
                        applied.add(applied("death", w.session(), seconds("death"), null)));
                case "hit" -> {
                    String attacker = event.get("attacker").getAsString();
                    String victim = event.get("victim").getAsString();
                    for (Link a : links) {
                        if (!a.player().equals(attacker)) {
                            continue;
                        }
                        for (Link v : linksAs(victim, a.role().equals("keyholder") ? "wearer" : "keyholder")) {
                            if (v.session() == a.session()) {
                                String type = a.role().equals("keyholder") ? "keyholder-hit" : "wearer-hit";
                                applied.add(applied(type, a.session(), seconds(type), null));
                            }
                        }
                    }
                }
                case "task" -> {
                    for (Link w : linksAs(event.get("player").getAsString(), "wearer")) {
                        for (JsonElement t : w.session().getAsJsonArray("tasks")) {
                            JsonObject task = t.getAsJsonObject();
                            if (task.get("key").getAsString().equals(event.get("task").getAsString())) {
                                countTask(w.session(), task, event.get("amount").getAsLong(), applied);
                            }
                        }
                    }
                }
                default -> {
                }
            }
        }
        JsonObject out = new JsonObject();
        out.add("applied", applied);
        return out;
    }

    private void countTask(JsonObject session, JsonObject task, long amount, JsonArray applied) {
        String id = taskId(session, task.get("key").getAsString());
        long goal = task.get("goal").getAsLong();
        if (done.contains(id)) {
            return;
        }
        long now = progress.merge(id, amount, Long::sum);
        // A repeating task may finish several rounds with one event.
        while (now >= goal && !done.contains(id)) {
            boolean reward = rewarded.getOrDefault(id, 0) < task.get("limit").getAsInt();
            if (reward) {
                rewarded.merge(id, 1, Integer::sum);
            }
            if (task.get("repeat").getAsBoolean() && goal > 0) {
                now -= goal;
            } else {
                now = goal;
                done.add(id);
            }
            progress.put(id, now);
            applied.add(applied("task", session, reward ? task.get("reward").getAsLong() : 0, task.get("name").getAsString()));
        }
    }

    private List<Link> linksAs(String player, String role) {
        return links.stream().filter(l -> l.player().equals(player) && l.role().equals(role)).toList();
    }

    private long seconds(String type) {
        return data.getAsJsonObject("seconds").get(type).getAsLong();
    }

    private JsonObject applied(String type, JsonObject session, long seconds, String task) {
        JsonObject a = new JsonObject();
        a.addProperty("type", type);
        links.stream().filter(l -> l.session() == session).forEach(l -> a.addProperty(l.role(), l.player()));
        a.addProperty("seconds", seconds);
        if (task != null) {
            a.addProperty("task", task);
        }
        return a;
    }

    private static JsonObject error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("error", message);
        return out;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        System.out.println("[Hub] " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status + " " + body);
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
