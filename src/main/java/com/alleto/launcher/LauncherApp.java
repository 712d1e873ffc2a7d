/*
 * Runs the desktop launcher. It builds an undecorated JavaFX window, then syncs files on a single
 * background worker: news, server status, manifest, launcher self-update and game files. Once
 * files are ready it enables sign-in, attempts auto-login from saved credentials and starts a
 * 30-second server-status poll. Login and register calls run on a separate pool. A generation
 * counter, a busy flag and a 30-second watchdog ensure that only the current operation's result
 * reaches the UI. Play is enabled only when files are ready, a token is held and the server
 * reports online. Launching then starts the client jar as a child process, passing the session
 * through environment variables.
 */
package com.alleto.launcher;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alleto.launcher.auth.LauncherCredentialStore;
import com.alleto.launcher.update.LauncherInstallPaths;
import com.alleto.launcher.update.LauncherSelfUpdater;
import com.alleto.launcher.update.UpdateService;
import com.alleto.shared.GameBranding;
import com.alleto.shared.auth.AuthHttpClient;
import com.alleto.shared.auth.ConnectionErrors;
import com.alleto.shared.diagnostics.PlayerDiagnostics;
import com.alleto.shared.paths.AppDataPaths;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All-in-one desktop launcher: login/register, download/update client, launch game.
 */
public final class LauncherApp extends Application {

    private static final Logger log = LoggerFactory.getLogger(LauncherApp.class);

    /**
     * Shared parser used only to decode the news feed into a list of string maps.
     */
    private static final Gson GSON = new Gson();

    /**
     * The window cannot shrink below 960x680 and opens at 1000x720.
     */
    private static final double MIN_WIDTH = 960;
    private static final double MIN_HEIGHT = 680;
    private static final double DEFAULT_WIDTH = 1000;
    private static final double DEFAULT_HEIGHT = 720;
    /**
     * A single thread serializes bootstrap and repair, so a repair clicked during bootstrap waits
     * until bootstrap finishes. Daemon threads do not keep the JVM alive after the UI exits.
     */
    private final ExecutorService bg = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "alleto-launcher-bg");
        t.setDaemon(true);
        return t;
    });
    /**
     * Runs login and register requests plus the endless status-poll loop. A cached pool gives each
     * task its own thread, so the sleeping poll loop never blocks an auth request.
     */
    private final ExecutorService authBg = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "alleto-launcher-auth");
        t.setDaemon(true);
        return t;
    });
    /**
     * True while a login or register is pending. beginAuth sets it. completeAuth, cancelAuth or
     * the watchdog clears it.
     */
    private final AtomicBoolean authBusy = new AtomicBoolean(false);
    /**
     * Generation counter for auth operations. beginAuth pre-increments it, and cancel, timeout and
     * stop bump it to orphan any in-flight request. Example: a login gets id 1, cancel raises the
     * counter to 2, and the late reply for 1 is dropped in completeAuth.
     */
    private volatile long authOpId;
    private PauseTransition authWatchdog;
    private final LauncherCredentialStore credentials = new LauncherCredentialStore();
    /**
     * Becomes true once game files have synced through bootstrap or repair. Repair's getAndSet
     * detects whether it made the first transition.
     */
    private final AtomicBoolean filesReady = new AtomicBoolean(false);

    /**
     * Read from the bootstrap worker to tell the self-updater whether the game is running, so it
     * is volatile.
     */
    private volatile Process gameProcess;
    /**
     * Written by refreshServerStatus on background threads and read on the FX thread when gating
     * Play.
     */
    private volatile boolean serverOnline;

    /**
     * Connection settings resolved once in startUi. Several of them are forwarded to the game
     * process at launch.
     */
    private String httpUrl;
    private String gameHost;
    private String gamePort;
    private String manifestUrl;
    private Path gameDir;
    private AuthHttpClient auth;

    /**
     * Session data from the last successful login or register. A non-blank token is one of the
     * three conditions for enabling Play.
     */
    private String token;
    private String characterName;
    private String characterId;

    private Label statusLabel;
    private Label serverPill;
    private Label errorLabel;
    private ProgressBar progressBar;
    private Button playBtn;
    private Button cancelAuthBtn;
    private TextField loginUser;
    private PasswordField loginPass;
    private CheckBox rememberMe;
    private TextField regUser;
    private TextField regEmail;
    private PasswordField regPass;
    private TextField regChar;
    private VBox loginPane;
    private VBox registerPane;
    private Button tabLogin;
    private Button tabRegister;
    private VBox newsBox;

    /**
     * Scene offset of the mouse at press time. The title-bar drag handler uses it to move the
     * window.
     */
    private double dragX;
    private double dragY;

    /**
     * Any Throwable thrown while building the UI is logged, written to the crash log and shown as
     * a French error dialog. The app then exits instead of leaving a half-built window.
     */
    @Override
    public void start(Stage stage) {
        try {
            startUi(stage);
        } catch (Throwable t) {
            log.error("[LAUNCHER] Startup failed", t);
            LauncherCrashLog.write(t);
            LauncherCrashLog.showFrenchError(t);
            Platform.exit();
        }
    }

    /**
     * Setting lookups go environment first, then system property, then default. The game host
     * defaults to the host part of the HTTP URL. Legacy data migration runs before the game
     * directory path is resolved. Every control field is assigned while the root layout is built,
     * before stage.show(), and the credential and bootstrap steps that use them run only
     * afterwards.
     */
    private void startUi(Stage stage) {
        httpUrl = env("ALLETO_HTTP_URL", "https://game-server.example");
        gameHost = env("ALLETO_GAME_HOST", hostFromUrl(httpUrl));
        gamePort = env("ALLETO_GAME_PORT", "25565");
        manifestUrl = env("ALLETO_MANIFEST_URL", httpUrl + "/downloads/manifest.json");
        AppDataPaths.migrateLegacyIfNeeded();
        gameDir = Path.of(env("ALLETO_GAME_DIR", AppDataPaths.gameDir().toString()));

        auth = new AuthHttpClient(httpUrl);
        PlayerDiagnostics.init("launcher", httpUrl, "", "");

        // No native frame, so buildTitleBar supplies minimize, close and window dragging itself.
        stage.initStyle(StageStyle.UNDECORATED);

        BorderPane root = new BorderPane();
        root.getStyleClass().add("root-launcher");
        root.setTop(buildTitleBar(stage));
        root.setCenter(buildMainContent());
        root.setBottom(buildBottomBar());
        BorderPane.setAlignment(root.getBottom(), Pos.CENTER);

        Scene scene = new Scene(root, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        // The stylesheet is optional. A missing resource leaves default styling instead of failing
        // startup.
        var css = getClass().getResource("/ui/launcher.css");
        if (css != null) {
            scene.getStylesheets().add(css.toExternalForm());
        }

        stage.setScene(scene);
        stage.setTitle("Preisto");
        stage.setMinWidth(MIN_WIDTH);
        stage.setMinHeight(MIN_HEIGHT);
        stage.setWidth(DEFAULT_WIDTH);
        stage.setHeight(DEFAULT_HEIGHT);
        stage.show();

        // Only the username and the remember flag are prefilled here. The password and auto-login
        // wait until bootstrap reports files ready.
        loadSavedCredentials();
        bootstrap();
    }

    /**
     * Pressing stores the cursor's position inside the scene. Dragging places the window so that
     * this point stays under the cursor. Example: press at sceneX 100, drag to screenX 600, and
     * the stage X becomes 500.
     */
    private HBox buildTitleBar(Stage stage) {
        HBox bar = new HBox(12);
        bar.getStyleClass().add("title-bar");
        bar.setAlignment(Pos.CENTER_LEFT);
        Label title = new Label(GameBranding.DISPLAY_NAME.toUpperCase());
        title.getStyleClass().add("title-bar-label");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button min = new Button("—");
        min.getStyleClass().add("title-bar-btn");
        min.setOnAction(e -> stage.setIconified(true));
        Button close = new Button("✕");
        close.getStyleClass().addAll("title-bar-btn", "title-bar-close");
        // Platform.exit ends the FX application, which in turn calls stop() to shut down the
        // workers.
        close.setOnAction(e -> Platform.exit());

        bar.getChildren().addAll(title, spacer, min, close);
        bar.setOnMousePressed(e -> {
            dragX = e.getSceneX();
            dragY = e.getSceneY();
        });
        bar.setOnMouseDragged(e -> {
            stage.setX(e.getScreenX() - dragX);
            stage.setY(e.getScreenY() - dragY);
        });
        return bar;
    }

    /**
     * Besides building the hero panel and auth card, this assigns serverPill, newsBox, the tab
     * buttons, both panes and errorLabel, which many later methods dereference.
     */
    private BorderPane buildMainContent() {
        BorderPane content = new BorderPane();

        VBox hero = new VBox(16);
        hero.getStyleClass().add("hero-panel");
        hero.setPrefWidth(380);

        Label logo = new Label("Preisto");
        logo.getStyleClass().add("hero-title");
        Label tag = new Label("Survie multijoueur sur la planète Alpha.\nExplorez, construisez, survivez.");
        tag.getStyleClass().add("hero-tagline");
        Label ver = new Label("Release 1.0.0  ·  Protocole 3");
        ver.getStyleClass().add("hero-version");

        serverPill = new Label("Serveur...");
        serverPill.getStyleClass().add("status-pill-offline");

        newsBox = new VBox(10);
        newsBox.getStyleClass().add("news-scroll");
        ScrollPane newsScroll = new ScrollPane(newsBox);
        newsScroll.setFitToWidth(true);
        newsScroll.setPrefHeight(140);
        newsScroll.setMaxHeight(160);
        newsScroll.getStyleClass().add("news-scroll-pane");
        VBox.setVgrow(newsScroll, Priority.ALWAYS);

        hero.getChildren().addAll(logo, tag, ver, serverPill, newsScroll);

        VBox authCard = new VBox(18);
        authCard.getStyleClass().add("glass-card");
        authCard.setMaxWidth(420);

        Label authTitle = new Label("Accéder au jeu");
        authTitle.getStyleClass().add("auth-title");

        HBox tabs = new HBox(8);
        tabLogin = new Button("Connexion");
        tabRegister = new Button("Inscription");
        tabLogin.getStyleClass().addAll("btn-tab", "btn-tab-active");
        tabRegister.getStyleClass().add("btn-tab");
        tabLogin.setOnAction(e -> showLoginTab());
        tabRegister.setOnAction(e -> showRegisterTab());
        tabs.getChildren().addAll(tabLogin, tabRegister);

        loginPane = buildLoginPane();
        registerPane = buildRegisterPane();
        // The register pane starts hidden and unmanaged, so it takes no layout space until its tab
        // is selected.
        registerPane.setVisible(false);
        registerPane.setManaged(false);

        errorLabel = new Label();
        errorLabel.getStyleClass().add("error-text");
        errorLabel.setMaxWidth(420);
        errorLabel.setWrapText(true);
        // The minimum height follows the preferred height, so wrapped multi-line error text is not
        // clipped.
        errorLabel.setMinHeight(Region.USE_PREF_SIZE);

        authCard.getChildren().addAll(authTitle, tabs, loginPane, registerPane);

        ScrollPane authScroll = new ScrollPane(authCard);
        authScroll.setFitToWidth(true);
        authScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        authScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        authScroll.getStyleClass().add("auth-scroll");
        authScroll.setPadding(new Insets(24, 40, 8, 20));

        // The error label sits above the scroll pane rather than inside it, so it stays visible
        // however the auth card is scrolled.
        VBox authCenter = new VBox(6, errorLabel, authScroll);
        VBox.setMargin(errorLabel, new Insets(16, 40, 0, 20));
        VBox.setVgrow(authScroll, Priority.ALWAYS);

        content.setLeft(hero);
        content.setCenter(authCenter);
        return content;
    }

    /**
     * Pressing Enter in the password field triggers the same login as the button. Remember-me
     * starts checked unless saved settings override it.
     */
    private VBox buildLoginPane() {
        loginUser = new TextField();
        loginUser.setPromptText("Nom d'utilisateur");
        loginUser.getStyleClass().add("field-modern");

        loginPass = new PasswordField();
        loginPass.setPromptText("Mot de passe");
        loginPass.getStyleClass().add("field-modern");

        rememberMe = new CheckBox("Se souvenir de moi");
        rememberMe.getStyleClass().add("check-modern");
        rememberMe.setSelected(true);

        Button loginBtn = new Button("Se connecter");
        loginBtn.getStyleClass().add("btn-play");
        loginBtn.setMaxWidth(Double.MAX_VALUE);
        loginBtn.setOnAction(e -> doLogin());
        loginPass.setOnAction(e -> doLogin());

        return new VBox(12, loginUser, loginPass, rememberMe, loginBtn);
    }

    private VBox buildRegisterPane() {
        regUser = new TextField();
        regUser.setPromptText("Nom d'utilisateur");
        regUser.getStyleClass().add("field-modern");

        regEmail = new TextField();
        regEmail.setPromptText("Email");
        regEmail.getStyleClass().add("field-modern");

        regPass = new PasswordField();
        regPass.setPromptText("Mot de passe (min 8)");
        regPass.getStyleClass().add("field-modern");

        regChar = new TextField();
        regChar.setPromptText("Nom du personnage");
        regChar.getStyleClass().add("field-modern");

        Button regBtn = new Button("Créer mon compte");
        regBtn.getStyleClass().add("btn-play");
        regBtn.setMaxWidth(Double.MAX_VALUE);
        regBtn.setOnAction(e -> doRegister());

        return new VBox(12, regUser, regEmail, regPass, regChar, regBtn);
    }

    /**
     * Play starts disabled. Only updatePlayState enables it once files, token and server status
     * all allow.
     */
    private HBox buildBottomBar() {
        statusLabel = new Label("Initialisation...");
        statusLabel.getStyleClass().add("hint-text");
        progressBar = new ProgressBar(0);
        progressBar.getStyleClass().add("progress-modern");
        progressBar.setPrefWidth(280);
        HBox.setHgrow(progressBar, Priority.NEVER);

        Button repairBtn = new Button("Réparer les fichiers");
        repairBtn.getStyleClass().add("btn-ghost");
        repairBtn.setOnAction(e -> runRepair());

        cancelAuthBtn = new Button("Annuler");
        cancelAuthBtn.getStyleClass().add("btn-ghost");
        cancelAuthBtn.setVisible(false);
        cancelAuthBtn.setManaged(false);
        cancelAuthBtn.setOnAction(e -> cancelAuth());

        playBtn = new Button("JOUER");
        playBtn.getStyleClass().add("btn-play");
        playBtn.setDisable(true);
        playBtn.setOnAction(e -> launchGame());

        Label hint = new Label("Installez une seule fois — le launcher et le client se mettent à jour automatiquement.");
        hint.getStyleClass().add("hint-text");
        VBox left = new VBox(6, hint, new HBox(12, statusLabel, progressBar));
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox bar = new HBox(16, left, spacer, repairBtn, cancelAuthBtn, playBtn);
        bar.getStyleClass().add("bottom-bar");
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setMinHeight(Region.USE_PREF_SIZE);
        bar.setPadding(new Insets(12, 24, 16, 24));
        return bar;
    }

    /**
     * Toggles both visibility and managed state, so the hidden pane collapses out of the layout.
     * The active tab style moves to the login button.
     */
    private void showLoginTab() {
        loginPane.setVisible(true);
        loginPane.setManaged(true);
        registerPane.setVisible(false);
        registerPane.setManaged(false);
        tabLogin.getStyleClass().add("btn-tab-active");
        tabRegister.getStyleClass().remove("btn-tab-active");
    }

    private void showRegisterTab() {
        registerPane.setVisible(true);
        registerPane.setManaged(true);
        loginPane.setVisible(false);
        loginPane.setManaged(false);
        tabRegister.getStyleClass().add("btn-tab-active");
        tabLogin.getStyleClass().remove("btn-tab-active");
    }

    /**
     * Each step in the worker depends on the one before it. A RESTARTING self-update result
     * returns early, so files are never marked ready in a process about to be replaced. Any
     * exception leaves filesReady false and Play disabled. Progress callbacks come from the worker
     * and are posted to the FX thread. A progress value of -1 shows an indeterminate bar.
     */
    private void bootstrap() {
        setStatus("Vérification des mises à jour...", -1);
        bg.execute(() -> {
            try {
                loadNews();
                refreshServerStatus();

                UpdateService update = new UpdateService(manifestUrl, gameDir);
                var manifest = update.fetchManifest();

                Path runningJar = LauncherInstallPaths.runningJar();
                LauncherSelfUpdater selfUpdater = new LauncherSelfUpdater(update);
                boolean gameRunning = gameProcess != null && gameProcess.isAlive();
                LauncherSelfUpdater.Result launcherResult = selfUpdater.applyIfNeeded(
                    manifest, runningJar, gameRunning,
                    (msg, pct) -> Platform.runLater(() -> {
                        // Callbacks carrying no message leave the status line unchanged.
                        if (msg != null) {
                            setStatus(msg, pct != null ? pct : -1);
                        }
                    }));
                if (launcherResult == LauncherSelfUpdater.Result.RESTARTING) {
                    return;
                }
                // FAILED and DEFERRED append a note to the final status. Every other result adds
                // nothing.
                String launcherNote = switch (launcherResult) {
                    case FAILED -> " (launcher inchangé)";
                    case DEFERRED -> " — mise à jour launcher au prochain lancement";
                    default -> "";
                };

                update.syncGameFiles(manifest,
                    (msg, pct) -> Platform.runLater(() -> setStatus(msg, pct != null ? pct : -1)));

                // Set before the UI task is posted, so the updatePlayState call inside it already
                // sees the files as ready.
                filesReady.set(true);
                Platform.runLater(() -> {
                    setStatus("À jour — connectez-vous" + launcherNote, 1.0);
                    updatePlayState();
                    tryAutoLogin();
                    scheduleServerStatusRefresh();
                });
            } catch (Exception e) {
                log.error("[LAUNCHER] Bootstrap failed", e);
                PlayerDiagnostics.error("Bootstrap failed", e);
                String userMsg = ConnectionErrors.toFrenchUserMessage(e);
                Platform.runLater(() -> {
                    setStatus("Erreur mise à jour", 0.0);
                    errorLabel.setText(userMsg + " Cliquez Réparer. Réinstallez Setup.exe seulement si le problème persiste.");
                });
            }
        });
    }

    /**
     * Play is disabled for the duration. On failure nothing re-enables it, so only a later
     * successful repair restores it. firstReady is true only when this repair is what first made
     * the files ready, for example after bootstrap failed. Only then does it start auto-login and
     * the status poll, so a second poll loop is never added.
     */
    private void runRepair() {
        setStatus("Réparation en cours...", -1);
        playBtn.setDisable(true);
        bg.execute(() -> {
            try {
                UpdateService update = new UpdateService(manifestUrl, gameDir);
                update.repairAll(update.fetchManifest(),
                    (msg, pct) -> Platform.runLater(() -> setStatus(msg, pct != null ? pct : -1)));
                boolean firstReady = !filesReady.getAndSet(true);
                Platform.runLater(() -> {
                    setStatus("Fichiers réparés", 1.0);
                    updatePlayState();
                    if (firstReady) {
                        tryAutoLogin();
                        scheduleServerStatusRefresh();
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    setStatus("Réparation échouée", 0.0);
                    errorLabel.setText(ConnectionErrors.toFrenchUserMessage(e));
                });
            }
        });
    }

    /**
     * Absent stored data leaves the fields at their defaults. A null username leaves the field
     * empty.
     */
    private void loadSavedCredentials() {
        credentials.load().ifPresent(s -> {
            if (s.username() != null) {
                loginUser.setText(s.username());
            }
            rememberMe.setSelected(s.rememberMe());
        });
    }

    /**
     * Does nothing unless a saved entry exists with remember-me on and its password decrypts.
     * Otherwise the user signs in manually.
     */
    private void tryAutoLogin() {
        var saved = credentials.load();
        if (saved.isEmpty() || !saved.get().rememberMe()) {
            return;
        }
        credentials.decryptPassword(saved.get()).ifPresent(pass -> {
            loginPass.setText(pass);
            doLogin();
        });
    }

    /**
     * Field values are read on the FX thread before the worker starts, since JavaFX controls
     * belong to that thread. A transport exception, a rejected response and success each end in a
     * different UI outcome. The results are copied into final locals for the lambda, and
     * completeAuth applies them only if this operation is still current.
     */
    private void doLogin() {
        long opId = beginAuth("Connexion...", "Connexion expirée");
        if (opId < 0) {
            return;
        }
        String username = loginUser.getText().trim();
        String password = loginPass.getText();
        authBg.execute(() -> {
            AuthHttpClient.AuthResponse resp = null;
            Exception err = null;
            try {
                resp = auth.login(username, password);
            } catch (Exception e) {
                err = e;
                log.error("[LAUNCHER] Login failed", e);
                PlayerDiagnostics.error("Login failed", e);
            }
            AuthHttpClient.AuthResponse result = resp;
            Exception failure = err;
            Platform.runLater(() -> completeAuth(opId, () -> {
                if (failure != null) {
                    errorLabel.setText(ConnectionErrors.toFrenchUserMessage(failure));
                    setStatus("Connexion échouée", 0);
                    return;
                }
                if (!result.success()) {
                    errorLabel.setText(result.message());
                    setStatus("Connexion échouée", 0);
                    return;
                }
                onAuthSuccess(result);
            }));
        });
    }

    /**
     * On success the entered username and password are copied into the login fields and the login
     * tab is shown. onAuthSuccess then reads and saves those same credentials.
     */
    private void doRegister() {
        long opId = beginAuth("Création du compte...", "Inscription expirée");
        if (opId < 0) {
            return;
        }
        String username = regUser.getText().trim();
        String email = regEmail.getText().trim();
        String password = regPass.getText();
        String character = regChar.getText().trim();
        authBg.execute(() -> {
            AuthHttpClient.AuthResponse resp = null;
            Exception err = null;
            try {
                resp = auth.register(
                    username,
                    email,
                    password,
                    character
                );
            } catch (Exception e) {
                err = e;
                log.error("[LAUNCHER] Register failed", e);
                PlayerDiagnostics.error("Register failed", e);
            }
            AuthHttpClient.AuthResponse result = resp;
            Exception failure = err;
            Platform.runLater(() -> completeAuth(opId, () -> {
                if (failure != null) {
                    errorLabel.setText(ConnectionErrors.toFrenchUserMessage(failure));
                    setStatus("Inscription échouée", 0);
                    return;
                }
                if (!result.success()) {
                    errorLabel.setText(result.message());
                    setStatus("Inscription échouée", 0);
                    // Unlike login rejections, register rejections are also sent to diagnostics,
                    // with the server's message.
                    PlayerDiagnostics.error("Register rejected: " + result.message(), null);
                    return;
                }
                loginUser.setText(username);
                loginPass.setText(password);
                showLoginTab();
                onAuthSuccess(result);
            }));
        });
    }

    /**
     * Returns -1 if another operation is pending. Real ids start at 1 because of the
     * pre-increment, so -1 never collides with one. Otherwise it clears the error, shows an
     * indeterminate status, disables Play, shows Cancel and arms the watchdog for this id.
     */
    private long beginAuth(String progressStatus, String timeoutStatus) {
        if (!authBusy.compareAndSet(false, true)) {
            errorLabel.setText("Une opération est déjà en cours…");
            return -1;
        }
        long opId = ++authOpId;
        errorLabel.setText("");
        setStatus(progressStatus, -1);
        playBtn.setDisable(true);
        setAuthCancelVisible(true);
        startAuthWatchdog(opId, timeoutStatus);
        return opId;
    }

    /**
     * Runs on the FX thread. An id that is no longer current (cancelled, timed out or stopped) is
     * ignored without touching state. updatePlayState sits in finally, so the button state is
     * refreshed even if the callback throws.
     */
    private void completeAuth(long opId, Runnable onUiThread) {
        if (opId != authOpId) {
            return;
        }
        stopAuthWatchdog();
        authBusy.set(false);
        setAuthCancelVisible(false);
        try {
            onUiThread.run();
        } finally {
            updatePlayState();
        }
    }

    /**
     * Does not abort the HTTP request. Bumping the id makes completeAuth discard its eventual
     * reply, and the busy flag is released at once so a new attempt can start.
     */
    private void cancelAuth() {
        authOpId++;
        stopAuthWatchdog();
        authBusy.set(false);
        errorLabel.setText("Opération annulée.");
        setStatus("Annulé", 0);
        setAuthCancelVisible(false);
        updatePlayState();
    }

    private void setAuthCancelVisible(boolean visible) {
        cancelAuthBtn.setVisible(visible);
        cancelAuthBtn.setManaged(visible);
    }

    /**
     * Any earlier timer is stopped first, so at most one is pending. After 30 seconds it fires on
     * the FX thread and acts only if the same operation is still current and busy. It then orphans
     * that operation just as cancel does, but with a timeout message.
     */
    private void startAuthWatchdog(long opId, String timeoutStatus) {
        stopAuthWatchdog();
        authWatchdog = new PauseTransition(Duration.seconds(30));
        authWatchdog.setOnFinished(e -> {
            if (opId != authOpId || !authBusy.get()) {
                return;
            }
            authOpId++;
            authBusy.set(false);
            errorLabel.setText("Délai dépassé (30 s). Vérifiez votre connexion et réessayez.");
            setStatus(timeoutStatus, 0);
            setAuthCancelVisible(false);
            updatePlayState();
        });
        authWatchdog.play();
    }

    private void stopAuthWatchdog() {
        if (authWatchdog != null) {
            authWatchdog.stop();
            authWatchdog = null;
        }
    }

    /**
     * Stores the session for launchGame. Credentials are saved using the username and password
     * currently in the login fields, together with the checkbox state.
     */
    private void onAuthSuccess(AuthHttpClient.AuthResponse resp) {
        token = resp.token();
        characterName = resp.characterName();
        characterId = resp.characterId();
        PlayerDiagnostics.setUser(loginUser.getText().trim(), characterName);
        credentials.save(loginUser.getText().trim(), loginPass.getText(), rememberMe.isSelected());
        setStatus("Connecté — " + characterName, 1.0);
        errorLabel.setText("");
        updatePlayState();
    }

    /**
     * Example: files ready and token held but the server offline, so Play stays disabled and the
     * client's last connection error is shown, or the generic offline text if that is blank. When
     * the server comes back, only a message starting with "Serveur hors ligne" is cleared. Login
     * errors stay.
     */
    private void updatePlayState() {
        boolean ready = filesReady.get() && token != null && !token.isBlank() && serverOnline;
        playBtn.setDisable(!ready);
        if (!serverOnline && filesReady.get()) {
            String hint = auth.lastConnectionError();
            errorLabel.setText(hint != null && !hint.isBlank() ? hint : "Serveur hors ligne — jeu indisponible pour le moment.");
        } else if (serverOnline && errorLabel.getText().startsWith("Serveur hors ligne")) {
            errorLabel.setText("");
        }
    }

    /**
     * Sleeps 30 seconds between checks. The loop ends only on interrupt, which shutdownNow in
     * stop() delivers.
     */
    private void scheduleServerStatusRefresh() {
        authBg.execute(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(30_000);
                    refreshServerStatus();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        });
    }

    /**
     * Checks the server status and whether a game is already running before touching the disk. The
     * client runs as "java -jar" with its output discarded. Server address, token, character and
     * username are passed through environment variables rather than arguments. Any start failure
     * is shown with the exception message.
     */
    private void launchGame() {
        if (!serverOnline) {
            errorLabel.setText("Serveur hors ligne — impossible de lancer le jeu.");
            return;
        }
        if (gameProcess != null && gameProcess.isAlive()) {
            errorLabel.setText("Le jeu est déjà lancé.");
            return;
        }
        try {
            Path clientJar = resolveClientJar();
            if (!Files.exists(clientJar)) {
                errorLabel.setText("Client manquant — cliquez Réparer");
                return;
            }
            ProcessBuilder pb = new ProcessBuilder("java", "-jar", clientJar.toAbsolutePath().toString());
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
            var env = pb.environment();
            env.put("ALLETO_HTTP_URL", httpUrl);
            env.put("ALLETO_GAME_HOST", gameHost);
            env.put("ALLETO_GAME_PORT", gamePort);
            env.put("ALLETO_TOKEN", token);
            env.put("ALLETO_CHARACTER_NAME", characterName);
            env.put("ALLETO_CHARACTER_ID", characterId);
            env.put("ALLETO_USERNAME", loginUser.getText().trim());
            gameProcess = pb.start();
            setStatus("Jeu lancé — bonne survie!", 1.0);
        } catch (Exception e) {
            errorLabel.setText("Lancement impossible: " + e.getMessage());
            PlayerDiagnostics.error("Launch failed", e);
            log.error("[LAUNCHER] Launch failed", e);
        }
    }

    /**
     * Called from background threads. The network call happens there, and serverOnline is updated
     * before the UI task is posted. The style classes are swapped so only the matching pill class
     * remains. Example: version "1.2", 5 players and 19.96 TPS render as "En ligne · v1.2 · 5
     * joueurs · 20 TPS".
     */
    private void refreshServerStatus() {
        var st = auth.fetchStatus();
        serverOnline = st.online();
        Platform.runLater(() -> {
            if (st.online()) {
                serverPill.setText(String.format("En ligne · v%s · %d joueurs · %.0f TPS",
                    st.version(), (int) st.playersOnline(), st.tps()));
                serverPill.getStyleClass().remove("status-pill-offline");
                if (!serverPill.getStyleClass().contains("status-pill-online")) {
                    serverPill.getStyleClass().add("status-pill-online");
                }
            } else {
                serverPill.setText("Serveur hors ligne");
                serverPill.getStyleClass().remove("status-pill-online");
                if (!serverPill.getStyleClass().contains("status-pill-offline")) {
                    serverPill.getStyleClass().add("status-pill-offline");
                }
            }
            updatePlayState();
        });
    }

    /**
     * Adds the separator slash only when missing: a base URL ending in "/" gets "news.json"
     * appended directly. The request times out after 5 seconds. A non-200 reply leaves the box as
     * it is. Any exception shows a single built-in welcome entry. Items missing title or body
     * render those parts as empty labels.
     */
    private void loadNews() {
        try {
            String newsUrl = httpUrl.endsWith("/") ? httpUrl + "news.json" : httpUrl + "/news.json";
            HttpRequest req = HttpRequest.newBuilder().uri(URI.create(newsUrl))
                .timeout(java.time.Duration.ofSeconds(5)).GET().build();
            HttpResponse<String> resp = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() == 200) {
                List<Map<String, String>> items = GSON.fromJson(resp.body(), new TypeToken<List<Map<String, String>>>() {}.getType());
                Platform.runLater(() -> {
                    newsBox.getChildren().clear();
                    if (items != null) {
                        for (Map<String, String> m : items) {
                            Label t = new Label(m.getOrDefault("title", ""));
                            t.getStyleClass().add("news-item-title");
                            Label b = new Label(m.getOrDefault("body", ""));
                            b.getStyleClass().add("news-item-body");
                            newsBox.getChildren().addAll(t, b);
                        }
                    }
                });
            }
        } catch (Exception ignored) {
            Platform.runLater(() -> {
                Label t = new Label("Release 1.0");
                t.getStyleClass().add("news-item-title");
                Label b = new Label("Bienvenue sur Preisto — téléchargez une fois, jouez.");
                b.getStyleClass().add("news-item-body");
                newsBox.getChildren().addAll(t, b);
            });
        }
    }

    /**
     * Must run on the FX thread. A negative progress value switches the bar to indeterminate mode.
     */
    private void setStatus(String msg, double progress) {
        statusLabel.setText(msg);
        progressBar.setProgress(progress);
    }

    /**
     * Falls back to the legacy name without checking that it exists. launchGame performs that
     * check and points the user to repair.
     */
    private Path resolveClientJar() {
        Path modern = gameDir.resolve(GameBranding.CLIENT_JAR);
        if (Files.exists(modern)) return modern;
        return gameDir.resolve(GameBranding.LEGACY_CLIENT_JAR);
    }

    /**
     * An environment variable wins, then a system property, then the default. Blank values count
     * as absent. Example: an empty variable and a property "x" yield "x".
     */
    private static String env(String key, String def) {
        String v = System.getenv(key);
        if (v == null || v.isBlank()) v = System.getProperty(key);
        return v != null && !v.isBlank() ? v : def;
    }

    /**
     * A string that URI.create cannot parse falls back to "localhost".
     */
    private static String hostFromUrl(String url) {
        try {
            return URI.create(url).getHost();
        } catch (Exception e) {
            return "localhost";
        }
    }


    /**
     * Orphans any pending auth so late replies are ignored, cancels the timer and interrupts both
     * workers, which ends the poll loop. The game process is not touched and keeps running.
     */
    @Override
    public void stop() {
        authOpId++;
        stopAuthWatchdog();
        authBg.shutdownNow();
        bg.shutdownNow();
    }

    /**
     * The early handler is installed before JavaFX starts. Any Throwable escaping launch is
     * written and shown, and the process exits with status 1.
     */
    public static void main(String[] args) {
        LauncherCrashLog.installEarlyHandler();
        try {
            launch(args);
        } catch (Throwable t) {
            LauncherCrashLog.write(t);
            LauncherCrashLog.showFrenchError(t);
            System.exit(1);
        }
    }
}
