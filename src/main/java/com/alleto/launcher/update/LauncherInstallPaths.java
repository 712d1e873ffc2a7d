/*
 * Derives locations from the JAR the launcher runs from: its path, the install root, the update
 * work directory and the command that restarts the launcher after an update. A parent directory
 * named app marks a packaged install whose root is one level higher.
 */
package com.alleto.launcher.update;

import com.alleto.launcher.LauncherApp;
import com.alleto.shared.GameBranding;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;

public final class LauncherInstallPaths {

    private LauncherInstallPaths() {}

    public static Path runningJar() {
        try {
            // The code source location is the JAR when packaged, or a class directory when run
            // from a build, which isJarArtifact then rejects.
            CodeSource source = LauncherApp.class.getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null) {
                throw new IllegalStateException("Cannot resolve launcher code source");
            }
            return Path.of(source.getLocation().toURI()).toAbsolutePath().normalize();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Invalid launcher JAR URI", e);
        }
    }

    /**
     * Null-safe, and the suffix test ignores case, so .JAR counts too.
     */
    public static boolean isJarArtifact(Path path) {
        return path != null &&
            path.getFileName() != null &&
            path
                .getFileName()
                .toString()
                .toLowerCase()
                .endsWith(".jar");
    }

    /**
     * Example: C:\X\app\launcher.jar has parent app, so this is true and installRoot returns C:\X;
     * the comparison ignores case.
     */
    public static boolean isJpackageInstall(Path runningJar) {
        Path parent = runningJar.getParent();
        return parent != null && "app".equalsIgnoreCase(parent.getFileName().toString());
    }

    public static Path installRoot(Path runningJar) {
        if (isJpackageInstall(runningJar)) {
            return runningJar.getParent().getParent();
        }
        return runningJar.getParent();
    }

    /**
     * Placed beside the JAR, not at the install root, so in a packaged install it sits inside app.
     */
    public static Path updateWorkDir(Path runningJar) {
        Path parent = runningJar.getParent();
        if (parent == null) {
            throw new IllegalStateException("Launcher JAR has no parent directory");
        }
        return parent.resolve(".update");
    }

    public static List<String> relaunchCommand(Path runningJar) {
        Path root = installRoot(runningJar);
        List<Path> candidates = new ArrayList<>();
        // Premier .exe ou .bat existant ; sinon relance du JAR avec le JRE courant.
        candidates.add(root.resolve("Preisto.exe"));
        candidates.add(root.resolve("Preisto.bat"));
        candidates.add(root.resolve("app").resolve("app-extra").resolve("Preisto.bat"));
        if (runningJar.getParent() != null) {
            candidates.add(runningJar.getParent().resolve("app-extra").resolve("Preisto.bat"));
            candidates.add(runningJar.getParent().resolve(GameBranding.LAUNCHER_JAR));
            candidates.add(runningJar.getParent().resolve("PreistoLauncher.bat"));
        }
        // The first existing candidate ending in .exe or .bat wins, an .exe run directly and a
        // .bat through cmd.exe /c; candidates with another suffix, such as the JAR, are passed
        // over.
        for (Path candidate : candidates) {
            if (candidate != null && Files.isRegularFile(candidate)) {
                String name = candidate
                    .getFileName()
                    .toString()
                    .toLowerCase();
                if (name.endsWith(".exe")) {
                    return List.of(candidate.toAbsolutePath().toString());
                }
                if (name.endsWith(".bat")) {
                    return List.of(
                        "cmd.exe",
                        "/c",
                        candidate.toAbsolutePath().toString()
                    );
                }
            }
        }
        // Fallback restarts the JAR with the current runtime, preferring javaw.exe, which opens no
        // console window, over java.exe.
        Path javaHome = Path.of(System.getProperty("java.home"));
        Path javaw = javaHome.resolve("bin").resolve("javaw.exe");
        Path java = javaHome.resolve("bin").resolve("java.exe");
        Path launcher = Files.isRegularFile(javaw) ? javaw : java;
        return List.of(
            launcher.toAbsolutePath().toString(),
            "-jar",
            runningJar.toAbsolutePath().toString()
        );
    }
}
