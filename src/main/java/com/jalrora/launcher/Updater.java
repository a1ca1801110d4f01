package com.jalrora.launcher;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

/**
 * Keeps the installed game current over the air. The server publishes
 * {@code manifest.txt} — one {@code <sha256> <size> <path>} line per shipped
 * file — next to the files themselves. This diffs the manifest against disk
 * by size and content hash and downloads whatever differs. Files are only
 * ever added or replaced; anything removed upstream stays on disk.
 *
 * <p>Cache updates ({@code cache/...} entries) are deferred while a client
 * started by an earlier launch is still running. They apply on the next
 * launch once the client has exited.
 *
 * <p>A failed manifest check leaves the installed files untouched and returns
 * rather than blocking play: a player offline or behind a flaky link should
 * still get into the version already on disk.
 */
final class Updater {

    private static final String CACHE_PREFIX = "cache/";

    record Entry(String path, String sha256, long size) {}

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    // A failure on one file must not strand an otherwise current install:
    // each file gets a few bounded attempts before it's parked and left as
    // installed.
    private static final int MAX_ATTEMPTS = 3;
    private static final long[] BACKOFF_MILLIS = {500, 1500};
    private static final long REPORT_EVERY_BYTES = 1 << 20;

    /**
     * Compares the shipped manifest against the install and downloads a file
     * whenever its content hash differs (or it's missing). Individual file
     * failures park that file and move on (left as installed) so one bad
     * download can't strand an otherwise current install.
     *
     * @param baseUrl root of the update server (manifest.txt and the files it lists)
     * @param installDir where files are installed into (relative paths resolve against this)
     * @param cacheBusy whether a previously launched client still has its cache open
     * @return an error message describing the problem, otherwise null
     */
    static String update(String baseUrl, Path installDir, boolean cacheBusy, Consumer<Progress> progress) {
        final List<Entry> manifest;
        try {
            progress.accept(Progress.of("Checking for updates…"));
            manifest = withRetry(() -> fetchManifest(baseUrl));
        } catch (Exception e) {
            progress.accept(Progress.of("Update check failed — starting with what is installed"));
            return null;
        }

        var stale = new ArrayList<Entry>();
        long totalBytes = 0;
        boolean cacheWaiting = false;
        for (var entry : manifest) {
            var target = installDir.resolve(entry.path());
            if (matches(target, entry)) continue;
            if (cacheBusy && entry.path().startsWith(CACHE_PREFIX)) {
                cacheWaiting = true;
                continue;
            }
            stale.add(entry);
            totalBytes += entry.size();
        }
        if (cacheWaiting) {
            progress.accept(Progress.of("Game data update waiting — close the running game and relaunch to apply it"));
        }
        if (stale.isEmpty()) return null;

        long totalBytes0 = totalBytes;
        progress.accept(Progress.of("Downloading " + stale.size() + " file(s), " + megabytes(totalBytes) + "…", 0));
        long done = 0;
        var failed = new ArrayList<String>();
        for (var entry : stale) {
            long base = done;
            try {
                withRetry(() -> {
                    download(baseUrl, entry, installDir,
                            written -> progress.accept(Progress.of(
                                    "Downloading… " + megabytes(base + written) + " of " + megabytes(totalBytes0),
                                    totalBytes0 == 0 ? 1 : (double) (base + written) / totalBytes0)));
                    return null;
                });
            } catch (Exception e) {
                failed.add(entry.path());
                continue;
            }
            done += entry.size();
            progress.accept(Progress.of(
                    "Downloading… " + megabytes(done) + " of " + megabytes(totalBytes0),
                    totalBytes0 == 0 ? 1 : (double) done / totalBytes0));
        }
        if (!failed.isEmpty()) {
            progress.accept(Progress.of(failed.size() + " of " + stale.size()
                    + " file(s) could not be updated after retrying (" + String.join(", ", failed)
                    + ") — continuing with the version already installed for "
                    + (failed.size() == 1 ? "it" : "those") + ".", 1.0));
        }
        return null;
    }

    /** Runs {@code action}, retrying transient failures a bounded number of times with backoff. */
    private static <T> T withRetry(Callable<T> action) throws Exception {
        Exception last = null;
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(BACKOFF_MILLIS[attempt - 1]);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
            try {
                return action.call();
            } catch (Exception e) {
                last = e;
            }
        }
        throw last;
    }

    private static List<Entry> fetchManifest(String baseUrl) throws IOException, InterruptedException {
        var request = HttpRequest.newBuilder(URI.create(baseUrl + "/manifest.txt"))
                .timeout(Duration.ofSeconds(20)).build();
        var response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("manifest returned HTTP " + response.statusCode());
        }
        var entries = new ArrayList<Entry>();
        for (String line : response.body().split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            var parts = line.split("\\s+", 3);
            if (parts.length != 3 || !parts[1].matches("\\d+")) continue; // tolerate a garbled line
            entries.add(new Entry(parts[2], parts[0], Long.parseLong(parts[1])));
        }
        if (entries.isEmpty()) throw new IOException("manifest is empty");
        return entries;
    }

    /** Size first (free), hash only when sizes agree — hashing large files is not free. */
    private static boolean matches(Path local, Entry entry) {
        try {
            if (!Files.isRegularFile(local)) return false;
            if (Files.size(local) != entry.size()) return false;
            return sha256(local).equalsIgnoreCase(entry.sha256());
        } catch (Exception e) {
            return false; // unreadable → fetch a fresh copy
        }
    }

    private static void download(String baseUrl, Entry entry, Path installDir,
                                 LongConsumer onBytes) throws IOException, InterruptedException {
        var target = installDir.resolve(entry.path()).normalize();
        // A manifest path must never write outside the install directory.
        if (!target.startsWith(installDir.normalize())) {
            throw new IOException(entry.path() + " lies outside the install directory");
        }
        Files.createDirectories(target.getParent());
        // Write to a sibling temp file and move into place on success, so a
        // failed download never leaves a half-written file for the next launch
        // to find (and the hash check to reject).
        var temp = target.resolveSibling(target.getFileName() + ".part");

        var request = HttpRequest.newBuilder(URI.create(baseUrl + "/" + entry.path()))
                .timeout(Duration.ofMinutes(10)).build();
        var response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            response.body().close(); // releases the connection
            throw new IOException("HTTP " + response.statusCode());
        }

        try (var in = response.body(); var out = Files.newOutputStream(temp)) {
            var buffer = new byte[65536];
            long written = 0;
            long lastReport = 0;
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                written += read;
                if (written - lastReport >= REPORT_EVERY_BYTES) {
                    onBytes.accept(written);
                    lastReport = written;
                }
            }
        }

        String actual;
        try {
            actual = sha256(temp);
        } catch (Exception e) {
            throw new IOException("could not hash " + entry.path(), e);
        }
        if (!actual.equalsIgnoreCase(entry.sha256())) {
            Files.deleteIfExists(temp);
            throw new IOException(entry.path() + " arrived with the wrong hash");
        }
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        onBytes.accept(entry.size()); // report the file's full size once it's in place
    }

    static String sha256(Path file) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256");
        try (var in = Files.newInputStream(file)) {
            var buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        return String.format("%064x", new BigInteger(1, digest.digest()));
    }

    private static String megabytes(long bytes) {
        return String.format("%.0f MB", bytes / 1_048_576.0);
    }

    private Updater() {}
}
