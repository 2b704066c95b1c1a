/*
 * Runs a loopback HTTP server on a port the OS picks, so local programs can list and call
 * registered MCP tools and ask for an LST rebuild. The constructor starts the server at once, so
 * requests can arrive before registerTool or setLstManager run. Tools live in a concurrent map and
 * the manager in a volatile field, so handler threads see values set after start. Each handler
 * first refuses requests that carry an Origin header, then answers OPTIONS with 204, then routes
 * JSON replies through respond. close ends the server.
 */
package io.moderne.cli.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import org.jspecify.annotations.Nullable;

/**
 * HTTP side-channel that exposes MCP tools and management endpoints as REST endpoints.
 * Runs on a random available port on the loopback interface.
 */
public class McpSideChannel implements Closeable {

    private final HttpServer server;
    /**
     * Keyed by tool name, so registering a second spec with the same name replaces the first.
     */
    private final ConcurrentHashMap<String, McpServerFeatures.SyncToolSpecification> tools = new ConcurrentHashMap<>();
    private final ObjectMapper json = new ObjectMapper();
    private volatile @Nullable LstManager lstManager;

    public McpSideChannel() throws IOException {
        // Port 0 makes the OS choose a free port, which callers read back with getPort; a backlog
        // of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tools", this::handleTools);
        server.createContext("/rebuild", this::handleRebuild);
        server.start();
    }

    public void setLstManager(LstManager lstManager) {
        this.lstManager = lstManager;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void registerTool(McpServerFeatures.SyncToolSpecification spec) {
        tools.put(spec.tool().name(), spec);
    }

    /**
     * Handles GET /tools (list the registered tools) and POST /tools/{name} (call a tool).
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    private void handleTools(HttpExchange exchange) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();

        // The Origin check runs before any CORS headers are added, so a refused request gets a
        // bare 403 with no body.
        if (refuseBrowserRequest(exchange)) {
            return;
        }
        exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");

        if ("OPTIONS".equals(method)) {
            // A length of -1 tells HttpServer there is no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }

        // The path must match exactly, so GET /tools/ or GET /tools/x falls through to the final
        // 404.
        if ("GET".equals(method) && "/tools".equals(path)) {
            List<Map<String, Object>> toolList = tools.values().stream()
                    .map(spec -> {
                        Map<String, Object> entry = new LinkedHashMap<>();
                        entry.put("name", spec.tool().name());
                        entry.put("description", spec.tool().description());
                        entry.put("inputSchema", spec.tool().inputSchema());
                        return entry;
                    })
                    .toList();
            respond(exchange, 200, json.writeValueAsBytes(toolList));
            return;
        }

        if ("POST".equals(method) && path.startsWith("/tools/")) {
            // The tool name is everything after the prefix, so POST /tools/search looks up
            // "search" and POST /tools/a/b looks up "a/b".
            String name = path.substring("/tools/".length());
            McpServerFeatures.SyncToolSpecification spec = tools.get(name);
            if (spec == null) {
                respond(exchange, 404, json.writeValueAsBytes(Map.of("error", "Tool not found: " + name)));
                return;
            }

            try {
                Map<String, Object> requestBody = json.readValue(exchange.getRequestBody(), Map.class);
                // A body without "arguments" calls the tool with an empty map; a value that is not
                // a JSON object fails the cast and lands in the 500 branch.
                Map<String, Object> arguments = (Map<String, Object>) requestBody.getOrDefault("arguments", Map.of());

                McpSchema.CallToolRequest request = new McpSchema.CallToolRequest(name, arguments);
                // The handler gets no exchange object here, only the request built from the name
                // and arguments.
                McpSchema.CallToolResult result = spec.callHandler().apply(null, request);

                Map<String, Object> response = new LinkedHashMap<>();
                response.put("content", result.content());
                response.put("isError", result.isError());
                respond(exchange, 200, json.writeValueAsBytes(response));
            } catch (Exception e) {
                respond(exchange, 500, json.writeValueAsBytes(Map.of("error", e.getMessage())));
            }
            return;
        }

        respond(exchange, 404, json.writeValueAsBytes(Map.of("error", "Not found")));
    }

    @SneakyThrows
    private void handleRebuild(HttpExchange exchange) {
        if (refuseBrowserRequest(exchange)) {
            return;
        }
        exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "POST, OPTIONS");
        exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");

        if ("OPTIONS".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }

        if (!"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, json.writeValueAsBytes(Map.of("error", "Method not allowed")));
            return;
        }

        // Read the volatile field once, so the null check and the call see the same manager.
        LstManager mgr = lstManager;
        if (mgr == null) {
            respond(exchange, 503, json.writeValueAsBytes(Map.of("error", "LST manager not available")));
            return;
        }

        mgr.forceRebuild();
        respond(exchange, 200, json.writeValueAsBytes(Map.of("ok", true, "message", "Rebuild started")));
    }

    /**
     * Only local programs such as the tray call the side channel, and they send no Origin header. A
     * request from a web page carries one, and is refused so that no site can call tools or rebuild.
     */
    private static boolean refuseBrowserRequest(HttpExchange exchange) throws IOException {
        if (exchange.getRequestHeaders().containsKey("Origin")) {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
            return true;
        }
        return false;
    }

    private void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Content-Type is set before sendResponseHeaders, because headers are sent by that call
        // and later changes have no effect; the exact byte length is declared up front.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
