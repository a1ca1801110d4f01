package com.jalrora.launcher;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Downloads/updates the game over the air, then spawns the client in a new
 * process pointed (over a system property) at the server the launcher was
 * configured for.
 */
final class GameLauncher {

    private static final Properties CONFIG = loadConfig();

    private static String host() { return CONFIG.getProperty("server.host", "127.0.0.1"); }
    private static int port() { return Integer.parseInt(CONFIG.getProperty("server.port", "43594")); }

    /**
     * Updates then launches. Blocks the calling (background worker) thread
     * until the update finishes or fails — the launch itself is fire and
     * forget (returns once the process starts).
     *
     * @return an error message if the game couldn't be launched, otherwise null
     */
    static String launch(int maxHeapMb, boolean safeMode, Consumer<Progress> progress) {
        // Cache updates are deferred while a previously launched client is
        // still running.
        var updateError = Updater.update(updateUrl(), installDir(), clientStillRunning(), progress);
        if (updateError != null) return updateError;

        var clientLibs = findClientLibs();
        if (clientLibs == null) return "Client not found — reinstall Elise";

        // Prefer a cache shipped with the install and point the client at it;
        // otherwise fall back to an existing copy on disk.
        var bundledCache = findBundledCache();
        if (bundledCache == null) {
            String cacheError = CacheInstaller.ensure(progress);
            if (cacheError != null) return cacheError;
        }

        var java = Path.of(System.getProperty("java.home"), "bin",
                System.getProperty("os.name").toLowerCase().contains("win")
                        ? "java.exe" : "java");

        var command = new ArrayList<String>();
        command.add(java.toString());
        command.add("-Xmx" + maxHeapMb + "m");
        command.add("-Dsun.java2d.uiScale=1");
        command.add("--enable-native-access=ALL-UNNAMED");
        command.add("-Delise.server.host=" + host());
        command.add("-Delise.server.port=" + port());
        if (bundledCache != null) {
            command.add("-Delise.cachePath=" + bundledCache.toAbsolutePath());
        }
        if (safeMode) command.add("-Delise.safemode=true");
        command.add("-cp");
        // Classpath wildcard: the JVM itself expands dir/* to every jar in it.
        command.add(clientLibs.toAbsolutePath() + File.separator + "*");
        command.add("EliseClient");

        try {
            var pb = new ProcessBuilder(command);
            pb.directory(clientLibs.toFile());
            redirectOutput(pb);
            var client = pb.start();
            rememberClientPid(client.pid());
        } catch (IOException e) {
            return "Could not start the game: " + e.getMessage();
        }
        return null;
    }

    /** `client.pid` in the install dir records the running client, like pid files do. */
    private static Path pidFile() {
        return installDir().resolve("client.pid");
    }

    /** Whether a previously launched client process is still alive. */
    private static boolean clientStillRunning() {
        try {
            long pid = Long.parseLong(Files.readString(pidFile()).trim());
            return ProcessHandle.of(pid).filter(ProcessHandle::isAlive)
                    .map(GameLauncher::looksLikeEliseClient).orElse(false);
        } catch (IOException | RuntimeException ignored) {
            return false; // missing or unreadable pid file: nothing running
        }
    }

    /**
     * Guards against PID reuse: a stale pid file can point at whatever process
     * inherited that pid. A match is accepted when the command line names the
     * client, or — when no command line is available — when the executable
     * lies under this launcher's Java runtime.
     */
    private static boolean looksLikeEliseClient(ProcessHandle handle) {
        var info = handle.info();
        var commandLine = info.commandLine().orElse("");
        if (!commandLine.isEmpty()) return commandLine.contains("EliseClient");
        var command = info.command().orElse("");
        return !command.isEmpty()
                && command.startsWith(Path.of(System.getProperty("java.home")).toString());
    }

    private static void rememberClientPid(long pid) {
        try {
            Files.writeString(pidFile(), Long.toString(pid));
        } catch (IOException ignored) {
            // Only loses the in-use guard across launcher restarts — not worth
            // failing the launch over.
        }
    }

    private static void redirectOutput(ProcessBuilder pb) {
        // Give each session's output its own file, keeping one previous log.
        try {
            var dir = Path.of(System.getProperty("user.home"), ".elise");
            Files.createDirectories(dir);
            var log = dir.resolve("client.log");
            if (Files.exists(log)) {
                Files.move(log, dir.resolve("client.log.1"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            pb.redirectErrorStream(true);
            pb.redirectOutput(log.toFile());
        } catch (IOException | RuntimeException e) {
            pb.inheritIO(); // no log file today beats no game today
        }
    }

    /** Directory holding client.jar and its libraries. */
    private static Path findClientLibs() {
        for (var installed : List.of(
                Path.of("app"),
                Path.of("..", "app"))) {
            if (Files.isDirectory(installed) && Files.exists(installed.resolve("client.jar"))) {
                return installed.toAbsolutePath();
            }
        }
        // Dev tree fallback: the client's build output alongside.
        for (var dev : List.of(
                Path.of("client", "build", "install", "client", "lib"),
                Path.of("..", "client", "build", "install", "client", "lib"))) {
            if (Files.isDirectory(dev) && Files.exists(dev.resolve("client.jar"))) {
                return dev.toAbsolutePath();
            }
        }
        return null;
    }

    /** Directory the game is installed and updated into. */
    static Path installDir() {
        for (var installed : List.of(Path.of("app"), Path.of("..", "app"))) {
            if (Files.isDirectory(installed)) {
                return installed.toAbsolutePath();
            }
        }
        // Neither exists yet: default to ./app.
        return Path.of("app").toAbsolutePath();
    }

    private static String updateUrl() {
        // Set explicitly via update.url; defaults to the game server's host.
        return CONFIG.getProperty("update.url", "http://" + host() + "/elise");
    }

    /** The cache shipped with the install or found in the source tree, if any. */
    private static Path findBundledCache() {
        for (var cache : List.of(
                Path.of("app", "cache"),
                Path.of("..", "app", "cache"),
                Path.of("cache"),
                Path.of("server", "data", "cache"),
                Path.of("..", "server", "data", "cache"))) {
            if (Files.isRegularFile(cache.resolve("main_file_cache.dat2"))) {
                return cache.toAbsolutePath();
            }
        }
        return null;
    }

    /** Whether anything is accepting TCP connections on the configured server — a crude pre-flight check. */
    static boolean serverReachable() {
        try (var socket = new Socket()) {
            socket.connect(new InetSocketAddress(host(), port()), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static Properties loadConfig() {
        var props = new Properties();
        // Defaults bundled with the launcher jar first, then an optional
        // external file in the working directory for overrides.
        try (var in = GameLauncher.class.getResourceAsStream("/launcher.properties")) {
            if (in != null) props.load(in);
        } catch (IOException ignored) {}
        var external = new File("launcher.properties");
        if (external.isFile()) {
            try (var in = Files.newInputStream(external.toPath())) {
                props.load(in);
            } catch (IOException ignored) {}
        }
        return props;
    }

    private GameLauncher() {}
}
