/*
 * Exposes structural code search as an MCP tool. isAvailable reports the tool usable only when the
 * context it is given opens a non-empty search index. specification builds the tool's JSON input
 * schema and description text, and registers handle as the call handler. handle passes the raw
 * request arguments, the shared context and the current transcript watcher to SearchHandler under
 * a fixed identifier. The watcher is supplied after construction through setTranscriptWatcher and
 * stays null until that call is made.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Comby-backed structural search over the trigram index. Available only when
 * a non-empty search index can be opened.
 *
 * <p>Requests are delegated to {@link SearchHandler}.
 */
public class StructuralSearchTool implements McpTool {

    /**
     * Read only by handle; isAvailable checks the context passed to it as a parameter, not this
     * field.
     */
    private final McpToolContext ctx;
    /**
     * Volatile so that a watcher set on one thread is seen by whichever thread runs handle; it is
     * package-private and null until setTranscriptWatcher runs.
     */
    volatile TranscriptWatcher transcriptWatcher;

    public StructuralSearchTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Can be called after specification has been built, because handle reads the field on every
     * call rather than capturing it when registering.
     */
    public void setTranscriptWatcher(TranscriptWatcher watcher) {
        this.transcriptWatcher = watcher;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // Any exception from opening the index is treated as "not available", so a missing or
        // unreadable index hides the tool rather than propagating an error.
        try {
            return !ctx.openSearchIndex().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // A LinkedHashMap keeps the properties in the order they are put, so query comes first,
        // followed by maxResults, offset, output_mode and context.
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("query", Map.of(
                "type", "string",
                "description", "A Comby structural search pattern. Uses `:[hole]` syntax to match code structures across line boundaries, respecting balanced delimiters (parentheses, braces, brackets, strings).\n\n" +
                               "**Hole variants:**\n" +
                               "- `:[name]` — wildcard, matches anything (including across lines)\n" +
                               "- `:[name:e]` — single expression or token\n" +
                               "- `:[[name]]` — match within balanced delimiters\n" +
                               "- `:[name\\n]` — match including newlines (explicit)\n" +
                               "- `:[~regex]` — match a regex pattern inside a structural context\n\n" +
                               "**Filters:**\n" +
                               "- `lang:java`, `lang:python`, `lang:go`, etc.\n" +
                               "- `file:src/main/java`, `file:Controller`\n\n" +
                               "**Examples — finding code smells and patterns:**\n" +
                               "- Redundant variable before return: `:[type] :[var] = :[expr]; return :[var]; lang:java`\n" +
                               "- Index-based loop that could be enhanced for-each: `for (int :[i] = 0; :[i] < :[list].size(); :[i]++) { :[body] } lang:java`\n" +
                               "- Null-check that could use Optional: `if (:[obj] != null) { return :[obj].:[method](); } lang:java`\n" +
                               "- Overly broad exception handling: `catch (Exception :[e]) { :[e].printStackTrace(); } lang:java`\n" +
                               "- Constructor calls: `new :[type](:[args])`\n" +
                               "- Try-with-resources candidates: `:[type] :[v] = new :[impl](:[args]); try { :[body] } finally { :[v].close(); }`\n" +
                               "- Synchronized methods (review locking): `public synchronized :[type] :[name](:[args]) { :[body] } lang:java`\n" +
                               "- Empty catch blocks: `catch (:[type] :[e]) { }`"
        ));
        // The defaults named in this and the following descriptions are only text; the schema
        // itself sets no default value and marks none of these properties as required.
        properties.put("maxResults", Map.of(
                "type", "integer",
                "description", "Maximum number of file matches to return (default: 20)"
        ));
        properties.put("offset", Map.of(
                "type", "integer",
                "description", "Skip first N file entries before returning results. " +
                               "Use with maxResults for pagination (e.g., offset=20, maxResults=20 returns results 21-40). " +
                               "Defaults to 0."
        ));
        // Nothing in this schema restricts the value to the three named modes; it is declared as a
        // plain string.
        properties.put("output_mode", Map.of(
                "type", "string",
                "description", "Output mode: \"content\" shows matching lines with optional context " +
                               "(supports context parameter), \"files_with_matches\" shows only file paths, " +
                               "\"count\" shows match counts per file. Defaults to \"content\"."
        ));
        // Context lines are meaningful only for the "content" mode, as the description states; the
        // schema does not tie the two properties together.
        properties.put("context", Map.of(
                "type", "integer",
                "description", "Number of context lines to show before and after each match. " +
                               "Only applies when output_mode is \"content\". Defaults to 0."
        ));

        // The name clients call, trigrep_structural_search, differs from the identifier that
        // handle passes to SearchHandler. Only query is listed as required. The trailing null
        // arguments leave the schema's and the tool's remaining optional fields unset.
        McpSchema.Tool tool = new McpSchema.Tool("trigrep_structural_search", null,
                "Search the codebase using Comby structural matching over a trigram index. " +
                "Patterns use `:[hole]` placeholders that match code structures while respecting balanced delimiters (parens, braces, brackets, strings).\n\n" +
                "When to use:\n" +
                "- You need to match a pattern that spans multiple tokens or lines where regex would be too fragile.\n" +
                "- You are looking for code smells, anti-patterns, or refactoring candidates that have a structural shape (e.g. redundant variable before return, broad exception handling, empty catch blocks).\n" +
                "- You want to count occurrences of a structural pattern before deciding whether to write a Refaster template (`pattern_replace`) for it.\n\n" +
                "You should:\n" +
                "1. For simple text lookups, regex patterns, symbol search, or annotation lookups, use `trigrep_search` instead — this tool is for structure, not text.\n" +
                "2. Add a `lang:` filter when the pattern is language-specific; structural matching is language-aware.\n" +
                "3. Pre-flight on a small `file:` filter or `maxResults` budget; structural patterns can match more than you expect.\n\n" +
                "For example, `:[type] :[v] = :[expr]; return :[v];` finds redundant variables before return statements — something regex cannot reliably match because it would need to handle arbitrary expressions in `:[expr]`.\n\n" +
                "Supports pagination: use `offset` and `maxResults` to page through results. " +
                "The response includes `hasMore: true` when additional results are available.\n\n" +
                "Limitations:\n" +
                "- Requires the trigram index — call `build_status` first if results look suspicious.\n" +
                "- Comby is language-aware but not semantic; matches respect delimiter balance and language tokens but do NOT understand types or scope. Use `find_methods` / `find_types` for type-aware searches.\n" +
                "- Patterns with very-broad holes (`:[name]`) and no anchoring text can match too much; combine with concrete tokens for tractable results.\n" +
                "- Performance scales with corpus size after the trigram-narrowed candidate set; very loose patterns over very large repos can still be slow.",
                new McpSchema.JsonSchema("object", properties, List.of("query"), null, null, null),
                null, null, null);

        // The handler is a method reference to this instance, so every call uses this tool's ctx
        // and whatever watcher is current at call time.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        // handle does no validation or defaulting of its own: the arguments map goes through
        // unchanged, and the exchange is not used.
        return SearchHandler.handle(ctx, transcriptWatcher,
                "mcp__moderne__structural_search", request.arguments());
    }
}
