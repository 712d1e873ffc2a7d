/*
 * Checks that two successive writes both end up in Preisto/logs/launcher-crash.log under
 * user.home, so entries are appended rather than overwritten. Each entry is a [FATAL] line with
 * the exception class and message, followed by stack frames that include this test.
 */
package com.alleto.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherCrashLogTest {

    @Test
    void startFailuresAreAppendedToTheCrashLogUnderAppData(@TempDir Path home) throws Exception {
        // The log file is expected under this temporary home.
        System.setProperty("user.home", home.toString());

        LauncherCrashLog.write(new IllegalStateException("Écran introuvable"));
        LauncherCrashLog.write(new IllegalArgumentException("Réglage invalide"));

        Path log = home.resolve("Preisto/logs/launcher-crash.log");
        assertEquals(log, LauncherCrashLog.LOG_FILE);
        String text = Files.readString(log);
        assertTrue(text.contains("[FATAL] java.lang.IllegalStateException: Écran introuvable"));
        assertTrue(text.contains("[FATAL] java.lang.IllegalArgumentException: Réglage invalide"));
        assertTrue(text.contains("at com.alleto.launcher.LauncherCrashLogTest"));
    }
}
