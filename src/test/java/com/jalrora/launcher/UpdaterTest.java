/*
 * Runs Updater.update against a fresh UpdateServer and a new install folder for each test. It then
 * checks the files on disk, the progress messages and the paths the server was asked for. Every
 * test expects a null result, so failures show only in the progress messages and in which files
 * changed. The cacheBusy flag decides whether entries under cache/ are held back.
 */
package com.jalrora.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: the rules the update before each Play rests on. */
class UpdaterTest {

    @TempDir Path temp;
    private Path install;
    private UpdateServer server;
    private final List<String> progress = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        install = Files.createDirectories(temp.resolve("app"));
        server = new UpdateServer();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private String update(boolean cacheBusy) {
        return Updater.update(server.url(), install, cacheBusy, p -> progress.add(p.message()));
    }

    @Test
    void downloadsMissingAndChangedFilesButNotCurrentOnes() throws Exception {
        server.publish("current.txt", "same".getBytes(UTF_8));
        server.publish("changed.txt", "new".getBytes(UTF_8));
        server.publish("lib/missing.txt", "added".getBytes(UTF_8));
        Files.writeString(install.resolve("current.txt"), "same");
        Files.writeString(install.resolve("changed.txt"), "old");

        assertNull(update(false));
        assertEquals("new", Files.readString(install.resolve("changed.txt")));
        assertEquals("added", Files.readString(install.resolve("lib/missing.txt")));
        // Only files that are missing or differ are fetched. The unchanged file is never requested
        // from the server.
        assertFalse(server.requested.contains("current.txt"));
    }

    @Test
    void filesThatFailAreLeftAsInstalledWhileTheOthersUpdate() throws Exception {
        server.publish("bad.txt", "expected".getBytes(UTF_8));
        // Replacing the served bytes after publish leaves the manifest's hash and size describing
        // "expected". The download then fails its check, and the installed copy must stay.
        server.files.put("bad.txt", "tampered".getBytes(UTF_8));
        // This path points outside the install folder, so it must not be written. The check below
        // looks beside the install folder, at temp/outside.txt.
        server.publish("../outside.txt", "escape".getBytes(UTF_8));
        server.publish("good.txt", "good".getBytes(UTF_8));
        Files.writeString(install.resolve("bad.txt"), "installed");

        assertNull(update(false));
        assertEquals("installed", Files.readString(install.resolve("bad.txt")));
        assertEquals("good", Files.readString(install.resolve("good.txt")));
        assertFalse(Files.exists(temp.resolve("outside.txt")));
        String last = progress.get(progress.size() - 1);
        // The summary counts 2 failures out of 3 listed files and names them in manifest order.
        assertTrue(last.startsWith("2 of 3 file(s) could not be updated") && last.contains("bad.txt, ../outside.txt"), last);
    }

    @Test
    void cacheFilesWaitWhileTheClientRuns() throws Exception {
        server.publish("cache/main_file_cache.dat2", "data".getBytes(UTF_8));
        var cache = install.resolve("cache/main_file_cache.dat2");

        // With the cache busy, the cache file is skipped and a waiting message is shown. The next
        // run, not busy, installs it.
        assertNull(update(true));
        assertFalse(Files.exists(cache));
        assertTrue(progress.contains("Game data update waiting — close the running game and relaunch to apply it"));

        assertNull(update(false));
        assertEquals("data", Files.readString(cache));
    }

    @Test
    void playGoesOnWhenTheManifestCannotBeHad() throws Exception {
        // Nothing is published, so the manifest body is empty. The test expects this to be
        // reported as a failed check, not as nothing to do.
        assertNull(update(false)); // the manifest lists nothing
        assertEquals("Update check failed — starting with what is installed", progress.get(progress.size() - 1));
        try (var left = Files.list(install)) {
            // The install folder must stay empty after a check that failed.
            assertEquals(0, left.count());
        }
    }
}
