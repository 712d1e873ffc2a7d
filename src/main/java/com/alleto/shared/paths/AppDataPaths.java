package com.alleto.shared.paths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralised filesystem locations.
 *
 * <p>All app data lives under {@code %LOCALAPPDATA%\Preisto\}; the game client
 * files are under {@code Preisto\game\}.
 *
 * <p>The legacy directory name ({@code Alleto}) is automatically
 * migrated on first access via {@link #migrateLegacyIfNeeded()}.
 */
public final class AppDataPaths {

    private static final Logger log = LoggerFactory.getLogger(AppDataPaths.class);

    /** Directory name under %LOCALAPPDATA%. */
    public static final String APP_DIR = "Preisto";

    /** Legacy directory name, migrated to {@link #APP_DIR}. */
    public static final String LEGACY_APP_DIR = "Alleto";

    private static volatile boolean migrated;

    private AppDataPaths() {}

    /** Root folder where all app data lives. */
    public static Path appRoot() {
        migrateLegacyIfNeeded();
        return localAppData().resolve(APP_DIR);
    }

    /** Folder containing the game client. */
    public static Path gameDir() {
        return appRoot().resolve("game");
    }

    /** Convenience: {@code appRoot().resolve(relative...)}. */
    public static Path resolve(String... parts) {
        Path p = appRoot();
        for (String part : parts) {
            p = p.resolve(part);
        }
        return p;
    }

    /** {@code %LOCALAPPDATA%}, or the user home directory when it is not set. */
    public static Path localAppData() {
        return Path.of(System.getenv().getOrDefault("LOCALAPPDATA", System.getProperty("user.home")));
    }

    /**
     * Renames the legacy {@code Alleto} directory to {@code Preisto} if
     * the new directory does not exist yet. When both exist, files missing
     * from the new directory are copied over from the legacy one. No-op when
     * the legacy folder is absent.
     *
     * <p>Runs at most once per process.
     */
    public static synchronized void migrateLegacyIfNeeded() {
        if (migrated) return;
        migrated = true;
        Path legacy = localAppData().resolve(LEGACY_APP_DIR);
        Path current = localAppData().resolve(APP_DIR);
        try {
            if (!Files.exists(legacy)) return;
            if (!Files.exists(current)) {
                Files.move(legacy, current, StandardCopyOption.ATOMIC_MOVE);
                log.info("[MIGRATE] Renamed {} -> {}", LEGACY_APP_DIR, APP_DIR);
                return;
            }
            mergeDirectories(legacy, current);
            log.info("[MIGRATE] Merged legacy {} into {}", LEGACY_APP_DIR, APP_DIR);
        } catch (IOException e) {
            log.warn("[MIGRATE] Could not migrate app data: {}", e.getMessage());
        }
    }

    /** Copies every file from {@code from} into {@code to}, skipping files that already exist there. */
    private static void mergeDirectories(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path src : walk.toList()) {
                Path rel = from.relativize(src);
                Path dest = to.resolve(rel);
                if (Files.isDirectory(src)) {
                    Files.createDirectories(dest);
                } else if (!Files.exists(dest)) {
                    Files.createDirectories(dest.getParent());
                    Files.copy(src, dest);
                }
            }
        }
    }
}
