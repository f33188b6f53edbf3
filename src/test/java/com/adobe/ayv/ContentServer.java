/*
 * JUnit rule that copies stubs/server/sample into a fresh temp directory, starts the Python
 * content server on PORT over that copy, and stops the server after the test. before() retries the
 * launch until the process prints a first line or a 10 second deadline passes. waitFor drives the
 * Robolectric main looper between condition checks.
 */
package com.adobe.ayv;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in content server from stubs/server on the port the settings file names, over a
 * copy of the sample content that a test may change. Also waits for the app's background work.
 */
public class ContentServer extends ExternalResource {
    public static final int PORT = 8642;

    private Process _process;
    private Path _root;

    @Override
    protected void before() throws Exception {
        // A fresh copy for each test lets a test change content through getRoot without touching
        // the checked-in sample.
        _root = Files.createTempDirectory("sample");
        Path sample = Paths.get("stubs/server/sample");
        try (Stream<Path> paths = Files.walk(sample)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Resolving the relative path as a string keeps this working when the temp
                // directory and the sample sit on different file systems.
                Path target = _root.resolve(sample.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
        // Ready when its own process says it listens; one that cannot bind (an older server still
        // holds the port) exits instead, and is tried again until that one is gone.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            _process = new ProcessBuilder("python3", "stubs/server/content_server.py", "--port", String.valueOf(PORT),
                    "--root", _root.toString(), "--exit-on-eof").redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // readLine blocks until the server writes a line or its output closes; null means the
            // process exited, which is taken as the port being held.
            if (new BufferedReader(new InputStreamReader(_process.getInputStream())).readLine() != null) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new IOException("port " + PORT + " is taken");
            }
            Thread.sleep(200);
        }
    }

    @Override
    protected void after() {
        _process.destroy();
        try {
            // Waiting for exit frees the port before the next test's server starts, and an
            // interrupt is restored on the thread rather than swallowed.
            _process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The sample folder this server serves, for a test that changes the content. */
    public File getRoot() {
        return _root.toFile();
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling the main looper runs the callbacks posted to the main thread, so results the
            // app posts from background threads can reach the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
