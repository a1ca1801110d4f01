// Stand-in for the Elise game server and its update service, not the real server: it accepts TCP
// connections on the given port (what the launcher's status check looks for) and, on the same
// port, serves a folder over HTTP under /elise, with manifest.txt computed from the folder's files
// each time it is asked for.
// Run: java stubs/EliseServer.java [port, default 43594] [folder, default stubs/update]

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

public class EliseServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 43594;
        Path root = Path.of(args.length > 1 ? args[1] : "stubs/update").toAbsolutePath().normalize();
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/elise/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/elise/".length());
            Path file = root.resolve(name).normalize();
            byte[] body = name.equals("manifest.txt") ? manifest(root)
                    : file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            if (body != null && body.length > 0) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Game server stand-in on 127.0.0.1:" + port + ", serving " + root
                + " at http://127.0.0.1:" + port + "/elise");
    }

    /** One {@code <sha256> <size> <path>} line a file, paths relative to the folder with '/'. */
    private static byte[] manifest(Path root) throws IOException {
        var out = new StringBuilder();
        List<Path> files;
        try (var walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        for (Path file : files) {
            byte[] data = Files.readAllBytes(file);
            out.append(sha256(data)).append(' ').append(data.length).append(' ')
                    .append(root.relativize(file).toString().replace(File.separatorChar, '/')).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
