/*
 * Stand-in for the tenant API server (GraphQL over HTTP), which can't be had here: a small local
 * server the program can be pointed at with "config moderne edit http://localhost:PORT".
 * It answers, from a repos.csv-shaped file named at start and what it has received since:
 *   POST /graphql                organizations, organizationsPages, organization.repositoriesPages,
 *                                latestBuild, recipeDeployments, accessTokens, scmConfigurations,
 *                                searchRecipes (the recipes of the deployed artifacts),
 *                                introspection (__schema, __type); mutations loadRecipes and
 *                                reportModerneCliBuildResult. The license query always refuses.
 *   GET  /organizations[?id=X]   the repos.csv of an organization (by id or name), with ETag,
 *                                304 for an unchanged ETag, 300 with Link headers for an ambiguous
 *                                name, 404 for an unknown one.
 *   POST /api/telemetry/traces?type=T&commandId=C   stores the uploaded trace CSV under the
 *                                store directory; GET lists the stored traces.
 *   POST /recipeRunRepositories  a batch change (multipart: runId, recipeId, recipeOptions,
 *                                gitProvenance, osProvenance, buildTool, diffTool, file patchFile),
 *                                stored under batch/RUN_ID/ORIGIN/PATH/; GET [?runId=X] lists them.
 * Every request must carry "Authorization: Bearer TOKEN" with the token given at start; any other
 * gets 401.
 *
 * Usage: TenantStandIn --port N --data repos.csv [--token T | env TENANT_STAND_IN_TOKEN] [--store DIR]
 */
package io.moderne.stub.tenant;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one HttpServer on the loopback address that passes every request to handle. handle runs
 * route, turns any RuntimeException into a 500 JSON message, and closes the exchange in every
 * case. route checks the bearer token first: the "Bearer " prefix is matched without regard to
 * case, and the rest is trimmed and compared exactly. It then picks a handler by path and method,
 * sending GraphQL bodies to Graphql.execute with TenantSchema and uploads to TenantStore. main
 * reads its arguments in pairs and exits with 2 on an odd count or a missing --data. Requests run
 * on a pool of four threads, so several handlers can reach TenantStore at once, and stop does
 * nothing until start has run.
 */
public final class TenantStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final TenantData data;
    private final TenantStore store;
    private final TenantSchema schema;
    private final String token;
    private HttpServer server;

    public TenantStandIn(Path reposCsv, String token, Path storeDir) throws IOException {
        if (token == null || token.isBlank()) {
            throw new IllegalArgumentException("A token is required (--token or TENANT_STAND_IN_TOKEN)");
        }
        this.data = TenantData.load(reposCsv);
        this.store = new TenantStore(storeDir);
        this.schema = new TenantSchema(data, store);
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        if (args.length % 2 != 0 || !options.containsKey("--data")) {
            System.err.println("Usage: TenantStandIn --port N --data repos.csv [--token T] [--store DIR]\n" +
                               "The token may instead come from the TENANT_STAND_IN_TOKEN environment variable.");
            System.exit(2);
        }
        String token = options.getOrDefault("--token", System.getenv("TENANT_STAND_IN_TOKEN"));
        TenantStandIn standIn = new TenantStandIn(Path.of(options.get("--data")), token,
                Path.of(options.getOrDefault("--store", "tenant-stand-in-store")));
        int port = standIn.start(Integer.parseInt(options.getOrDefault("--port", "0")));
        System.out.println("Tenant stand-in listening on http://localhost:" + port +
                           " (store: " + standIn.store.dir().toAbsolutePath() + ")");
    }

    /**
     * Starts listening on the loopback address; port 0 picks a free port. Returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (RuntimeException e) {
            send(exchange, 500, "application/json", TenantStore.json(Map.of("message", String.valueOf(e.getMessage()))));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7) || !auth.substring(7).trim().equals(token)) {
            send(exchange, 401, "application/json", TenantStore.json(Map.of("errors", List.of(Map.of("message", "Invalid token")))));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/graphql") && method.equals("POST")) {
            graphql(exchange);
        } else if (path.equals("/organizations") && method.equals("GET")) {
            organizations(exchange);
        } else if (path.equals("/api/telemetry/traces") && method.equals("POST")) {
            Map<String, String> query = query(exchange);
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (store.trace(query.get("type"), query.get("commandId"), body)) {
                send(exchange, 200, "application/json", TenantStore.json(Map.of("stored", body.length)));
            } else {
                send(exchange, 400, "application/json", TenantStore.json(Map.of("message", "type and commandId must be plain names")));
            }
        } else if (path.equals("/recipeRunRepositories") && method.equals("POST")) {
            String stored = store.batchChange(multipart(exchange));
            if (stored != null) {
                send(exchange, 200, "application/json", TenantStore.json(Map.of("stored", stored)));
            } else {
                send(exchange, 400, "application/json", TenantStore.json(Map.of("message",
                        "runId, gitProvenance with an origin, and patchFile are required, as plain names")));
            }
        } else if (path.equals("/recipeRunRepositories") && method.equals("GET")) {
            send(exchange, 200, "application/json", TenantStore.json(store.batchChanges(query(exchange).get("runId"))));
        } else if (path.equals("/api/telemetry/traces") && method.equals("GET")) {
            send(exchange, 200, "application/json", TenantStore.json(store.traces()));
        } else {
            send(exchange, 404, "application/json", TenantStore.json(Map.of("message", "Not found: " + method + " " + path)));
        }
    }

    private void graphql(HttpExchange exchange) throws IOException {
        Map<String, Object> request;
        try (InputStream in = exchange.getRequestBody()) {
            request = JSON.readValue(in, new TypeReference<Map<String, Object>>() {
            });
        } catch (IOException e) {
            send(exchange, 400, "application/json", TenantStore.json(Map.of("errors", List.of(Map.of("message", "Body is not JSON: " + e.getMessage())))));
            return;
        }
        Object query = request.get("query");
        @SuppressWarnings("unchecked")
        Map<String, Object> variables = request.get("variables") instanceof Map<?, ?> v ? (Map<String, Object>) v : Map.of();
        Map<String, Object> response = query instanceof String q
                ? Graphql.execute(TenantSchema.SCHEMA, schema, q, variables)
                : Map.of("errors", List.of(Map.of("message", "Must provide query string.")));
        send(exchange, 200, "application/json", TenantStore.json(response));
    }

    private void organizations(HttpExchange exchange) throws IOException {
        String id = query(exchange).get("id");
        TenantData.Org org = data.root();
        if (id != null && !id.isEmpty()) {
            org = data.organization(id);
            if (org == null) {
                List<TenantData.Org> named = data.organizationsNamed(id);
                if (named.isEmpty()) {
                    send(exchange, 404, "text/plain", "No organization " + id);
                    return;
                } else if (named.size() > 1) {
                    String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/organizations?id=";
                    for (TenantData.Org candidate : named) {
                        exchange.getResponseHeaders().add("Link",
                                "<" + base + URLEncoder.encode(candidate.id, StandardCharsets.UTF_8) + ">; title=\"" + candidate.name + "\"");
                    }
                    send(exchange, 300, "text/plain", named.size() + " organizations are named " + id);
                    return;
                }
                org = named.getFirst();
            }
        }
        String csv = (org.isRoot() ? "" : "# @id " + org.id + "\n") + data.reposCsv(org);
        String etag = etag(csv);
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
        if (ifNoneMatch != null && ifNoneMatch.replace("\"", "").trim().equals(etag)) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        send(exchange, 200, "text/csv", csv);
    }

    /**
     * The parts of a multipart/form-data body by their name (the file part by its field name too),
     * each as its raw bytes. Empty when the body is not multipart.
     */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int b = contentType.indexOf("boundary=");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (b < 0) {
            return parts;
        }
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
            int headersStart = text.indexOf("\r\n", start) + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersStart < 2 || headersEnd < 0 || next < 0) {
                break;
            }
            Matcher name = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"([^\"]*)\"")
                    .matcher(text.substring(headersStart, headersEnd));
            if (name.find()) {
                parts.put(name.group(1), java.util.Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            start = next + 2;
        }
        return parts;
    }

    private static String etag(String body) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
