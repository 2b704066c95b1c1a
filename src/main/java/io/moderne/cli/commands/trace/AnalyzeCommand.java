/*
 * Starts a local, browser-based trace analyzer over one or more trace files. analyzeTraces checks
 * the inputs, unpacks a bundled Node.js tool archive, picks a free port and starts trace-server.js
 * with the files as arguments. A reader thread forwards the server's output and watches for a
 * ready line. The browser is then opened, and the command blocks until the server exits. The
 * codename is both the .moderne subdirectory used by analyzeForId and the server's --mode value.
 */
package io.moderne.cli.commands.trace;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.build.NodeInstallation;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

abstract class AnalyzeCommand extends StandardCommand {
    /**
     * Automatically resolve the trace file path for the given ID and codename.
     */
    protected final void analyzeForId(Path basePath, String id, String codename) {
        // The layout is <base>/.moderne/<codename>/<id>/trace.csv, so base /work, codename run and
        // id r1 give /work/.moderne/run/r1/trace.csv; analyzeTraces checks whether the file
        // exists.
        Path traceFile = basePath.resolve(".moderne")
                .resolve(codename)
                .resolve(id)
                .resolve("trace.csv");
        analyzeTraces(List.of(traceFile), codename);
    }

    protected final void analyzeTraces(List<Path> traceFiles, String codename) {
        if (traceFiles.isEmpty()) {
            throw CommandException.builder("At least one trace file is required")
                    .showStack(false)
                    .build();
        }

        // Validate all paths exist
        for (Path tracePath : traceFiles) {
            // Every path is checked before anything is extracted or started, and the first missing
            // one ends the command without a stack trace.
            if (Files.notExists(tracePath)) {
                throw CommandException.builder("Trace file not found: " + tracePath)
                        .showStack(false)
                        .build();
            }
        }

        // Catches Throwable, so the missing-Node CommandException, I/O errors and an
        // InterruptedException from waiting on the server all become the cause of one launch
        // failure.
        try {
            // Extract tools to .moderne/trace-analysis
            Path extractDir = ConfigurationDirectory.dotModerne("trace-analysis");
            // Extraction runs on every invocation and overwrites earlier files, so the tools match
            // the archive shipped in the CLI.
            extractTools(extractDir);

            // Find an available port
            int port = findFreePort();

            // Run the trace server
            runTraceServer(extractDir, traceFiles, port, codename);

        } catch (Throwable e) {
            throw CommandException.builder("Failed to launch trace analyzer")
                    .cause(e)
                    .build();
        }
    }

    private static int findFreePort() throws IOException {
        // Binding port 0 lets the OS choose a free port, and closing the socket on leaving the try
        // releases it for the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            socket.setReuseAddress(true);
            return socket.getLocalPort();
        }
    }

    private void extractTools(Path extractDir) throws IOException {
        // A null stream means the archive is not on the classpath; it is turned into an
        // IOException.
        try (InputStream zipStream = getClass().getClassLoader()
                .getResourceAsStream("META-INF/modtraceanalysis/modtraceanalysis.zip")) {
            if (zipStream == null) {
                throw new IOException("Could not find trace analysis tools in CLI resources");
            }

            try (ZipInputStream zis = new ZipInputStream(zipStream)) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    Path entryPath = extractDir.resolve(entry.getName());
                    if (entry.isDirectory()) {
                        Files.createDirectories(entryPath);
                    } else {
                        // Parents are created for each file because the archive need not list a
                        // directory entry before the files inside it.
                        Files.createDirectories(entryPath.getParent());
                        Files.copy(zis, entryPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                    zis.closeEntry();
                }
            }
        }
    }

    private void runTraceServer(Path extractDir, List<Path> traceFiles, int port, String codename) throws Throwable {
        Path server = extractDir.resolve("trace-server.js");
        if (!Files.exists(server)) {
            throw new IOException("trace-server.js not found in extracted tools");
        }

        NodeInstallation nodeInstallation = NodeInstallation.findGlobal()
                .orElseThrow(() -> CommandException.builder("Node.js is required for trace analysis but was not found")
                        .showStack(false)
                        .suggest("Install Node.js from https://nodejs.org/ and ensure it is available on your PATH")
                        .suggest("Or configure a Node.js installation with `" + CommandName.get() + " config node installation edit`")
                        .build());


        List<String> args = new ArrayList<>();
        args.add(nodeInstallation.getNodeExecutable().toString());
        // A bare script name works because the child's working directory is set to extractDir
        // below.
        args.add("trace-server.js");
        args.add("--port");
        args.add(String.valueOf(port));
        args.add("--mode");
        args.add(codename);

        // Add all trace files (assumes all paths exist and have been validated)
        for (Path traceFile : traceFiles) {
            // Made absolute because the child runs in extractDir, where a relative user path would
            // resolve to the wrong place.
            args.add(traceFile.toAbsolutePath().normalize().toString());
        }

        // Stderr is merged into stdout, so the single reader thread drains both streams and the
        // child cannot stall on an unread pipe.
        Process process = new ProcessBuilder(args)
                .directory(extractDir.toFile())
                .redirectErrorStream(true)
                .start();

        final CountDownLatch serverReady = new CountDownLatch(1);

        // Thread to read server output and detect ready state
        Thread outputReader = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if ("SERVER_READY".equals(line)) {
                        // Signal that the server is ready
                        serverReady.countDown();
                    } else {
                        // Forward other output to stdout
                        spec.commandLine().getOut().println(line);
                    }
                }
            } catch (IOException ignored) {
                // Stream closed
            }
        }, "trace-server-output");
        // A daemon thread, so a reader still blocked on the stream does not keep the JVM alive.
        outputReader.setDaemon(true);
        outputReader.start();

        // Wait for server to be ready, then open browser
        if (!serverReady.await(60, TimeUnit.SECONDS)) {
            spec.commandLine().getErr().println("Trace server did not report ready within 60 seconds; attempting to open the browser anyway");
        }
        openBrowser("http://localhost:" + port);

        // Blocks for as long as the server runs; a non-zero exit code is printed, not thrown.
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            spec.commandLine().getErr().println("Trace server exited with code: " + exitCode);
        }
    }

    private void openBrowser(String url) {
        try {
            // Matched by substring of the lowercased os.name: "Windows 11" contains win, "Mac OS
            // X" contains mac, and anything else falls to xdg-open.
            String os = System.getProperty("os.name").toLowerCase();
            ProcessBuilder pb;
            if (os.contains("win")) {
                pb = new ProcessBuilder("cmd", "/c", "start", url);
            } else if (os.contains("mac")) {
                pb = new ProcessBuilder("open", url);
            } else {
                pb = new ProcessBuilder("xdg-open", url);
            }
            // The launcher is started but not waited on; only a failure to start it falls back to
            // printing the URL.
            pb.start();
        } catch (IOException e) {
            spec.commandLine().getOut().println("Please open your browser to: " + url);
        }
    }
}
