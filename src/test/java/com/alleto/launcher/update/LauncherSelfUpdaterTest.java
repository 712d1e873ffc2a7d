/*
 * Drives LauncherSelfUpdater.applyIfNeeded with an in-memory manifest that lists a new launcher
 * jar served by a local TestServer. It then checks the Result, the files on disk and the HTTP
 * requests. The first test covers the two cases that return before any download. The second
 * expects a download that verifies yet still ends in FAILED with the old jar untouched, which
 * holds on hosts other than Windows.
 */
package com.alleto.launcher.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alleto.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherSelfUpdaterTest {

    private static final byte[] NEW_LAUNCHER = "launcher v2".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path install;

    @Test
    void skippedWhenNotRunFromAJarAndDeferredWhileTheGameRuns() throws Exception {
        try (TestServer server = new TestServer()) {
            Path jar = Files.writeString(install.resolve("preisto-launcher.jar"), "launcher v1");
            // The manifest URL is never fetched, because applyIfNeeded is given the manifest
            // directly.
            LauncherSelfUpdater updater = new LauncherSelfUpdater(new UpdateService("unused", install));
            List<String> messages = new ArrayList<>();

            assertEquals(LauncherSelfUpdater.Result.UP_TO_DATE,
                updater.applyIfNeeded(manifest(server), install.resolve("classes"), false, null));
            assertEquals(LauncherSelfUpdater.Result.DEFERRED,
                updater.applyIfNeeded(manifest(server), jar, true, (msg, pct) -> messages.add(msg)));
            assertEquals(List.of("Mise à jour du launcher différée (jeu en cours)"), messages);
            // Neither case may download anything.
            assertEquals(0, server.requests.size());
        }
    }

    @Test
    void outsideWindowsTheVerifiedUpdateFailsAndTheOldJarStays() throws Exception {
        try (TestServer server = new TestServer()
                .on("/downloads/preisto-launcher.jar", ex -> TestServer.reply(ex, 200, NEW_LAUNCHER))) {
            Path jar = Files.writeString(install.resolve("preisto-launcher.jar"), "launcher v1");
            LauncherSelfUpdater updater = new LauncherSelfUpdater(new UpdateService("unused", install));

            LauncherSelfUpdater.Result result = updater.applyIfNeeded(manifest(server), jar, false, null);

            assertEquals(LauncherSelfUpdater.Result.FAILED, result);
            // Exactly one download happens; afterwards the staged copy is removed while the
            // .update folder stays.
            assertEquals(1, server.count("GET /downloads/preisto-launcher.jar"));
            assertEquals("launcher v1", Files.readString(jar));
            assertFalse(Files.exists(install.resolve(".update/launcher-staged.jar")));
            assertTrue(Files.isDirectory(install.resolve(".update")));
        }
    }

    private static Map<String, UpdateService.ManifestEntry> manifest(TestServer server) throws Exception {
        String url = server.url() + "/downloads/preisto-launcher.jar";
        // The checksum and size match NEW_LAUNCHER, so the download itself verifies.
        return Map.of("preisto-launcher.jar",
            new UpdateService.ManifestEntry(url, TestServer.sha256(NEW_LAUNCHER), "1.0.1", NEW_LAUNCHER.length));
    }
}
