/*
 * STAND-IN for the Preisto game server, which is not part of this project and can't be had here.
 * A plain HTTP server on localhost (the JDK's, with Gson for JSON) that answers what the launcher calls: status,
 * register, login, news, manifest, downloads and client logs. Accounts live in memory.
 *
 * Run: java -cp "target/lib/*" stubs/GameServerStub.java [port=8080] [downloads=target/stub-downloads]
 * [news=stubs/news.json], after the README's build has put Gson in target/lib
 * (stubs/start-server.sh builds the game client stand-in into the downloads folder first).
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public final class GameServerStub {

    private record Account(String username, String email, String password, String characterName, String characterId) {}

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Set<String> LOGGED_IN = ConcurrentHashMap.newKeySet();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path downloads = Path.of(args.length > 1 ? args[1] : "target/stub-downloads").toAbsolutePath();
        Path news = Path.of(args.length > 2 ? args[2] : "stubs/news.json");

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/status", ex -> send(ex, 200, json(Map.of(
            "version", "1.0.0", "playersOnline", LOGGED_IN.size(), "tps", 20))));
        server.createContext("/auth/register", ex -> register(ex));
        server.createContext("/auth/login", ex -> login(ex));
        server.createContext("/news.json", ex -> send(ex, 200, Files.readString(news)));
        server.createContext("/downloads/", ex -> download(ex, downloads));
        server.createContext("/api/client-logs", ex -> clientLogs(ex));
        server.start();
        System.out.println("[STUB-SERVER] Listening on http://localhost:" + port + " — downloads from " + downloads);
    }

    private static void register(HttpExchange ex) throws IOException {
        Map<String, Object> body = readObject(ex);
        String username = text(body, "username");
        String email = text(body, "email");
        String password = text(body, "password");
        String characterName = text(body, "characterName");
        if (username.isBlank() || email.isBlank() || password.isBlank() || characterName.isBlank()) {
            send(ex, 400, refusal("Tous les champs sont obligatoires."));
            return;
        }
        if (password.length() < 8) {
            send(ex, 400, refusal("Le mot de passe doit contenir au moins 8 caractères."));
            return;
        }
        Account account = new Account(username, email, password, characterName, UUID.randomUUID().toString());
        if (ACCOUNTS.putIfAbsent(username.toLowerCase(), account) != null) {
            send(ex, 409, refusal("Ce nom d'utilisateur est déjà pris."));
            return;
        }
        System.out.println("[STUB-SERVER] Registered " + username + " (" + characterName + ")");
        send(ex, 200, loggedIn(account, "Compte créé."));
    }

    private static void login(HttpExchange ex) throws IOException {
        Map<String, Object> body = readObject(ex);
        Account account = ACCOUNTS.get(text(body, "username").toLowerCase());
        if (account == null || !account.password().equals(text(body, "password"))) {
            send(ex, 401, refusal("Nom d'utilisateur ou mot de passe incorrect."));
            return;
        }
        System.out.println("[STUB-SERVER] Login " + account.username());
        send(ex, 200, loggedIn(account, "Connexion réussie."));
    }

    private static String loggedIn(Account account, String message) {
        LOGGED_IN.add(account.username().toLowerCase());
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", true);
        reply.put("message", message);
        reply.put("token", UUID.randomUUID().toString().replace("-", ""));
        reply.put("characterName", account.characterName());
        reply.put("characterId", account.characterId());
        return json(reply);
    }

    private static String refusal(String message) {
        return json(Map.of("success", false, "message", message));
    }

    private static void download(HttpExchange ex, Path downloads) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/downloads/".length());
        if (name.equals("manifest.json")) {
            send(ex, 200, manifest(ex, downloads));
            return;
        }
        Path file = downloads.resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(downloads) || !Files.isRegularFile(file)) {
            send(ex, 404, "not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
        System.out.println("[STUB-SERVER] Served " + name);
    }

    private static String manifest(HttpExchange ex, Path downloads) throws IOException {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/downloads/";
        Map<String, Object> manifest = new LinkedHashMap<>();
        try (Stream<Path> files = Files.list(downloads)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                String name = file.getFileName().toString();
                byte[] bytes = Files.readAllBytes(file);
                manifest.put(name, Map.of(
                    "url", base + name,
                    "checksum", sha256(bytes),
                    "version", "1.0.0",
                    "size", bytes.length));
            }
        }
        return json(manifest);
    }

    private static void clientLogs(HttpExchange ex) throws IOException {
        Object entries = readObject(ex).get("entries");
        if (entries instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> entry) {
                    System.out.println("[CLIENT-LOG] " + entry.get("level") + " [" + entry.get("component") + "] "
                        + entry.get("message"));
                }
            }
        }
        send(ex, 200, json(Map.of("success", true)));
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static String text(Map<String, Object> map, String key) {
        Object v = map.get(key);
        return v instanceof String s ? s.trim() : "";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readObject(HttpExchange ex) throws IOException {
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            Map<String, Object> parsed = GSON.fromJson(raw, Map.class);
            return parsed != null ? parsed : Map.of();
        } catch (JsonParseException e) {
            return Map.of();
        }
    }

    private static String json(Object value) {
        return GSON.toJson(value);
    }
}
