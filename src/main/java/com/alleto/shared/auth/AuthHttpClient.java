/*
 * Queries an auth server over HTTP: a GET of /api/status for server status, and JSON POSTs for
 * login and registration. Replies become ServerStatus or AuthResponse records. Connection failures
 * are stored as a French user message in lastConnectionError, a field shared by all calls.
 * fetchStatus clears it first, but login and register do not. When a debug flag is set and the
 * base URL is HTTPS, a failed status check retries over plain HTTP on port 8080.
 */
package com.alleto.shared.auth;

import com.google.gson.Gson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** HTTP client for server auth API. */
public final class AuthHttpClient {

    private static final Logger log = LoggerFactory.getLogger(AuthHttpClient.class);
    private static final Gson GSON = new Gson();
    /**
     * Caps each whole request, separate from the connect timeout set on the client below.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(5);

    private final String baseUrl;
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build();

    /**
     * Volatile so that a read on another thread sees the latest write from fetchStatus or post.
     */
    private volatile String lastConnectionError;

    public AuthHttpClient(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /** Last human-readable connection failure from {@link #fetchStatus()} or login/register. */
    public String lastConnectionError() {
        return lastConnectionError;
    }

    /**
     * Never throws. Any failure ends in an offline status plus a message.
     */
    public ServerStatus fetchStatus() {
        lastConnectionError = null;
        try {
            return fetchStatusFrom(baseUrl);
        } catch (Exception e) {
            log.debug("[AUTH] HTTPS status check failed: {}", e.getMessage());
            // The fallback runs only when the debug flag is on and the configured base URL is
            // HTTPS.
            if (debugHttpFallbackEnabled() && baseUrl.startsWith("https://")) {
                String debugBase = debugHttpBaseUrl();
                log.warn("[AUTH] Debug HTTP fallback to {}", debugBase);
                try {
                    ServerStatus st = fetchStatusFrom(debugBase);
                    // The status is online here, yet a message is still set so the user learns
                    // HTTPS failed.
                    lastConnectionError = "Mode diagnostic : serveur joignable en HTTP direct (port 8080), "
                        + "mais HTTPS échoue — réinstallez le launcher.";
                    return st;
                } catch (Exception fallbackErr) {
                    log.debug("[AUTH] Debug HTTP fallback failed: {}", fallbackErr.getMessage());
                }
            }
            // The message comes from the first, HTTPS exception, not from the fallback's.
            lastConnectionError = ConnectionErrors.toFrenchUserMessage(e);
            return ServerStatus.offline();
        }
    }

    private ServerStatus fetchStatusFrom(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(url + "/api/status"))
            .timeout(REQUEST_TIMEOUT)
            .GET()
            .build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        // Any non-200 reply is thrown so that fetchStatus treats it as unreachable.
        if (resp.statusCode() != 200) {
            throw new IllegalStateException("HTTP " + resp.statusCode());
        }
        // Gson reads JSON numbers in an untyped Map as Double, which num accepts. Missing fields
        // become "" or 0.0.
        @SuppressWarnings("unchecked")
        Map<String, Object> map = GSON.fromJson(resp.body(), Map.class);
        return new ServerStatus(
            true,
            str(map, "version"),
            num(map, "playersOnline"),
            num(map, "tps")
        );
    }

    /**
     * Unlike fetchStatus, transport failures propagate to the caller.
     */
    public AuthResponse login(String username, String password) throws Exception {
        return post("/auth/login", Map.of("username", username, "password", password));
    }

    public AuthResponse register(
        String username,
        String email,
        String password,
        String characterName
    ) throws Exception {
        return post(
            "/auth/register",
            Map.of(
                "username", username,
                "email", email,
                "password", password,
                "characterName", characterName
            )
        );
    }

    /**
     * Only exceptions from sending or building the request reach the catch. HTTP error codes come
     * back as an AuthResponse instead.
     */
    private AuthResponse post(String path, Map<String, String> body) throws Exception {
        String json = GSON.toJson(body);
        try {
            return postTo(baseUrl, path, json);
        } catch (Exception e) {
            lastConnectionError = ConnectionErrors.toFrenchUserMessage(e);
            // The message is computed from the same exception again, so the rethrown message
            // matches lastConnectionError.
            throw new Exception(ConnectionErrors.toFrenchUserMessage(e), e);
        }
    }

    private AuthResponse postTo(String url, String path, String json) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(url + path))
            .header("Content-Type", "application/json")
            .timeout(REQUEST_TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofString(json))
            .build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        log.info("[AUTH] {} status={}", path, resp.statusCode());

        String body = resp.body();
        // A body with a "success" key takes precedence over the status code. For example, a 400
        // with {"success":false,"message":"x"} yields message "x".
        if (body != null && !body.isBlank()) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = GSON.fromJson(body, Map.class);
                if (map != null && map.containsKey("success")) {
                    // Only a JSON boolean true counts. A string "true" gives false.
                    boolean success = Boolean.TRUE.equals(map.get("success"));
                    String message = str(map, "message");
                    if (!success && (message == null || message.isBlank())) {
                        message = "Inscription refusée";
                    }
                    return new AuthResponse(
                        success,
                        message,
                        str(map, "token"),
                        str(map, "characterName"),
                        str(map, "characterId")
                    );
                }
            } catch (Exception parseErr) {
                // Unparseable JSON falls through to the status-code mapping below.
                log.warn("[AUTH] {} invalid JSON body: {}", path, parseErr.getMessage());
            }
        }

        // Reached when there is no usable body. A 200 without a "success" key ends in the final
        // "unexpected" message.
        if (resp.statusCode() == 429) {
            return new AuthResponse(false, "Trop de tentatives — réessayez dans 1 minute", "", "", "");
        }
        if (resp.statusCode() >= 500) {
            return new AuthResponse(false, "Erreur serveur — réessayez plus tard", "", "", "");
        }
        if (resp.statusCode() == 401 || resp.statusCode() == 400) {
            return new AuthResponse(false, "Identifiants ou inscription refusés", "", "", "");
        }
        return new AuthResponse(false, "Réponse serveur inattendue", "", "", "");
    }

    /**
     * Non-string values use toString. For example, a characterId of 42 parsed as Double gives
     * "42.0".
     */
    private static String str(Map<String, Object> map, String key) {
        Object v = map.get(key);
        return v != null ? v.toString() : "";
    }

    /**
     * Anything that is not a number, including a missing key, gives 0.0.
     */
    private static double num(Map<String, Object> map, String key) {
        Object v = map.get(key);
        return v instanceof Number n ? n.doubleValue() : 0.0;
    }

    /**
     * A non-blank environment variable wins outright. For example, "yes" parses as false and the
     * system property is not consulted.
     */
    private static boolean debugHttpFallbackEnabled() {
        String env = System.getenv("ALLETO_HTTP_DEBUG");
        if (env != null && !env.isBlank()) {
            return Boolean.parseBoolean(env.trim());
        }
        return Boolean.getBoolean("ALLETO_HTTP_DEBUG");
    }

    private String debugHttpBaseUrl() {
        try {
            URI uri = URI.create(baseUrl);
            String host = uri.getHost();
            if (host == null || host.isBlank()) host = "localhost";
            return "http://" + host + ":8080";
        } catch (Exception e) {
            return "http://localhost:8080";
        }
    }

    public record ServerStatus(boolean online, String version, double playersOnline, double tps) {
        static ServerStatus offline() {
            // "?" marks an unknown version. The counters are zeroed.
            return new ServerStatus(false, "?", 0, 0);
        }
    }

    /**
     * The locally built failure responses use empty strings for token, characterName and
     * characterId.
     */
    public record AuthResponse(
        boolean success,
        String message,
        String token,
        String characterName,
        String characterId
    ) {}
}
