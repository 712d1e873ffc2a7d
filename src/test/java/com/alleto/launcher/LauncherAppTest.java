/*
 * Compiles a tiny client into a jar once and serves it from one shared TestServer, together with
 * status, news, manifest and auth routes. JVM-wide system properties point the launcher at that
 * server. Each test opens LauncherApp on a new Stage and does all UI work on the JavaFX thread
 * through fx. It polls the visible labels with waitFor until a status text appears, then drives
 * buttons and fields found by their text or prompt. user.home and the game directory move to a
 * per-test temporary folder, so saved credentials and downloads do not carry over, while the
 * server's request log is shared by all tests.
 */
package com.alleto.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.alleto.TestServer;
import com.alleto.launcher.auth.LauncherCredentialStore;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts LauncherApp in a real window against a server of the test's own, and drives its controls. */
class LauncherAppTest {

    /**
     * The client first prints "journal du client " 100,000 times, which is 1,800,000 characters.
     * Only then does it write run.txt beside its own jar, with seven launch environment variables
     * joined by "|", so run.txt appears only after all that output has been written.
     */
    private static final String CLIENT_SOURCE = """
        public class Client {
            public static void main(String[] args) throws Exception {
                java.nio.file.Path jar = java.nio.file.Path.of(
                    Client.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                System.out.print("journal du client ".repeat(100_000));
                java.nio.file.Files.writeString(jar.resolveSibling("run.txt"), String.join("|",
                    System.getenv("ALLETO_HTTP_URL"), System.getenv("ALLETO_GAME_HOST"),
                    System.getenv("ALLETO_GAME_PORT"), System.getenv("ALLETO_TOKEN"),
                    System.getenv("ALLETO_CHARACTER_NAME"), System.getenv("ALLETO_CHARACTER_ID"),
                    System.getenv("ALLETO_USERNAME")));
            }
        }
        """;

    private static final Gson GSON = new Gson();
    /**
     * Held by the login handler for the user "lent". It is counted down only in stopServer, so
     * until then a held login ends through the 10 s timeout in awaitQuietly.
     */
    private static final CountDownLatch RELEASE_SLOW_LOGIN = new CountDownLatch(1);
    /**
     * Read on every manifest request; true makes the manifest route answer 503.
     */
    private static final AtomicBoolean MANIFEST_DOWN = new AtomicBoolean(false);
    private static TestServer server;
    private static byte[] clientJar;

    @TempDir
    Path home;
    private LauncherApp app;
    private Stage stage;

    @BeforeAll
    static void startServerAndToolkit(@TempDir Path build) throws Exception {
        // The jar is built first because both its download route and the manifest checksum need
        // its bytes.
        clientJar = buildClientJar(build);
        server = new TestServer()
            .on("/api/status", 200, "{\"version\":\"1.0.0\",\"playersOnline\":3,\"tps\":20}")
            .on("/news.json", 200, "[{\"title\":\"Nouvelles du test\",\"body\":\"Bonjour\"}]")
            .on("/downloads/preisto-client.jar", ex -> TestServer.reply(ex, 200, clientJar))
            .on("/api/client-logs", 200, "{}")
            .on("/auth/register", ex -> TestServer.reply(ex, 200, success()))
            .on("/auth/login", ex -> {
                Map<?, ?> body = GSON.fromJson((String) ex.getAttribute("body"), Map.class);
                // Only this user name stalls, which lets the cancel test catch the launcher
                // mid-login.
                if ("lent".equals(body.get("username"))) {
                    awaitQuietly(RELEASE_SLOW_LOGIN);
                }
                // Any other password gets a 401 with the server's refusal message.
                boolean ok = "motdepasse-sur".equals(body.get("password"));
                TestServer.reply(ex, ok ? 200 : 401, ok ? success()
                    : "{\"success\":false,\"message\":\"Mot de passe incorrect\"}".getBytes(StandardCharsets.UTF_8));
            });
        // Built after the server exists because manifestEntry needs its port. The checksum is the
        // jar's real SHA-256, so the download verifies.
        byte[] manifest = ("{" + server.manifestEntry("preisto-client.jar", TestServer.sha256(clientJar)) + "}")
            .getBytes(StandardCharsets.UTF_8);
        server.on("/downloads/manifest.json", ex -> TestServer.reply(ex, MANIFEST_DOWN.get() ? 503 : 200, manifest));
        // These properties are JVM-wide, so every test sees them unless it changes and then
        // restores them, as the offline test does. The host and port reach the client as its
        // environment, as the run.txt check shows.
        System.setProperty("ALLETO_HTTP_URL", server.url());
        System.setProperty("ALLETO_GAME_HOST", "jeu.local");
        System.setProperty("ALLETO_GAME_PORT", "25599");
        Platform.startup(() -> {});
        // Without this, closing a test's last window would shut JavaFX down, and later tests could
        // not open a Stage.
        Platform.setImplicitExit(false);
    }

    @AfterAll
    static void stopServer() {
        // Releases any handler still held so its thread can finish before the server stops.
        RELEASE_SLOW_LOGIN.countDown();
        server.close();
    }

    @BeforeEach
    void useTemporaryAppData() {
        System.setProperty("user.home", home.toString());
        // The downloaded client jar and its run.txt land in this folder, as the assertions on
        // home/jeu show.
        System.setProperty("ALLETO_GAME_DIR", home.resolve("jeu").toString());
    }

    @AfterEach
    void closeWindow() throws Exception {
        // JUnit makes a new instance per test, so app is null when the test never called start.
        if (app != null) {
            fx(() -> {
                app.stop();
                stage.close();
                return null;
            });
        }
    }

    @Test
    void startOpensStyledWindowWithNewsOnlineServerAndDownloadedClient() throws Exception {
        start();

        waitFor(() -> labels().contains("À jour — connectez-vous"));
        assertTrue(labels().contains("En ligne · v1.0.0 · 3 joueurs · 20 TPS"));
        assertTrue(labels().contains("Nouvelles du test"));
        assertTrue(fx(() -> stage.getStyle() == StageStyle.UNDECORATED
            && stage.getScene().getStylesheets().getFirst().endsWith("/ui/launcher.css")
            && stage.getScene().lookup(".status-pill-online") != null));
        // Play stays disabled until a login succeeds, even with the client up to date.
        assertTrue(fx(() -> button("JOUER").isDisabled()));
        assertArrayEquals(clientJar, Files.readAllBytes(home.resolve("jeu/preisto-client.jar")));
    }

    @Test
    void unreachableServerShowsFallbackNewsOfflinePillAndUpdateError() throws Exception {
        // The property is restored in finally so the remaining tests reach the real server again.
        System.setProperty("ALLETO_HTTP_URL", "http://localhost:" + closedPort());
        try {
            start();
            waitFor(() -> labels().contains("Erreur mise à jour"));
        } finally {
            System.setProperty("ALLETO_HTTP_URL", server.url());
        }
        // With the server unreachable, the test expects a fallback news entry titled "Release
        // 1.0".
        assertTrue(labels().containsAll(List.of("Serveur hors ligne", "Release 1.0")));
        assertTrue(fx(() -> stage.getScene().lookup(".status-pill-offline") != null
            && button("JOUER").isDisabled()));
    }

    @Test
    void savedUserNameIsFilledAndFormLoginEnablesPlayWhichStartsTheClient() throws Exception {
        // Saved without remember-me, so only the user name is expected to be filled in and no
        // automatic login happens; the password is typed by hand.
        new LauncherCredentialStore().save("alice", "motdepasse-sur", false);
        start();
        waitFor(() -> labels().contains("À jour — connectez-vous"));
        // Index 0 is the login form's field; the registration form has one with the same prompt at
        // index 1.
        assertEquals("alice", fx(() -> field("Nom d'utilisateur", 0).getText()));

        fx(() -> {
            field("Mot de passe", 0).setText("motdepasse-sur");
            button("Se connecter").fire();
            return null;
        });
        // The name Héros comes from the characterName in success().
        waitFor(() -> labels().contains("Connecté — Héros"));
        assertFalse(fx(() -> button("JOUER").isDisabled()));

        fx(() -> {
            button("JOUER").fire();
            return null;
        });
        Path run = home.resolve("jeu/run.txt");
        waitFor(() -> Files.exists(run));
        // The fields follow the order in CLIENT_SOURCE: HTTP URL, game host, game port, token,
        // character name, character id and user name. The user name is the one typed at login; the
        // rest come from the properties and success().
        assertEquals(server.url() + "|jeu.local|25599|jeton-123|Héros|perso-7|alice",
            Files.readString(run));
    }

    @Test
    void registrationLogsInAndIsRememberedForAutomaticLoginAtNextStart() throws Exception {
        start();
        waitFor(() -> labels().contains("À jour — connectez-vous"));
        fx(() -> {
            button("Inscription").fire();
            field("Nom d'utilisateur", 1).setText("alice");
            field("Email", 0).setText("alice@example.org");
            field("Mot de passe (min 8)", 0).setText("motdepasse-sur");
            field("Nom du personnage", 0).setText("Héros");
            button("Créer mon compte").fire();
            return null;
        });
        waitFor(() -> labels().contains("Connecté — Héros"));
        // The register request body must carry the character name and email typed into the form.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST /auth/register")
            && r.contains("\"characterName\":\"Héros\"") && r.contains("\"email\":\"alice@example.org\"")));
        // Closing and starting again simulates a relaunch. The login count is taken before the
        // restart because the request log spans all tests.
        closeWindow();
        long loginsBefore = server.count("POST /auth/login");

        start();
        waitFor(() -> labels().contains("Connecté — Héros"));
        // Exactly one new login shows the registration was saved for automatic login at the next
        // start.
        assertEquals(1, server.count("POST /auth/login") - loginsBefore);
    }

    @Test
    void repairAfterAFailedStartLogsTheRememberedPlayerIn() throws Exception {
        // The login is remembered, but with the manifest failing, the start stops at the update
        // error. The flag is reset before Repair so the repair can fetch the manifest and then log
        // in.
        new LauncherCredentialStore().save("alice", "motdepasse-sur", true);
        MANIFEST_DOWN.set(true);
        try {
            start();
            waitFor(() -> labels().contains("Erreur mise à jour"));
        } finally {
            MANIFEST_DOWN.set(false);
        }

        fx(() -> {
            button("Réparer les fichiers").fire();
            return null;
        });

        waitFor(() -> labels().contains("Connecté — Héros"));
        assertFalse(fx(() -> button("JOUER").isDisabled()));
    }

    @Test
    void cancelDuringHeldLoginReadsOperationCancelled() throws Exception {
        start();
        waitFor(() -> labels().contains("À jour — connectez-vous"));
        fx(() -> {
            field("Nom d'utilisateur", 0).setText("lent");
            field("Mot de passe", 0).setText("motdepasse-sur");
            button("Se connecter").fire();
            return null;
        });
        // Visibility is a UI property, so it is read through fx even inside the polling loop.
        waitFor(() -> fx(() -> button("Annuler").isVisible()));

        fx(() -> {
            button("Annuler").fire();
            return null;
        });

        // Checked without waiting: the cancel is expected to update the labels during fire()
        // itself.
        assertTrue(labels().containsAll(List.of("Opération annulée.", "Annulé")));
        assertFalse(fx(() -> button("Annuler").isVisible()));
        assertTrue(fx(() -> button("JOUER").isDisabled()));
    }

    private void start() throws Exception {
        // A fresh LauncherApp is made per start; the Stage must be created on the JavaFX thread,
        // hence inside fx.
        app = new LauncherApp();
        fx(() -> {
            stage = new Stage();
            app.start(stage);
            return null;
        });
    }

    private List<String> labels() throws Exception {
        return fx(() -> stage.getScene().getRoot().lookupAll(".label").stream()
            .map(n -> ((Label) n).getText()).toList());
    }

    private Button button(String text) {
        return (Button) find(".button", n -> text.equals(((Button) n).getText()), 0);
    }

    private TextField field(String prompt, int index) {
        return (TextField) find(".text-field", n -> prompt.equals(((TextField) n).getPromptText()), index);
    }

    private Node find(String selector, Predicate<Node> match, int index) {
        // index picks among the matches in the order lookupAll yields them; a missing match throws
        // IndexOutOfBoundsException.
        return stage.getScene().getRoot().lookupAll(selector).stream().filter(match).toList().get(index);
    }

    private static int closedPort() throws Exception {
        // The socket is closed on return, leaving a port with nothing listening, so connections to
        // it are expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static byte[] success() {
        return ("{\"success\":true,\"message\":\"OK\",\"token\":\"jeton-123\",\"characterName\":\"Héros\","
            + "\"characterId\":\"perso-7\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static void awaitQuietly(CountDownLatch latch) {
        try {
            // The timeout result is ignored, so a held login is answered after at most 10 s.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    private static <T> T fx(Callable<T> call) throws Exception {
        // Runs the call on the JavaFX thread; get waits up to 10 s and rethrows a failure of the
        // call wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 20 s; on timeout the failure message lists the current
        // labels.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Condition not met; labels: " + labels());
    }

    private static byte[] buildClientJar(Path build) throws Exception {
        Path source = Files.writeString(build.resolve("Client.java"), CLIENT_SOURCE);
        // Null streams make the compiler use System.in, out and err. --release 17 makes the class
        // runnable on Java 17 and later, and rc 0 means success.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "--release", "17", "-d", build.toString(), source.toString());
        assertEquals(0, rc);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Main-Class names Client as the jar's entry point; Client.class sits at the jar root
        // because it has no package.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Client");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            jar.putNextEntry(new JarEntry("Client.class"));
            jar.write(Files.readAllBytes(build.resolve("Client.class")));
            jar.closeEntry();
        }
        return bytes.toByteArray();
    }
}
