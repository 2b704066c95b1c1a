/*
 * Exposes an MCP tool named "lst_status" that takes no arguments and returns a JSON snapshot of
 * the LST manager's state. The handler takes the manager and repository root from the shared tool
 * context, buildStatus assembles an insertion-ordered map, and the context serializes that map
 * into the tool result. Optional keys appear only when they carry data. buildSection adds build
 * timing and progress, projectsSection adds per-project parse timings sorted by finish time, and a
 * nextAction hint pointing at trigrep_search is added while the LST is not usable. buildStatus is
 * public and static and depends only on its two arguments.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LstStatusTool implements McpTool {

    private final McpToolContext ctx;

    public LstStatusTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // The long description is the guidance the MCP client hands to the model. The input schema
        // is an object with no properties, so the tool accepts no arguments.
        McpSchema.Tool tool = new McpSchema.Tool("lst_status", null,
                "Reports the readiness of the LST (Lossless Semantic Tree) for this repository, including build state, source file count, and pending incremental updates. The LST is the prerequisite for every recipe-based tool (`run_recipe`, `find_methods`, `change_method_name`, etc.).\n\nWhen to use:\n" +
                "- Before calling any recipe-backed tool (anything that ends in `_recipe` or starts with `find_`, `change_`, or `pattern_`).\n" +
                "- A recipe-backed tool returned an empty or error response and you need to distinguish \"no matches\" from \"LST not yet built.\"\n" +
                "- You want to know whether a recent file edit has been incrementally re-parsed yet.\n\n" +
                "You should:\n" +
                "1. Call this once near the start of an LST-dependent task; cache the result for the rest of the turn.\n" +
                "2. If `state` is not `READY`, fall back to `grep` for the immediate need; the LST builds in the background and will become ready on its own.\n" +
                "3. If `pendingChanges` is non-zero, expect recipe results to reflect the pre-edit state until the next incremental update completes.\n\n" +
                "Limitations:\n" +
                "- Reports only LST state, not trigram-index state. Use `build_status` for the latter.\n" +
                "- The LST is per-language; languages without an LST parser report as \"unsupported\" and recipe-backed tools won't find matches in those files.\n" +
                "- State transitions are eventually-consistent; very recent file changes may not yet reflect in `pendingChanges`.",
                new McpSchema.JsonSchema("object", Map.of(), null, null, null, null),
                null, null, null);

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    /**
     * The request's arguments are ignored, and the status is rebuilt from the manager's live state
     * on every call.
     */
    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        Map<String, Object> status = buildStatus(ctx.getLstManager(), ctx.getRepoRoot());
        return ctx.toJson(status);
    }

    /**
     * repositoryRoot and state are always present; every other key is added only when it has
     * something to report. The LinkedHashMap keeps keys in insertion order in the JSON output.
     */
    public static Map<String, Object> buildStatus(LstManager lstManager, Path repoRoot) {
        LstManager.State state = lstManager.getState();

        Map<String, Object> status = new LinkedHashMap<>();
        status.put("repositoryRoot", repoRoot.toString());
        status.put("state", state.name());

        // A count of zero, for example before the first build finishes, leaves the key out
        // entirely.
        if (lstManager.getSourceFileCount() > 0) {
            status.put("sourceFileCount", lstManager.getSourceFileCount());
        }

        // failureReason is reported only in the FAILED state and only when a reason was recorded.
        if (state == LstManager.State.FAILED && lstManager.getBuildStatus().getFailureReason() != null) {
            status.put("failureReason", lstManager.getBuildStatus().getFailureReason());
        }

        if (lstManager.getStoreDir() != null) {
            status.put("lstStoreDir", lstManager.getStoreDir().toString());
        }

        Map<String, Object> build = buildSection(lstManager, state);
        if (build != null) {
            status.put("build", build);
        }

        List<Map<String, Object>> projects = projectsSection(lstManager, repoRoot);
        if (projects != null) {
            status.put("projects", projects);
        }

        int pendingChanges = lstManager.getPendingChangeCount();
        // The fileWatcher block appears only while there are unprocessed changes; for example,
        // three pending edits give {"pendingChanges": 3}.
        if (pendingChanges > 0) {
            status.put("fileWatcher", Map.of("pendingChanges", pendingChanges));
        }

        // While the LST isn't usable, point agents at trigrep_search rather than polling lst_status.
        if (state == LstManager.State.NOT_STARTED || state == LstManager.State.BUILDING || state == LstManager.State.FAILED) {
            // READY and PARTIALLY_READY get no hint, and the reason text differs between FAILED
            // and the two states that are still in progress.
            status.put("nextAction", Map.of(
                    "tool", "trigrep_search",
                    "reason", state == LstManager.State.FAILED
                            ? "The LST build failed and will not become READY. For read-only queries use trigrep_search; for transformations use pattern_replace or fall back to agent-native editing."
                            : "The LST is not yet READY. trigrep_search uses a separate trigram index that does not require the LST and is typically ready within seconds — prefer it over polling lst_status again."
            ));
        }

        return status;
    }

    private static Map<String, Object> buildSection(LstManager lstManager, LstManager.State state) {
        // A start time of zero or less means no build has been recorded, so this returns null and
        // the "build" key is omitted.
        long startMillis = lstManager.getBuildStatus().getBuildStartedAt();
        if (startMillis <= 0) {
            return null;
        }

        Map<String, Object> build = new LinkedHashMap<>();
        build.put("startedAt", Instant.ofEpochMilli(startMillis).toString());

        boolean isReady = state == LstManager.State.READY;
        long gradleFinishedAt = lstManager.getBuildStatus().getGradleFinishedAt();
        // Only a READY state with a recorded finish gets fixed timestamps: a start of 1000 ms and
        // a finish of 6000 ms give totalMs 5000. In every other case elapsedMs is measured from
        // now, so it grows with each call.
        if (isReady && gradleFinishedAt > 0) {
            build.put("completedAt", Instant.ofEpochMilli(gradleFinishedAt).toString());
            build.put("totalMs", gradleFinishedAt - startMillis);
        } else {
            build.put("elapsedMs", System.currentTimeMillis() - startMillis);
        }

        // Progress counts are shown only while parsing is under way and at least one project has
        // been discovered.
        if (state == LstManager.State.BUILDING || state == LstManager.State.PARTIALLY_READY) {
            int totalProjects = lstManager.getBuildStatus().getTotalProjects();
            if (totalProjects > 0) {
                build.put("discoveredProjects", totalProjects);
                build.put("parsedProjects", lstManager.getBuildStatus().getCompletedProjects());
            }
        }

        Map<?, LstBuildStatus.ProjectTiming> timings = lstManager.getBuildStatus().getProjectTimings();
        boolean hasTimings = !timings.isEmpty();
        // Sums each project's own parse span, so overlapping parses count twice: spans 0–300 and
        // 100–400 give 600 ms, even though only 400 ms of wall time passed.
        if (hasTimings && isReady) {
            long totalParseMs = 0;
            for (LstBuildStatus.ProjectTiming timing : timings.values()) {
                totalParseMs += timing.parseFinishedAt() - timing.parseStartedAt();
            }
            build.put("totalParseMs", totalParseMs);
        }

        // Only surface the per-step breakdown when there is more than one build step.
        Map<?, ?> byStep = lstManager.getBuildStatus().getSourceFilesByBuildStep();
        if (byStep.size() > 1) {
            build.put("sourceFilesByBuildStep", byStep);
        }

        Map<?, ?> byExt = lstManager.getBuildStatus().getSourceFilesByExtensionAndType();
        // Empty maps and lists are omitted here and below, so an agent never sees an empty
        // extension breakdown or warnings array.
        if (!byExt.isEmpty()) {
            build.put("sourceFilesByExtensionAndType", byExt);
        }

        List<?> warnings = lstManager.getBuildStatus().getBuildWarnings();
        if (!warnings.isEmpty()) {
            build.put("warnings", warnings);
        }

        return build;
    }

    private static List<Map<String, Object>> projectsSection(LstManager lstManager, Path repoRoot) {
        // Returns null when no project has been parsed yet, so the "projects" key is omitted
        // rather than sent as an empty list.
        Map<?, LstBuildStatus.ProjectTiming> timings = lstManager.getBuildStatus().getProjectTimings();
        if (timings.isEmpty()) {
            return null;
        }

        List<Map<String, Object>> projects = new ArrayList<>();
        timings.values().stream()
                .sorted(Comparator.comparingLong(LstBuildStatus.ProjectTiming::parseFinishedAt))
                .forEach(timing -> {
                    Map<String, Object> p = new LinkedHashMap<>();
                    p.put("projectName", timing.projectPath());
                    if (timing.projectDir() != null) {
                        // The project directory is reported relative to the repository root, for
                        // example "modules/core" rather than an absolute path, and is omitted when
                        // it is null.
                        p.put("path", repoRoot.relativize(Path.of(timing.projectDir())).toString());
                    }
                    p.put("sourceFileCount", timing.sourceFileCount());
                    p.put("parseMs", timing.parseFinishedAt() - timing.parseStartedAt());
                    projects.add(p);
                });
        return projects;
    }
}
