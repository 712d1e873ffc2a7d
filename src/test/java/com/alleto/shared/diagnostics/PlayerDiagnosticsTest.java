/*
 * Checks that player diagnostics write every level to a dated log file under the home folder, but
 * send only warnings and errors to the client log endpoint of a local test HTTP server. It also
 * checks that a second flush with nothing new sends no further request.
 */
package com.alleto.shared.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alleto.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerDiagnosticsTest {

    @Test
    void writesTheDailyLogAndUploadsOnlyErrorsAndWarnings(@TempDir Path home) throws Exception {
        // user.home is pointed at the temporary folder before init, so the log file is created
        // there.
        System.setProperty("user.home", home.toString());
        try (TestServer server = new TestServer().on("/api/client-logs", 200, "{}")) {
            PlayerDiagnostics.init("launcher", server.url() + "/", "alice", "Héros");
            PlayerDiagnostics.warn("Disque presque plein");
            PlayerDiagnostics.error("Connexion perdue", new IllegalStateException("socket fermée"));

            PlayerDiagnostics.flushUpload();

            // BASIC_ISO_DATE gives the eight-digit yyyyMMdd form used in the daily file name.
            String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
            String log = Files.readString(home.resolve("Preisto/logs/player-" + day + ".log"));
            assertTrue(log.contains("[INFO] [launcher] Diagnostics started"));
            assertTrue(log.contains("[ERROR] [launcher] Connexion perdue"));
            assertTrue(log.contains("socket fermée"));

            // Every recorded request whose first line is the POST to the log endpoint is joined
            // into one string. The checks below therefore pass whether the entries went out in one
            // request or in several.
            String upload = server.requests.stream().filter(r -> r.startsWith("POST /api/client-logs"))
                .reduce("", String::concat);
            assertTrue(upload.contains("\"entries\":["));
            assertTrue(upload.contains("\"level\":\"WARN\"") && upload.contains("Disque presque plein"));
            assertTrue(upload.contains("\"level\":\"ERROR\"") && upload.contains("\"characterName\":\"Héros\""));
            assertFalse(upload.contains("Diagnostics started"));

            // The POST count is taken before the second flush and compared after it; an equal
            // count means nothing was left to send.
            long posts = server.count("POST /api/client-logs");
            PlayerDiagnostics.flushUpload();
            assertEquals(posts, server.count("POST /api/client-logs"));
        }
    }
}
