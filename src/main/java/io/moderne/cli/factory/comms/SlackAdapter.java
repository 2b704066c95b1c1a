package io.moderne.cli.factory.comms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.factory.ForemanBridge;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Posts factory events to a Slack channel through the Web API with the bot token. The start
 * notification opens a thread and every later event of the run is a reply in it.
 * <p>
 * With a Foreman attached ({@link #withForeman}), the adapter is interactive: it reads replies in the
 * run's thread every few seconds; {@code /pause}, {@code /resume}, {@code /stop} and
 * {@code /skip [reason]} become actions of the run, and any other message is put to the Foreman, whose
 * answer is posted back in the thread.
 */
public class SlackAdapter implements ChannelOutboundAdapter {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String API = "https://slack.com/api/";
    /**
     * Used both as the delay before the first poll and as the gap after each poll ends. Because
     * the delay is fixed, a slow request never overlaps the next poll.
     */
    private static final long POLL_SECONDS = 5;

    private final String token;
    private final @Nullable String appToken;
    private final String channel;
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * Set only by onFactoryStart. While it is null, messages go to the channel's top level and
     * polling does nothing. Volatile because the poller thread reads it.
     */
    private volatile @Nullable String threadTs;
    /**
     * The newest reply timestamp handled so far. Replies at or before it are skipped, so each
     * reply is handled only once.
     */
    private volatile @Nullable String lastSeenTs;
    private volatile @Nullable ForemanBridge foreman;
    private @Nullable ScheduledExecutorService poller;

    public SlackAdapter(String token, @Nullable String appToken, String channel) {
        this.token = token;
        this.appToken = appToken;
        this.channel = channel;
    }

    /**
     * Must be called before onFactoryStart. The poller starts only there, and only when a Foreman
     * is already attached.
     */
    public SlackAdapter withForeman(ForemanBridge foreman) {
        this.foreman = foreman;
        return this;
    }

    @Override
    public String channelName() {
        return "slack";
    }

    @Override
    public DeliveryResult send(FactoryEvent event) {
        try {
            postMessage(format(event));
            return DeliveryResult.OK;
        } catch (Exception e) {
            // A null exception message falls back to the class name, so the failure reason is
            // never null.
            return DeliveryResult.failed(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    @Override
    public void onFactoryStart(String runId, String goal) {
        // Posted before threadTs is set, so this message goes to the channel's top level and
        // becomes the thread parent.
        JsonNode posted = postMessage(":factory: Factory run `" + runId + "` started\n*Goal:* " + goal);
        // Becomes null when the response has no ts. In that case later messages are not threaded
        // and no poller starts.
        threadTs = posted.path("ts").asText(null);
        // Starting from the parent's timestamp means replies posted before the first poll are
        // still read.
        lastSeenTs = threadTs;
        if (foreman != null && threadTs != null) {
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "factory-slack-poller");
                // A daemon thread, so a poller left running does not keep the JVM alive.
                t.setDaemon(true);
                return t;
            });
            executor.scheduleWithFixedDelay(this::pollReplies, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
            poller = executor;
        }
    }

    @Override
    public void onFactoryEnd(String runId) {
        // Polling stops first, so no commands are read after the run ends. threadTs is not
        // cleared, so the end message still goes into the thread.
        stopPolling();
        postMessage(":checkered_flag: Factory run `" + runId + "` ended");
    }

    @Override
    public void close() {
        stopPolling();
    }

    private void stopPolling() {
        ScheduledExecutorService executor = poller;
        if (executor != null) {
            executor.shutdownNow();
            poller = null;
        }
    }

    private static String format(FactoryEvent event) {
        StringBuilder text = new StringBuilder("*").append(event.type().name()).append("*");
        if (event.repoId() != null) {
            text.append(" `").append(event.repoId()).append("`");
        }
        text.append("\n").append(event.message());
        return text.toString();
    }

    /**
     * Reads the replies in the run's thread posted since the last look, by people (not bots).
     */
    private void pollReplies() {
        // Fields are read once into locals, so a concurrent change cannot switch values partway
        // through a poll.
        String ts = threadTs;
        ForemanBridge f = foreman;
        if (ts == null || f == null) {
            return;
        }
        try {
            String query = "channel=" + encode(channel) + "&ts=" + encode(ts) +
                           (lastSeenTs != null ? "&oldest=" + encode(lastSeenTs) : "");
            HttpRequest request = HttpRequest.newBuilder(URI.create(API + "conversations.replies?" + query))
                    .timeout(Duration.ofSeconds(10))
                    .header("Authorization", "Bearer " + token)
                    .GET()
                    .build();
            JsonNode response = JSON.readTree(httpClient.send(request, HttpResponse.BodyHandlers.ofString()).body());
            for (JsonNode message : response.path("messages")) {
                String messageTs = message.path("ts").asText("");
                // The parent message is skipped, as is anything whose timestamp is not greater
                // than lastSeenTs (compared as text).
                if (messageTs.equals(ts) || (lastSeenTs != null && messageTs.compareTo(lastSeenTs) <= 0)) {
                    continue;
                }
                // Advanced before the bot check, so bot messages, including this adapter's own
                // posts, are passed over once and never looked at again.
                lastSeenTs = messageTs;
                if (message.has("bot_id")) {
                    continue;
                }
                handleUserMessage(f, message.path("text").asText("").trim());
            }
        } catch (InterruptedException e) {
            // shutdownNow interrupts the poller. The flag is restored and the poll ends.
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // tried again on the next poll
        }
    }

    private void handleUserMessage(ForemanBridge f, String text) {
        if (text.isEmpty()) {
            return;
        }
        if (text.startsWith("/")) {
            // A limit of 2 keeps the rest as one value. "/skip too risky" gives ["skip", "too
            // risky"]; "/pause" gives ["pause"] with a null value.
            String[] parts = text.substring(1).split("\\s+", 2);
            String value = parts.length > 1 ? parts[1] : null;
            switch (parts[0]) {
                case "pause", "resume", "stop" -> f.handleAction(parts[0], null, value);
                // /skip is passed on under the action name "skip_repo", with the reason as its
                // value.
                case "skip" -> f.handleAction("skip_repo", null, value);
                default -> postMessage("Unknown command `/" + parts[0] + "`. Use /pause, /resume, /stop or /skip [reason].");
            }
            return;
        }
        // The answer is posted when the future completes, on whatever thread completes it. The
        // reply lands in the thread because threadTs is set.
        f.askForeman(text).whenComplete((answer, error) -> postMessage(error == null
                ? answer.text()
                : "The Foreman could not answer: " + error.getMessage()));
    }

    private JsonNode postMessage(String text) {
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("channel", channel);
            payload.put("text", text);
            String ts = threadTs;
            if (ts != null) {
                payload.put("thread_ts", ts);
            }
            HttpRequest request = HttpRequest.newBuilder(URI.create(API + "chat.postMessage"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("Authorization", "Bearer " + token)
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(payload)))
                    .build();
            JsonNode response = JSON.readTree(httpClient.send(request, HttpResponse.BodyHandlers.ofString()).body());
            // The Slack Web API reports failures as HTTP 200 with "ok": false, so the ok field
            // decides success, not the status.
            if (!response.path("ok").asBoolean(false)) {
                throw new IllegalStateException("Slack: " + response.path("error").asText("request failed"));
            }
            return response;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Wrapped unchecked. send() turns this into a failed result, but onFactoryStart and
            // onFactoryEnd let it propagate to their caller.
            throw new IllegalStateException("Interrupted", e);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("IO error: " + e.getMessage(), e);
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
