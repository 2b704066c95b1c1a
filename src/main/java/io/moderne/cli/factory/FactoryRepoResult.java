/*
 * Holds the outcome of one repository in Phase 3, with factory methods for the success, failure
 * and skip cases and copy methods for fields set after creation. The pipeline tallies results by
 * status, adds fixCount only for SUCCESS and PARTIAL, and prints errorMessage, which for skipped
 * results holds the skip reason.
 */
package io.moderne.cli.factory;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Result of processing a single repository in Phase 3.
 */
public record FactoryRepoResult(
        String repositoryPath,
        Status status,
        int fixCount,
        List<Gap> gaps,
        @Nullable String errorMessage,
        int toolCallCount,
        int totalTokens,
        List<String> recipesApplied,
        long elapsedMs,
        boolean retryable,
        @Nullable String foremanReviewText
) {

    /**
     * The pipeline tallies PARTIAL as a success and counts its fixes.
     */
    public enum Status {
        SUCCESS,
        PARTIAL,
        FAILED,
        SKIPPED
    }

    /**
     * Tool calls, tokens, elapsed time and applied recipes start at zero or empty, and the review
     * is null.
     */
    public static FactoryRepoResult success(String repositoryPath, int fixCount, List<Gap> gaps) {
        return new FactoryRepoResult(repositoryPath, Status.SUCCESS, fixCount, gaps, null, 0, 0, List.of(), 0, false, null);
    }

    /**
     * Defaults to not retryable.
     */
    public static FactoryRepoResult error(String repositoryPath, String errorMessage) {
        return error(repositoryPath, errorMessage, false);
    }

    public static FactoryRepoResult error(String repositoryPath, String errorMessage, boolean retryable) {
        return new FactoryRepoResult(repositoryPath, Status.FAILED, 0, List.of(), errorMessage, 0, 0, List.of(), 0, retryable, null);
    }

    /**
     * The reason is stored as errorMessage, so summaries show it on an Error line.
     */
    public static FactoryRepoResult skipped(String repositoryPath, String reason) {
        return new FactoryRepoResult(repositoryPath, Status.SKIPPED, 0, List.of(), reason, 0, 0, List.of(), 0, false, null);
    }

    /**
     * Returns a copy with every other field carried over, leaving this record unchanged.
     */
    public final FactoryRepoResult withElapsedMs(long elapsedMs) {
        return new FactoryRepoResult(repositoryPath, status, fixCount, gaps, errorMessage,
                toolCallCount, totalTokens, recipesApplied, elapsedMs, retryable, foremanReviewText);
    }

    public final FactoryRepoResult withForemanReview(String reviewText) {
        return new FactoryRepoResult(repositoryPath, status, fixCount, gaps, errorMessage,
                toolCallCount, totalTokens, recipesApplied, elapsedMs, retryable, reviewText);
    }
}
