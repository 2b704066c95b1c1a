/*
 * Serves the metrics scrape file over HTTP. run binds a server on the chosen port, maps
 * /prometheus to serveMetrics, and then blocks the calling thread until it is interrupted, while a
 * shutdown hook stops the server. Each request rereads the file, so the response shows whatever
 * was last written there.
 */
package io.moderne.cli.commands;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import picocli.CommandLine;

@CommandLine.Command(name = "monitor", header = "(INCUBATING) Launches an HTTP server used to monitor the CLI.", description = "This command will launch an HTTP server and block, so should be used in combination with backgrounding the process and redirecting its output as needed. The server will respond to GET requests on `http://localhost:<PORT>/prometheus` in the Prometheus exposition format.")
public class Monitor extends StandardCommand {
    @CommandLine.Option(names = "--port", description = "The port to listen on. Default is 8080.", defaultValue = "8080")
    int port;

    @Override
    public void run() {
        try {
            printAction("Starting monitoring server on port " + port);
            spec.commandLine().getOut().println("A Prometheus endpoint is available at http://localhost:" + port + "/prometheus");
            spec.commandLine().getOut().println("This is an incubating feature. The command structure may change in future releases.");
            // The address has no host, so the server listens on all local interfaces; a backlog of
            // 0 leaves the queue length to the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/prometheus", this::serveMetrics);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(1)));
            server.start();
            // Joining the current thread never returns on its own; it only ends by interruption or
            // process shutdown.
            Thread.currentThread().join();
        } catch (BindException e) {
            throw new CommandException("Port " + port + " is already in use", e);
        } catch (IOException e) {
            throw new CommandException("Unable to start the monitoring server. " + e.getMessage(), e);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private final Path scrapeFile = ConfigurationDirectory.dotModerne().resolve("metrics").resolve("scrape.txt");

    private void serveMetrics(HttpExchange exchange) throws IOException {
        // A missing file yields an empty body with status 200 rather than an error.
        byte[] content = Files.exists(scrapeFile) ? Files.readAllBytes(scrapeFile) : new byte[0];
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "text/plain; version=0.0.4; charset=utf-8");
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(content);
        }
    }
}
