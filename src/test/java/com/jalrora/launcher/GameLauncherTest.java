/*
 * Runs GameLauncher.launch the way the Play button does, against a local UpdateServer, and checks
 * what the started client writes to its log. Setup runs once per class: it writes
 * launcher.properties in the working directory pointing update.url at the server, and compiles
 * stubs/EliseClient.java into an in-memory jar. Before each test the shared server is cleared and
 * the install folder, log folder and home cache copy are deleted, so every test starts with
 * nothing installed. After each test the process whose id is in app/client.pid is destroyed. The
 * stub client sleeps forever, so it would otherwise outlive the test.
 */
package com.jalrora.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 4, Play as LauncherFrame runs it: update, then start the client (the stand-in from stubs/).
 * Runs in its own working directory and user.home (see the surefire settings in pom.xml).
 */
class GameLauncherTest {

    private static final Path HOME = Path.of(System.getProperty("user.home"));
    /**
     * The client's output is read from this file. The first test expects an older log here to be
     * moved to client.log.1 before the new session writes.
     */
    private static final Path LOG = HOME.resolve(".elise/client.log");
    private static UpdateServer server;
    private static byte[] clientJar;
    /**
     * Holds every progress message passed to the callback, in order. Some tests match one exact
     * message.
     */
    private final List<String> progress = new ArrayList<>();

    @BeforeAll
    static void serveUpdates() throws Exception {
        server = new UpdateServer();
        // The first test expects these host and port values to reach the client, as its "server:
        // localhost:40001" log line shows.
        Files.writeString(Path.of("launcher.properties"),
                "server.host=localhost\nserver.port=40001\nupdate.url=" + server.url() + "\n");
        // Compiled once and published again by each test that needs it, since freshInstall empties
        // the server.
        clientJar = buildClientJar();
    }

    @AfterAll
    static void stopServing() throws Exception {
        server.close();
        Files.deleteIfExists(Path.of("launcher.properties"));
    }

    @BeforeEach
    void freshInstall() throws Exception {
        // The server is static and shared by all tests, so its files, manifest and request log are
        // reset here.
        server.clear();
        for (var dir : List.of(Path.of("app"), HOME.resolve(".elise"), HOME.resolve(".jagex_cache_32"))) {
            deleteTree(dir);
        }
    }

    @AfterEach
    void closeClient() throws Exception {
        var pid = Path.of("app/client.pid");
        // The pid file holds the id of the process that launch started. ifPresent skips a process
        // that has already ended.
        if (Files.exists(pid)) ProcessHandle.of(Long.parseLong(Files.readString(pid))).ifPresent(ProcessHandle::destroy);
    }

    @Test
    void playUpdatesThenStartsTheClient() throws Exception {
        server.publish("client.jar", clientJar);
        // An empty file still gets a manifest line. UpdateServer answers it with a 200 and no
        // body.
        server.publish("cache/main_file_cache.dat2", new byte[0]);
        Files.createDirectories(LOG.getParent());
        Files.writeString(LOG, "earlier session\n");

        // A null result means launch reported no error; the failure test below expects a message
        // string instead.
        assertNull(launch(4096, true));

        long pid = Long.parseLong(Files.readString(Path.of("app/client.pid")));
        var client = ProcessHandle.of(pid).orElseThrow();
        // The heap size in megabytes reaches the command line as -Xmx4096m. If the platform gives
        // no command line, orElse("") makes the assertion fail rather than throw.
        assertTrue(client.info().commandLine().orElse("").contains("-Xmx4096m"));
        String log = clientLog();
        assertTrue(log.contains("server: localhost:40001"), log);
        // A bundled cache under app/cache is passed to the client as an absolute path.
        assertTrue(log.contains("cache path: " + Path.of("app/cache").toAbsolutePath()), log);
        assertTrue(log.contains("safe mode: true"), log);
        assertEquals("earlier session\n", Files.readString(HOME.resolve(".elise/client.log.1")));
    }

    @Test
    void withoutABundledCacheTheCopyUnderTheHomeFolderIsUsed() throws Exception {
        server.publish("client.jar", clientJar);
        // No cache is published, so the only game data is this copy in the home folder.
        var copy = Files.createDirectories(HOME.resolve(".jagex_cache_32/runescape"));
        Files.createFile(copy.resolve("main_file_cache.dat2"));

        assertNull(launch(512, false));
        assertTrue(progress.contains("Game data download hasn't succeeded yet — playing on the copy at " + copy), progress::toString);
        String log = clientLog();
        // The stub prints "none given" when no elise.cachePath property is set. So with the home
        // copy in use, no cache path is passed.
        assertTrue(log.contains("cache path: none given"), log);
        assertTrue(log.contains("safe mode: false"), log);
    }

    @Test
    void reportsWhatIsMissing() throws Exception {
        // The manifest lists only readme.txt, so no client.jar is installed and launch returns
        // this message.
        server.publish("readme.txt", new byte[] {1});
        assertEquals("Client not found — reinstall Elise", launch(512, false));

        // Now the client arrives, but there is still no cache on the server or in the home folder,
        // because freshInstall removed it.
        server.publish("client.jar", clientJar);
        assertEquals("Game data could not be downloaded — check the connection and press Play again",
                launch(512, false));
    }

    private String launch(int maxHeapMb, boolean safeMode) {
        return GameLauncher.launch(maxHeapMb, safeMode, p -> progress.add(p.message()));
    }

    /** Waits for the client to write all it reports at start. */
    private static String clientLog() throws Exception {
        // Polls every 100 ms for up to 15 s until the last line the stub prints appears. If time
        // runs out it returns whatever was read, so the failing assertion shows the log.
        long deadline = System.currentTimeMillis() + 15_000;
        String log = "";
        while (!log.contains("safe mode:") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            log = Files.readString(LOG);
        }
        return log;
    }

    private static byte[] buildClientJar() throws Exception {
        var classes = Files.createTempDirectory("client");
        var source = Path.of(System.getProperty("basedir"), "stubs", "EliseClient.java");
        // A result of 0 from the compiler means the compile succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.toString()));
        var bytes = new ByteArrayOutputStream();
        // The jar holds one entry at its root and no manifest, so it names no main class.
        try (var jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(new JarEntry("EliseClient.class"));
            jar.write(Files.readAllBytes(classes.resolve("EliseClient.class")));
        }
        return bytes.toByteArray();
    }

    private static void deleteTree(Path dir) throws Exception {
        if (!Files.exists(dir)) return;
        try (var paths = Files.walk(dir)) {
            // Reverse order visits children before their parents, so each directory is empty by
            // the time it is deleted.
            for (var path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }
}
