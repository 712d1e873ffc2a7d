/*
 * Checks the move of the old Alleto data folder into Preisto under the user's home. It covers the
 * case where Preisto does not exist yet and the case where both folders already hold files.
 */
package com.alleto.shared.paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppDataPathsTest {

    @TempDir
    Path home;

    @BeforeEach
    void useTemporaryHomeAndAllowAnotherMigration() throws Exception {
        System.setProperty("user.home", home.toString());
        // The private static flag marks the migration as done. Clearing it through reflection lets
        // each test run the migration again against its own temporary home.
        Field migrated = AppDataPaths.class.getDeclaredField("migrated");
        migrated.setAccessible(true);
        migrated.set(null, false);
    }

    @Test
    void legacyFolderBecomesPreisto() throws Exception {
        Files.createDirectories(home.resolve("Alleto/game"));
        Files.writeString(home.resolve("Alleto/game/alleto-client.jar"), "ancien");

        // Asking for the game folder triggers the move: the jar keeps its content under Preisto
        // and the old folder no longer exists.
        assertEquals(home.resolve("Preisto/game"), AppDataPaths.gameDir());
        assertEquals("ancien", Files.readString(home.resolve("Preisto/game/alleto-client.jar")));
        assertFalse(Files.exists(home.resolve("Alleto")));
    }

    @Test
    void legacyFolderIsMergedWithoutOverwritingNewerFiles() throws Exception {
        Files.createDirectories(home.resolve("Alleto/logs"));
        Files.writeString(home.resolve("Alleto/logs/a.log"), "ancien a");
        Files.writeString(home.resolve("Alleto/logs/b.log"), "ancien b");
        Files.createDirectories(home.resolve("Preisto/logs"));
        Files.writeString(home.resolve("Preisto/logs/a.log"), "nouveau a");

        // A file already present in Preisto keeps its newer content, while a file found only in
        // the old folder is brought over.
        Path logs = AppDataPaths.resolve("logs");

        assertEquals("nouveau a", Files.readString(logs.resolve("a.log")));
        assertEquals("ancien b", Files.readString(logs.resolve("b.log")));
    }
}
