/*
 * Runs AuthHttpClient against local TestServers and against a port with nothing behind it. Refused
 * logins and registrations must surface the server's message, and empty error replies must map to
 * French messages by status. Status checks must report offline on a refused connection or on a
 * reply that never comes. The last test checks the debug fallback from a failing HTTPS address to
 * plain HTTP on port 8080, and it clears the property it sets.
 */
package com.alleto.shared.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alleto.TestServer;

import java.net.BindException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class AuthHttpClientTest {

    @Test
    void refusedLoginAndRegistrationGiveTheServersMessage() throws Exception {
        try (TestServer server = new TestServer()
                .on("/auth/login", 401, "{\"success\":false,\"message\":\"Mot de passe incorrect\"}")
                .on("/auth/register", 409, "{\"success\":false,\"message\":\"Nom déjà pris\"}")) {
            // The base URL has a trailing slash here and none in the other tests; both forms are
            // expected to work.
            AuthHttpClient auth = new AuthHttpClient(server.url() + "/");

            AuthHttpClient.AuthResponse login = auth.login("alice", "faux");
            AuthHttpClient.AuthResponse register = auth.register("alice", "a@b.fr", "motdepasse", "Héros");

            assertFalse(login.success());
            assertEquals("Mot de passe incorrect", login.message());
            assertFalse(register.success());
            assertEquals("Nom déjà pris", register.message());
            // register was the second call, so the last logged request holds its body.
            assertTrue(server.requests.getLast().contains("\"characterName\":\"Héros\""));
        }
    }

    @Test
    void repliesWithoutABodyGiveFrenchMessagesByStatus() throws Exception {
        try (TestServer server = new TestServer()
                .on("/auth/login", 429, "")
                .on("/auth/register", 503, "")) {
            AuthHttpClient auth = new AuthHttpClient(server.url());

            assertEquals("Trop de tentatives — réessayez dans 1 minute", auth.login("a", "b").message());
            assertEquals("Erreur serveur — réessayez plus tard", auth.register("a", "b", "c", "d").message());
        }
    }

    @Test
    void withNoServerStatusIsOfflineWithAFrenchMessage() throws Exception {
        int port;
        // The port is freed when the socket closes, so nothing listens on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        AuthHttpClient auth = new AuthHttpClient("http://localhost:" + port);

        AuthHttpClient.ServerStatus status = auth.fetchStatus();

        assertFalse(status.online());
        assertTrue(auth.lastConnectionError().startsWith("Impossible de joindre le serveur"),
            auth.lastConnectionError());
    }

    @Test
    void statusFromAServerThatNeverAnswersIsOfflineAfterTheTimeout() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        try (TestServer server = new TestServer().on("/api/status", ex -> {
                try {
                    // The handler does not reply until it is released or 30 s pass, well past the
                    // 15 s limit below.
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            })) {
            AuthHttpClient auth = new AuthHttpClient(server.url());

            // assertTimeoutPreemptively runs the call in another thread and fails the test if the
            // call runs over 15 s.
            AuthHttpClient.ServerStatus status = assertTimeoutPreemptively(Duration.ofSeconds(15), auth::fetchStatus);

            assertFalse(status.online());
        } finally {
            // Releases the handler thread once the test is done.
            release.countDown();
        }
    }

    @Test
    void debugModeFallsBackToPlainHttpOnPort8080WhenHttpsFails() throws Exception {
        TestServer fallback;
        try {
            fallback = new TestServer(8080);
        } catch (BindException e) {
            // The test is skipped rather than failed when port 8080 cannot be bound.
            Assumptions.abort("port 8080 is taken on this machine");
            return;
        }
        System.setProperty("ALLETO_HTTP_DEBUG", "true");
        try (TestServer server = fallback
                .on("/api/status", 200, "{\"version\":\"1.0.0\",\"playersOnline\":2,\"tps\":19.5}")) {
            // HTTPS on port 1 is expected to fail, leaving the fallback on localhost:8080 to
            // answer.
            AuthHttpClient auth = new AuthHttpClient("https://localhost:1");

            AuthHttpClient.ServerStatus status = auth.fetchStatus();

            assertEquals(new AuthHttpClient.ServerStatus(true, "1.0.0", 2, 19.5), status);
            assertTrue(auth.lastConnectionError().startsWith("Mode diagnostic"));
        } finally {
            // The property is JVM-wide, so it is cleared even if an assertion fails.
            System.clearProperty("ALLETO_HTTP_DEBUG");
        }
    }
}
