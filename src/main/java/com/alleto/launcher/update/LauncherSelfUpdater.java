/*
 * Replaces the running launcher JAR with the version named in the update manifest. applyIfNeeded
 * compares SHA-256 checksums and defers while the game runs; otherwise it downloads a verified
 * copy into the .update directory, writes a Windows batch script that waits for this process to
 * end, moves the copy over the JAR and relaunches, then starts the script and exits the JVM. Any
 * exception removes the staged files and reports FAILED.
 */
package com.alleto.launcher.update;

import com.alleto.shared.GameBranding;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LauncherSelfUpdater {

    private static final Logger log = LoggerFactory.getLogger(LauncherSelfUpdater.class);
    private static final String STAGED_NAME = "launcher-staged.jar";
    private static final String SCRIPT_NAME = "apply-launcher-update.bat";
    private static final String LOCK_NAME = ".preisto-launcher-update.lock";
    private final UpdateService updateService;

    public enum Result {
        UP_TO_DATE,
        RESTARTING,
        DEFERRED,
        FAILED,
    }

    public LauncherSelfUpdater(UpdateService updateService) {
        this.updateService = updateService;
    }

    public boolean needsUpdate(Map<String, UpdateService.ManifestEntry> manifest, Path runningJar)
        throws Exception {
        // A launch from a class directory has no JAR to replace, so it does not count as outdated.
        if (!LauncherInstallPaths.isJarArtifact(runningJar)) {
            log.info("[UPDATE] Dev/non-JAR launch — skip launcher self-update");
            return false;
        }
        UpdateService.ManifestEntry entry = manifest.get(
            GameBranding.LAUNCHER_JAR
        );
        if (entry == null) {
            log.warn(
                "[UPDATE] Manifest missing {}",
                GameBranding.LAUNCHER_JAR
            );
            return false;
        }
        // A JAR path that does not exist counts as outdated without computing a checksum.
        if (!Files.exists(runningJar)) {
            return true;
        }
        String local = UpdateService.checksum(runningJar);
        // Hex case is ignored, so upper-case digits in the manifest still match the lower-case
        // local value.
        return !local.equalsIgnoreCase(entry.checksum());
    }

    public Result applyIfNeeded(
        Map<
            String,
            UpdateService.ManifestEntry
        > manifest,
        Path runningJar,
        boolean gameRunning,
        BiConsumer<String, Double> progress
    ) {
        try {
            if (!needsUpdate(manifest, runningJar)) {
                return Result.UP_TO_DATE;
            }
            // Checked after the outdated test, so DEFERRED means an update exists but was not
            // applied.
            if (gameRunning) {
                log.info("[UPDATE] Launcher update deferred — game running");
                if (progress != null) {
                    progress.accept(
                        "Mise à jour du launcher différée (jeu en cours)",
                        null
                    );
                }
                return Result.DEFERRED;
            }
            return downloadAndScheduleRestart(manifest, runningJar, progress);
        } catch (Exception e) {
            log.error("[UPDATE] Launcher self-update failed", e);
            // Removes any staged JAR, script and lock so a later attempt starts clean; the running
            // JAR has not been touched at this point.
            cleanupFailed(LauncherInstallPaths.updateWorkDir(runningJar));
            if (progress != null) {
                progress.accept(
                    "Mise à jour du launcher échouée " +
                    "— ancienne version conservée",
                    0d
                );
            }
            return Result.FAILED;
        }
    }

    private Result downloadAndScheduleRestart(
        Map<String, UpdateService.ManifestEntry> manifest,
        Path runningJar,
        BiConsumer<String, Double> progress
    ) throws Exception {
        UpdateService.ManifestEntry entry = manifest.get(
            GameBranding.LAUNCHER_JAR
        );
        if (entry == null) {
            throw new IllegalStateException(
                "Manifest missing preisto-launcher.jar"
            );
        }
        Path workDir = LauncherInstallPaths.updateWorkDir(runningJar);
        Files.createDirectories(workDir);
        Path staged = workDir.resolve(STAGED_NAME);
        Path lock = workDir.resolve(LOCK_NAME);
        Path script = workDir.resolve(SCRIPT_NAME);
        if (progress != null) {
            progress.accept("Mise à jour du launcher...", null);
        }
        // The staged JAR only appears once its checksum matched; only the fraction is forwarded,
        // under a fixed message.
        updateService.downloadVerified(staged, entry, (msg, pct) -> {
            if (progress != null) {
                progress.accept("Mise à jour du launcher...", pct);
            }
        });
        List<String> relaunch = LauncherInstallPaths.relaunchCommand(runningJar);
        // The script polls for this PID, so the move waits until this JVM has released the JAR.
        long launcherPid = ProcessHandle.current().pid();
        writeApplyScript(
            script,
            launcherPid,
            staged,
            runningJar,
            relaunch,
            lock
        );
        // Records which process and files the pending swap concerns; the script deletes it on
        // success and appends a failure line to it otherwise.
        writeLock(lock, launcherPid, staged, runningJar);
        if (progress != null) {
            progress.accept("Mise à jour installée, redémarrage...", 1.0);
        }
        log.info("[UPDATE] Launcher update staged — restarting via {}", script);
        launchScriptDetached(script);
        // Exiting is what lets the script's wait loop end; System.exit does not return normally,
        // so RESTARTING is not seen by callers in practice.
        Platform.exit();
        System.exit(0);
        return Result.RESTARTING;
    }

    private static void writeLock(Path lock, long pid, Path staged, Path target)
        throws IOException {
        String body =
            "pid=" +
            pid +
            System.lineSeparator() +
            "staged=" +
            staged.toAbsolutePath() +
            System.lineSeparator() +
            "target=" +
            target.toAbsolutePath() +
            System.lineSeparator();
        Files.writeString(
            lock,
            body,
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING
        );
    }

    private static void writeApplyScript(
        Path script,
        long launcherPid,
        Path staged,
        Path target,
        List<String> relaunch,
        Path lock
    ) throws IOException {
        String relaunchLine = buildRelaunchLine(relaunch);
        // formatted fills %d and %s and turns each doubled percent into one, so %%PID%% reaches
        // the batch file as %PID% and %%%%i as %%i. The wait loop uses ping -n 2 as a roughly
        // one-second delay while tasklist still lists the PID; the move is retried up to 40 times
        // until the target exists and the staged file is gone. On success the lock is deleted, the
        // relaunch line runs and the script deletes itself.
        String content = """
        @echo off
        chcp 65001 >NUL
        setlocal EnableExtensions
        set "PID=%d"
        set "STAGED=%s"
        set "TARGET=%s"
        set "LOCK=%s"

        :waitloop
        tasklist /FI "PID eq %%PID%%" 2>NUL | find /I "%%PID%%" >NUL
        if %%ERRORLEVEL%%==0 (
          ping -n 2 127.0.0.1 >NUL
          goto waitloop
        )

        for /L %%%%i in (1,1,40) do (
          move /Y "%%STAGED%%" "%%TARGET%%" >NUL 2>&1
          if exist "%%TARGET%%" if not exist "%%STAGED%%" goto applied
          ping -n 2 127.0.0.1 >NUL
        )
        echo [Preisto] Echec remplacement launcher >> "%%LOCK%%"
        exit /b 1

        :applied
        del "%%LOCK%%" 2>NUL
        %s
        (goto) 2>nul & del "%%~f0"
        """.formatted(
                launcherPid,
                escapeBat(staged.toAbsolutePath().toString()),
                escapeBat(target.toAbsolutePath().toString()),
                escapeBat(lock.toAbsolutePath().toString()),
                relaunchLine
            );
        // Written as UTF-8, matching the chcp 65001 at the script's top, so non-ASCII paths
        // survive.
        Files.writeString(
            script,
            content,
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING
        );
    }

    /**
     * The empty quoted string is the window title start expects before a quoted program. Example:
     * [javaw path, -jar, JAR path] becomes start "" "javaw path" "-jar" "JAR path".
     */
    private static String buildRelaunchLine(List<String> relaunch) {
        if (relaunch.isEmpty()) {
            return "rem no relaunch command";
        }
        if (relaunch.size() == 1) {
            return "start \"\" \"" + escapeBat(relaunch.getFirst()) + "\"";
        }
        if (
            relaunch.size() >= 3 &&
            "cmd.exe".equalsIgnoreCase(relaunch.get(0)) &&
            "/c".equalsIgnoreCase(relaunch.get(1))
        ) {
            return (
                "start \"\" cmd /c \"" + escapeBat(relaunch.get(2)) + "\""
            );
        }
        StringBuilder sb = new StringBuilder("start \"\" \"")
            .append(escapeBat(relaunch.getFirst()))
            .append("\"");
        for (int i = 1; i < relaunch.size(); i++) {
            sb.append(" \"").append(escapeBat(relaunch.get(i))).append("\"");
        }
        return sb.toString();
    }

    private static String escapeBat(String path) {
        // Doubles percent signs so the batch file reads them literally, e.g. C:\100%\x becomes
        // C:\100%%\x; the values are arguments to formatted, not its pattern, so they pass through
        // unchanged.
        return path.replace("%", "%%");
    }

    private static void launchScriptDetached(Path script) throws IOException {
        // Started without waiting; output is discarded, so nothing needs to read it.
        new ProcessBuilder("cmd.exe", "/c", script.toAbsolutePath().toString())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start();
    }

    private static void cleanupFailed(Path workDir) {
        try {
            // An IOException on one delete skips the remaining ones.
            Files.deleteIfExists(workDir.resolve(STAGED_NAME));
            Files.deleteIfExists(workDir.resolve(SCRIPT_NAME));
            Files.deleteIfExists(workDir.resolve(LOCK_NAME));
        } catch (IOException e) {
            // best-effort
        }
    }
}
