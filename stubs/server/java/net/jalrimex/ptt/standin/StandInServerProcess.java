/*
 * Part of the stand-in for the app's PTT server: starts and stops PttStandInServer in its own JVM,
 * for the app start (AppStart) and the tests. The app runs in Robolectric, whose Android org.json
 * must not meet the server's, so the server gets the test class path without android-all. Its
 * output goes to target/standin-server.log.
 */
package net.jalrimex.ptt.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StandInServerProcess implements AutoCloseable {

    /** The port of R.string.ptt_server (http://127.0.0.1:18080); UDP uses the same number. */
    private static final int PORT = 18080;

    private final Process process;

    private StandInServerProcess(Process process) {
        this.process = process;
    }

    /** The server whose challenge chains to the roots bundled with the app. */
    public static StandInServerProcess start() throws Exception {
        return start("stubs/server/identity");
    }

    /** identityDir holds challenge.key and challenge.pem (leaf first), relative to the project. */
    public static StandInServerProcess start(String identityDir) throws Exception {
        return start(identityDir, PORT);
    }

    /** The same on another loopback port (TCP and UDP), e.g. a second server of the system. */
    public static StandInServerProcess start(String identityDir, int port) throws Exception {
        Path base = Paths.get(System.getProperty("basedir", System.getProperty("user.dir")));
        Path target = base.resolve("target");
        List<String> cp = new ArrayList<>();
        cp.add(target.resolve("test-classes").toString());
        cp.add(target.resolve("classes").toString());
        for (String entry : Files.readString(target.resolve("test-classpath.txt")).trim().split(File.pathSeparator)) {
            if (!entry.contains("android-all")) {
                cp.add(entry);
            }
        }
        Path log = target.resolve("standin-server.log");
        Process p = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", String.join(File.pathSeparator, cp),
                PttStandInServer.class.getName(), String.valueOf(port), base.resolve(identityDir).toString())
                .redirectErrorStream(true)
                .start();
        CountDownLatch settled = new CountDownLatch(1);
        AtomicBoolean listening = new AtomicBoolean();
        Thread copier = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
                 Writer out = Files.newBufferedWriter(log, StandardCharsets.UTF_8,
                         StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                for (String line; (line = in.readLine()) != null; ) {
                    out.write(line + "\n");
                    out.flush();
                    if (line.contains("] listening on ")) {
                        listening.set(true);
                        settled.countDown();
                    }
                }
            } catch (Exception ignored) {
                // the server has gone
            }
            settled.countDown();
        }, "ptt-standin-log");
        copier.setDaemon(true);
        copier.start();
        StandInServerProcess server = new StandInServerProcess(p);
        // ends at the server's "listening" line, or when it exits (e.g. the port is taken)
        if (!settled.await(30, TimeUnit.SECONDS) || !listening.get()) {
            server.close();
            throw new IllegalStateException("stand-in server did not start; see " + log);
        }
        return server;
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
