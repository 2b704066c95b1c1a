/*
 * Stand-in for a Maven-formatted artifact repository (such as a Nexus or Artifactory server),
 * which can't be had here: a small local HTTP server that stores what is PUT under a directory and
 * serves it back, for "config lsts artifacts maven add http://localhost:PORT/..." and "mod publish".
 *   PUT  /any/path    stores the request body at DIR/any/path (201)
 *   GET  /any/path    the stored file, with an ETag (MD5 of its content); 404 when absent
 *   HEAD /any/path    as GET without a body
 * With --token T, every request must carry "Authorization: Bearer T" (otherwise 401).
 *
 * Usage: MavenRepositoryStandIn --port N --dir DIR [--token T]
 */
package io.moderne.stub.maven;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.Executors;

public final class MavenRepositoryStandIn {
    private final Path dir;
    private final String token;
    private HttpServer server;

    public MavenRepositoryStandIn(Path dir, String token) {
        this.dir = dir.toAbsolutePath().normalize();
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        Path dir = Path.of("maven-stand-in-repo");
        String token = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--dir" -> dir = Path.of(args[i + 1]);
                case "--token" -> token = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        int bound = new MavenRepositoryStandIn(dir, token).start(port);
        System.out.println("Maven repository stand-in listening on http://localhost:" + bound + "/ storing in " + dir.toAbsolutePath());
    }

    /**
     * Starts serving on the loopback address; port 0 picks a free port. Returns the port used.
     */
    public int start(int port) throws IOException {
        Files.createDirectories(dir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (token != null && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            Path file = dir.resolve(exchange.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(dir)) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            switch (exchange.getRequestMethod()) {
                case "PUT" -> {
                    Files.createDirectories(file.getParent());
                    try (InputStream body = exchange.getRequestBody()) {
                        Files.copy(body, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                    exchange.sendResponseHeaders(201, -1);
                }
                case "GET", "HEAD" -> {
                    if (!Files.isRegularFile(file)) {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    byte[] content = Files.readAllBytes(file);
                    exchange.getResponseHeaders().add("ETag", "\"" + md5(content) + "\"");
                    if (exchange.getRequestMethod().equals("HEAD")) {
                        exchange.getResponseHeaders().add("Content-Length", String.valueOf(content.length));
                        exchange.sendResponseHeaders(200, -1);
                    } else {
                        exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(content);
                        }
                    }
                }
                default -> exchange.sendResponseHeaders(405, -1);
            }
        }
    }

    private static String md5(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
