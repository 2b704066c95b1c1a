/*
 * Delivers factory events to one fixed HTTP endpoint as JSON POSTs and reports each outcome as a
 * DeliveryResult instead of throwing. send first screens the target host through isSafeHost. It
 * then builds an ordered map of the event's non-null fields, serializes it with the shared
 * ObjectMapper, and posts it with a 10-second request timeout and an optional bearer header. Host
 * rejection, non-2xx status, I/O errors and interruption each become a failed result with a short
 * reason.
 */
package io.moderne.cli.factory.comms;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Sends factory events to a webhook URL via HTTP POST.
 * <p>
 * Each event is serialized to JSON and POSTed to the configured URL.
 * Supports optional Bearer token authentication.
 * <p>
 * SSRF protection: the webhook URL is validated on each send to block
 * private/internal IP ranges and loopback addresses.
 */
public class WebhookAdapter implements ChannelOutboundAdapter {

    /**
     * Shared by every instance; registering JavaTimeModule with timestamps disabled makes any
     * java.time values nested in the event data serialize as ISO-8601 strings rather than numbers.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /**
     * These prefixes are matched against the raw host string before any DNS lookup, so dotted IPv4
     * literals in these ranges are rejected without resolving. The 172. entries list 16 through 31
     * one by one because a prefix test cannot express a numeric range.
     */
    private static final Set<String> BLOCKED_PREFIXES = Set.of(
            "10.", "172.16.", "172.17.", "172.18.", "172.19.",
            "172.20.", "172.21.", "172.22.", "172.23.", "172.24.",
            "172.25.", "172.26.", "172.27.", "172.28.", "172.29.",
            "172.30.", "172.31.", "192.168.", "127.", "0.",
            "169.254."
    );

    private final String webhookUrl;
    private final @Nullable String bearerToken;
    private final HttpClient httpClient;

    public WebhookAdapter(String webhookUrl, @Nullable String bearerToken) {
        this.webhookUrl = webhookUrl;
        this.bearerToken = bearerToken;
        // One client per adapter is reused for every send; its 10-second connect timeout sits
        // alongside the 10-second per-request timeout set in send.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    @Override
    public String channelName() {
        return "webhook";
    }

    @Override
    public DeliveryResult send(FactoryEvent event) {
        try {
            // The URL is parsed and checked on every call rather than once in the constructor, so
            // the host's addresses are re-examined each time; a malformed URL throws
            // IllegalArgumentException, which reaches the final catch.
            URI uri = URI.create(webhookUrl);

            if (!isSafeHost(uri.getHost())) {
                return DeliveryResult.failed("Blocked: private/internal URL");
            }

            // LinkedHashMap keeps insertion order, so the JSON always begins with type and
            // timestamp; null optional fields are left out rather than written as JSON null.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("type", event.type().name());
            payload.put("timestamp", event.timestamp().toString());
            if (event.runId() != null) payload.put("runId", event.runId());
            if (event.goal() != null) payload.put("goal", event.goal());
            if (event.phase() != null) payload.put("phase", event.phase().name());
            if (event.repoId() != null) payload.put("repoId", event.repoId());
            if (event.message() != null) payload.put("message", event.message());
            if (event.data() != null) payload.put("data", event.data());

            String body = JSON.writeValueAsString(payload);

            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                    .uri(uri)
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "moderne-cli-factory")
                    .POST(HttpRequest.BodyPublishers.ofString(body));

            // A blank token is treated like a missing one, so no Authorization header is sent.
            if (bearerToken != null && !bearerToken.isBlank()) {
                requestBuilder.header("Authorization", "Bearer " + bearerToken);
            }

            HttpResponse<String> response = httpClient.send(requestBuilder.build(),
                    HttpResponse.BodyHandlers.ofString());

            // Any 2xx counts as delivered, so 204 gives OK while 301 gives failed("HTTP 301"),
            // since the client is built without following redirects.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                return DeliveryResult.OK;
            }
            return DeliveryResult.failed("HTTP " + response.statusCode());

        } catch (IOException e) {
            return DeliveryResult.failed("IO error: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the throw cleared, so callers further up can still
            // see the interruption.
            Thread.currentThread().interrupt();
            return DeliveryResult.failed("Interrupted");
        } catch (Exception e) {
            // Catches the remaining runtime failures, such as an invalid URL from URI.create; the
            // reason is then the exception's message, which may be null.
            return DeliveryResult.failed(e.getMessage());
        }
    }

    /**
     * Check that a host is not a private/internal address.
     */
    private static boolean isSafeHost(@Nullable String host) {
        // A URI without a host, for example a relative or opaque one, yields null here and is
        // rejected.
        if (host == null || host.isBlank()) return false;

        // Block obvious loopback/private hostnames
        if ("localhost".equalsIgnoreCase(host)) return false;
        for (String prefix : BLOCKED_PREFIXES) {
            if (host.startsWith(prefix)) return false;
        }

        // Resolve and check IP
        try {
            // Every resolved address is checked, though the request later resolves the host
            // again on its own.
            for (InetAddress addr : InetAddress.getAllByName(host)) {
                // The host is rejected if even one of its addresses is loopback, site-local or
                // link-local, so a mix of public and private addresses fails. This check also
                // catches IPv6 forms such as ::1 that the string prefixes miss.
                if (addr.isLoopbackAddress() || addr.isSiteLocalAddress() || addr.isLinkLocalAddress()) {
                    return false;
                }
            }
        } catch (Exception e) {
            // An unresolvable host is treated as unsafe, so a DNS failure is reported as blocked
            // rather than as an IO error.
            return false;
        }

        return true;
    }
}
