package com.dralerix.testing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Launches in a child JVM under the stand-in launcher, as the README's start does, for jobs that
 * span two launches or need another set of installed mods (the mixin set is fixed per JVM).
 */
public final class Launches {
    public record Result(int exitCode, String output) {
    }

    private Launches() {
    }

    /** The README's start (host.launcher.Main, then host.ClientStart) on the given game directory. */
    public static Result start(Path gameDir, String... jvmArguments) throws IOException, InterruptedException {
        // The game directory goes in twice: as fml.gameDir for the launcher and as --gameDir for
        // the main class.
        return run(gameDir, "host.launcher.Main", List.of(jvmArguments), "--gameDir", gameDir.toString());
    }

    /** Any main class of the class path, run under the launcher with fml.gameDir set. */
    public static Result run(Path gameDir, String mainClass, List<String> jvmArguments, String... arguments)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Xshare:off",
                "-Djava.system.class.loader=host.launcher.TransformingClassLoader",
                "-Dfml.gameDir=" + gameDir,
                "-cp", System.getProperty("java.class.path")));
        // JVM options must come before the main class, and program arguments after it.
        command.addAll(jvmArguments);
        command.add(mainClass);
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to its end before waiting. A child that fills the pipe would otherwise
        // block, and the two-minute wait starts only after the child closes its output.
        String output = new String(process.getInputStream().readAllBytes());
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
        }
        return new Result(process.exitValue(), output);
    }

    /** Installs a mod by id: a folder in mods/ whose mods.toml names it. */
    public static void installMod(Path gameDir, String modId) throws IOException {
        Path toml = gameDir.resolve("mods").resolve(modId).resolve("META-INF").resolve("mods.toml");
        Files.createDirectories(toml.getParent());
        // The smallest mods.toml that names the mod: just its id and a version.
        Files.writeString(toml, "[[mods]]\nmodId=\"" + modId + "\"\nversion=\"1.0\"\n");
    }

    /** Writes config/dralerix.properties with the given key=value lines. */
    public static void configure(Path gameDir, String... lines) throws IOException {
        Path file = gameDir.resolve("config").resolve("dralerix.properties");
        Files.createDirectories(file.getParent());
        // Replaces the whole file, so settings from an earlier call are lost unless they are
        // passed again.
        Files.writeString(file, String.join("\n", lines) + "\n");
    }
}
