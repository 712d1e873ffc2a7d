/*
 * Writes timestamped log lines to a per-day file in the app data "logs" folder, and queues
 * warnings and errors for upload to a server as JSON batches. init sets up the shared static state
 * once: component, URL, user, log directory, HTTP client and a daemon uploader thread. Later init
 * calls only update the user and character. info, warn and error all go through write, which
 * appends to the file and queues WARN and ERROR entries; error also asks for an immediate
 * background flush.
 */
package com.alleto.shared.diagnostics;

import com.google.gson.Gson;
import com.alleto.shared.GameVersion;
import com.alleto.shared.paths.AppDataPaths;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Écrit les logs du jeu sur le PC du joueur et envoie erreurs/warnings au serveur.
 */
public final class PlayerDiagnostics {
    private static final Gson GSON = new Gson();
    /**
     * Cap on queued entries, dropping the oldest first; for example, the 101st add removes the
     * entry at index 0.
     */
    private static final int MAX_PENDING = 100;
    /**
     * Most entries sent per POST; a queue of 45 takes three successful flushes (20, 20, 5).
     */
    private static final int UPLOAD_BATCH = 20;

    private static volatile boolean initialized;
    private static Path logDir;
    private static Path todayLog;
    private static String httpUrl = "";
    private static String component = "unknown";
    private static String username = "";
    private static String characterName = "";
    /**
     * Computed once when the class loads, so every entry from this process carries the same id.
     */
    private static final String machineId = computeMachineId();
    /**
     * Copy-on-write list, so the uploader thread can read and remove entries while game threads
     * keep adding.
     */
    private static final List<LogEntry> pendingUpload = new CopyOnWriteArrayList<>();
    private static ScheduledExecutorService uploader;
    private static HttpClient http;

    private PlayerDiagnostics() {}

    public static void init(String comp, String apiBaseUrl, String user, String character) {
        // Repeat calls only refresh the user and character; the component, URL and uploader from
        // the first call stay.
        if (initialized) {
            setUser(user, character);
            return;
        }
        component = comp != null ? comp : "unknown";
        httpUrl = normalizeUrl(apiBaseUrl);
        setUser(user, character);
        logDir = AppDataPaths.resolve("logs");
        try {
            Files.createDirectories(logDir);
            // If this fails, todayLog stays null, so write skips the file but still queues
            // uploads.
            rotateDailyLog();
        } catch (IOException e) {
            System.err.println("[DIAG] Cannot create log dir: " + e.getMessage());
        }
        http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(12)).build();
        uploader = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "alleto-log-uploader");
            t.setDaemon(true);
            return t;
        });
        // First flush after 30 seconds, then every 60; the thread is a daemon, so it does not keep
        // the JVM alive.
        uploader.scheduleAtFixedRate(PlayerDiagnostics::flushUpload, 30, 60, TimeUnit.SECONDS);
        // Replaces the default handler, so uncaught exceptions become ERROR entries and trigger an
        // upload.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> error("Uncaught in " + t.getName(), e));
        Runtime.getRuntime().addShutdownHook(new Thread(PlayerDiagnostics::shutdown));
        initialized = true;
        info("Diagnostics started component=" + component + " version=" + GameVersion.VERSION);
    }

    public static void setUser(String user, String character) {
        // Null or blank values keep the previous name instead of clearing it.
        if (user != null && !user.isBlank()) username = user;
        if (character != null && !character.isBlank()) characterName = character;
    }

    public static void info(String message) {
        write("INFO", message, null);
    }

    public static void warn(String message) {
        write("WARN", message, null);
    }

    public static void error(String message, Throwable t) {
        write("ERROR", message, t);
        // Errors are sent without waiting for the next scheduled flush; before init the uploader
        // is null and nothing is sent here.
        flushUploadAsync();
    }

    public static void error(String message) {
        error(message, null);
    }

    private static void write(String level, String message, Throwable t) {
        String stack = t != null ? stackTrace(t) : null;
        // An ISO-8601 UTC instant, then level and component in brackets, then the message; a stack
        // trace follows on its own lines.
        String line = Instant.now() + " [" + level + "] [" + component + "] " + message
                + (stack != null ? "\n" + stack : "");
        try {
            // The file name is recomputed on every write, so logging past midnight moves to the
            // new day's file.
            rotateDailyLog();
            if (todayLog != null) {
                Files.writeString(todayLog, line + System.lineSeparator(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (IOException ignored) {}
        // Only WARN and ERROR reach the server; INFO stays in the local file.
        if ("ERROR".equals(level) || "WARN".equals(level)) {
            queueUpload(new LogEntry(
                    Instant.now().toEpochMilli(),
                    level,
                    component,
                    username,
                    characterName,
                    GameVersion.VERSION,
                    machineId,
                    message,
                    stack));
        }
    }

    /**
     * Capped to the newest 100 entries.
     */
    private static void queueUpload(LogEntry entry) {
        pendingUpload.add(entry);
        while (pendingUpload.size() > MAX_PENDING) pendingUpload.remove(0);
    }

    private static void flushUploadAsync() {
        if (uploader != null) uploader.execute(PlayerDiagnostics::flushUpload);
    }

    public static void flushUpload() {
        // Nothing is sent until init has given a non-blank URL and created the client.
        if (httpUrl.isBlank() || pendingUpload.isEmpty() || http == null) return;
        List<LogEntry> batch = new ArrayList<>();
        // Takes the first 20 entries at most; entries added during the send wait for a later
        // flush.
        for (int i = 0; i < UPLOAD_BATCH && i < pendingUpload.size(); i++) {
            batch.add(pendingUpload.get(i));
        }
        if (batch.isEmpty()) return;
        try {
            // Body is {"entries":[...]}, each record serialized by its component names.
            String json = GSON.toJson(Map.of("entries", batch));
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(httpUrl + "/api/client-logs"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .timeout(Duration.ofSeconds(15))
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
                // Entries leave the queue only on a 2xx response; on other statuses or any
                // exception the batch stays for the next flush.
                pendingUpload.removeAll(batch);
            }
        } catch (Exception ignored) {}
    }

    private static void shutdown() {
        // One last synchronous flush at JVM exit, which sends a single batch at most.
        flushUpload();
        if (uploader != null) uploader.shutdown();
    }

    private static void rotateDailyLog() throws IOException {
        // BASIC_ISO_DATE gives yyyyMMdd, so files are named player-yyyyMMdd.log.
        String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        Path file = logDir.resolve("player-" + day + ".log");
        if (!file.equals(todayLog)) {
            todayLog = file;
        }
    }

    private static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static String normalizeUrl(String url) {
        if (url == null || url.isBlank()) return "";
        // Strips one trailing slash, so appending "/api/client-logs" gives no double slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String computeMachineId() {
        try {
            // Combines the OS user name, the COMPUTERNAME environment variable (empty when unset)
            // and a fixed suffix.
            String seed = System.getProperty("user.name", "") + "|"
                    + System.getenv().getOrDefault("COMPUTERNAME", "") + "|Alleto";
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            // Keeps the first 16 hex characters, which is 8 bytes of the hash.
            return HexFormat.of().formatHex(hash).substring(0, 16);
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * One uploaded warning or error; timestamp is in epoch milliseconds, and stackTrace is null
     * when no throwable was given.
     */
    public record LogEntry(
            long timestamp,
            String level,
            String component,
            String username,
            String characterName,
            String clientVersion,
            String machineId,
            String message,
            String stackTrace) {}
}
