/*
 * Runs a blocking HTTP server on the chosen port whose only route, /prometheus, serves a metrics
 * scrape file as Prometheus text. The file lives under metrics/scrape.txt in the directory given
 * by ConfigurationDirectory.dotModerne. It is read anew on each request, so the response always
 * reflects the file's current contents.
 */
package io.moderne.cli.commands;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.takes.Request;
import org.takes.Response;
import org.takes.Take;
import org.takes.facets.fork.FkRegex;
import org.takes.facets.fork.TkFork;
import org.takes.http.Exit;
import org.takes.http.FtBasic;
import org.takes.rs.RsBuffered;
import org.takes.rs.RsText;
import org.takes.rs.RsWithHeader;

import picocli.CommandLine;

@CommandLine.Command(name = "monitor",
        header = "(INCUBATING) Launches an HTTP server used to monitor the CLI.",
        description = "This command will launch an HTTP server and block, so should be used in combination with " +
                "backgrounding the process and redirecting its output as needed. The server will respond to GET " +
                "requests on http://localhost:<PORT>/prometheus in the Prometheus exposition format.")
@SuppressWarnings({"unused", "CallToThreadDumpStack"})
public class Monitor extends StandardCommand {
    @CommandLine.Option(names = "--port", description = "The port to listen on. Default is 8080.", defaultValue = "8080")
    int port;

    @Override
    public void run() {
        try {
            printAction("Starting monitoring server on port " + port);
            spec.commandLine().getOut().println(Icons.INFO + " A Prometheus endpoint is available at http://localhost:" + port + "/prometheus");
            spec.commandLine().getOut().println(Icons.INFO + " This is an incubating feature. The command structure may change in future releases.");
            // Exit.NEVER makes start block for the life of the process, so run does not return
            // normally once the server is up.
            new FtBasic(
                    new TkFork(new FkRegex("/prometheus", new PrometheusTake())),
                    port
            ).start(Exit.NEVER);
        } catch (IOException e) {
            throw new CommandException("Unable to start the monitoring server", e);
        }
    }

    private static class PrometheusTake implements Take {
        /**
         * The path is resolved once when the take is created, while the file's existence is
         * checked on each request.
         */
        private Path scrapeFile = ConfigurationDirectory.dotModerne().resolve("metrics").resolve("scrape.txt");

        @Override
        public Response act(Request req) throws IOException {
            // A missing scrape file gives an empty text body rather than an error; RsBuffered
            // reads the file stream into memory, and the header declares the Prometheus text
            // exposition format version 0.0.4.
            return new RsWithHeader(
                    Files.exists(scrapeFile) ? new RsBuffered(new RsText(Files.newInputStream(scrapeFile))) :
                            new RsText(),
                    "Content-Type",
                    "text/plain; version=0.0.4; charset=utf-8"
            );
        }
    }
}
