package com.brarira.taczpip;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/** Test helper: runs the stand-in client (as stubs/run does) in a subprocess and collects its results. */
public final class ClientRun {
    public static final Path ROOT = root();

    public final int exitCode;
    public final String log;
    /** The --screenshot file (relative paths are under gameDir), or null when none was written. */
    public final BufferedImage screenshot;

    private ClientRun(int exitCode, String log, BufferedImage screenshot) {
        this.exitCode = exitCode;
        this.log = log;
        this.screenshot = screenshot;
    }

    /** Arguments starting with -D go to the JVM; the rest to the client after --gameDir gameDir. Exit code -1 on timeout. */
    public static ClientRun run(Path gameDir, int timeoutSeconds, String... args) throws IOException, InterruptedException {
        Files.createDirectories(gameDir);
        String classPath = ROOT.resolve("stubs/target/classes") + File.pathSeparator
                + Files.readString(ROOT.resolve("stubs/target/classpath.txt")).trim() + File.pathSeparator
                + ROOT.resolve("target/taczpip.jar");
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        List<String> client = new ArrayList<>(List.of("--gameDir", gameDir.toString()));
        Path shot = null;
        for (int i = 0; i < args.length; i++) {
            (args[i].startsWith("-D") ? command : client).add(args[i]);
            if (args[i].equals("--screenshot") && i + 1 < args.length) {
                shot = gameDir.resolve(args[i + 1]);
            }
        }
        command.addAll(List.of("-cp", classPath, "net.minecraft.client.main.Main"));
        command.addAll(client);
        Path logFile = gameDir.resolve("client.log");
        if (shot != null) {
            Files.deleteIfExists(shot);
        }
        Process process = new ProcessBuilder(command).directory(gameDir.toFile())
                .redirectErrorStream(true).redirectOutput(logFile.toFile()).start();
        int exit = -1;
        if (process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            exit = process.exitValue();
        } else {
            process.destroyForcibly().waitFor();
        }
        String log = Files.readString(logFile);
        BufferedImage image = shot != null && Files.exists(shot) ? ImageIO.read(shot.toFile()) : null;
        return new ClientRun(exit, log, image);
    }

    /** This run, after failing with the log's end unless the client exited normally. */
    public ClientRun ok() {
        if (exitCode != 0) {
            throw new AssertionError("client exit code " + exitCode + ", log ends:\n" + log.substring(Math.max(0, log.length() - 3000)));
        }
        return this;
    }

    /** An empty game directory target/runs/NAME (anything there from an earlier run is deleted). */
    public static Path fresh(String name) throws IOException {
        Path dir = ROOT.resolve("target/runs").resolve(name);
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        return Files.createDirectories(dir);
    }

    private static Path root() {
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null && !Files.exists(dir.resolve("stubs/run"))) {
            dir = dir.getParent();
        }
        if (dir == null) {
            throw new IllegalStateException("repository root (with stubs/run) not found above " + Paths.get("").toAbsolutePath());
        }
        return dir;
    }
}
