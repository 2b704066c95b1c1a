/*
 * Runs a Model Context Protocol server over stdio for the repository that contains the current
 * directory. First it wraps stdin so that an EOF from the client counts down a latch. It then
 * resolves the git root, builds an LstManager-backed tool context, and registers two status
 * resources, a build_status tool, and every other tool from McpTools. Each of those tools is
 * wrapped in an availability gate and a recording layer before the synchronous server is built. A
 * daemon thread then connects the tray client, installs a parse listener, starts the LST build and
 * hooks state changes. That thread and the main thread share one InitState, whose volatile fields
 * the handlers read at call time. The main thread blocks until stdin reaches EOF, then closes the
 * tray client, transcript watcher, LST manager, side channel and server in that order.
 */
package io.moderne.cli.commands;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpAsyncServer;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.Versions;
import io.moderne.cli.index.BundleLoader;
import io.moderne.cli.mcp.BuildStatusTool;
import io.moderne.cli.mcp.CompactDescriptions;
import io.moderne.cli.mcp.LstBuildStatus;
import io.moderne.cli.mcp.LstManager;
import io.moderne.cli.mcp.LstStatusTool;
import io.moderne.cli.mcp.McpSideChannel;
import io.moderne.cli.mcp.McpTool;
import io.moderne.cli.mcp.McpToolContext;
import io.moderne.cli.mcp.McpTools;
import io.moderne.cli.mcp.McpTraceRecorder;
import io.moderne.cli.mcp.RepoSkillInstaller;
import io.moderne.cli.mcp.SearchTool;
import io.moderne.cli.mcp.StructuralSearchTool;
import io.moderne.cli.mcp.TranscriptWatcher;
import io.moderne.cli.mcp.TrayClient;
import io.moderne.trigrep.v3.shard.read.IndexData;

import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Parser;
import org.openrewrite.SourceFile;
import org.openrewrite.tree.ParsingEventListener;

import picocli.CommandLine;

/**
 * Hidden picocli subcommand named "mcp", so it does not appear in help output; all of its
 * behaviour lives in run().
 */
@SuppressWarnings("NewClassNamingConvention")
@CommandLine.Command(
        name = "mcp",
        hidden = true,
        header = "Starts an MCP server for code intelligence.",
        description = "Launches a Model Context Protocol (MCP) server over stdio that exposes code intelligence " +
                "tools backed by OpenRewrite LST data and zoekt search indices. Intended to be launched " +
                "automatically by Claude Code via .mcp.json configuration."
)
public class Mcp extends StandardCommand {

    /**
     * Mutable init state shared between the init thread and the main thread.
     * All fields are volatile for safe cross-thread visibility.
     */
    private static class InitState {
        volatile @Nullable Path workRoot;
        volatile @Nullable McpToolContext toolContext;
        /**
         * The background thread returns at once when this is null, and shutdown closes it only
         * when it is non-null.
         */
        volatile @Nullable LstManager lstManager;
        /**
         * Started by the background thread and wired into the search tools; it is closed during
         * shutdown.
         */
        volatile @Nullable TranscriptWatcher transcriptWatcher;
        /**
         * Used by the background thread to register the session and push status; the main thread
         * deregisters the session and closes the client on shutdown.
         */
        volatile @Nullable TrayClient trayClient;
        /**
         * Receives one record per tool call from the recording wrapper; a null value simply skips
         * trace recording.
         */
        volatile @Nullable McpTraceRecorder traceRecorder;
        /**
         * Stays null unless the AGENT_TOOLS_TRAY setting is true and the side channel's
         * constructor did not throw an IOException.
         */
        volatile @Nullable McpSideChannel sideChannel;
        /**
         * Random UUID assigned before anything else, so it is non-null for tray registration,
         * trace records and deregistration.
         */
        volatile @Nullable String sessionId;
        /**
         * Progress label reported by the status handlers: DETECTING_GIT, optionally
         * WAITING_FOR_WORKTREE, then either NO_GIT_REPO or CREATING_LST_MANAGER, REGISTERING_TOOLS
         * and READY, and finally CONNECTING_TRAY, which the background thread sets.
         */
        volatile @Nullable String initPhase;
        /**
         * Written by either the synchronous or the background init path. While it is non-null,
         * both status resources and build_status report FAILED together with initPhase.
         */
        volatile @Nullable String initError;
    }

    /**
     * Returns false; stdout carries the JSON-RPC stream of the stdio transport, and diagnostics in
     * this class go to System.err instead.
     */
    @Override
    public final boolean shouldPrint() {
        return false;
    }

    @SuppressWarnings({"resource", "NullableProblems"})
    @Override
    public void run() {
        // Path.of("") resolves to the process working directory, which is the directory the client
        // launched the server from.
        Path workDir = Path.of("").toAbsolutePath();

        // Detect when our MCP JSON-RPC client disconnects (stdin EOF).
        // Counting down stdinClosed on EOF lets the server shut down once the parent goes away.
        CountDownLatch stdinClosed = new CountDownLatch(1);
        // Installed before the stdio transport is created further down, so the transport reads
        // client messages through this wrapper and EOF can be observed here.
        System.setIn(new FilterInputStream(System.in) {
            // Both the single-byte and the bulk read are overridden because a caller may use
            // either; each treats -1 as EOF.
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b == -1) {
                    // Counting down a latch that is already at zero does nothing, so repeated EOF
                    // reads are harmless.
                    stdinClosed.countDown();
                }
                return b;
            }

            @Override
            public int read(byte[] buffer, int off, int len) throws IOException {
                int n = super.read(buffer, off, len);
                if (n == -1) {
                    stdinClosed.countDown();
                }
                return n;
            }
        });

        // One instance is shared by the main thread, the handler lambdas and the background
        // thread; the lambdas capture the reference and read its fields when they are called.
        InitState state = new InitState();
        // Used only to pretty-print status and NOT_READY bodies; the transport gets its own
        // ObjectMapper.
        ObjectMapper mapper = new ObjectMapper();

        // ============================================================================
        // Synchronous initialization — create objects, build tool list, start server
        // ============================================================================

        String sessionId = state.sessionId = UUID.randomUUID().toString();

        // Local mirrors of the state fields for the synchronous code path. They stay null if an
        // exception or an interrupt ends initialization early.
        Path workRoot = null;
        McpToolContext toolContext = null;
        TranscriptWatcher transcriptWatcher = null;
        TrayClient trayClient = null;
        McpTraceRecorder traceRecorder = null;
        McpSideChannel sideChannel = null;

        // InterruptedException can come only from the wait loop; it restores the interrupt flag
        // and leaves the objects null. Any other exception is stored in initError.
        try {
            // 1. Make sure the cwd is a usable git repository. Three cases:
            //
            //    a) `.git` exists and HEAD resolves — normal repo, proceed.
            //    b) `.git` exists but HEAD doesn't yet — wait briefly for
            //       HEAD to become resolvable.
            //    c) No `.git` at all (plain directory, non-repo cwd) — emit
            //       NO_GIT_REPO state and record the error.
            state.initPhase = "DETECTING_GIT";
            // Case b: a .git entry exists but `git rev-parse --verify HEAD` does not yet succeed.
            if (Files.exists(workDir.resolve(".git")) && !hasHeadCommit(workDir)) {
                state.initPhase = "WAITING_FOR_WORKTREE";
                // Polls every 500 ms until a 10 s deadline. Each probe can itself wait up to 5 s,
                // so the wait can run past the deadline by that much. After a timeout, execution
                // continues and the root is still resolved below because .git exists.
                long deadline = System.currentTimeMillis() + 10_000;
                while (System.currentTimeMillis() < deadline && !hasHeadCommit(workDir)) {
                    Thread.sleep(500);
                }
            }
            // The first test covers a directory that is the repository root itself, the second a
            // subdirectory of one. In either branch workRoot comes from findGitRoot.
            if (Files.exists(workDir.resolve(".git")) || RepositoryDirectory.findGitRoot(workDir) != null) {
                workRoot = RepositoryDirectory.findGitRoot(workDir);
            } else {
                state.initPhase = "NO_GIT_REPO";
                state.initError = "Not a git repository: " + workDir;
            }

            // 2. Create RepositoryDirectory, LstManager, and tool context
            if (workRoot != null) {
                // Skill files are installed before the worktree LST copy and before the manager is
                // created.
                RepositoryDirectory repoDir = new RepositoryDirectory(workRoot);
                // Install the repository skill files into the working root.
                RepoSkillInstaller.install(workRoot);
                // In a git worktree without its own LST, reuse the LST of the main repository.
                {
                    // Block-scoped copies of the root and cwd for the worktree copy step.
                    Path root = workRoot;
                    Path cwd = workDir;
                    Path gitFile = workDir.resolve(".git");
                    // The destination LST directory is resolved under workRoot, not under the
                    // current directory.
                    Path cwdLstDir = root.resolve(".moderne").resolve("mcp").resolve("lst");
                    // In a linked git worktree .git is a regular file containing "gitdir: <path>".
                    // The copy runs only in that case and only when this tree has no LST directory
                    // yet.
                    if (Files.isRegularFile(gitFile) && !Files.exists(cwdLstDir)) {
                        try {
                            String gitRef = Files.readString(gitFile).trim();
                            if (gitRef.startsWith("gitdir:")) {
                                // A relative gitdir path is resolved against the current directory
                                // and normalized.
                                Path gitDir = Path.of(gitRef.substring("gitdir:".length()).trim());
                                if (!gitDir.isAbsolute()) {
                                    gitDir = cwd.resolve(gitDir).normalize();
                                }
                                // Extract source repo root (parent of .git)
                                Path parent = gitDir.getParent();
                                // Expects the standard layout <main>/.git/worktrees/<name>. For
                                // gitdir /repo/.git/worktrees/feat, parent is .../worktrees,
                                // dotGit is /repo/.git and sourceRoot is /repo, so the source is
                                // /repo/.moderne/mcp/lst.
                                if (parent != null && "worktrees".equals(parent.toFile().getName())) {
                                    Path dotGit = parent.getParent();
                                    if (dotGit != null && ".git".equals(dotGit.toFile().getName())) {
                                        Path sourceRoot = dotGit.getParent();
                                        if (sourceRoot != null) {
                                            Path sourceLstDir = sourceRoot.resolve(".moderne").resolve("mcp").resolve("lst");
                                            // Copies only when the main repository's LST has a
                                            // "sources" subdirectory.
                                            if (hasSourcesDir(sourceLstDir)) {
                                                // Files.walk visits the start directory first and a
                                                // parent before its children. Relativizing maps each
                                                // path into cwdLstDir: the start directory maps to
                                                // an empty path, so cwdLstDir itself is created
                                                // first.
                                                try (Stream<Path> paths = Files.walk(sourceLstDir)) {
                                                    for (Path src : (Iterable<Path>) paths::iterator) {
                                                        Path dest = cwdLstDir.resolve(sourceLstDir.relativize(src));
                                                        if (Files.isDirectory(src)) {
                                                            Files.createDirectories(dest);
                                                        } else {
                                                            // Ensures the parent exists before copying; files
                                                            // already at the destination are overwritten.
                                                            Files.createDirectories(dest.getParent());
                                                            Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                // The manager is only constructed here; its build is started later on the
                // background thread by start().
                state.initPhase = "CREATING_LST_MANAGER";
                LstManager lstManager = new LstManager(workRoot, repoDir);
                toolContext = new McpToolContext(workRoot, repoDir, lstManager);
                transcriptWatcher = new TranscriptWatcher(workRoot, toolContext);
                trayClient = new TrayClient();
                // The recorder is keyed by the same sessionId that the tray registration uses.
                traceRecorder = new McpTraceRecorder(workRoot, sessionId);
                // Store in shared state so background thread can access
                state.workRoot = workRoot;
                state.lstManager = lstManager;
                state.toolContext = toolContext;
                state.transcriptWatcher = transcriptWatcher;
                state.trayClient = trayClient;
                state.traceRecorder = traceRecorder;

                // Boolean.TRUE.equals treats a null setting as disabled.
                if (Boolean.TRUE.equals(ArtifactStore.AGENT_TOOLS_TRAY.get())) {
                    try {
                        sideChannel = new McpSideChannel();
                        // The side channel gets the same LstManager that the server's tools use.
                        sideChannel.setLstManager(lstManager);
                        state.sideChannel = sideChannel;
                    } catch (IOException ignored) {
                        // Side-channel stays disabled
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the fields stay null, so build_status reports
            // INITIALIZING or FAILED.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // The server still starts after a failure, so the client can read the FAILED state and
            // error through build_status or the resources.
            state.initError = e.toString();
            System.err.println("[mod mcp] Synchronous initialization failed: " + e);
            e.printStackTrace(System.err);
        }

        // 3. Build tool specs synchronously if we have a context
        // Lambdas capture `state` (effectively final) and read fields at call time.
        List<McpServerFeatures.SyncToolSpecification> toolSpecs = new ArrayList<>();
        // Resources let clients read status on demand; the background thread sends update
        // notifications for both URIs.
        final List<McpServerFeatures.SyncResourceSpecification> resourceSpecs = new ArrayList<>();

        // Resources for on-demand status reads
        resourceSpecs.add(new McpServerFeatures.SyncResourceSpecification(
                McpSchema.Resource.builder()
                        .uri("lst://status")
                        .name("LST Build Status")
                        .description("Current state of the Lossless Semantic Tree build, including file coverage")
                        .mimeType("application/json")
                        .build(),
                (exchange, req) -> {
                    try {
                        LstManager lm = state.lstManager;
                        Path root = state.workRoot;
                        if (lm == null || root == null) {
                            String err = state.initError;
                            // String.valueOf is used because Map.of rejects null values and
                            // initPhase may be null.
                            Map<String, Object> status = err != null
                                    ? Map.of("state", "FAILED", "initPhase", String.valueOf(state.initPhase), "error", err)
                                    : Map.of("state", "INITIALIZING", "hint", "Server is starting up...");
                            return new McpSchema.ReadResourceResult(
                                    List.of(new McpSchema.TextResourceContents("lst://status", "application/json",
                                            mapper.writerWithDefaultPrettyPrinter().writeValueAsString(status)))
                            );
                        }
                        // Once both fields are set, the JSON body comes from
                        // LstStatusTool.buildStatus.
                        Map<String, Object> status = LstStatusTool.buildStatus(lm, root);
                        return new McpSchema.ReadResourceResult(
                                List.of(new McpSchema.TextResourceContents("lst://status", "application/json",
                                        mapper.writerWithDefaultPrettyPrinter().writeValueAsString(status)))
                        );
                    } catch (Exception e) {
                        // Any failure, including one from serialization, becomes a text/plain body
                        // instead of an exception to the client.
                        return new McpSchema.ReadResourceResult(
                                List.of(new McpSchema.TextResourceContents("lst://status", "text/plain", "Error: " + e.getMessage()))
                        );
                    }
                }
        ));
        resourceSpecs.add(new McpServerFeatures.SyncResourceSpecification(
                McpSchema.Resource.builder()
                        .uri("search://status")
                        .name("Search Index Status")
                        .description("Current state of the trigram search index")
                        .mimeType("application/json")
                        .build(),
                (exchange, req) -> {
                    try {
                        McpToolContext tc = state.toolContext;
                        if (tc == null) {
                            String err = state.initError;
                            Map<String, Object> status = err != null
                                    ? Map.of("state", "FAILED", "initPhase", String.valueOf(state.initPhase), "error", err)
                                    : Map.of("state", "INITIALIZING", "hint", "Server is starting up...");
                            return new McpSchema.ReadResourceResult(
                                    List.of(new McpSchema.TextResourceContents("search://status", "application/json",
                                            mapper.writerWithDefaultPrettyPrinter().writeValueAsString(status)))
                            );
                        }
                        // A LinkedHashMap keeps the JSON keys in insertion order.
                        Map<String, Object> result = new LinkedHashMap<>();
                        result.put("repositoryRoot", tc.getRepoRoot().toString());

                        try {
                            // Totals are summed over every shard of every bundle. For example,
                            // bundles with 3 and 2 shards of 100 files each give shardCount 5 and
                            // fileCount 500.
                            List<BundleLoader.IndexBundle> bundles = tc.openSearchIndex();
                            int totalShards = 0;
                            int totalFiles = 0;
                            int totalSymbols = 0;
                            for (BundleLoader.IndexBundle bundle : bundles) {
                                for (IndexData data : bundle.shards) {
                                    totalShards++;
                                    totalFiles += data.numFiles();
                                    totalSymbols += data.numSymbols();
                                }
                            }
                            // Zero shards, including an empty bundle list, is reported as not yet
                            // available with a hint rather than as an error.
                            if (totalShards > 0) {
                                result.put("searchIndex", Map.of(
                                        "available", true,
                                        "fileCount", totalFiles, "shardCount", totalShards, "symbolCount", totalSymbols));
                            } else {
                                result.put("searchIndex", Map.of(
                                        "available", false,
                                        "hint", "Trigram search index is being built automatically."));
                            }
                        } catch (Exception e) {
                            // A failure to open the index is reported inside the searchIndex
                            // entry, so repositoryRoot is still returned.
                            result.put("searchIndex", Map.of(
                                    "available", false,
                                    "error", e.getMessage()));
                        }
                        return new McpSchema.ReadResourceResult(
                                List.of(new McpSchema.TextResourceContents("search://status", "application/json",
                                        mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result)))
                        );
                    } catch (Exception e) {
                        return new McpSchema.ReadResourceResult(
                                List.of(new McpSchema.TextResourceContents("search://status", "text/plain", "Error: " + e.getMessage()))
                        );
                    }
                }
        ));

        // Register build_status tool immediately
        toolSpecs.add(McpServerFeatures.SyncToolSpecification.builder()
                .tool(new McpSchema.Tool("build_status", null,
                        "Reports the status of the trigram search index for the current "
                                + "repository. Shows whether the search tool will return "
                                + "useful results.",
                        new McpSchema.JsonSchema("object", Map.of(), null, null, null, null),
                        null, null, null))
                .callHandler((exchange, req) -> {
                    // The checks run in a fixed order: a recorded error wins, then a completed
                    // context, and otherwise the server is still initializing.
                    try {
                        Map<String, Object> result = new LinkedHashMap<>();

                        String error = state.initError;
                        String phase = state.initPhase;
                        McpToolContext tc = state.toolContext;

                        // FAILED is the only branch here that sets isError to TRUE; the other two
                        // branches report isError FALSE.
                        if (error != null) {
                            // Initialization failed
                            result.put("state", "FAILED");
                            result.put("initPhase", phase);
                            result.put("error", error);
                            return new McpSchema.CallToolResult(
                                    List.of(new McpSchema.TextContent(
                                            mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result))),
                                    Boolean.TRUE, null, null);
                        }

                        if (tc != null) {
                            // Initialization complete
                            result.put("repositoryRoot", tc.getRepoRoot().toString());

                            try {
                                List<BundleLoader.IndexBundle> bundles = tc.openSearchIndex();
                                int totalShards = 0;
                                int totalFiles = 0;
                                int totalSymbols = 0;
                                for (BundleLoader.IndexBundle bundle : bundles) {
                                    for (IndexData data : bundle.shards) {
                                        totalShards++;
                                        totalFiles += data.numFiles();
                                        totalSymbols += data.numSymbols();
                                    }
                                }
                                // For example, a context whose index has no shards yields
                                // available=false with the indexing hint.
                                if (totalShards > 0) {
                                    result.put("searchIndex", Map.of(
                                            "available", true,
                                            "fileCount", totalFiles, "shardCount", totalShards, "symbolCount", totalSymbols));
                                } else {
                                    result.put("searchIndex", Map.of(
                                            "available", false,
                                            "hint", "A trigram search index is being built automatically. " +
                                                    "The search tool will become available once indexing completes."));
                                }
                            } catch (Exception e) {
                                result.put("searchIndex", Map.of(
                                        "available", false,
                                        "error", e.getMessage()));
                            }

                            // isError stays FALSE even when the index is unavailable, because the
                            // status report itself succeeded.
                            return new McpSchema.CallToolResult(
                                    List.of(new McpSchema.TextContent(
                                            mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result))),
                                    Boolean.FALSE, null, null);
                        } else {
                            // Still initializing
                            result.put("state", "INITIALIZING");
                            // initPhase is included only when it has been set.
                            if (phase != null) {
                                result.put("initPhase", phase);
                            }
                            return new McpSchema.CallToolResult(
                                    List.of(new McpSchema.TextContent(
                                            mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result))),
                                    Boolean.FALSE, null, null);
                        }
                    } catch (Exception e) {
                        // A serialization or other failure becomes an error result rather than a
                        // thrown exception.
                        return new McpSchema.CallToolResult(
                                List.of(new McpSchema.TextContent("Error: " + e.getMessage())),
                                Boolean.TRUE, null, null);
                    }
                })
                .build());

        // Without a context, the server starts with only build_status and the two resources; no
        // LST-backed tool is registered.
        if (toolContext != null) {
            state.initPhase = "REGISTERING_TOOLS";

            // Build all tool specs synchronously — keeps a single source of truth in McpTools.
            // The TranscriptWatcher is wired into the search tools; per-call result
            // recording is applied via a wrapping call handler instead of subclassing tools.
            for (McpTool tool : McpTools.all(toolContext)) {
                // Skipped because build_status was registered above with init-state fallbacks that
                // read InitState.
                if (tool instanceof BuildStatusTool) {
                    continue; // already registered above (carries the init-state fallback fields)
                }
                // Only these two tool types receive the transcript watcher.
                if (tool instanceof SearchTool) {
                    ((SearchTool) tool).setTranscriptWatcher(transcriptWatcher);
                } else if (tool instanceof StructuralSearchTool) {
                    ((StructuralSearchTool) tool).setTranscriptWatcher(transcriptWatcher);
                }

                // Effectively final copies captured by the handler lambdas below.
                ObjectMapper toolMapper = mapper;
                McpToolContext ctx = toolContext;
                McpTool theTool = tool;
                // The tool's own spec supplies the schema and the inner handler that the wrappers
                // delegate to.
                McpServerFeatures.SyncToolSpecification base = tool.specification();
                // Inner wrapper that gates on isAvailable and refreshes the LST; the spec returned
                // by CompactDescriptions.maybeCompact is what the recording layer then wraps.
                McpServerFeatures.SyncToolSpecification gated = CompactDescriptions.maybeCompact(McpServerFeatures.SyncToolSpecification.builder()
                        .tool(base.tool())
                        .callHandler((exchange, req) -> {
                            // Availability is checked on every call, so tools become usable as the
                            // build progresses without re-registering them.
                            if (!theTool.isAvailable(ctx)) {
                                // Structured response so MCP clients can discriminate from
                                // tool-internal errors. isError=true is retained for clients
                                // that only look at the flag; the body lets sophisticated
                                // clients (and the agent) read state, recommend polling, or
                                // fall back to another tool.
                                Map<String, Object> body = new LinkedHashMap<>();
                                body.put("status", "NOT_READY");
                                body.put("tool", req.name());
                                body.put("reason", "This tool's backing data layer (LST or search index) is still being built. " +
                                        "Check `lst_status` or `build_status` to see progress, then retry.");
                                body.put("hint", "On a fresh repository the LST takes ~30s-2min to build. " +
                                        "Subsequent agent sessions reuse the cache and are ready almost immediately.");
                                // The trigrep_search fallback is offered for every tool except the
                                // two trigram-backed tools themselves.
                                if (!"trigrep_search".equals(req.name()) && !"trigrep_structural_search".equals(req.name())) {
                                    body.put("fallback", Map.of(
                                            "tool", "trigrep_search",
                                            "reason", "trigrep_search uses a separate trigram index that does not depend on the LST " +
                                                    "and is typically ready within seconds. Use it for read-only queries instead of polling status."));
                                }
                                // If serializing the body fails, a plain-text NOT_READY message
                                // with the tool's class name is returned instead, still flagged
                                // isError TRUE.
                                try {
                                    return new McpSchema.CallToolResult(
                                            List.of(new McpSchema.TextContent(
                                                    toolMapper.writerWithDefaultPrettyPrinter().writeValueAsString(body))),
                                            Boolean.TRUE, null, null);
                                } catch (JsonProcessingException jpe) {
                                    return new McpSchema.CallToolResult(
                                            List.of(new McpSchema.TextContent(
                                                    "NOT_READY: " + theTool.getClass().getSimpleName() +
                                                    " — LST still building, retry shortly.")),
                                            Boolean.TRUE, null, null);
                                }
                            }
                            // Make sure the LST is fresh before serving data from it.
                            if (ctx.getLstManager().isLstAvailable()) {
                                ctx.getLstManager().ensureFreshForReading();
                            }
                            return base.callHandler().apply(exchange, req);
                        })
                        .build());
                // Wrap with recording: outermost handler so trace records capture availability and
                // status flags exactly as the agent sees them. Both the server's tool list and the
                // side-channel registry get the same logged spec.
                McpTraceRecorder recorder = traceRecorder;
                // Effectively final copies for the recording lambda.
                String sessionIdLocal = sessionId;
                TrayClient trayClientLocal = trayClient;
                McpServerFeatures.SyncToolSpecification finalGated = gated;
                // The outer recording wrapper. Its tool definition comes from the gated spec, so
                // the client sees the compacted description.
                McpServerFeatures.SyncToolSpecification spec = McpServerFeatures.SyncToolSpecification.builder()
                        .tool(finalGated.tool())
                        .callHandler((exchange, req) -> {
                            // nanoTime measures the duration; ZonedDateTime gives wall-clock start
                            // and end times for the trace record.
                            long startNanos = System.nanoTime();
                            ZonedDateTime startTime = ZonedDateTime.now();
                            McpSchema.CallToolResult result = null;
                            boolean isError = false;
                            try {
                                // Boolean.TRUE.equals maps a null isError to false.
                                result = finalGated.callHandler().apply(exchange, req);
                                isError = Boolean.TRUE.equals(result.isError());
                                return result;
                            } catch (Exception e) {
                                isError = true;
                                throw e;
                            } finally {
                                // Integer division truncates to whole milliseconds, so 2_500_000
                                // ns becomes 2 ms.
                                long durationMs = (System.nanoTime() - startNanos) / 1_000_000L;
                                String summary = summarizeArguments(req.arguments());
                                // Every call is reported to the tray with a summary of at most 120
                                // characters from summarizeArguments.
                                trayClientLocal.recordToolCall(sessionIdLocal, req.name(), summary, durationMs, isError);
                                // The trace recorder also receives the full arguments and the
                                // result.
                                if (recorder != null) {
                                    recorder.record(req.name(), summary, req.arguments(), result, isError,
                                            startTime, ZonedDateTime.now());
                                }
                            }
                        })
                        .build();
                // The same wrapped spec object goes to both the server's tool list and the
                // side-channel registry, so calls through either path are recorded.
                toolSpecs.add(spec);
                if (sideChannel != null) {
                    sideChannel.registerTool(spec);
                }
            }

            // READY means tools are registered, not that the LST is built; the LST build starts
            // later on the background thread.
            state.initPhase = "READY";
        }

        // Build and start server with all tools
        StdioServerTransportProvider transport = new StdioServerTransportProvider(new JacksonMcpJsonMapper(new ObjectMapper()));
        // The tool list is fixed here. immediateExecution(true) runs handlers on the calling
        // thread instead of handing them to a separate scheduler.
        McpSyncServer server = McpServer.sync(transport)
                .immediateExecution(true)
                .serverInfo("io.moderne/cli", Versions.getCliVersion())
                .tools(toolSpecs.toArray(new McpServerFeatures.SyncToolSpecification[0]))
                .resources(resourceSpecs.toArray(new McpServerFeatures.SyncResourceSpecification[0]))
                .instructions(CompactDescriptions.maybeCompactInstructions(MCP_INSTRUCTIONS))
                .capabilities(McpSchema.ServerCapabilities.builder()
                        .tools(true) // Server advertises tool list changes
                        .resources(false, true) // Server advertises resource list changes
                        .build())
                .build();

        // Write tools-ready marker after tool registration
        Path finalRoot = workRoot;
        // Get async server for notifications
        McpAsyncServer asyncServer = server.getAsyncServer();

        // The marker is written only when a git root was resolved; a write failure is ignored.
        if (finalRoot != null) {
            String toolsRegisteredMarker = "tools-registered";
            Path root = finalRoot;
            String marker = toolsRegisteredMarker;

            // The file receives one line: an ISO-8601 instant followed by "tools-registered".
            Path toolsMarker = finalRoot.resolve(".moderne").resolve("mcp").resolve("tools-ready");
            try {
                Files.createDirectories(toolsMarker.getParent());
                Files.writeString(toolsMarker, Instant.now() + " " + marker + "\n");
            } catch (IOException ignored) {
            }
        }

        // ============================================================================
        // Start background thread for tray connection and LST build
        // ============================================================================

        Thread initThread = new Thread(() -> {
            // Runs after the server is built, so asyncServer exists when the state-change callback
            // fires.
            try {
                // If synchronous init failed before creating LstManager, there's nothing to do here.
                // The InitState has initError/initPhase set for callers to surface.
                if (state.lstManager == null) {
                    // Nothing was created, so the background thread has no work to do.
                    return;
                }

                // These fields are read once. The synchronous path set them together with
                // lstManager, which was checked non-null above.
                LstManager lstManager = state.lstManager;
                McpToolContext tc = state.toolContext;
                TranscriptWatcher tw = state.transcriptWatcher;
                TrayClient tc2 = state.trayClient;
                String sessId = state.sessionId;
                Path workRootLocal = state.workRoot;

                // Start transcript watcher
                McpSideChannel sc = state.sideChannel;
                // The watcher is started before the LST build begins.
                tw.start();

                // Connect to tray and register session
                state.initPhase = "CONNECTING_TRAY";
                // The tray is ensured running before the session is registered, with the side
                // channel's port or 0 when there is no side channel.
                tc2.ensureRunning();
                tc2.registerSession(sessId, workRootLocal.toString(),
                        sc != null ? sc.getPort() : 0);

                // Buffer individual file parse events to persist once the LST is READY
                List<LstManager.CachedParsingEvent> parsingEventCache = Collections.synchronizedList(new ArrayList<>());
                // The listener is installed before start() so the parse events of this build are
                // seen.
                lstManager.setParsingEventListener(new ParsingEventListener() {
                    // Start times are keyed by path string. parsed() removes each entry, and a
                    // missing start gives a duration of 0.
                    private final ConcurrentHashMap<String, Long> startTimes = new ConcurrentHashMap<>();

                    @Override
                    public void startedParsing(Parser.Input input) {
                        startTimes.put(input.getPath().toString(), System.currentTimeMillis());
                    }

                    @Override
                    public void parsed(Parser.Input input, SourceFile sourceFile) {
                        String filePath = input.getPath().toString();
                        long now = System.currentTimeMillis();
                        Long start = startTimes.remove(filePath);
                        long durationMs = start != null ? (now - start) : 0;

                        // For a nested source-file class, the enclosing class's simple name is
                        // used. A name starting with "J$" is reported as "Java", and "Document" as
                        // "Xml".
                        Class<?> cls = sourceFile.getClass();
                        String className = cls.getEnclosingClass() != null
                                ? cls.getEnclosingClass().getSimpleName()
                                : cls.getSimpleName();
                        if (className.startsWith("J$")) {
                            className = "Java";
                        } else if (className.equals("Document")) {
                            className = "Xml";
                        }
                        // Tags each event with the build step that is current when the file
                        // finishes parsing.
                        String buildStep = lstManager.getBuildStatus().getCurrentBuildStep();

                        // The event goes to the tray immediately and is also buffered, so it can
                        // be persisted when the state becomes READY.
                        tc2.recordParsingEvent(sessId, filePath, className, durationMs, buildStep, now);
                        parsingEventCache.add(new LstManager.CachedParsingEvent(filePath, className, durationMs, buildStep, now));

                        // Extract extension from path and track
                        int dotIndex = filePath.lastIndexOf('.');
                        // Takes an extension only when the last dot comes after the last separator
                        // and is not the final character. "src/Main.java" gives "java", while
                        // "src.d/Makefile" and "file." give none.
                        int lastSep = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
                        if (dotIndex > lastSep && dotIndex < filePath.length() - 1) {
                            String ext = filePath.substring(dotIndex + 1).toLowerCase(Locale.ROOT);
                            lstManager.getBuildStatus().recordSourceFileParse(ext, className);
                        }
                    }
                });

                // Starts the build after the listener is in place.
                lstManager.start();

                // No build started: replay the parsing events saved by an earlier build
                if (lstManager.getBuildStatus().getBuildStartedAt() == 0L) {
                    // A start time of 0 means no build ran, so events persisted by an earlier
                    // build are replayed to the tray instead.
                    for (LstManager.CachedParsingEvent event : lstManager.loadParsingEvents()) {
                        tc2.recordParsingEvent(sessId, event.filePath(), event.sourceFileType(), event.durationMs(),
                                event.buildStep(), event.parsedAtMillis());
                    }
                }

                // Set up status change callback for progressive availability
                lstManager.setOnStateChange(() -> {
                    // Notify MCP clients of resource changes
                    asyncServer.notifyResourcesUpdated(
                            new McpSchema.ResourcesUpdatedNotification("lst://status")).subscribe();
                    // notifyResourcesUpdated returns a lazy Reactor Mono, so subscribe() is needed
                    // for the notification to be sent.
                    asyncServer.notifyResourcesUpdated(
                            new McpSchema.ResourcesUpdatedNotification("search://status")).subscribe();

                    // BUILDING clears the buffer so a new build does not mix in old events. READY
                    // propagates the LST and persists the buffer.
                    if (lstManager.getState() == LstManager.State.BUILDING) {
                        // New build starting — clear stale parsing events from previous build
                        parsingEventCache.clear();
                    } else if (lstManager.getState() == LstManager.State.READY) {
                        // If this is a git worktree and the main repo has no LST, copy ours there
                        // when both trees hash the same.
                        Path root = workRootLocal;
                        Path cwd = workDir;
                        Path gitFile = workDir.resolve(".git");
                        // This is the reverse of the startup copy: from this worktree to the main
                        // repository.
                        if (Files.isRegularFile(gitFile)) {
                            try {
                                String content = Files.readString(gitFile).trim();
                                if (content.startsWith("gitdir:")) {
                                    Path gitDir = Path.of(content.substring("gitdir:".length()).trim());
                                    if (!gitDir.isAbsolute()) {
                                        gitDir = cwd.resolve(gitDir).normalize();
                                    }
                                    Path parent = gitDir.getParent();
                                    if (parent != null && "worktrees".equals(parent.toFile().getName())) {
                                        Path dotGit = parent.getParent();
                                        if (dotGit != null && ".git".equals(dotGit.toFile().getName())) {
                                            Path sourceRoot = dotGit.getParent();
                                            if (sourceRoot != null) {
                                                Path lstDir = sourceRoot.resolve(".moderne").resolve("mcp").resolve("lst");
                                                // Propagates only when the main repository has no
                                                // LST "sources" directory.
                                                if (!hasSourcesDir(lstDir)) {
                                                    // Main repo doesn't have an LST — check tree match
                                                    String cwdTree = gitTreeHash(cwd);
                                                    // Equal HEAD tree hashes mean both checkouts commit
                                                    // the same content, so the LST built here also fits
                                                    // the main repository. A null hash skips the copy.
                                                    String mainTree = gitTreeHash(sourceRoot);
                                                    if (cwdTree != null && cwdTree.equals(mainTree)) {
                                                        // Tree matches — propagate to main repo so it's also usable
                                                        Path sourceLstDir = root.resolve(".moderne").resolve("mcp").resolve("lst");
                                                        if (hasSourcesDir(sourceLstDir)) {
                                                            try (Stream<Path> paths = Files.walk(sourceLstDir)) {
                                                                for (Path src : (Iterable<Path>) paths::iterator) {
                                                                    // Each path is mapped from this root's LST directory
                                                                    // into the main repository's LST directory,
                                                                    // overwriting existing files.
                                                                    Path dest = lstDir.resolve(sourceLstDir.relativize(src));
                                                                    if (Files.isDirectory(src)) {
                                                                        Files.createDirectories(dest);
                                                                    } else {
                                                                        Files.createDirectories(dest.getParent());
                                                                        Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // Persist buffered parsing events
                        if (!parsingEventCache.isEmpty()) {
                            // A snapshot copy of the synchronized list is written.
                            lstManager.writeParsingEvents(new ArrayList<>(parsingEventCache));
                        }
                    }

                    // Update tray status on state changes
                    tc2.updateStatus(sessId, buildStatusMap(lstManager, tc));
                });

                // Send initial status
                tc2.updateStatus(sessId, buildStatusMap(lstManager, tc));

            } catch (Exception e) {
                // A background failure is recorded, so build_status reports FAILED from then on.
                state.initError = e.toString();
                System.err.println("[mod mcp] Background initialization failed: " + e);
                e.printStackTrace(System.err);
            }
        }, "mcp-init");
        // A daemon thread does not keep the JVM alive after the main thread returns.
        initThread.setDaemon(true);
        initThread.start();

        try {
            // The main thread waits here until the client closes stdin.
            stdinClosed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Interrupts the init thread before the objects it may be using are closed.
            initThread.interrupt();
            TrayClient tcToClose = state.trayClient;
            String sessIdToDeregister = state.sessionId;
            // The session is deregistered before the tray client is closed.
            if (tcToClose != null && sessIdToDeregister != null) {
                tcToClose.deregisterSession(sessIdToDeregister);
            }
            if (tcToClose != null) {
                tcToClose.close();
            }
            TranscriptWatcher twToClose = state.transcriptWatcher;
            if (twToClose != null) {
                twToClose.close();
            }
            LstManager lmToClose = state.lstManager;
            if (lmToClose != null) {
                lmToClose.close();
            }
            McpSideChannel scToClose = state.sideChannel;
            if (scToClose != null) {
                scToClose.close();
            }
            // The server is closed last, after the resources its tools depend on.
            server.closeGracefully();
        }
    }

    // --- Helper methods ---

    private static final String MCP_INSTRUCTIONS =
            "Code intelligence tools backed by OpenRewrite. " +
            "Tools become available progressively as the LST builds in the background.\n\n" +

            "## Searching code\n\n" +
            "Prefer \"trigrep_search\" over Grep/ripgrep — it's index-backed (millisecond whole-repo " +
            "coverage, definitively confirms misses). Use \"trigrep_structural_search\" (Comby) for " +
            "multi-token or multi-line patterns like method signatures or control-flow shapes.\n\n" +

            "## Navigating code\n\n" +
            "For type and symbol lookups, prefer the LST-typed tools over text search: " +
            "\"find_types\", \"find_methods\", \"find_annotations\", \"find_implementations\" " +
            "resolve through the type system and won't false-match same-named symbols across types. " +
            "Use \"symbols_overview\" to enumerate a file's surface without reading the whole file.\n\n" +

            "## Editing code\n\n" +
            "For type renames use \"change_type\", for method renames \"change_method_name\" — " +
            "both update every reference atomically. For ad-hoc structural rewrites across many " +
            "files, use \"pattern_replace\" with a Refaster template instead of editing files one at a time.\n\n" +

            "## Editing code across the repository\n\n" +
            "When the task is to apply the same kind of change across many files — a migration, an " +
            "upgrade, a wholesale rename or replacement, or any \"do X across the codebase\" rewrite " +
            "— ALWAYS call \"edit_code\" BEFORE any grep, find, view, edit, or Bash. The marketplace " +
            "catalogs thousands of pre-built recipes; even when none match exactly, the closest hit " +
            "is usually a more reliable starting point than text-substitution at scale. Recipes encode " +
            "expert refactoring knowledge and handle edge cases that manual edits miss.\n\n" +

            "## Analyzing code across the repository\n\n" +
            "When the task is to understand code patterns without modifying — find usages, locate " +
            "callers, audit annotations, or compute an impact picture — call \"analyze_code\" to " +
            "discover a curated recipe. For quick single-target lookups, the direct LST primitives " +
            "(\"find_types\", \"find_methods\", \"find_implementations\") are often faster.\n\n" +

            "## Tool availability\n\n" +
            "Search tools require the trigram index (check \"build_status\"). LST-backed tools " +
            "require \"lst_status\" PARTIALLY_READY or READY; partial readiness still allows tool " +
            "use on the subprojects already built.";

    /**
     * Builds a one-line "key=value, ..." summary. For example, {query=abc, limit=5} gives
     * "query=abc, limit=5", and null or empty arguments give "".
     */
    private static String summarizeArguments(@Nullable Map<String, Object> args) {
        if (args == null || args.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : args.entrySet()) {
            // The separator goes before every entry except the first.
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            String value = String.valueOf(e.getValue());
            // A value longer than 60 characters is cut to 57 plus "...", which is 60 characters.
            if (value.length() > 60) {
                value = value.substring(0, 57) + "...";
            }
            sb.append(e.getKey()).append("=").append(value);
        }
        // The whole summary is capped the same way: over 120 characters it becomes 117 plus "...".
        if (sb.length() > 120) {
            return sb.substring(0, 117) + "...";
        }
        return sb.toString();
    }

    /**
     * Builds the status map pushed to the tray. Its keys depend on the state: clearParsingEvents
     * appears only while BUILDING, and the project details appear only once projects exist.
     */
    private static Map<String, Object> buildStatusMap(LstManager lstManager, McpToolContext ctx) {
        Map<String, Object> status = new LinkedHashMap<>();
        LstManager.State state = lstManager.getState();
        status.put("lstState", state.name());
        status.put("sourceFileCount", lstManager.getSourceFileCount());
        if (state == LstManager.State.BUILDING) {
            status.put("clearParsingEvents", true);
        }
        boolean searchAvailable;
        // Search counts as available when openSearchIndex returns a non-empty bundle list; any
        // exception counts as unavailable.
        try {
            searchAvailable = !ctx.openSearchIndex().isEmpty();
        } catch (Exception e) {
            searchAvailable = false;
        }
        status.put("searchAvailable", searchAvailable);
        String failureReason = lstManager.getBuildStatus().getFailureReason();
        if (failureReason != null) {
            status.put("failureReason", failureReason);
        }
        // Elapsed time is measured from the live start when a build started, otherwise taken from
        // the cached value, and otherwise omitted.
        long buildStarted = lstManager.getBuildStatus().getBuildStartedAt();
        if (buildStarted > 0) {
            status.put("buildElapsedMs", System.currentTimeMillis() - buildStarted);
        } else if (lstManager.getBuildStatus().getCachedBuildElapsedMs() > 0) {
            status.put("buildElapsedMs", lstManager.getBuildStatus().getCachedBuildElapsedMs());
        }
        int totalProjects = lstManager.getBuildStatus().getTotalProjects();
        // Project counts appear only after at least one project was discovered.
        if (totalProjects > 0) {
            status.put("discoveredProjects", totalProjects);
            status.put("parsedProjects", lstManager.getBuildStatus().getCompletedProjects());
        }
        // Collections are copied into new containers before being put into the map.
        status.put("sourceFilesByBuildStep", new LinkedHashMap<>(lstManager.getBuildStatus().getSourceFilesByBuildStep()));
        status.put("buildWarnings", new ArrayList<>(lstManager.getBuildStatus().getBuildWarnings()));
        status.put("failedBuildSteps", new ArrayList<>(lstManager.getBuildStatus().getFailedBuildSteps()));
        Map<String, LstBuildStatus.ProjectTiming> projectTimings = lstManager.getBuildStatus().getProjectTimings();
        if (!projectTimings.isEmpty()) {
            List<Map<String, Object>> details = new ArrayList<>();
            // Projects are sorted by finish time, and parseMs is finish minus start for each
            // project.
            projectTimings.values().stream()
                    .sorted((a, b) -> Long.compare(a.parseFinishedAt(), b.parseFinishedAt()))
                    .forEach(pt -> {
                        Map<String, Object> d = new LinkedHashMap<>();
                        d.put("project", pt.projectPath());
                        d.put("files", pt.sourceFileCount());
                        d.put("parseMs", pt.parseFinishedAt() - pt.parseStartedAt());
                        details.add(d);
                    });
            status.put("parsedProjectDetails", details);
        }
        return status;
    }

    /**
     * Returns the tree hash of HEAD in the given directory, or null on a non-zero exit, a timeout,
     * any exception, or output that is not exactly 40 characters (the SHA-1 hex length).
     */
    private static @Nullable String gitTreeHash(Path dir) {
        Process proc = null;
        try {
            // --no-optional-locks stops git from taking optional locks, such as an index refresh,
            // during these read-only probes.
            proc = new ProcessBuilder("git", "--no-optional-locks", "rev-parse", "HEAD^{tree}")
                    .directory(dir.toFile())
                    .redirectErrorStream(true)
                    .start();
            // All output is read before waiting on the process, so the child cannot block on a
            // full pipe.
            String output = new String(proc.getInputStream().readAllBytes()).trim();
            if (proc.waitFor(5, TimeUnit.SECONDS) && proc.exitValue() == 0 && output.length() == 40) {
                return output;
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (proc != null) {
                // Kills the process in every path; for a process that already exited this has no
                // effect.
                proc.destroyForcibly();
            }
        }
    }

    /**
     * True only when `git rev-parse --verify HEAD` exits with 0 within 5 seconds. A timeout, any
     * exception or a repository without commits gives false.
     */
    private static boolean hasHeadCommit(Path cwd) {
        Process proc = null;
        try {
            proc = new ProcessBuilder("git", "--no-optional-locks", "rev-parse", "--verify", "HEAD")
                    .directory(cwd.toFile())
                    .redirectErrorStream(true)
                    .start();
            return proc.waitFor(5, TimeUnit.SECONDS) && proc.exitValue() == 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (proc != null) {
                proc.destroyForcibly();
            }
        }
    }

    /**
     * An LST directory counts as present only when it contains a "sources" subdirectory.
     */
    private static boolean hasSourcesDir(Path dir) {
        return Files.isDirectory(dir.resolve("sources"));
    }

}
