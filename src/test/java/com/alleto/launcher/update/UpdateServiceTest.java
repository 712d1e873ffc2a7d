/*
 * Each test gets its own TestServer serving a client jar, plus an UpdateService writing into a
 * temporary game folder. manifest() registers the manifest route and fetches it through the
 * service. The tests trace which calls download: sync only when the local file differs, and repair
 * every time. A checksum failure or a manifest without the client jar throws.
 */
package com.alleto.launcher.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alleto.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateServiceTest {

    private static final byte[] CLIENT = "client v2".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path gameDir;
    private TestServer server;
    private UpdateService update;

    @BeforeEach
    void startServer() throws Exception {
        // A fresh server per test matters because HttpServer.createContext rejects a second
        // context on the same path, so manifest() can run only once per test.
        server = new TestServer().on("/downloads/preisto-client.jar", ex -> TestServer.reply(ex, 200, CLIENT));
        update = new UpdateService(server.url() + "/downloads/manifest.json", gameDir);
    }

    @AfterEach
    void stopServer() {
        server.close();
    }

    private Map<String, UpdateService.ManifestEntry> manifest(String checksum) throws Exception {
        server.on("/downloads/manifest.json", 200, "{" + server.manifestEntry("preisto-client.jar", checksum) + "}");
        return update.fetchManifest();
    }

    @Test
    void syncRenamesLegacyJarThenDownloadsOnlyWhatDiffersAndRepairDownloadsAgain() throws Exception {
        // The legacy file holds different bytes, so after it is dropped the first sync still
        // downloads once.
        Files.writeString(gameDir.resolve("alleto-client.jar"), "client v1");
        var manifest = manifest(TestServer.sha256(CLIENT));

        update.syncGameFiles(manifest, null);
        assertFalse(Files.exists(gameDir.resolve("alleto-client.jar")));
        assertArrayEquals(CLIENT, Files.readAllBytes(gameDir.resolve("preisto-client.jar")));
        assertEquals(1, server.count("GET /downloads/preisto-client.jar"));

        // The local file now matches the checksum, so the count stays at 1.
        update.syncGameFiles(manifest, null);
        assertEquals(1, server.count("GET /downloads/preisto-client.jar"));

        // Repair downloads again even though the file is current, raising the count to 2.
        update.repairAll(manifest, null);
        assertEquals(2, server.count("GET /downloads/preisto-client.jar"));
    }

    @Test
    void checksumMismatchLeavesNoFileAndThrows() throws Exception {
        var manifest = manifest("00".repeat(32));

        assertThrows(IllegalStateException.class, () -> update.syncGameFiles(manifest, null));

        // No partial or temporary file may remain in the game folder.
        try (var files = Files.list(gameDir)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void manifestWithoutTheClientJarFailsTheSync() throws Exception {
        // The manifest lists only another file, so the client jar entry the sync needs is absent.
        server.on("/downloads/manifest.json", 200, "{" + server.manifestEntry("autre.jar", "00") + "}");
        var manifest = update.fetchManifest();

        assertThrows(IllegalStateException.class, () -> update.syncGameFiles(manifest, null));
    }
}
