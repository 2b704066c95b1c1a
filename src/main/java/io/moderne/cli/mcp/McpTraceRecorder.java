package io.moderne.cli.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.spec.McpSchema;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.git.GitRemoteParseService;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.trace.McpTrace;
import io.moderne.cli.trace.Outcome;
import io.moderne.organizations.RepositoryId;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Map;

import lombok.SneakyThrows;
import org.jspecify.annotations.Nullable;
import org.openrewrite.marker.GitProvenance;
import org.openrewrite.marker.ci.BuildEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes per-MCP-tool-call trace records into the {@code mcp} directory of the
 * trace queue, one CSV file per call. All writes are best-effort — any failure
 * is swallowed so that tracing can never break tool execution.
 */
public final class McpTraceRecorder {

    private static final Logger log = LoggerFactory.getLogger(McpTraceRecorder.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String sessionId;
    private final RepositoryId repository;
    private final String org;
    private final @Nullable Path traceRoot;

    /**
     * Resolves repository metadata once up-front so per-call record emission is cheap.
     */
    public McpTraceRecorder(Path repoRoot, String sessionId) {
        // Git metadata is read once here; org is empty and the trace root falls back to the
        // default trace directory.
        this(sessionId,
                resolveRepositoryId(repoRoot, RepositoryDirectory.BUILD_ENVIRONMENT),
                "",
                null);
    }

    /** Injects pre-built metadata and an optional custom queue root. */
    McpTraceRecorder(String sessionId, RepositoryId repository, String org, @Nullable Path traceRoot) {
        this.sessionId = sessionId;
        this.repository = repository;
        this.org = org;
        this.traceRoot = traceRoot;
    }

    /**
     * Record one MCP tool call. Best-effort: any failure is swallowed.
     *
     * @param toolName    the MCP tool name (e.g. {@code run_recipe})
     * @param argsSummary short, human-readable summary of the request args
     * @param arguments   the raw request arguments map used to extract a
     *                    {@code recipe} key into the recipe name of the record.
     *                    May be {@code null} (record is still written with
     *                    {@code recipe=null}).
     * @param result      the {@link McpSchema.CallToolResult} returned to the client, may be {@code null}
     * @param isError     whether the tool raised; surfaces as {@link Outcome#Failed}
     * @param startTime   start time of the call
     * @param endTime     end time of the call
     */
    public final void record(
            String toolName,
            @Nullable String argsSummary,
            @Nullable Map<String, Object> arguments,
            McpSchema.@Nullable CallToolResult result,
            boolean isError,
            ZonedDateTime startTime,
            ZonedDateTime endTime
    ) {
        try {
            // Whatever value sits under "recipe" is stored in its toString form.
            String recipeName = arguments == null ? null : asString(arguments.get("recipe"));
            String text = resultText(result);
            // This is the byte length in UTF-8, not the character count: "é" counts as 2.
            long resultBytes = text == null ? 0L : text.getBytes(StandardCharsets.UTF_8).length;

            // Best-effort extraction of structured fields from a JSON result;
            // missing fields fall back to defaults.
            long matchCount = 0L;
            long changeCount = 0L;
            String runId = null;
            // An absent or empty text skips parsing, which leaves both counts at 0 and runId null.
            if (text != null && !text.isEmpty()) {
                try {
                    JsonNode root = MAPPER.readTree(text);
                    if (root != null && root.isObject()) {
                        // Missing or non-numeric fields read as 0.
                        matchCount = root.path("matchCount").asLong(0L);
                        changeCount = root.path("changeCount").asLong(0L);
                        String r = root.path("runId").asText("");
                        // An empty runId is kept as null.
                        if (!r.isEmpty()) {
                            runId = r;
                        }
                    }
                } catch (Exception ignored) {
                    // Result body wasn't JSON-shaped; leave defaults.
                }
            }

            McpTrace.McpToolCallStage stage = new McpTrace.McpToolCallStage(
                    isError ? Outcome.Failed : Outcome.Succeeded,
                    startTime,
                    endTime,
                    sessionId,
                    toolName,
                    recipeName,
                    matchCount,
                    changeCount,
                    runId,
                    resultBytes,
                    argsSummary
            );

            writeTrace(new McpTrace(stage, org, repository));
        } catch (Throwable t) {
            log.debug("Failed to record MCP tool-call trace for {}", toolName, t);
        }
    }

    @SneakyThrows
    private void writeTrace(McpTrace trace) {
        // A random id per call keeps the trace files of concurrent calls apart.
        String traceId = IdGenerator.randomId();
        // The record is built in a temp file and only then copied into the queue; the temp file is
        // removed whether or not the copy succeeds.
        Path tmp = Files.createTempFile("mcp-trace-" + traceId + "-", ".csv");
        try {
            CommandTrace.appendCsv(tmp, trace, null);
            // Copy into the queue, leaving out entries whose name ends in `Log`.
            Path target = mcpQueueDir().resolve("trace-" + traceId + ".csv");
            CommandTrace.copyTo(tmp, target, source -> !source.endsWith("Log"), (line, replacement) -> replacement);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private Path mcpQueueDir() {
        // A custom trace root overrides the default trace directory.
        Path traceRoot = this.traceRoot != null
                ? this.traceRoot
                : ConfigurationDirectory.dotModerne("trace");
        return traceRoot.resolve("mcp");
    }

    /**
     * Read git provenance for {@code repoRoot}. Falls back to an empty origin with
     * the absolute {@code repoRoot} as path when no git remote is available.
     */
    static RepositoryId resolveRepositoryId(Path repoRoot, @Nullable BuildEnvironment env) {
        try {
            GitProvenance git = GitProvenance.fromProjectDirectory(
                    repoRoot,
                    env,
                    GitRemoteParseService.getParser(),
                    GitProvenance.CommitHistory.none()
            );
            // Both origin and path are required; the branch may be null.
            if (git != null && git.getRepositoryOrigin() != null && git.getRepositoryPath() != null) {
                return new RepositoryId(git.getRepositoryOrigin(), git.getRepositoryPath(), git.getBranch());
            }
        } catch (Exception e) {
            log.debug("Could not read git metadata for MCP trace at {}", repoRoot, e);
        }
        // The fallback uses an empty origin and the absolute repository path.
        return new RepositoryId("", repoRoot.toAbsolutePath().toString(), null);
    }

    private static @Nullable String resultText(McpSchema.@Nullable CallToolResult result) {
        if (result == null || result.content() == null || result.content().isEmpty()) {
            return null;
        }
        // Only the first content item counts, and only when it is text.
        Object first = result.content().getFirst();
        if (first instanceof McpSchema.TextContent text) {
            return text.text();
        }
        return null;
    }

    private static @Nullable String asString(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        return value.toString();
    }
}
