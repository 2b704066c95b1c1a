/*
 * Exposes the trigram code search as an MCP tool whose actual work is done by SearchHandler.
 * specification() builds the advertised input schema and binds handle as the call handler, and
 * handle forwards each request's arguments with the shared context and the current transcript
 * watcher. The watcher can be set after construction and is read again on every request, so wiring
 * order between registration and setTranscriptWatcher does not matter. isAvailable decides whether
 * the tool is offered by probing the index.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tool that searches the codebase using the pre-built trigram index.
 */
public class SearchTool implements McpTool {

    /**
     * Only handle passes this field to SearchHandler; isAvailable ignores it and uses the context
     * it receives as a parameter.
     */
    private final McpToolContext ctx;

    /**
     * Transcript watcher used to record search evidence; may be null.
     * {@code volatile} so a write from the wiring thread is visible to
     * MCP request threads that call {@link #handle}.
     */
    volatile TranscriptWatcher transcriptWatcher;

    /**
     * The watcher starts null, so searches run before setTranscriptWatcher record no evidence,
     * since SearchHandler skips recording when the watcher is null.
     */
    public SearchTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Wire in the transcript watcher.
     */
    public void setTranscriptWatcher(TranscriptWatcher watcher) {
        // Safe to call after specification() has been registered, because handle reads the field
        // per request rather than capturing it when the spec is built.
        this.transcriptWatcher = watcher;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // Any exception while opening the index is reported as "not available" instead of being
        // thrown to the caller.
        try {
            // Same emptiness test SearchHandler makes per call, where an empty bundle list turns
            // into an error result instead of a search.
            return !ctx.openSearchIndex().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // Insertion order is kept so the parameters appear in the schema in the order they are put
        // here, with query first.
        Map<String, Object> properties = new LinkedHashMap<>();
        // The handler rejects a null or blank query with an error; if parsing fails it retries
        // once after auto-escaping unbalanced brackets and reports that rewrite in the response's
        // info field.
        properties.put("query", Map.of("type", "string",
                "description", """
                        Trigram code search query. Supports plain text, regex, and filters.

                        **Syntax:**
                        - Plain text: `UserService`
                        - Regex: `/public\\s+void/`
                        - Language filter: `lang:java`
                        - File path filter: `file:src/main/java`, `file:Controller`

                        Filters can be combined: `UserService lang:java file:controller`

                        **When symbol data is available** (check `build_status` for `symbolCount > 0`):
                        - Annotation usage: `@Autowired`, `@RestController`
                        - Symbol name: `sym:handleRequest`

                        **Examples:**
                        - Find class references: `UserService`
                        - Find in specific files: `TODO lang:java file:src/main`
                        - Find method calls: `/\\.sendMessage\\(/`
                        - Find imports: `/import.*jackson/`"""));
        // Absent means 20 in the handler; the value is read as a Number and narrowed with
        // intValue, so a fractional value is truncated.
        properties.put("maxResults", Map.of("type", "integer",
                "description", "Maximum number of file matches to return (default: 20)"));
        // Worked example: offset 20 and maxResults 20 make the handler collect up to 41 file
        // matches (offset + maxResults + 1), return list entries 20 through 39, and set hasMore
        // only if a 41st entry was found.
        properties.put("offset", Map.of("type", "integer",
                "description", "Skip first N file entries before returning results. Use with maxResults for pagination (e.g., offset=20, maxResults=20 returns results 21-40). Defaults to 0."));
        // The handler's switch treats any value other than files_with_matches and count as
        // content, so an unrecognized mode silently gets full match output.
        properties.put("output_mode", Map.of("type", "string",
                "description", "Output mode: \"content\" shows matching lines with optional context (supports context parameter), \"files_with_matches\" shows only file paths, \"count\" shows match counts per file. Defaults to \"content\"."));
        // Context is used only when greater than zero in content mode; before-context lines
        // already shown as the previous match's after-context are dropped, so overlapping windows
        // are not repeated.
        properties.put("context", Map.of("type", "integer",
                "description", "Number of context lines to show before and after each match. Only applies when output_mode is \"content\". Defaults to 0."));

        // The advertised tool name is trigrep_search and the input schema marks only query as
        // required; every other parameter falls back to a default inside the handler.
        McpSchema.Tool tool = new McpSchema.Tool(
                "trigrep_search",
                null,
                """
                Search the codebase using a pre-built trigram index. Returns results in milliseconds regardless of repository size, where linear `grep` would scan every file in seconds.

                When to use:
                - Any code search — this is the default; `grep` is the fallback.
                - You need quick whole-repo coverage without guessing directory paths.
                - You want a reliable "this pattern does not exist anywhere" answer (an indexed miss is far cheaper than a linear miss).
                - Symbol-aware lookups (`@Annotation`, `sym:name`) when `build_status` reports `symbolCount > 0`.
                - NOT for structural intent like "find every CALLER of method X", "every IMPLEMENTATION of interface Y", or "every FIELD of type Z" — those are `find_methods` / `find_implementations` / `find_types` and they understand the type system. Trigrep is text-only.

                After running this tool, your next move is EXACTLY ONE of three:
                1. If the user's task is to apply a uniform change to the matches (replace, migrate, rename, swap, convert, remove), call `edit_code` to discover a recipe — do NOT hand-edit file by file, and do NOT search again with a variant query first.
                2. If there are no relevant matches (all hits are in comments, tests, fixtures, or non-source files) and no transformation is needed, write a final assistant message declaring the task complete and stop. Do NOT keep re-searching the same intent.
                3. If the intent is structural (callers / implementers / field types), pivot to `find_methods` / `find_implementations` / `find_types`.
                Repeated trigrep_search calls with near-identical queries are a known failure mode — pick one of the three actions above.

                Query syntax (read this before composing a query):
                - `/regex/` — PCRE regex MUST be wrapped in slashes; bare `(a|b)` is illegal because `|` is the OR operator outside `/.../`. Example: `/public\\s+void\\s+\\w+\\(/`.
                - `word` or `"quoted phrase"` — literal substring. Quote anything containing whitespace or punctuation.
                - `field:value` — filter. Recognized fields: `lang:`, `file:`, `repo:`, `branch:`, `case:`, `sym:`, `type:`, `select:`, `count:`, `visibility:`, `static:`, `final:`, `abstract:`, `extends:`, `implements:`, `returns:`, `throws:`, `struct:`. These keywords are RESERVED — they cannot appear as bare words; quote (`"final"`) or wrap in regex (`/final/`) to use as plain text.
                - `a OR b` (or `a | b`) — alternation between expressions.
                - `-term` (or `NOT term`) — negation.
                - `(a OR b) c` — grouping.
                - Combine filters with patterns: `/sendMessage\\(/ lang:java file:src/main`.

                You should:
                1. Prefer this over `grep` for code searches; only fall back when the trigram index is unavailable.
                2. Use `lang:java`, `file:src/main` filters when applicable to narrow the candidate set.
                3. For pagination, set `offset` and `maxResults` together; check `hasMore` in the response before assuming completeness.
                4. Use `output_mode: "files_with_matches"` when you only need file paths, not matched lines — fewer tokens.
                5. **On parse error, READ the error.** It includes the failing position, a hint identifying the likely cause (most often: an unwrapped regex or a bare reserved word like `final`), and a syntax primer. Fix and retry — do not silently abandon the search.
                6. **If the intent is structural (callers / implementers / field types / type references), pivot to the LST tools** (`find_methods`, `find_implementations`, `find_types`, `find_annotations`) instead of crafting more elaborate regexes. They understand types; trigrep doesn't.

                Returns:
                - `searchResults`: array of `{file, lineNumber, line}` (with `output_mode: "content"`), or `[{file}]` (with `"files_with_matches"`), or `[{file, count}]` (with `"count"`).
                - `hasMore`: true when results were truncated; pass `offset` to paginate.
                - On error: the error message includes a query-syntax primer and a corrected-query suggestion when applicable.

                Limitations:
                - Requires the trigram index — call `build_status` first if results look suspicious.
                - Trigram indexing means very-short patterns (less than 3 chars) cannot be narrowed via index and may scan more candidates than expected.
                - Symbol search and annotation lookups need symbol data; without it, those forms silently fall back to text matching.
                - Index can become slightly stale immediately after large file changes; treat very-recent edits with caution and consider `grep` for verification.\
                """,
                new McpSchema.JsonSchema("object", properties, List.of("query"), null, null, null),
                null, null, null
        );

        // Binding this::handle routes every call through the instance, so each request picks up
        // the latest value of the volatile watcher field.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        // The capture name passed here is what gets recorded with search evidence, and it differs
        // from the advertised tool name trigrep_search.
        return SearchHandler.handle(ctx, transcriptWatcher, "mcp__moderne__search", request.arguments());
    }

}
