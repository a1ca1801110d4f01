package com.jalrora.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

/**
 * Fallback for when no cache ships with the install: looks for an existing
 * copy of the game cache in the conventional on-disk locations the client
 * reads from.
 */
final class CacheInstaller {

    private static final String CACHE_DIR = ".jagex_cache_32";
    private static final String SUB_DIR = "runescape";
    private static final List<String> ROOTS = List.of(
            "c:/rscache/", "/rscache/",
            "c:/windows/", "c:/winnt/", "c:/",
            System.getProperty("user.home") + "/",
            "/tmp/", "");

    /**
     * Checks the conventional on-disk locations the client uses when
     * {@code elise.cachePath} isn't provided.
     *
     * @return an error message if no cache could be found, otherwise null
     */
    static String ensure(Consumer<Progress> progress) {
        for (String root : ROOTS) {
            if (root.isEmpty()) continue;
            var candidate = Path.of(root, CACHE_DIR, SUB_DIR);
            if (Files.isRegularFile(candidate.resolve("main_file_cache.dat2"))) {
                progress.accept(Progress.of("Game data download hasn't succeeded yet — playing on the copy at " + candidate));
                return null;
            }
        }
        return "Game data could not be downloaded — check the connection and press Play again";
    }

    private CacheInstaller() {}
}
