package dev.gartetec.modernwatchdog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * A program of the host stand-in, started by the README's command (bash stubs/run), fed console
 * lines and read line by line.
 */
final class Program implements AutoCloseable {
    private static final Path PROJECT = Path.of(System.getProperty("project.dir"));

    private final Process process;
    private final List<String> lines = new CopyOnWriteArrayList<>();

    private Program(String kind, Path dir, String... settings) throws IOException {
        List<String> command = new ArrayList<>(List.of("bash", PROJECT.resolve("stubs/run").toString(), kind, dir.toString()));
        command.addAll(List.of(settings));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
            .lines().forEach(line -> {
                lines.add(line);
                System.out.println("[" + dir.getFileName() + "] " + line);
            }));
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the server in the folder and waits until it listens. */
    static Program server(Path dir, int port) throws Exception {
        Program server = new Program("server", dir, "-Dport=" + port);
        server.await("Done: listening", 60);
        return server;
    }

    /** Starts a client in the folder and waits until it has joined. */
    static Program client(Path dir, int port, String name) throws Exception {
        Program client = new Program("client", dir, "-Dport=" + port, "-Dname=" + name);
        client.await("Joined the server", 60);
        return client;
    }

    static Program webhook(Path dir, int port) throws Exception {
        Program webhook = new Program("webhook", dir, "-Dport=" + port);
        webhook.await("listening", 60);
        return webhook;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Writes a jar that holds only a neoforge.mods.toml with the id and some content of its own. */
    static void modJar(Path modsDir, String modId, String content) throws IOException {
        Files.createDirectories(modsDir);
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(modsDir.resolve(modId + ".jar")))) {
            jar.putNextEntry(new JarEntry("META-INF/neoforge.mods.toml"));
            jar.write(("modId=\"" + modId + "\"\n# " + content + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    void send(String line) throws IOException {
        OutputStream input = process.getOutputStream();
        input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
    }

    /** Waits for an output line that contains the text and returns it. */
    String await(String text, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            for (String line : lines) {
                if (line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No line with '" + text + "' within " + seconds + " s in:\n" + output());
    }

    /** Waits for the program to end and returns all it printed. */
    String awaitExit(int seconds) throws InterruptedException {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            throw new AssertionError("Still running after " + seconds + " s:\n" + output());
        }
        Thread.sleep(200);
        return output();
    }

    String output() {
        return String.join("\n", lines);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
