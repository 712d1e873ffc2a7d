/*
 * Keeps the launcher's last login in a JSON file, with its AES key in a second file, both resolved
 * through AppDataPaths. save stores the password only with remember-me set, as Base64 of a 12-byte
 * IV followed by the GCM output, and decryptPassword splits that blob apart again. Either
 * direction creates the 32-byte key file on first use. If the key file is removed, a later decrypt
 * gets a new key and fails. Every failure is logged and becomes an empty Optional or a skipped
 * save instead of an exception.
 */
package com.alleto.launcher.auth;

import com.alleto.shared.paths.AppDataPaths;
import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dernière connexion du launcher, sous le dossier de l'application : le nom
 * d'utilisateur toujours, le mot de passe chiffré (AES-GCM, clé locale) et
 * seulement avec « Se souvenir de moi ».
 */
public final class LauncherCredentialStore {

    private static final Logger log = LoggerFactory.getLogger(LauncherCredentialStore.class);
    private static final Gson GSON = new Gson();
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final Path file = AppDataPaths.resolve("launcher-credentials.json");
    private final Path keyFile = AppDataPaths.resolve("launcher-credentials.key");
    private final SecureRandom random = new SecureRandom();

    public record SavedCredentials(String username, boolean rememberMe, String encryptedPassword) {}

    public Optional<SavedCredentials> load() {
        try {
            if (!Files.isRegularFile(file)) {
                return Optional.empty();
            }
            // Gson returns null for an empty file, which ofNullable turns into an empty result.
            return Optional.ofNullable(GSON.fromJson(Files.readString(file), SavedCredentials.class));
        } catch (Exception e) {
            log.warn("[CREDENTIALS] Cannot read saved login: {}", e.getMessage());
            return Optional.empty();
        }
    }

    public Optional<String> decryptPassword(SavedCredentials saved) {
        if (saved == null || !saved.rememberMe() || saved.encryptedPassword() == null) {
            return Optional.empty();
        }
        try {
            // The first 12 bytes are the IV and the rest is ciphertext plus the 16-byte tag. A
            // blob shorter than 12 bytes makes data.get throw, and the catch below handles it.
            ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(saved.encryptedPassword()));
            byte[] iv = new byte[IV_BYTES];
            data.get(iv);
            byte[] sealed = new byte[data.remaining()];
            data.get(sealed);
            // doFinal checks the tag, so a different key or an altered blob throws here instead of
            // returning garbage.
            return Optional.of(new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(sealed), StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.warn("[CREDENTIALS] Saved password unreadable: {}", e.getMessage());
            return Optional.empty();
        }
    }

    public void save(String username, String password, boolean rememberMe) {
        try {
            String encrypted = null;
            // Otherwise encrypted stays null, so saving with remember-me off replaces any earlier
            // stored password.
            if (rememberMe && password != null && !password.isEmpty()) {
                byte[] iv = new byte[IV_BYTES];
                // GCM needs a distinct IV for each encryption under the same key, so every save
                // draws a new one.
                random.nextBytes(iv);
                byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(password.getBytes(StandardCharsets.UTF_8));
                // For example, a 5-byte password seals to 21 bytes, and with the IV that makes 33
                // bytes, which is 44 Base64 characters.
                encrypted = Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
            }
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(new SavedCredentials(username, rememberMe, encrypted)));
        } catch (Exception e) {
            log.warn("[CREDENTIALS] Cannot save login: {}", e.getMessage());
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key(), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }

    private SecretKeySpec key() throws Exception {
        // The key is read from disk on every call; only a missing file triggers generating and
        // writing a new key.
        if (!Files.isRegularFile(keyFile)) {
            byte[] fresh = new byte[32];
            random.nextBytes(fresh);
            Files.createDirectories(keyFile.getParent());
            Files.write(keyFile, fresh);
        }
        return new SecretKeySpec(Files.readAllBytes(keyFile), "AES");
    }
}
