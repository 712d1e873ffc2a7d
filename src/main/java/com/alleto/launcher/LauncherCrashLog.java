/*
 * Records uncaught throwables as timestamped entries appended to a crash log, and shows startup
 * failures to the user. Loading the class installs the default handler, so a thread without its
 * own handler ends in write. showFrenchError logs first, then tries a JavaFX alert, a Swing dialog
 * and a PowerShell message box in that order, stopping at the first that reports success.
 */
package com.alleto.launcher;

import com.alleto.shared.paths.AppDataPaths;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.swing.JOptionPane;

/**
 * Filet de sécurité : enregistre les exceptions non gérées dans
 * logs/launcher-crash.log et affiche un message en français (fenêtre JavaFX,
 * repli Swing/PowerShell).
 */
final class LauncherCrashLog {

    static final Path LOG_FILE = AppDataPaths.resolve("logs", "launcher-crash.log");

    static {
        installEarlyHandler();
    }

    private LauncherCrashLog() {}

    static void installEarlyHandler() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> write(e));
    }

    static void write(Throwable t) {
        if (t == null) {
            return;
        }
        String stack = stackTrace(t);
        // Each entry holds the ISO-8601 UTC instant, the class name and the message (the text null
        // when there is none), then the stack trace and a blank line.
        String line = Instant.now() + " [FATAL] " + t.getClass().getName()
            + ": " + t.getMessage()
            + System.lineSeparator()
            + stack
            + System.lineSeparator();
        try {
            // Creating the directory first lets a crash on a fresh install still be logged; APPEND
            // keeps earlier entries.
            Files.createDirectories(LOG_FILE.getParent());
            Files.writeString(
                LOG_FILE,
                line,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
        } catch (IOException ignored) {
            System.err.println(line);
        }
    }

    static void showFrenchError(Throwable t) {
        write(t);
        // Unlike write, this reads t directly, so t must not be null.
        String detail = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
        String msg = "Preisto n'a pas pu démarrer.\n\n"
            + detail
            + "\n\nConsultez le journal :\n"
            + LOG_FILE;
        if (tryJavaFxAlert(msg)) {
            return;
        }
        if (trySwingDialog(msg)) {
            return;
        }
        tryWindowsMessageBox(msg);
        System.err.println(msg);
    }

    private static boolean tryJavaFxAlert(String msg) {
        try {
            // On the FX thread the alert is shown directly, and showAndWait blocks until it is
            // closed.
            if (Platform.isFxApplicationThread()) {
                showFxAlert(msg);
                return true;
            }
            AtomicBoolean shown = new AtomicBoolean(false);
            // Off the FX thread the alert is queued; runLater throws when the toolkit was never
            // started, which lands in the catch and returns false.
            Platform.runLater(() -> {
                shown.set(true);
                showFxAlert(msg);
            });
            // True only means the FX thread started the task within 800 ms; this thread does not
            // wait for the alert to close.
            Thread.sleep(800L);
            return shown.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void showFxAlert(String msg) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Preisto — Erreur");
        alert.setHeaderText("Preisto n'a pas pu démarrer");
        alert.setContentText(msg);
        alert.showAndWait();
    }

    private static boolean trySwingDialog(String msg) {
        try {
            // Blocks until dismissed; in a headless environment it throws, which moves on to
            // PowerShell.
            JOptionPane.showMessageDialog(
                null,
                msg,
                "Preisto — Erreur",
                JOptionPane.ERROR_MESSAGE
            );
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void tryWindowsMessageBox(String msg) {
        try {
            // Single quotes are doubled so the message stays inside the single-quoted PowerShell
            // literal; backticks are doubled too.
            String escaped = msg.replace("'", "''").replace("`", "``");
            // -Sta is used because the WPF message box needs a single-threaded apartment; waitFor
            // blocks until the box closes, and any failure is ignored.
            new ProcessBuilder(
                "powershell.exe",
                "-NoProfile",
                "-Sta",
                "-Command",
                "Add-Type -AssemblyName PresentationFramework; [System.Windows.MessageBox]::Show('"
                    + escaped
                    + "','Preisto — Erreur','OK','Error') | Out-Null"
            ).start().waitFor();
        } catch (Throwable ignored) {}
    }

    private static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
