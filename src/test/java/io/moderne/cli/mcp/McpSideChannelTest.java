/*
 * Starts a side channel on a local port and sends two POSTs to /rebuild, one carrying a web page
 * Origin header and one with none, expecting 403 for the first and 503 for the second.
 */
package io.moderne.cli.mcp;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The side channel answers the tray, which sends no Origin header, and refuses requests that a web
 * page sends.
 */
class McpSideChannelTest {

    @Test
    void requestFromAWebPageIsRefusedAndOneFromTheTrayIsAnswered() throws Exception {
        try (McpSideChannel sideChannel = new McpSideChannel()) {
            HttpClient client = HttpClient.newHttpClient();
            // The port is read from the running side channel, so no fixed port is needed.
            URI rebuild = URI.create("http://127.0.0.1:" + sideChannel.getPort() + "/rebuild");

            HttpResponse<String> fromPage = client.send(HttpRequest.newBuilder(rebuild).header("Origin", "https://example.com")
                    .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
            HttpResponse<String> fromTray = client.send(HttpRequest.newBuilder(rebuild)
                    .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());

            assertEquals(403, fromPage.statusCode());
            // A 503 rather than 403 shows the request without Origin got past the refusal; the
            // body is reported if the status differs.
            assertEquals(503, fromTray.statusCode(), fromTray.body());
        }
    }
}
