/*
 * Runs a plain-text regex search over the repository by spawning ripgrep, or grep when ripgrep
 * could not be started at class load, and returns the raw output as one text result. handle checks
 * the optional subdirectory against the repository root and buildCommand picks flags for the
 * detected program. A read loop then counts match lines up to maxResults, keeps trailing context
 * lines, and marks the result truncated if more output follows. The process runs in the repository
 * root, so paths in the output are relative to it.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class GrepTool implements McpTool {

    /**
     * Limits the wait for exit after the output has been read to its end; the reading itself has
     * no time limit.
     */
    private static final int TIMEOUT_SECONDS = 30;
    private static final int DEFAULT_MAX_RESULTS = 50;
    /**
     * Computed once at class initialisation; installing or removing ripgrep later has no effect in
     * the running JVM.
     */
    private static final boolean HAS_RIPGREP = detectRipgrep();

    /**
     * Ripgrep counts as present only if rg --version starts, exits within five seconds, and
     * returns 0; a failure to start, such as rg missing from the PATH, ends in the catch and gives
     * false.
     */
    private static boolean detectRipgrep() {
        try {
            Process p = new ProcessBuilder("rg", "--version")
                    .redirectErrorStream(true)
                    .start();
            boolean finished = p.waitFor(5, TimeUnit.SECONDS);
            if (finished && p.exitValue() == 0) {
                return true;
            }
            // Reached on a probe timeout or a non-zero exit; kills the probe process.
            p.destroyForcibly();
        } catch (Exception e) {
            // ripgrep not available
        }
        return false;
    }

    private final McpToolContext ctx;

    public GrepTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // LinkedHashMap keeps the properties in insertion order in the published schema; only
        // pattern is required.
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("pattern", Map.of("type", "string",
                "description", "Regular expression pattern to search for"));
        properties.put("path", Map.of("type", "string",
                "description", "Subdirectory to search in, relative to repository root. " +
                               "Defaults to the entire repo."));
        properties.put("glob", Map.of("type", "string",
                "description", "File pattern filter (e.g. \"*.java\", \"*.xml\"). " +
                               "Limits search to matching files."));
        properties.put("maxResults", Map.of("type", "integer",
                "description", "Maximum number of matches to return; context lines don't count (default: 50)"));
        properties.put("context", Map.of("type", "integer",
                "description", "Number of context lines before and after each match (default: 0)"));

        McpSchema.Tool tool = new McpSchema.Tool(
                "grep",
                null,
                "Linear file-content search using ripgrep (`rg`) when available, falling back to "
                + "system `grep`. Scans files directly without an index.\n\n"
                + "When to use:\n"
                + "- The trigram index is not yet ready (check `build_status` first).\n"
                + "- You need to search non-indexed content like build output, log files, generated "
                + "files, or anything outside the source tree.\n"
                + "- You need regex features that the trigram index does not support, or you need "
                + "to scan binary-safe text content.\n"
                + "- As a fallback when `trigrep_search` returns suspicious results and you want to "
                + "corroborate.\n\n"
                + "You should:\n"
                + "1. Prefer `trigrep_search` for any code search; this tool is the fallback, not "
                + "the default.\n"
                + "2. Pass a `glob` filter (e.g. `*.java`) when the search target is language-specific "
                + "— this dramatically narrows the scan.\n"
                + "3. Set `maxResults` deliberately; the default of 50 hides matches in large "
                + "repositories.\n\n"
                + "Limitations:\n"
                + "- Performance scales linearly with file count; whole-repo scans take seconds in "
                + "large repositories where trigrep returns in milliseconds.\n"
                + "- Respects `.gitignore` only when ripgrep is available; system `grep` does not "
                + "honor it.\n"
                + "- Cannot answer \"does this pattern exist anywhere?\" cheaply — every call is a "
                + "full scan, unlike index-backed tools.\n"
                + "- Does not understand code structure; matches are textual, so type-aware searches "
                + "false-match same-name identifiers across types.",
                new McpSchema.JsonSchema("object", properties,
                        List.of("pattern"), null, null, null),
                null, null, null
        );

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(
            McpSyncServerExchange exchange,
            McpSchema.CallToolRequest request) {

        Map<String, Object> args = request.arguments();
        String pattern = (String) args.get("pattern");
        String path = args.containsKey("path")
                ? (String) args.get("path") : null;
        String glob = args.containsKey("glob")
                ? (String) args.get("glob") : null;
        // Numbers are read through Number.intValue, so 2.7 becomes 2. A maxResults of 0 or less
        // still lets one match through, because the limit is checked only after the first match is
        // counted (1 >= 0).
        int maxResults = args.containsKey("maxResults")
                ? ((Number) args.get("maxResults")).intValue() : DEFAULT_MAX_RESULTS;
        int context = args.containsKey("context")
                ? ((Number) args.get("context")).intValue() : 0;

        // Resolve path relative to repo root
        Path repoRoot = ctx.getRepoRoot().toAbsolutePath().normalize();
        Path searchDir = repoRoot;
        if (path != null && !path.isBlank()) {
            // normalize collapses .. before the prefix check, so ../other lands outside repoRoot
            // and is rejected; an absolute path replaces repoRoot in resolve and passes only if it
            // lies inside it.
            searchDir = repoRoot.resolve(path).normalize();
            if (!searchDir.startsWith(repoRoot) || !Files.isDirectory(searchDir)) {
                return ctx.error("Directory not found: " + path);
            }
        }
        // Convert to a path relative to the process working directory (the repo root)
        String searchArg = searchDir.equals(repoRoot) ? "." :
                repoRoot.relativize(searchDir).toString();

        try {
            List<String> command = buildCommand(pattern, searchArg, glob, context);

            // Merging stderr into stdout means rg or grep error messages come back as ordinary
            // result text; the exit code is never checked.
            ProcessBuilder pb = new ProcessBuilder(command)
                    .directory(ctx.getRepoRoot().toFile())
                    .redirectErrorStream(true);
            Process process = pb.start();

            StringBuilder output = new StringBuilder();
            int matchCount = 0;
            boolean truncated = false;
            boolean limitReached = false;

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                // readLine blocks until the process closes its output, so the timeout below starts
                // counting only after this loop ends.
                while ((line = reader.readLine()) != null) {
                    boolean isSeparator = "--".equals(line);
                    boolean isMatch = !isSeparator && isMatchLine(line);
                    // Past the limit, context lines trailing the last kept match are still
                    // appended; a separator or another match shows more results exist.
                    if (limitReached) {
                        if (isSeparator || isMatch) {
                            // Continuation block exists — mark truncated, drain remaining output
                            truncated = true;
                            // Draining the rest lets the child finish writing instead of blocking
                            // on a full pipe, so waitFor can see it exit; the drained lines are
                            // dropped.
                            while (reader.readLine() != null) {
                                // drain
                            }
                            break;
                        }
                        // Context line from the last included match
                        output.append(line).append('\n');
                        continue;
                    }
                    output.append(line).append('\n');
                    if (isMatch) {
                        matchCount++;
                        // With maxResults 3, the third match sets limitReached; if the stream then
                        // ends, truncated stays false and no notice is added.
                        if (matchCount >= maxResults) {
                            limitReached = true;
                        }
                    }
                }
            }

            // False means the process was still running 30 seconds after its output ended; it is
            // killed and a notice is added to the collected text.
            boolean finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                output.append("\n[grep timed out after ").append(TIMEOUT_SECONDS).append(" seconds]");
            }

            String result = output.toString().trim();
            // Output that is blank after trimming is reported as no matches, not as an error.
            if (result.isEmpty()) {
                return McpToolContext.textResult("No matches found.", false);
            }

            if (truncated) {
                result += "\n\n[truncated — " + maxResults +
                          " matches shown, more available. Increase maxResults or narrow your search.]";
            }

            return McpToolContext.textResult(result, false);

        } catch (Exception e) {
            return ctx.error("grep failed: " + e.getMessage());
        }
    }

    /**
     * Matches src/A.java:12:foo, but not the context line src/A.java-13-bar, because both tools
     * mark context lines with dashes after the file name.
     */
    private static final Pattern MATCH_LINE = Pattern.compile("^[^:]*:\\d+:");

    /**
     * A match line has the format {@code file:lineNum:text} on a single line.
     * A line containing only the {@code --} group separator is not a match.
     */
    static boolean isMatchLine(String line) {
        return !"--".equals(line) && MATCH_LINE.matcher(line).find();
    }

    /**
     * Both branches end with --, the pattern, and one search path, so a pattern starting with a
     * dash is read as the pattern and not as an option.
     */
    private static List<String> buildCommand(String pattern, String searchArg, String glob, int context) {
        List<String> command = new ArrayList<>();
        if (HAS_RIPGREP) {
            command.add("rg");
            // --no-heading with -n makes rg print file:line:text on every line, the shape
            // MATCH_LINE expects.
            command.add("--no-heading");
            command.add("-n");
            command.add("--color=never");
            if (glob != null && !glob.isBlank()) {
                command.add("-g");
                command.add(glob);
            }
            if (context > 0) {
                command.add("-C");
                command.add(String.valueOf(context));
            }
            command.add("--");
            command.add(pattern);
            command.add(searchArg);
        } else {
            command.add("grep");
            // -r recurses into searchArg and prefixes each line with its file path, and -E reads
            // the pattern as an extended regular expression.
            command.add("-rn");
            command.add("-E");
            command.add("--color=never");
            if (glob != null && !glob.isBlank()) {
                command.add("--include=" + glob);
            }
            if (context > 0) {
                command.add("-C");
                command.add(String.valueOf(context));
            }
            command.add("--");
            command.add(pattern);
            command.add(searchArg);
        }
        return command;
    }
}
