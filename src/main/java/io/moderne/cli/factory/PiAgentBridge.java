/*
 * Drives one repository through an external Node.js agent process and acts as the Java side of a
 * line-delimited JSON protocol with it. A run builds a start message from the goal, tool schemas
 * and optional context, spawns the agent, then reads one JSON message per stdout line until a
 * complete or error message or end of stream. Tool calls are dispatched to the matching Java MCP
 * tool and answered on stdin. Each result is also timed, logged, summarized for a rolling activity
 * buffer and listener, and tracked for recipe successes. injectMessage and cancel may write to the
 * same stdin, sharing one lock with the run loop, and close ends the process.
 */
package io.moderne.cli.factory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;
import io.moderne.cli.mcp.McpTool;
import io.moderne.cli.mcp.McpToolContext;
import io.moderne.cli.ui.ModerneColors;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;

/**
 * Pi Coding Agent bridge that spawns the Node.js agent (`index.mjs`) as a subprocess
 * for each repository, communicating via JSON messages on stdin/stdout.
 *
 * Protocol:
 * - Java sends: {"type":"start", "goal":"...", "repoRoot":"...", "tools":[...]}
 * - Bridge sends: {"type":"tool_call", "id":"...", "tool":"...", "params":{...}}
 * - Java responds: {"type":"tool_result", "id":"...", "result":"..."}
 * - Bridge sends: {"type":"complete", "fixCount":N, "gaps":[...]}
 */
public class PiAgentBridge implements FactoryAgentBridge {

    /**
     * Shared Jackson mapper used both for parsing agent messages and for building every outgoing
     * message.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Path npxPath;
    /**
     * When null, every display step is skipped, but tools are still dispatched and results still
     * returned to the agent.
     */
    private final @Nullable PrintWriter log;

    /**
     * Both are set only by run; until then injectMessage and cancel return without writing and
     * close does nothing.
     */
    private @Nullable Process process;
    private @Nullable BufferedWriter toNode;

    /**
     * Guards every write to toNode, so a start, tool result, inject or cancel message is written,
     * terminated and flushed as one whole line even when writers overlap.
     */
    private final Object toNodeLock = new Object();
    /**
     * Counts tool_call messages, plus builtin_tool messages when a log is present, and is never
     * reset, so repeated runs on one instance keep adding to it.
     */
    private int toolCallCount;
    /**
     * Insertion-ordered map from tool name to a two-slot array, where slot 0 counts calls and slot
     * 1 sums elapsed milliseconds.
     */
    private final Map<String, long[]> toolStats = new LinkedHashMap<>(); // [count, totalMs]
    /**
     * Recipe ids whose run_recipe result reported changeCount above zero; a recipe that succeeds
     * twice appears twice.
     */
    private final List<String> successfulRecipes = new ArrayList<>();

    /** Accumulates streaming agent text chunks; flushed as a phrase on sentence boundaries. */
    private final StringBuilder agentTextBuffer = new StringBuilder();

    /** Model name extracted from the model_info message. */
    private String modelName = "llm";

    /**
     * The npx path is used to spawn the agent and also to locate a sibling npm for installing the
     * agent's dependencies.
     */
    public PiAgentBridge(Path npxPath, @Nullable PrintWriter log) {
        this.npxPath = npxPath;
        this.log = log;
    }

    /**
     * Called after each dispatched tool call with the tool name and the same short summary shown
     * in the log.
     */
    private @Nullable ToolActivityListener activityListener;

    /** Set a listener for tool activity. */
    public PiAgentBridge withActivityListener(ToolActivityListener listener) {
        // Returns this so the listener can be attached while chaining onto construction.
        this.activityListener = listener;
        return this;
    }

    /**
     * Observer for real-time tool call activity.
     */
    @FunctionalInterface
    public interface ToolActivityListener {
        /**
         * Receives the tool name and a one-line result summary produced by summarizeResult.
         */
        void onToolCall(String toolName, String summary);
    }

    // Recent activity buffer for supervisor context (thread-safe)
    private final List<String> recentActivity = new ArrayList<>();
    /**
     * Holds the last 10 flushed agent text phrases; it is filled only through
     * flushAgentTextBuffer, which has text only when a log is present.
     */
    private final List<String> agentTextHistory = new ArrayList<>();

    @Override
    public FactoryRepoResult run(String goal, Path repoRoot, McpToolContext ctx,
                                  List<McpTool> tools, int maxIterations) {
        // Delegates with no cross-repo context, which the fuller overloads treat as absent.
        return run(goal, repoRoot, ctx, tools, maxIterations, null);
    }

    /**
     * Run the agent bridge with optional cross-repo context from sibling repositories.
     *
     * @param crossRepoContext conventions and patterns discovered in already-processed repos
     */
    public FactoryRepoResult run(String goal, Path repoRoot, McpToolContext ctx,
                                  List<McpTool> tools, int maxIterations,
                                  @Nullable String crossRepoContext) {
        // Passes nulls for the remaining context, so addContext adds none of those fields.
        return run(goal, repoRoot, ctx, tools, maxIterations, crossRepoContext, null, null, null);
    }

    /**
     * Run the agent bridge with full context from pre-flight, discovery, and handoff.
     */
    public FactoryRepoResult run(String goal, Path repoRoot, McpToolContext ctx,
                                  List<McpTool> tools, int maxIterations,
                                  @Nullable String crossRepoContext,
                                  @Nullable RepoContext repoContext,
                                  @Nullable String preDiscoveredRecipe,
                                  @Nullable String seedPrompt) {
        // The last path segment names the repository in every FactoryRepoResult this run returns.
        String repoName = repoRoot.getFileName().toString();

        // Any exception from install, spawn, I/O or JSON parsing falls to the catch blocks and
        // becomes an error result, so run returns a result rather than throwing.
        try {
            // Ensure the Pi Agent SDK is installed
            Path npmPath = npxPath.getParent() != null
                    ? npxPath.getParent().resolve("npm")
                    : Path.of("npm");
            // npm is resolved next to npx, for example /usr/local/bin/npx gives
            // /usr/local/bin/npm, while a bare "npx" with no parent falls back to plain "npm".
            Path sdkDir = PiSdkInstaller.ensureInstalled(npmPath, log);

            // Build the start message with context
            ObjectNode startMessage = buildStartMessage(goal, repoRoot, tools, maxIterations);
            // Null or blank cross-repo context is left out of the start message entirely.
            if (crossRepoContext != null && !crossRepoContext.isBlank()) {
                startMessage.put("crossRepoContext", crossRepoContext);
            }
            addContext(startMessage, repoContext, preDiscoveredRecipe, seedPrompt);

            // Spawn Node.js with the SDK entry point
            process = NodeProcessHelper.spawnNode(npxPath, sdkDir.resolve("index.mjs"), repoRoot, sdkDir);
            NodeProcessHelper.addShutdownHook(process, "pi-bridge-cleanup");
            NodeProcessHelper.startStderrLogger(process, log, "agent-stderr-reader");

            // Stored in the field rather than a local so injectMessage and cancel can write to the
            // same stdin while this loop runs.
            toNode = new BufferedWriter(new OutputStreamWriter(
                    process.getOutputStream(), StandardCharsets.UTF_8));
            BufferedReader fromNode = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8));

            // Send start message
            synchronized (toNodeLock) {
                // Each message is one line followed by a newline and an immediate flush, so the
                // agent receives it without waiting for the buffer to fill.
                toNode.write(JSON.writeValueAsString(startMessage));
                toNode.newLine();
                toNode.flush();
            }

            // Build tool lookup for dispatching
            Map<String, McpTool> toolMap = new HashMap<>();
            // If two tools share a name, the later one in the list replaces the earlier one.
            for (McpTool tool : tools) {
                toolMap.put(tool.specification().tool().name(), tool);
            }

            // Read responses from Node.js and dispatch tool calls
            String line;
            // Each stdout line must be a full JSON document; a line that is not JSON throws from
            // readTree and the run ends with an "Agent bridge error" result.
            while ((line = fromNode.readLine()) != null) {
                JsonNode msg = JSON.readTree(line);
                // A message without a type yields an empty string and falls through to the default
                // case.
                String type = msg.path("type").asText();

                switch (type) {
                    case "tool_call" -> {
                        // Flush any accumulated agent text before logging the tool call
                        flushAgentTextBuffer();

                        String callId = msg.path("id").asText();
                        String toolName = msg.path("tool").asText();
                        JsonNode params = msg.path("params");

                        // Execute the tool (suppress parent process stderr
                        // so MCP tool handlers don't leak output into the TUI)
                        long toolStartNanos = System.nanoTime();
                        // The tool runs synchronously on this thread, so no other agent message is
                        // read until its result has been sent back.
                        String resultText = dispatchToolCallQuietly(toolName, params, toolMap);
                        // Nanosecond difference divided by 1,000,000, for example 1,234,000,000 ns
                        // becomes 1234 ms.
                        long toolElapsedMs = (System.nanoTime() - toolStartNanos) / 1_000_000;

                        // Update stats
                        toolCallCount++;
                        // Creates the [count, totalMs] pair on first use of a tool name, so the
                        // two increments below always find an entry.
                        toolStats.computeIfAbsent(toolName, k -> new long[2]);
                        toolStats.get(toolName)[0]++;  // count
                        toolStats.get(toolName)[1] += toolElapsedMs;  // total ms

                        // Always log tool call with summary and timing
                        if (log != null) {
                            // A plain substring test: any result containing the quoted word error
                            // anywhere, not only as a top-level key, is shown with a red dot.
                            boolean isError = resultText.contains("\"error\"");
                            String dot = isError
                                    ? ModerneColors.Red.boldHighlight("●")
                                    : ModerneColors.Green.boldHighlight("●");
                            String name = Ansi.ansi().bold().a(toolName).reset().toString();
                            String paramStr = summarizeParams(params);
                            String suffix = paramStr.isEmpty() ? "" : " " + ModerneColors.Grey.highlight(paramStr);

                            // Extract result summary for display
                            String resultSummary = summarizeResult(toolName, resultText);

                            // Build timing suffix for slow calls
                            String timing = toolElapsedMs > 500
                                    ? ModerneColors.Grey.highlight(String.format(" (%,.1fs)", toolElapsedMs / 1000.0))
                                    : "";

                            // The first line shows the colored dot, bold tool name and summarized
                            // parameters; the second shows the indented result summary.
                            log.println("    " + dot + " " + name + suffix);
                            log.println("      └ " + ModerneColors.Grey.highlight(resultSummary) + timing);
                            log.flush();
                        }

                        // Track recent activity for supervisor context
                        String activitySummary = toolName + " → " + summarizeResult(toolName, resultText);
                        synchronized (recentActivity) {
                            recentActivity.add(activitySummary);
                            // Keeps only the 15 most recent entries by dropping the oldest once a
                            // 16th is added.
                            if (recentActivity.size() > 15) recentActivity.removeFirst();
                        }
                        if (activityListener != null) {
                            activityListener.onToolCall(toolName, summarizeResult(toolName, resultText));
                        }

                        // Track recipe successes
                        if ("run_recipe".equals(toolName)) {
                            trackRecipeResult(params, resultText);
                        }

                        // Checkpoint the repository if the tool changed it
                        GitHelper.checkpointIfChanged(repoRoot, toolName, log);

                        // Send result back to Node.js
                        ObjectNode resultMsg = JSON.createObjectNode();
                        // The reply echoes the call id so the agent can match this result to its
                        // request.
                        resultMsg.put("type", "tool_result");
                        resultMsg.put("id", callId);
                        resultMsg.put("result", resultText);

                        // The checkpoint step above runs before this write, so the agent does not
                        // get its result until checkpointing has returned.
                        synchronized (toNodeLock) {
                            toNode.write(JSON.writeValueAsString(resultMsg));
                            toNode.newLine();
                            toNode.flush();
                        }
                    }

                    // These tools are not dispatched on the Java side and no reply is sent; the
                    // message only produces a log line.
                    case "builtin_tool" -> {
                        flushAgentTextBuffer();

                        if (log != null) {
                            String toolName = msg.path("name").asText();
                            String params = msg.path("params").asText("");
                            String dot = ModerneColors.Green.boldHighlight("●");
                            String name = Ansi.ansi().bold().a(toolName).reset().toString();
                            String suffix = params.isEmpty() ? "" : " " + ModerneColors.Grey.highlight(params);
                            log.println("    " + dot + " " + name + suffix);
                            log.flush();
                            // This increment sits inside the log check, so without a log these
                            // calls are not counted.
                            toolCallCount++;
                        }
                    }

                    // Prints the full prompt text, with continuation lines indented by eight
                    // spaces to align under the label.
                    case "agent_prompt" -> {
                        // Full prompt being sent to the LLM
                        if (log != null) {
                            flushAgentTextBuffer();
                            String text = msg.path("text").asText();
                            String display = text.replace("\n", "\n" + "        ");
                            log.println("    " + Ansi.ansi().bold().a("technician").reset() + " -> " + ModerneColors.Purple.highlight(display));
                            log.flush();
                        }
                    }

                    // Streaming chunks are gathered so the log shows phrases rather than single
                    // tokens; without a log, chunks are dropped.
                    case "agent_text" -> {
                        if (log != null) {
                            String text = msg.path("message").asText();
                            // For example, "Looking at" stays buffered, and a following " the
                            // build." triggers a flush that prints "Looking at the build.".
                            agentTextBuffer.append(text);
                            // Flush on sentence or phrase boundaries
                            if (text.endsWith(".") || text.endsWith("!") || text.endsWith("?")
                                    || text.endsWith(":") || text.endsWith("```") || text.contains("\n")) {
                                flushAgentTextBuffer();
                            }
                        }
                    }

                    case "progress" -> {
                        if (log != null) {
                            String message = msg.path("message").asText();
                            log.println("    " + ModerneColors.Grey.highlight(message));
                            log.flush();
                        }
                    }

                    // Returns at once without waiting for the process; the process is left for
                    // close to end.
                    case "error" -> {
                        return FactoryRepoResult.error(repoName, msg.path("message").asText());
                    }

                    // Pending agent text is flushed and the stats table printed before the success
                    // result is built.
                    case "complete" -> {
                        flushAgentTextBuffer();
                        // Missing fixCount or totalTokens default to 0.
                        int fixCount = msg.path("fixCount").asInt(0);
                        int totalTokens = msg.path("totalTokens").asInt(0);
                        List<Gap> gaps = parseGaps(msg.path("gaps"));
                        logToolStats();
                        return new FactoryRepoResult(repoName, FactoryRepoResult.Status.SUCCESS,
                                fixCount, gaps, null, toolCallCount, totalTokens,
                                List.copyOf(successfulRecipes), 0, false, null);
                    }

                    // Sets the label used for agent text lines; a message without a model keeps
                    // "llm".
                    case "model_info" -> {
                        modelName = msg.path("model").asText("llm");
                    }

                    // Unknown message types are skipped so the loop keeps reading.
                    default -> {
                        // Ignore unknown message types
                    }
                }
            }

            // Process ended without complete message
            int exitCode = process.waitFor();
            // End of stream without a complete message is always an error, and a nonzero exit code
            // is reported in preference to the generic message.
            if (exitCode != 0) {
                return FactoryRepoResult.error(repoName, "Agent exited with code " + exitCode);
            }
            return FactoryRepoResult.error(repoName, "Agent exited without completion");

        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers higher up can still see the interruption.
            Thread.currentThread().interrupt();
            return FactoryRepoResult.error(repoName, "Interrupted");
        } catch (Exception e) {
            // Any other failure is reported with the exception message; a null message shows as
            // "null".
            return FactoryRepoResult.error(repoName, "Agent bridge error: " + e.getMessage());
        }
    }

    private Path resolveNodePath() {
        // Delegates node path lookup to NodeProcessHelper using the configured npx path.
        return NodeProcessHelper.resolveNodePath(npxPath);
    }

    /**
     * Context about the repository gathered during pre-flight and discovery phases.
     * Sent to the agent in the start message so it can skip redundant exploration.
     */
    public record RepoContext(
            String buildSystem,
            String language,
            int moduleCount,
            boolean wrapperAvailable,
            boolean lstAvailable,
            boolean searchIndexReady,
            int sourceFileCount
    ) {}

    /**
     * Builds the start message with goal, repository root, iteration limit and an array of tool
     * schemas for the agent.
     */
    private ObjectNode buildStartMessage(String goal, Path repoRoot,
                                          List<McpTool> tools, int maxIterations) {
        ObjectNode msg = JSON.createObjectNode();
        msg.put("type", "start");
        msg.put("goal", goal);
        msg.put("repoRoot", repoRoot.toString());
        msg.put("maxIterations", maxIterations);

        // Serialize tool schemas so the Pi Agent has parameter descriptions
        ArrayNode toolsArray = msg.putArray("tools");
        for (McpTool tool : tools) {
            McpServerFeatures.SyncToolSpecification spec =
                    tool.specification();
            McpSchema.Tool toolDef = spec.tool();

            ObjectNode toolNode = JSON.createObjectNode();
            toolNode.put("name", toolDef.name());
            // A null description is sent as an empty string so every tool entry has the field.
            toolNode.put("description", toolDef.description() != null ? toolDef.description() : "");

            // The input schema is converted to a JSON tree so parameter definitions reach the
            // agent; tools without one omit the field.
            if (toolDef.inputSchema() != null) {
                toolNode.set("inputSchema", JSON.valueToTree(toolDef.inputSchema()));
            }

            toolsArray.add(toolNode);
        }
        return msg;
    }

    /** Add pre-flight/discovery context fields to the start message. */
    public static void addContext(ObjectNode msg, @Nullable RepoContext repoContext,
                                  @Nullable String preDiscoveredRecipe, @Nullable String seedPrompt) {
        // The repository facts are nested under one repoContext object in the start message.
        if (repoContext != null) {
            ObjectNode ctx = JSON.createObjectNode();
            ctx.put("buildSystem", repoContext.buildSystem());
            ctx.put("language", repoContext.language());
            ctx.put("moduleCount", repoContext.moduleCount());
            ctx.put("wrapperAvailable", repoContext.wrapperAvailable());
            ctx.put("lstAvailable", repoContext.lstAvailable());
            ctx.put("searchIndexReady", repoContext.searchIndexReady());
            ctx.put("sourceFileCount", repoContext.sourceFileCount());
            msg.set("repoContext", ctx);
        }
        // Only null skips the recipe; an empty string is still sent, unlike seedPrompt, which is
        // also skipped when blank.
        if (preDiscoveredRecipe != null) {
            msg.put("preDiscoveredRecipe", preDiscoveredRecipe);
        }
        if (seedPrompt != null && !seedPrompt.isBlank()) {
            msg.put("seedPrompt", seedPrompt);
        }
    }

    /**
     * Dispatch a tool call from the Pi Agent to the appropriate Java MCP tool,
     * suppressing any stderr output from the parent JVM process.
     */
    private String dispatchToolCallQuietly(String toolName, JsonNode params,
                                            Map<String, McpTool> toolMap) {
        // System.setErr is JVM-wide, so while a tool runs, stderr from every thread is discarded,
        // not just the tool's.
        PrintStream savedErr = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            return dispatchToolCall(toolName, params, toolMap);
        } finally {
            // Restoring in finally puts the original stream back even if dispatch throws.
            System.setErr(savedErr);
        }
    }

    /**
     * Returns a string in every case: the tool's text, the serialized result, or a small JSON
     * error object, so the agent always gets a reply.
     */
    private String dispatchToolCall(String toolName, JsonNode params,
                                     Map<String, McpTool> toolMap) {
        McpTool tool = toolMap.get(toolName);
        if (tool == null) {
            // Unknown names are answered with an error object rather than an exception, so the
            // agent can recover and try another tool.
            return "{\"error\": \"Unknown tool: " + toolName + "\"}";
        }

        try {
            // Convert Jackson JsonNode params to Map<String, Object> for MCP
            HashMap<String, Object> arguments = JSON.convertValue(params,
                    JSON.getTypeFactory().constructMapType(HashMap.class, String.class, Object.class));

            // The agent's params object becomes the MCP arguments map, paired with the tool name.
            McpSchema.CallToolRequest request = new McpSchema.CallToolRequest(toolName, arguments);

            // The handler is called directly in-process with no exchange object.
            McpSchema.CallToolResult result = tool.specification().callHandler().apply(null, request);

            // Extract text content from result
            if (result.content() != null && !result.content().isEmpty()) {
                // Only the first content item is used, and only when it is text.
                McpSchema.Content content = result.content().getFirst();
                if (content instanceof McpSchema.TextContent textContent) {
                    return textContent.text();
                }
            }
            // Results with no content or non-text first content are sent as the whole serialized
            // result.
            return JSON.writeValueAsString(result);
        } catch (Exception e) {
            // Quotes become apostrophes and backslashes are doubled, so the message can sit inside
            // the hand-built JSON string.
            return "{\"error\": \"Tool execution failed: " +
                    String.valueOf(e.getMessage()).replace("\"", "'").replace("\\", "\\\\") + "\"}";
        }
    }

    /**
     * Produce a human-readable summary of a tool result for verbose logging.
     */
    private static String summarizeResult(String toolName, String resultJson) {
        // Tries to parse the result as JSON and picks the first matching shape; non-JSON text
        // falls to the catch block.
        try {
            JsonNode json = JSON.readTree(resultJson);

            // Error case
            if (json.has("error")) {
                String err = json.path("error").asText();
                // Long errors are cut to 80 characters, for example a 100-character error keeps
                // its first 77 characters plus "...".
                return "error: " + (err.length() > 80 ? err.substring(0, 77) + "..." : err);
            }

            // run_recipe: extract change/match/error counts
            if (json.has("changeCount") || json.has("matchCount") || json.has("searchResults")) {
                StringBuilder sb = new StringBuilder();
                int changes = json.path("changeCount").asInt(0);
                int matches = json.path("matchCount").asInt(0);
                int searchResults = json.has("searchResults") ? json.path("searchResults").size() : 0;
                int errors = json.has("errors") ? json.path("errors").size() : 0;

                if (changes > 0) {
                    sb.append(changes).append(" files changed");
                } else if (json.has("changeCount")) {
                    sb.append("0 changes");
                } else {
                    sb.append(Math.max(matches, searchResults)).append(" matches");
                }
                if (errors > 0) {
                    sb.append(", ").append(errors).append(errors == 1 ? " error" : " errors");
                }
                return sb.toString();
            }

            // list_recipes: count available
            if (json.has("recipes")) {
                return json.path("recipes").size() + " recipes found";
            }

            // build/test: show build tool
            if (json.has("buildTool")) {
                return json.path("buildTool").asText();
            }

            // Generic success
            if (resultJson.length() <= 200) {
                return "ok";
            }

            // Plain text result — show line count
            long lines = resultJson.chars().filter(c -> c == '\n').count();
            return lines + " lines";
        } catch (Exception e) {
            // Non-JSON result (e.g., plain text)
            if (resultJson.length() > 80) {
                // Non-JSON text is cut to 77 characters plus "..." and newlines become spaces,
                // keeping the summary on one line.
                return resultJson.substring(0, 77).replace('\n', ' ') + "...";
            }
            return resultJson.replace('\n', ' ');
        }
    }

    /**
     * Records a recipe id only when the call named a recipe and the result's changeCount is above
     * zero; malformed results are ignored.
     */
    private void trackRecipeResult(JsonNode params, String resultJson) {
        try {
            String recipeId = params.path("recipe").asText("");
            if (recipeId.isEmpty()) return;

            JsonNode result = JSON.readTree(resultJson);
            int changeCount = result.path("changeCount").asInt(0);
            if (changeCount > 0) {
                successfulRecipes.add(recipeId);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Prints a table of tools sorted by total time descending, then a total row.
     */
    private void logToolStats() {
        if (log == null || toolStats.isEmpty()) return;

        long totalMs = 0;
        // The total time sums the per-tool milliseconds, while the total count comes from
        // toolCallCount, which can include builtin calls.
        for (long[] stats : toolStats.values()) totalMs += stats[1];

        log.println();
        log.println("    " + ModerneColors.Grey.highlight("Tool                        Calls    Time"));
        log.println("    " + ModerneColors.Grey.highlight("───────────────────────────────────────────"));
        for (var entry : toolStats.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue()[1], a.getValue()[1]))
                .toList()) {
            String name = entry.getKey();
            long count = entry.getValue()[0];
            long ms = entry.getValue()[1];
            // Name left-aligned to 27 columns, count to 4, seconds to 7 with one decimal, for
            // example 2500 ms prints as 2.5s.
            log.println("    " + ModerneColors.Grey.highlight(String.format("%-27s %4d  %7.1fs", name, count, ms / 1000.0)));
        }
        log.println("    " + ModerneColors.Grey.highlight("───────────────────────────────────────────"));
        log.println("    " + ModerneColors.Grey.highlight(String.format("%-27s %4d  %7.1fs", "Total", toolCallCount, totalMs / 1000.0)));
        log.flush();
    }

    /**
     * Flush accumulated agent text as a phrase (real-time visibility without token-by-token spam).
     */
    private void flushAgentTextBuffer() {
        // The buffer is cleared even when its content is only whitespace, so that whitespace never
        // reaches the next phrase.
        if (agentTextBuffer.isEmpty()) return;
        String text = agentTextBuffer.toString().strip();
        agentTextBuffer.setLength(0);
        if (text.isEmpty()) return;

        synchronized (agentTextHistory) {
            agentTextHistory.add(text);
            // Keeps only the 10 most recent phrases.
            if (agentTextHistory.size() > 10) {
                agentTextHistory.removeFirst();
            }
        }

        if (log != null) {
            // Continuation lines are indented by eight spaces to align under the model label.
            String indented = text.replace("\n", "\n" + "        ");
            log.println("    " + Ansi.ansi().bold().a(modelName).reset() + " <- " + ModerneColors.Purple.highlight(indented));
            log.flush();
        }
    }

    /**
     * Builds key="value" pairs for the log line; a missing, non-object or empty params yields an
     * empty string.
     */
    private static String summarizeParams(JsonNode params) {
        if (params == null || params.isMissingNode() || !params.isObject() || params.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, JsonNode>> fields = params.fields();
        while (fields.hasNext()) {
            var entry = fields.next();
            if (!sb.isEmpty()) sb.append(", ");
            String key = entry.getKey();
            JsonNode val = entry.getValue();
            String valStr;
            if (val.isTextual()) {
                // Truncate long string values (like script bodies) to keep logs scannable
                valStr = val.asText().replaceAll("[\\n\\r]+", " ").replaceAll("\\s+", " ").trim();
                if (valStr.length() > 80) valStr = valStr.substring(0, 77) + "...";
            } else if (val.isNumber()) {
                valStr = val.asText();
            } else {
                // Booleans, arrays and objects use their JSON text, for example true prints as
                // "true".
                valStr = val.toString();
                if (valStr.length() > 80) valStr = valStr.substring(0, 77) + "...";
            }
            sb.append(key).append("=\"").append(valStr).append('"');
            // Once the line passes 140 characters it is cut to 137 plus "..." and no more fields
            // are added.
            if (sb.length() > 140) {
                sb.setLength(137);
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    /**
     * A missing or non-array gaps field gives an empty list rather than an error.
     */
    private List<Gap> parseGaps(JsonNode gapsNode) {
        if (gapsNode == null || gapsNode.isMissingNode() || !gapsNode.isArray()) {
            return List.of();
        }

        List<Gap> gaps = new ArrayList<>();
        for (JsonNode gapNode : gapsNode) {
            String repoOrigin = gapNode.path("repositoryOrigin").asText("");
            String repoPath = gapNode.path("repositoryPath").asText("");
            // A missing type defaults to UNFIXED_SEARCH_RESULT, and the catch below applies the
            // same fallback to unknown type names.
            String typeStr = gapNode.path("type").asText("UNFIXED_SEARCH_RESULT");
            String detail = gapNode.path("detail").asText("");

            Gap.GapType type;
            try {
                type = Gap.GapType.valueOf(typeStr);
            } catch (IllegalArgumentException e) {
                type = Gap.GapType.UNFIXED_SEARCH_RESULT;
            }

            gaps.add(new Gap(repoOrigin, repoPath, type, detail, null));
        }
        return gaps;
    }

    /**
     * Inject a supervisor message into a running agent's stdin.
     */
    public void injectMessage(String message) {
        // Writes a supervisor message to the agent's stdin; failures are logged instead of thrown
        // so the caller is not disturbed.
        if (toNode == null) return;
        try {
            ObjectNode msg = JSON.createObjectNode();
            msg.put("type", "inject_message");
            msg.put("text", message);
            synchronized (toNodeLock) {
                toNode.write(JSON.writeValueAsString(msg));
                toNode.newLine();
                toNode.flush();
            }
            if (log != null) {
                log.println("    [supervisor] Injected: " + message);
                log.flush();
            }
        } catch (Exception e) {
            if (log != null) {
                log.println("    [supervisor] Inject failed: " + e.getMessage());
                log.flush();
            }
        }
    }

    /**
     * Cancel a running agent by sending it a cancel message with a reason.
     */
    public void cancel(String reason) {
        // Sends a cancel message and leaves it to the agent to end with its own message; write
        // failures are silently ignored.
        if (toNode == null) return;
        try {
            ObjectNode msg = JSON.createObjectNode();
            msg.put("type", "cancel");
            msg.put("reason", reason);
            synchronized (toNodeLock) {
                toNode.write(JSON.writeValueAsString(msg));
                toNode.newLine();
                toNode.flush();
            }
            if (log != null) {
                log.println("    [supervisor] Cancelled: " + reason);
                log.flush();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Get recent activity and agent text for supervisor monitoring.
     */
    public List<String> getRecentActivity() {
        // Returns a copy under the same lock the run loop uses, so callers get a stable snapshot.
        synchronized (recentActivity) {
            return List.copyOf(recentActivity);
        }
    }

    public List<String> getAgentTextHistory() {
        synchronized (agentTextHistory) {
            return List.copyOf(agentTextHistory);
        }
    }

    @Override
    public void close() {
        // Requests a normal termination and waits for it; if that wait is interrupted, the process
        // is killed forcibly and the interrupt flag is restored.
        if (process != null && process.isAlive()) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
    }
}
