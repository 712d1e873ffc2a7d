/*
 * Talks to the update server: fetchManifest downloads a JSON map from file name to URL, SHA-256
 * checksum, version and size, which the other methods consume. syncGameFiles downloads a game file
 * only when its local checksum differs, repairAll downloads every game file regardless, and both
 * go through downloadVerified, which the launcher self-updater also calls for its own JAR.
 */
package com.alleto.launcher.update;

import com.alleto.shared.GameBranding;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UpdateService {

    private static final Logger log = LoggerFactory.getLogger(
        UpdateService.class
    );
    private static final Gson GSON = new Gson();
    /**
     * Only manifest keys in this set are handled as game files; other entries, such as the
     * launcher JAR, are ignored by sync and repair.
     */
    private static final Set<String> GAME_FILES = Set.of(
        GameBranding.CLIENT_JAR
    );
    private final String manifestUrl;
    private final Path gameDir;
    /**
     * The 20 s limit covers connecting only; downloads set no overall request timeout, unlike the
     * manifest request.
     */
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(20))
        .build();

    public UpdateService(String manifestUrl, Path gameDir) {
        this.manifestUrl = manifestUrl;
        this.gameDir = gameDir;
    }

    public Map<
        String,
        ManifestEntry
    > fetchManifest() throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(manifestUrl))
            .timeout(Duration.ofSeconds(20))
            .GET()
            .build();
        HttpResponse<String> resp = http.send(
            req,
            HttpResponse.BodyHandlers.ofString()
        );
        // Any other status, redirects included, fails the fetch, since the client does not follow
        // redirects by default.
        if (resp.statusCode() != 200) {
            throw new IllegalStateException(
                "Manifest HTTP " + resp.statusCode()
            );
        }
        log.info("[UPDATE] Manifest OK");
        return GSON.fromJson(
            resp.body(),
            new TypeToken<Map<String, ManifestEntry>>() {}.getType()
        );
    }

    public void syncGameFiles(
        Map<String, ManifestEntry> manifest,
        BiConsumer<String, Double> progress
    ) throws Exception {
        Files.createDirectories(gameDir);
        // Renaming first lets an existing legacy JAR be checksum-checked rather than downloaded
        // again.
        maybeRenameLegacyClientJar();

        var gameEntries = manifest
            .entrySet()
            .stream()
            .filter(e -> GAME_FILES.contains(e.getKey()))
            .toList();

        // An empty match means the manifest lacks the client JAR; repairAll does not treat this as
        // an error.
        if (gameEntries.isEmpty()) {
            throw new IllegalStateException(
                "Manifest missing preisto-client.jar"
            );
        }

        int i = 0;
        for (var e : gameEntries) {
            String name = e.getKey();
            ManifestEntry entry = e.getValue();
            Path local = gameDir.resolve(name);
            boolean ok =
                Files.exists(local) &&
                checksum(local).equalsIgnoreCase(entry.checksum());

            if (!ok) {
                log.info("[UPDATE] Sync {}", name);
                if (progress != null) {
                    progress.accept("Téléchargement " + name + "...", null);
                }
                downloadFile(name, entry);
            } else {
                log.info("[UPDATE] {} OK", name);
            }
            i++;
            // The fraction counts checked files: with one game file it reaches 1.0 right after
            // that file.
            if (progress != null) {
                progress.accept(
                    "Fichiers vérifiés",
                    (i / (double) gameEntries.size())
                );
            }
        }
    }

    public void repairAll(
        Map<String, ManifestEntry> manifest,
        BiConsumer<String, Double> progress
    ) throws Exception {
        Files.createDirectories(gameDir);
        maybeRenameLegacyClientJar();
        var gameEntries = manifest
            .entrySet()
            .stream()
            .filter(e -> GAME_FILES.contains(e.getKey()))
            .toList();
        int i = 0;
        for (var e : gameEntries) {
            // Downloads even when the local file already matches.
            downloadFile(e.getKey(), e.getValue());
            i++;
            if (progress != null) {
                progress.accept(
                    "Réparation...",
                    i / (double) gameEntries.size()
                );
            }
        }
    }

    /** Anciens installs : {@code alleto-client.jar}. */
    private void maybeRenameLegacyClientJar() throws IOException {
        Path modern = gameDir.resolve(GameBranding.CLIENT_JAR);
        Path legacy = gameDir.resolve(GameBranding.LEGACY_CLIENT_JAR);
        // Only when the current name is absent, so an existing current JAR is not replaced by the
        // old one.
        if (!Files.exists(modern) && Files.exists(legacy)) {
            Files.move(legacy, modern, StandardCopyOption.REPLACE_EXISTING);
            log.info("[UPDATE] Renamed legacy client JAR");
        }
    }

    /** Télécharge un artefact, vérifie son SHA-256 puis le déplace atomiquement. */
    public void downloadVerified(
        Path target,
        ManifestEntry entry,
        BiConsumer<String, Double> progress
    ) throws Exception {
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // The temporary file shares the target's directory so the atomic move stays on one file
        // system, e.g. client.jar is first written as client.jar.download.
        Path tmp = target.resolveSibling(
            target.getFileName().toString() + ".download"
        );
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(entry.url()))
            .GET()
            .build();

        HttpResponse<InputStream> resp = http.send(
            req,
            HttpResponse.BodyHandlers.ofInputStream()
        );
        if (resp.statusCode() != 200) {
            // Closing the body releases the connection; no temporary file exists yet.
            resp.body().close();
            throw new IllegalStateException(
                "Download failed HTTP " + resp.statusCode() + " for " + target
            );
        }
        try (var in = resp.body()) {
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
        }
        if (progress != null) {
            // No progress is reported during the copy; a fixed 0.85 with no message follows once
            // the bytes are on disk.
            progress.accept(null, 0.85d);
        }

        String actual = checksum(tmp);
        if (!actual.equalsIgnoreCase(entry.checksum())) {
            // On mismatch only the temporary file is removed, and the existing target stays as it
            // was.
            Files.deleteIfExists(tmp);
            throw new IllegalStateException(
                "Checksum mismatch: " + target.getFileName()
            );
        }

        // Replaces the target in one step, so readers see either the old file or the verified new
        // one.
        Files.move(
            tmp,
            target,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE
        );
        log.info("[UPDATE] Downloaded {}", target.getFileName());
    }

    private void downloadFile(String name, ManifestEntry entry)
        throws Exception {
        downloadVerified(gameDir.resolve(name), entry, null);
    }

    /**
     * Reads the whole file into memory; HexFormat.of() gives lower-case hex, which callers compare
     * ignoring case.
     */
    public static String checksum(Path file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] bytes = Files.readAllBytes(file);
        return HexFormat.of().formatHex(md.digest(bytes));
    }

    /**
     * Gson fills each component from the JSON key of the same name.
     */
    public record ManifestEntry(
        String url,
        String checksum,
        String version,
        long size
    ) {}
}
