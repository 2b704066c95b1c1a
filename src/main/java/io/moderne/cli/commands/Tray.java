/*
 * Runs a single-instance system tray icon backed by a loopback HTTP server that reports and
 * controls agent sessions held in one shared TrayState. run() takes an exclusive file lock, starts
 * the server on an OS-chosen port, writes that port to a file, installs the icon and menu,
 * schedules a ten-second refresh task, and then blocks until Quit releases a latch. The HTTP
 * handlers update or serialize the shared state and rebuild the menu after session changes, while
 * the timer task drops dead sessions and swaps the icon image. Rebuild and tool-execution requests
 * are relayed to each session's own side-channel port. Teardown happens after the latch opens, or
 * in a shutdown hook if the JVM exits first.
 */
package io.moderne.cli.commands;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moderne.cli.commands.tray.TrayState;
import io.moderne.cli.config.ConfigurationDirectory;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import picocli.CommandLine;

/**
 * hidden = true keeps this subcommand out of picocli's usage help while still letting it be
 * invoked by name.
 */
@CommandLine.Command(
        name = "tray",
        hidden = true,
        header = "Launches the Moderne system tray icon.",
        description = "Starts a persistent system tray icon that shows active MCP sessions, LST build status, " +
                "and recent tool calls. Includes a web-based tool browser. Mac only."
)
public class Tray extends StandardCommand {

    /**
     * Directory under the .moderne configuration area that holds the port and lock files for the
     * running tray.
     */
    private static final Path trayDirectory = ConfigurationDirectory.dotModerne("tray");
    /**
     * Contains the server's port as decimal text; it is written only after the server is bound and
     * is deleted on Quit or by the shutdown hook.
     */
    private static final Path portFile = trayDirectory.resolve("server.port");
    /**
     * Held under an exclusive FileLock for the whole run, so a second instance gets a null lock
     * and exits.
     */
    private static final Path lockFile = trayDirectory.resolve("server.lock");
    /**
     * Accepted as a second CORS origin, and opened instead of the built-in page when
     * resolveBrowserUrl finds something listening on port 5173.
     */
    private static final String devBrowserOrigin = "http://127.0.0.1:5173";

    /**
     * Package-private so TrayClosure can read it; it is shared by the HTTP handler thread, the
     * timer thread and the menu code.
     */
    final TrayState state = new TrayState();
    /**
     * Count of one: the Quit menu item counts it down, which releases run() to tear everything
     * down.
     */
    private final CountDownLatch quitLatch = new CountDownLatch(1);
    /**
     * Volatile because run() assigns it while handler threads read it in refreshMenu; it stays
     * null until the icon is built.
     */
    private volatile TrayIcon trayIcon;
    /**
     * Read by applyCorsHeaders on handler threads; it is 0 until run() assigns it, so an Origin
     * check before then compares against port 0.
     */
    private volatile int port;

    @Override
    public final boolean shouldPrint() {
        return false;
    }

    @Override
    public void run() {
        // Returns before touching the lock or the server, so an unsupported platform leaves no
        // files behind.
        if (!SystemTray.isSupported()) {
            System.err.println("System tray is not supported on this platform");
            return;
        }

        // Set before the SystemTray and TrayIcon are created; updateIconState later flips the
        // template-image property when switching icons.
        System.setProperty("apple.awt.UIElement", "true");
        System.setProperty("apple.awt.enableTemplateImages", "true");

        // tryLock does not block and returns null when another process holds the lock;
        // try-with-resources releases the lock and closes the channel whenever run() returns.
        try (FileChannel channel = FileChannel.open(lockFile,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = channel.tryLock()) {

            if (lock == null) {
                System.err.println("Another tray instance is already running");
                return;
            }

            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Contexts match by path prefix, so this handler also receives /sessions/{id}/...
            // requests, and /buildlog receives /buildlog/{id}.
            server.createContext("/sessions", this::handleApi);
            server.createContext("/browser", this::serveBrowser);
            server.createContext("/buildlog", this::serveBuildLog);
            // No executor is set, so handlers run on the server's single dispatch thread; a
            // relayed rebuild or execute call holds up other requests until it answers or times
            // out.
            server.start();
            int port = server.getAddress().getPort();

            // Written after start() so the file never names an unbound port; it overwrites any
            // stale file from an earlier run.
            Files.writeString(portFile, String.valueOf(port));

            SystemTray systemTray = SystemTray.getSystemTray();
            // Must run before the TrayIcon is constructed, because idleIcon stays null until
            // loadIcons fills it.
            loadIcons();
            final TrayIcon icon = new TrayIcon(idleIcon, "Moderne Agent Tools");
            // Auto-sizing is off because the multi-resolution image already supplies 16 px and 32
            // px variants.
            icon.setImageAutoSize(false);
            buildMenu(icon, port);
            // Requests can arrive as soon as the server starts; until this assignment refreshMenu
            // sees null and skips the rebuild.
            this.trayIcon = icon;
            this.port = port;

            systemTray.add(icon);

            // Daemon thread so the timer never keeps the JVM alive; the first refresh runs after
            // ten seconds and then every ten seconds.
            Timer timer = new Timer("tray-refresh", true);
            timer.scheduleAtFixedRate(new TrayClosure(this, icon, port), 10_000, 10_000);

            // Covers JVM exits that bypass Quit; stop(1) waits up to one second for open
            // exchanges, and both removal calls tolerate running after normal teardown.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                server.stop(1);
                systemTray.remove(icon);
                try {
                    Files.deleteIfExists(portFile);
                } catch (IOException ignored) {
                }
            }));

            System.out.println("Moderne tray started on port " + port);
            // Blocks the command thread until Quit; the server, timer and AWT threads do all the
            // work meanwhile.
            quitLatch.await();

            // The timer is cancelled first so no refresh touches the icon after it is removed;
            // stop(0) closes the server without waiting.
            timer.cancel();
            server.stop(0);
            systemTray.remove(icon);
            Files.deleteIfExists(portFile);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the teardown after await is skipped, though the lock is
            // still released and the shutdown hook still deletes the port file when the JVM exits.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any startup failure, such as an unopenable lock file, a bind error or a failure to
            // add the icon, is only printed, and the command returns normally.
            System.err.println("Failed to start tray: " + e.getMessage());
        }
    }

    /**
     * Draws the whole source into a new w by h ARGB canvas with bicubic, antialiased rendering;
     * the aspect ratio is not preserved.
     */
    private static BufferedImage scaleImage(BufferedImage src, int w, int h) {
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return scaled;
    }

    /**
     * Fill colour of the round badge behind the alert icon.
     */
    private static final Color accentColor = new Color(0xFF, 0x95, 0x00);

    /**
     * idleIcon and alertIcon are set once by loadIcons; alerting records which of the two is
     * currently shown so updateIconState can change it only on a transition.
     */
    private Image idleIcon;
    private Image alertIcon;
    private boolean alerting;

    private void loadIcons() {
        // getResourceAsStream returns null when the PNG is absent from the classpath, which drops
        // through to the fallback square.
        try (InputStream in = getClass().getResourceAsStream("/tray-icon.png")) {
            if (in != null) {
                BufferedImage source = ImageIO.read(in);
                BufferedImage sm = scaleImage(source, 16, 16);
                BufferedImage lg = scaleImage(source, 32, 32);
                // The 16 px image is the base variant and the 32 px one serves high-density
                // displays.
                idleIcon = new BaseMultiResolutionImage(sm, lg);
                BufferedImage smAlert = createBadgeIcon(source, 16, 16);
                BufferedImage lgAlert = createBadgeIcon(source, 32, 32);
                alertIcon = new BaseMultiResolutionImage(smAlert, lgAlert);
                // Returning here skips the fallback, so the fallback runs only when the resource
                // is missing or reading it throws.
                return;
            }
        } catch (IOException ignored) {
        }
        // The fallback is a plain 16 by 16 filled square used for both states, so alerts produce
        // no visible change in that case.
        BufferedImage fallback = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = fallback.createGraphics();
        g.setColor(new Color(31, 41, 55));
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        idleIcon = fallback;
        alertIcon = fallback;
    }

    /**
     * Builds the alert variant: a filled accent disc with the source scaled into an inset square
     * and recoloured white.
     */
    private static BufferedImage createBadgeIcon(BufferedImage src, int w, int h) {
        BufferedImage icon = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        g.setColor(accentColor);
        g.fillOval(0, 0, w, h);

        // For w = 16 the pad is max(2, 2) = 2 and the inner image is 12x12 drawn at (2, 2); for w
        // = 32 the pad is 4 and the inner image is 24x24.
        int pad = Math.max(2, w / 8);
        int innerW = w - 2 * pad;
        int innerH = h - 2 * pad;
        BufferedImage scaled = scaleImage(src, innerW, innerH);

        // paint every visible pixel white, keeping its alpha
        for (int y = 0; y < innerH; y++) {
            for (int x = 0; x < innerW; x++) {
                // The unsigned shift isolates the alpha byte; fully transparent pixels are left as
                // they are so the disc shows through.
                int a = (scaled.getRGB(x, y) >>> 24);
                if (a > 0) {
                    // Keeps the alpha and forces the colour to white, so alpha 0x80 becomes
                    // 0x80FFFFFF.
                    scaled.setRGB(x, y, (a << 24) | 0x00FFFFFF);
                }
            }
        }
        g.drawImage(scaled, pad, pad, null);
        g.dispose();
        return icon;
    }

    /**
     * Called from handler threads after session changes so the menu updates at once rather than on
     * the next timer tick.
     */
    private void refreshMenu() {
        TrayIcon icon = trayIcon;
        if (icon != null) {
            buildMenu(icon, port);
        }
    }

    /**
     * Replaces the whole PopupMenu with one built from the current sessions; run(), handler
     * threads and TrayClosure all call it, and each call installs a fresh menu.
     */
    final void buildMenu(TrayIcon icon, int port) {
        PopupMenu menu = new PopupMenu("Moderne");

        MenuItem title = new MenuItem("Moderne Agent Tools");
        // Disabled so it reads as a heading and cannot be clicked.
        title.setEnabled(false);
        menu.add(title);
        menu.addSeparator();

        Collection<TrayState.SessionInfo> sessions = state.getSessions();
        if (sessions.isEmpty()) {
            MenuItem noSessions = new MenuItem("No active sessions");
            noSessions.setEnabled(false);
            menu.add(noSessions);
        } else {
            for (TrayState.SessionInfo s : sessions) {
                // Each known build state gets its own prefix symbol; any other state gets two
                // spaces so the labels stay aligned.
                String stateIcon = switch (s.lstState) {
                    case "READY" -> "\u25cf ";
                    case "BUILDING", "PARTIALLY_READY" -> "\u25d0 ";
                    case "FAILED" -> "\u25cb ";
                    default -> "  ";
                };

                // For a READY session of project demo, this yields the READY symbol followed by
                // "demo (READY)".
                String label = stateIcon + s.projectName() + " (" + s.lstState + ")";

                MenuItem item = new MenuItem(label);
                // Session rows are informational only, so they are disabled.
                item.setEnabled(false);
                menu.add(item);
            }
        }

        menu.addSeparator();

        MenuItem browserItem = new MenuItem("Tool Browser...");
        // The URL is resolved at click time, so a dev server started after launch is still picked
        // up; a failure to open the browser is ignored.
        browserItem.addActionListener(e -> {
            try {
                String url = "http://127.0.0.1:" + port + "/browser";
                url = resolveBrowserUrl(url);
                Desktop.getDesktop().browse(URI.create(url));
            } catch (IOException ignored) {
            }
        });
        menu.add(browserItem);

        menu.addSeparator();

        MenuItem quitItem = new MenuItem("Quit");
        // Only releases the latch; all teardown happens back in run().
        quitItem.addActionListener(e -> quitLatch.countDown());
        menu.add(quitItem);

        icon.setPopupMenu(menu);
    }

    /**
     * Shows the alert image while any session has failed build steps, and touches the icon only
     * when that condition changes between ticks.
     */
    private void updateIconState(TrayIcon icon) {
        boolean hasWarnings = false;
        for (TrayState.SessionInfo s : state.getSessions()) {
            if (!s.failedBuildSteps.isEmpty()) {
                hasWarnings = true;
                break;
            }
        }
        if (hasWarnings != alerting) {
            alerting = hasWarnings;
            // Template rendering is turned off for the coloured alert badge and back on for the
            // idle icon.
            System.setProperty("apple.awt.enableTemplateImages", hasWarnings ? "false" : "true");
            icon.setImage(hasWarnings ? alertIcon : idleIcon);
        }
    }

    /**
     * The unchecked warning comes from reading request bodies into a raw Map and casting nested
     * values.
     */
    @SuppressWarnings("unchecked")
    private void handleApi(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        ObjectMapper mapper = state.objectMapper();

        // The Origin check runs first; a disallowed origin has already received 403 and nothing
        // else executes.
        if (!applyCorsHeaders(exchange)) {
            return;
        }
        exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, DELETE, OPTIONS");
        exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");

        // CORS preflight is answered with 204 and no body, because a length of -1 means no
        // response body.
        if ("OPTIONS".equals(method)) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }

        // Any exception inside, including a ClassCastException from a wrongly typed JSON field,
        // becomes a 500 JSON error carrying its message.
        try {
            // Matches only the exact collection path; longer /sessions/... paths fall through to
            // the patterns below.
            if ("GET".equals(method) && "/sessions".equals(path)) {
                List<Map<String, Object>> sessions = new ArrayList<>();
                for (TrayState.SessionInfo s : state.getSessions()) {
                    // LinkedHashMap keeps the fields in insertion order in the serialized JSON.
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("id", s.sessionId);
                    map.put("repoRoot", s.repoRoot);
                    map.put("repoName", s.projectName());
                    map.put("agent", s.agent);
                    map.put("lstState", s.lstState);
                    map.put("sourceFileCount", s.sourceFileCount);
                    map.put("searchAvailable", s.searchAvailable);
                    map.put("sideChannelPort", s.sideChannelPort);
                    map.put("pid", s.pid);
                    map.put("lastUpdated", s.lastUpdated.toString());
                    map.put("toolCallCount", s.toolCalls.size());
                    // Optional fields are emitted only when they are set, non-zero or non-empty,
                    // so clients see them only when they carry data.
                    if (s.failureReason != null) {
                        map.put("failureReason", s.failureReason);
                    }
                    if (s.buildElapsedMs > 0) {
                        map.put("buildElapsedMs", s.buildElapsedMs);
                    }
                    if (s.discoveredProjects > 0) {
                        map.put("discoveredProjects", s.discoveredProjects);
                        map.put("parsedProjects", s.parsedProjects);
                    }
                    if (!s.sourceFilesByBuildStep.isEmpty()) {
                        map.put("sourceFilesByBuildStep", s.sourceFilesByBuildStep);
                    }
                    if (!s.buildWarnings.isEmpty()) {
                        map.put("buildWarnings", s.buildWarnings);
                    }
                    if (!s.failedBuildSteps.isEmpty()) {
                        map.put("failedBuildSteps", s.failedBuildSteps);
                    }
                    if (!s.parsedProjectDetails.isEmpty()) {
                        map.put("parsedProjectDetails", s.parsedProjectDetails);
                    }
                    List<Map<String, Object>> toolCalls = new ArrayList<>();
                    for (TrayState.ToolCallRecord tc : s.toolCalls) {
                        Map<String, Object> tcMap = new LinkedHashMap<>();
                        tcMap.put("timestamp", tc.timestamp().toString());
                        tcMap.put("toolName", tc.toolName());
                        tcMap.put("argsSummary", tc.argsSummary());
                        tcMap.put("durationMs", tc.durationMs());
                        tcMap.put("isError", tc.isError());
                        toolCalls.add(tcMap);
                    }
                    map.put("toolCalls", toolCalls);
                    List<Map<String, Object>> parsingEvts = new ArrayList<>();
                    for (TrayState.ParsingEvent pe : s.parsingEvents) {
                        Map<String, Object> peMap = new LinkedHashMap<>();
                        peMap.put("timestamp", pe.timestamp().toString());
                        peMap.put("filePath", pe.filePath());
                        peMap.put("sourceFileType", pe.sourceFileType());
                        peMap.put("durationMs", pe.durationMs());
                        if (pe.buildStep() != null) {
                            peMap.put("buildStep", pe.buildStep());
                        }
                        parsingEvts.add(peMap);
                    }
                    map.put("parsingEvents", parsingEvts);
                    sessions.add(map);
                }
                sendJson(exchange, 200, mapper.writeValueAsBytes(sessions));
                return;
            }

            if ("POST".equals(method) && "/sessions".equals(path)) {
                // Missing numeric fields default to 0; a sideChannelPort of 0 is what rebuild and
                // execute treat as having no side channel.
                Map<String, Object> body = mapper.readValue(exchange.getRequestBody(), Map.class);
                state.registerSession(
                        (String) body.get("id"),
                        (String) body.get("repoRoot"),
                        (String) body.get("agent"),
                        ((Number) body.getOrDefault("sideChannelPort", 0)).intValue(),
                        ((Number) body.getOrDefault("pid", 0)).longValue()
                );
                refreshMenu();
                sendJson(exchange, 200, mapper.writeValueAsBytes(Map.of("ok", true)));
                return;
            }

            // The [^/]+ segment ensures exactly one id; sessionIdFrom("/sessions/abc/status")
            // returns "abc".
            if ("POST".equals(method) && path.matches("/sessions/[^/]+/status")) {
                String sessionId = sessionIdFrom(path);
                Map<String, Object> body = mapper.readValue(exchange.getRequestBody(), Map.class);
                state.updateStatus(sessionId, body);
                refreshMenu();
                sendJson(exchange, 200, mapper.writeValueAsBytes(Map.of("ok", true)));
                return;
            }

            if ("POST".equals(method) && path.matches("/sessions/[^/]+/tools")) {
                String sessionId = sessionIdFrom(path);
                Map<String, Object> body = mapper.readValue(exchange.getRequestBody(), Map.class);
                // The timestamp defaults to now and must be an ISO-8601 instant, or parsing throws
                // and the outer catch answers 500.
                TrayState.ToolCallRecord record = new TrayState.ToolCallRecord(
                        Instant.parse(
                                (String) body.getOrDefault("timestamp",
                                        Instant.now().toString())),
                        (String) body.get("toolName"),
                        (String) body.get("argsSummary"),
                        ((Number) body.getOrDefault("durationMs", 0)).longValue(),
                        (Boolean) body.getOrDefault("isError", false));
                // The menu is not rebuilt here because tool calls do not appear in it.
                state.addToolCall(sessionId, record);
                sendJson(exchange, 200, mapper.writeValueAsBytes(Map.of("ok", true)));
                return;
            }

            if ("POST".equals(method) && path.matches("/sessions/[^/]+/parsing")) {
                String sessionId = sessionIdFrom(path);
                Map<String, Object> body = mapper.readValue(exchange.getRequestBody(), Map.class);
                TrayState.ParsingEvent event = new TrayState.ParsingEvent(
                        Instant.parse(
                                (String) body.getOrDefault("timestamp",
                                        Instant.now().toString())),
                        (String) body.get("filePath"),
                        (String) body.get("sourceFileType"),
                        ((Number) body.getOrDefault("durationMs", 0)).longValue(),
                        (String) body.get("buildStep"));
                state.addParsingEvent(sessionId, event);
                sendJson(exchange, 200, mapper.writeValueAsBytes(Map.of("ok", true)));
                return;
            }

            if ("POST".equals(method) && path.matches("/sessions/[^/]+/rebuild")) {
                String sessionId = sessionIdFrom(path);
                TrayState.SessionInfo session = state.getSession(sessionId);
                // Answers 404 both for an unknown session and for one registered without a
                // side-channel port.
                if (session == null || session.sideChannelPort == 0) {
                    sendJson(exchange, 404, mapper.writeValueAsBytes(Map.of("error", "Session not found or no side-channel")));
                    return;
                }
                try {
                    // A new client per request, with a 5 s connect timeout and a 10 s overall
                    // request timeout.
                    HttpClient client = HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(5))
                            .build();
                    HttpRequest req = HttpRequest.newBuilder()
                            .uri(URI.create("http://127.0.0.1:" + session.sideChannelPort + "/rebuild"))
                            .POST(HttpRequest.BodyPublishers.noBody())
                            .timeout(Duration.ofSeconds(10))
                            .build();
                    HttpResponse<byte[]> response = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
                    // The side channel's status code and body are relayed unchanged, while the
                    // Content-Type is forced to JSON.
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(response.statusCode(), response.body().length);
                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(response.body());
                    }
                } catch (Exception e) {
                    // Any failure to reach or read the side channel is reported as 502 with the
                    // exception message.
                    sendJson(exchange, 502,
                            mapper.writeValueAsBytes(Map.of("error", "Side-channel error: " + e.getMessage())));
                }
                return;
            }

            if ("DELETE".equals(method) && path.matches("/sessions/[^/]+")) {
                // The pattern allows only one segment, so "/sessions/abc" yields the id "abc"
                // directly.
                String sessionId = path.substring("/sessions/".length());
                state.removeSession(sessionId);
                refreshMenu();
                sendJson(exchange, 200, mapper.writeValueAsBytes(Map.of("ok", true)));
                return;
            }

            if ("POST".equals(method) && path.matches("/sessions/[^/]+/execute")) {
                String sessionId = sessionIdFrom(path);
                TrayState.SessionInfo session = state.getSession(sessionId);
                if (session == null || session.sideChannelPort == 0) {
                    sendJson(exchange, 404, mapper.writeValueAsBytes(Map.of("error", "Session not found or no side-channel")));
                    return;
                }
                // Arguments default to an empty map and are forwarded wrapped as {"arguments":
                // ...} to the side channel's per-tool path.
                Map<String, Object> body = mapper.readValue(exchange.getRequestBody(), Map.class);
                String toolName = (String) body.get("toolName");
                Map<String, Object> arguments = (Map<String, Object>) body.getOrDefault("arguments", Map.of());
                try {
                    HttpClient client = HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(5))
                            .build();
                    HttpRequest req = HttpRequest.newBuilder()
                            .uri(URI.create("http://127.0.0.1:" + session.sideChannelPort + "/tools/" + toolName))
                            .POST(HttpRequest.BodyPublishers.ofString(
                                    mapper.writeValueAsString(Map.of("arguments", arguments))))
                            .header("Content-Type", "application/json")
                            .timeout(Duration.ofSeconds(30))
                            .build();
                    HttpResponse<byte[]> response = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(response.statusCode(), response.body().length);
                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(response.body());
                    }
                } catch (Exception e) {
                    sendJson(exchange, 502,
                            mapper.writeValueAsBytes(Map.of("error", "Side-channel error: " + e.getMessage())));
                }
                return;
            }

            // Any method and path combination not matched above gets a JSON 404.
            sendJson(exchange, 404, mapper.writeValueAsBytes(Map.of("error", "Not found")));
        } catch (Exception e) {
            sendJson(exchange, 500, mapper.writeValueAsBytes(Map.of("error", e.getMessage())));
        }
    }

    /**
     * Serves the built-in browser page for GET only, reading it from the classpath on every
     * request; it performs no Origin check.
     */
    private void serveBrowser(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        try (InputStream in = getClass().getResourceAsStream("/tray-browser.html")) {
            if (in == null) {
                // Answers 404 when the HTML resource is not packaged.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] html = in.readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, html.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(html);
            }
        }
    }

    private void serveBuildLog(HttpExchange exchange) throws IOException {
        // Unlike handleApi, the Origin check runs before the method check here, and no preflight
        // is answered.
        if (!applyCorsHeaders(exchange)) {
            return;
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath();
        // Everything after the prefix is the id, so "/buildlog/abc" looks up "abc".
        String sessionId = path.substring("/buildlog/".length());
        TrayState.SessionInfo session = state.getSession(sessionId);
        if (session == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // The log location is derived from the session's repoRoot as reported at registration.
        Path logFile = Path.of(session.repoRoot, ".moderne", "mcp", "lst", "build.log");
        if (!Files.exists(logFile)) {
            // A missing log still answers 200 with a placeholder text rather than 404.
            byte[] msg = "No build log found.".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, msg.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(msg);
            }
            return;
        }
        // The whole log is read into memory and sent with an exact Content-Length.
        byte[] content = Files.readAllBytes(logFile);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(content);
        }
    }

    /**
     * Returns true to let the caller continue, or false after it has already sent 403. Requests
     * without an Origin header pass unchanged, and only the tray's own origin or the dev origin is
     * echoed back.
     */
    private boolean applyCorsHeaders(HttpExchange exchange) throws IOException {
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        if (origin == null) {
            return true;
        }
        if (!origin.equals("http://127.0.0.1:" + port) && !origin.equals(devBrowserOrigin)) {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
            return false;
        }
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", origin);
        // Vary: Origin is added because the allowed-origin header depends on the request.
        exchange.getResponseHeaders().add("Vary", "Origin");
        return true;
    }

    /**
     * "/sessions/abc/tools" splits into "", "sessions", "abc", "tools", so index 2 is the id;
     * paths with fewer parts yield "".
     */
    private static String sessionIdFrom(String path) {
        String[] parts = path.split("/");
        return parts.length >= 3 ? parts[2] : "";
    }

    /**
     * Sets an exact Content-Length and closes the body stream, which completes the exchange.
     */
    private static void sendJson(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * Probes the dev port with a 100 ms connect timeout; any listener makes it return the dev
     * origin root instead of the fallback /browser URL.
     */
    private static String resolveBrowserUrl(String fallback) {
        String dev = devBrowserOrigin;
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 5173), 100);
            return dev;
        } catch (Exception ignored) {
            // nothing listening on port 5173
        }
        return fallback;
    }

    /**
     * The tray's periodic refresh: drops sessions whose process has ended, rebuilds the menu when
     * any were dropped, and switches the icon between idle and alert.
     */
    @lombok.RequiredArgsConstructor
    static final class TrayClosure extends java.util.TimerTask {
        /**
         * Lombok builds the constructor from these final fields in declared order, matching the
         * call in run().
         */
        private final Tray tray;
        private final TrayIcon icon;
        private final int port;

        @Override
        public void run() {
            // removeDeadSessions returns what it dropped, so the menu is rebuilt only when that
            // result is non-empty.
            if (!tray.state.removeDeadSessions().isEmpty()) {
                tray.buildMenu(icon, port);
            }
            // Checked on every tick regardless, because status posts can add or clear failed build
            // steps without a menu rebuild.
            tray.updateIconState(icon);
        }
    }
}
