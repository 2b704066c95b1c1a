package io.moderne.cli.trace;

import io.moderne.organizations.RepositoryId;

import java.time.ZonedDateTime;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Trace of one MCP tool call against a repository; written straight to the upload queue, never
 * kept as {@code trace.json}.
 */
@Getter
public class McpTrace extends CommandTrace {
    /**
     * Set only by the constructor; there is no other way in.
     */
    McpToolCallStage mcpToolCallStage;

    /**
     * id is never set, so a null id is left out of the JSON and the CSV gets no id column.
     */
    public McpTrace(McpToolCallStage mcpToolCallStage, String org, RepositoryId repository) {
        this.mcpToolCallStage = mcpToolCallStage;
        this.org = org;
        this.repository = repository;
    }

    @Getter
    public static class McpToolCallStage extends Stage {
        String sessionId;
        String toolName;
        @Nullable
        String recipeName;
        /**
         * Primitive counts are never null, so they always appear as columns, unlike the nullable
         * fields.
         */
        long matchCount;
        long changeCount;
        @Nullable
        String runId;
        /**
         * UTF-8 size of the text result handed back to the client.
         */
        long resultBytes;
        /**
         * Short, human-readable summary of the call's arguments.
         */
        @Nullable
        String argsSummary;

        public McpToolCallStage(Outcome outcome, ZonedDateTime startTime, ZonedDateTime endTime, String sessionId,
                                String toolName, @Nullable String recipeName, long matchCount, long changeCount,
                                @Nullable String runId, long resultBytes, @Nullable String argsSummary) {
            this.outcome = outcome;
            this.startTime = startTime;
            this.endTime = endTime;
            this.sessionId = sessionId;
            this.toolName = toolName;
            this.recipeName = recipeName;
            this.matchCount = matchCount;
            this.changeCount = changeCount;
            this.runId = runId;
            this.resultBytes = resultBytes;
            this.argsSummary = argsSummary;
        }
    }
}
