/*
 * Checks the credential store's round trip through files under user.home. A remembered login reads
 * back with a password that decrypts, yet the password appears in no file in clear. A later save
 * without remember-me replaces it with just the user name.
 */
package com.alleto.launcher.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherCredentialStoreTest {

    @TempDir
    Path home;

    @BeforeEach
    void useTemporaryAppData() {
        // Points the store at a per-test temporary home so saved files do not carry over.
        System.setProperty("user.home", home.toString());
    }

    @Test
    void rememberedLoginComesBackWithItsPasswordNeverInClear() throws Exception {
        assertTrue(new LauncherCredentialStore().load().isEmpty());

        new LauncherCredentialStore().save("alice", "motdepasse-secret", true);

        // A new store instance shows the login is read back from disk, not kept in memory.
        LauncherCredentialStore store = new LauncherCredentialStore();
        var saved = store.load().orElseThrow();
        assertEquals("alice", saved.username());
        assertTrue(saved.rememberMe());
        assertEquals(Optional.of("motdepasse-secret"), store.decryptPassword(saved));
        // Every regular file under home is scanned for the plain password, and the file name
        // serves as the failure message.
        try (var files = Files.walk(home)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                assertFalse(new String(Files.readAllBytes(file)).contains("motdepasse-secret"), file.toString());
            }
        }
    }

    @Test
    void loginNotRememberedKeepsTheUserNameButNoPassword() {
        LauncherCredentialStore store = new LauncherCredentialStore();
        store.save("alice", "motdepasse-secret", true);
        // The second save replaces the first, and without remember-me no password is left to
        // decrypt.
        store.save("bob", "autre-secret", false);

        var saved = store.load().orElseThrow();
        assertEquals("bob", saved.username());
        assertFalse(saved.rememberMe());
        assertEquals(Optional.empty(), store.decryptPassword(saved));
    }
}
