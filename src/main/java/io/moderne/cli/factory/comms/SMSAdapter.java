package io.moderne.cli.factory.comms;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;

/**
 * Texts the milestones of a factory run (its end, pauses, errors) through an SMS gateway: a form
 * POST of {@code From}, {@code To} and {@code Body} to the configured API URL with the configured
 * Authorization header. Every other event is left to the other channels.
 */
public class SMSAdapter implements ChannelOutboundAdapter {

    /**
     * Only these three event types are texted, and accepts() answers from this set alone, so
     * adding a type here is all it takes to send it by SMS.
     */
    private static final Set<FactoryEvent.Type> SENT = Set.of(
            FactoryEvent.Type.FACTORY_COMPLETE,
            FactoryEvent.Type.FACTORY_PAUSED,
            FactoryEvent.Type.ERROR);

    private final String apiUrl;
    private final String authHeader;
    private final String fromNumber;
    private final String toNumber;
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public SMSAdapter(String apiUrl, String authHeader, String fromNumber, String toNumber) {
        this.apiUrl = apiUrl;
        this.authHeader = authHeader;
        this.fromNumber = fromNumber;
        this.toNumber = toNumber;
    }

    @Override
    public String channelName() {
        return "sms";
    }

    @Override
    public boolean accepts(FactoryEvent.Type eventType) {
        return SENT.contains(eventType);
    }

    @Override
    public DeliveryResult send(FactoryEvent event) {
        try {
            // Each value is form-encoded on its own, so an "&" or "=" in a number or message stays
            // inside its field instead of starting a new one.
            String body = "From=" + encode(fromNumber) + "&To=" + encode(toNumber) +
                          "&Body=" + encode("Factory " + event.runId() + ": " + event.message());
            HttpRequest request = HttpRequest.newBuilder(URI.create(apiUrl))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Authorization", authHeader)
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            // The response body is discarded. Only the status decides delivery, and any 2xx counts
            // as OK.
            int status = httpClient.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            return status >= 200 && status < 300 ? DeliveryResult.OK : DeliveryResult.failed("HTTP " + status);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the exception cleared.
            Thread.currentThread().interrupt();
            return DeliveryResult.failed("Interrupted");
        } catch (Exception e) {
            // A null exception message falls back to the class name, so the failure reason is
            // never null.
            return DeliveryResult.failed(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
