/*
 * Immutable record of one factory lifecycle notification, with static factory methods that each
 * fix the type, stamp the current time and fill in a phase, repository, readable message and
 * optional map of structured values. Only factoryStart sets goal; every other factory method
 * passes null for it. Each factory method fixes the phase it reports under: repository events use
 * PHASE_3_REPOS, lstSeedComplete uses PHASE_1_SEEDING, outputProduced uses PHASE_4_OUTPUT,
 * factoryComplete uses COMPLETE, and error, paused and resumed carry no phase. Map.of rejects null
 * values, so any value that goes into a data map must be non-null.
 */
package io.moderne.cli.factory.comms;

import io.moderne.cli.factory.FactoryRepoResult;
import io.moderne.cli.factory.FactoryRunState;

import java.time.Instant;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * An event in the Factory lifecycle, delivered to configured channels (Slack,
 * webhook, etc.) via the DeliveryQueue.
 */
public record FactoryEvent(
        Type type,
        Instant timestamp,
        String runId,
        String goal,
        FactoryRunState.@Nullable Phase phase,
        @Nullable String repoId,
        String message,
        @Nullable Map<String, Object> data
) {

    /**
     * DeliveryQueue passes this value to ChannelOutboundAdapter.accepts when it decides which
     * adapters receive an event.
     */
    public enum Type {
        FACTORY_START,
        PHASE_START,
        PHASE_END,
        REPO_START,
        REPO_COMPLETE,
        REPO_FAILED,
        REPO_SKIPPED,
        LST_SEED_COMPLETE,
        LST_REPAIR_ATTEMPT,
        REFLECTION_COMPLETE,
        OUTPUT_PRODUCED,
        FACTORY_COMPLETE,
        FOREMAN_REVIEW,
        FACTORY_PAUSED,
        FACTORY_RESUMED,
        ERROR
    }

    // --- Factory factory methods ---

    public static FactoryEvent factoryStart(String runId, String goal, int repoCount) {
        // factoryStart("r1", "fix tests", 3) gives the message "Factory started: 3 repositories,
        // goal: fix tests" and the data {repoCount=3}.
        return new FactoryEvent(Type.FACTORY_START, Instant.now(), runId, goal,
                null, null, "Factory started: " + repoCount + " repositories, goal: " + goal,
                Map.of("repoCount", repoCount));
    }

    public static FactoryEvent phaseStart(String runId, FactoryRunState.Phase phase) {
        // The phase must be non-null here because its name is read for the message.
        return new FactoryEvent(Type.PHASE_START, Instant.now(), runId, null,
                phase, null, "Phase started: " + phase.name(), null);
    }

    public static FactoryEvent phaseEnd(String runId, FactoryRunState.Phase phase, @Nullable String summary) {
        // A null summary falls back to "Phase completed: " followed by the phase name.
        return new FactoryEvent(Type.PHASE_END, Instant.now(), runId, null,
                phase, null, summary != null ? summary : "Phase completed: " + phase.name(), null);
    }

    public static FactoryEvent repoStart(String runId, String repoId, int current, int total) {
        // current and total are shown as given, e.g. 3 and 10 give "[3/10] repoId".
        return new FactoryEvent(Type.REPO_START, Instant.now(), runId, null,
                FactoryRunState.Phase.PHASE_3_REPOS, repoId,
                "[" + current + "/" + total + "] " + repoId,
                Map.of("index", current, "total", total));
    }

    public static FactoryEvent repoComplete(String runId, String repoId, FactoryRepoResult result) {
        // The status is stored as its name string in the data map, while fixCount and
        // toolCallCount appear both in the message and in the map.
        return new FactoryEvent(Type.REPO_COMPLETE, Instant.now(), runId, null,
                FactoryRunState.Phase.PHASE_3_REPOS, repoId,
                repoId + ": " + result.status() + " (" + result.fixCount() + " fixes, "
                        + result.toolCallCount() + " tool calls)",
                Map.of("status", result.status().name(), "fixCount", result.fixCount(),
                        "toolCalls", result.toolCallCount()));
    }

    public static FactoryEvent repoFailed(String runId, String repoId, String error) {
        // error must be non-null, because it goes into a Map.of data map.
        return new FactoryEvent(Type.REPO_FAILED, Instant.now(), runId, null,
                FactoryRunState.Phase.PHASE_3_REPOS, repoId,
                repoId + ": FAILED — " + error,
                Map.of("error", error));
    }

    public static FactoryEvent repoSkipped(String runId, String repoId, String reason) {
        // There is no data map, so the reason reaches channels only through the message text.
        return new FactoryEvent(Type.REPO_SKIPPED, Instant.now(), runId, null,
                FactoryRunState.Phase.PHASE_3_REPOS, repoId,
                repoId + ": skipped — " + reason, null);
    }

    public static FactoryEvent lstSeedComplete(String runId, int downloaded, int built, int reused, int failed) {
        // The downloaded count is stored under the key "seeded", not "downloaded".
        return new FactoryEvent(Type.LST_SEED_COMPLETE, Instant.now(), runId, null,
                FactoryRunState.Phase.PHASE_1_SEEDING, null,
                "LST seeding: " + downloaded + " downloaded, " + built + " built, "
                        + reused + " reused, " + failed + " failed",
                Map.of("seeded", downloaded, "built", built, "reused", reused, "failed", failed));
    }

    public static FactoryEvent lstRepairAttempt(String runId, String repoId, int attempt) {
        // The message shows the number exactly as passed in, e.g. attempt 2 gives "repoId: LST
        // repair attempt 2".
        return new FactoryEvent(Type.LST_REPAIR_ATTEMPT, Instant.now(), runId, null,
                FactoryRunState.Phase.PHASE_3_REPOS, repoId,
                repoId + ": LST repair attempt " + attempt,
                Map.of("attempt", attempt));
    }

    public static FactoryEvent outputProduced(String runId, String repoId, String outputType, @Nullable String url) {
        // The url key is added only when a url exists, since Map.of would reject null; the same
        // check appends " — url" to the message. With url null and outputType "patch" the message
        // is "repoId: patch".
        return new FactoryEvent(Type.OUTPUT_PRODUCED, Instant.now(), runId, null,
                FactoryRunState.Phase.PHASE_4_OUTPUT, repoId,
                repoId + ": " + outputType + (url != null ? " — " + url : ""),
                url != null ? Map.of("outputType", outputType, "url", url) : Map.of("outputType", outputType));
    }

    public static FactoryEvent factoryComplete(String runId, int total, int success, int failed, int totalFixes, int loops) {
        // The loop count appears in the message only when it is above one: (id, 10, 8, 2, 15, 1)
        // gives "Factory complete: 8 succeeded, 2 failed, 15 fixes", and loops 3 adds " (3
        // loops)".
        return new FactoryEvent(Type.FACTORY_COMPLETE, Instant.now(), runId, null,
                FactoryRunState.Phase.COMPLETE, null,
                "Factory complete: " + success + " succeeded, " + failed + " failed, "
                        + totalFixes + " fixes" + (loops > 1 ? " (" + loops + " loops)" : ""),
                Map.of("succeeded", success, "failed", failed, "totalFixes", totalFixes, "loops", loops));
    }

    public static FactoryEvent foremanReview(String runId, String repoId, String review) {
        // The whole review text goes into the message, and there is no data map.
        return new FactoryEvent(Type.FOREMAN_REVIEW, Instant.now(), runId, null,
                FactoryRunState.Phase.PHASE_3_REPOS, repoId,
                "Foreman review of " + repoId + ": " + review, null);
    }

    public static FactoryEvent error(String runId, String message) {
        // error, paused and resumed carry no phase, repoId or data, so channels get only the
        // message.
        return new FactoryEvent(Type.ERROR, Instant.now(), runId, null,
                null, null, message, null);
    }

    public static FactoryEvent paused(String runId) {
        return new FactoryEvent(Type.FACTORY_PAUSED, Instant.now(), runId, null,
                null, null, "Factory paused by command", null);
    }

    public static FactoryEvent resumed(String runId) {
        return new FactoryEvent(Type.FACTORY_RESUMED, Instant.now(), runId, null,
                null, null, "Factory resumed", null);
    }
}
