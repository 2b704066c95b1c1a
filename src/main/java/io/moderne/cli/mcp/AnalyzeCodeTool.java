/*
 * Serves the MCP tool "analyze_code", which searches the recipe marketplace with a free-text query
 * and returns one page of matching recipe names. specification() declares the input schema, with a
 * required query and an optional offset, and binds handle as the call handler. handle splits the
 * query into terms, asks the context's recipe search for up to MAX_RESULTS hits, cuts out a
 * PAGE_SIZE slice at the offset, and returns JSON with paging fields and a next-step hint. Search
 * failures come back as tool error results, not thrown exceptions.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openrewrite.marketplace.RecipeListing;

/**
 * Curated analysis recipe discovery — surfaces marketplace recipes that
 * inspect AST and produce structured DataTable output (callers, references,
 * annotations, etc.) without modifying the codebase.
 */
public class AnalyzeCodeTool implements McpTool {

    /**
     * Upper bound on recipes per response; callers move through results by raising offset in steps
     * of this size.
     */
    private static final int PAGE_SIZE = 25;
    /**
     * Caps the search itself, so totalCount never exceeds 1000 and hits beyond that are
     * unreachable at any offset.
     */
    private static final int MAX_RESULTS = 1000;

    private final McpToolContext ctx;

    public AnalyzeCodeTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // Reads the context passed in, not the stored field; the tool reports itself available
        // only when that context's LST manager says an LST exists.
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // Only "query" is listed as required; "offset" is optional and defaults to 0 in handle.
        McpSchema.Tool tool = new McpSchema.Tool(
                "analyze_code",
                null,
                """
                Discover a curated recipe that analyzes code across the entire repository without modifying it.

                When to use:
                Call this when the user wants to understand the codebase: find usages, locate callers, trace references, audit annotations, or build an impact picture before committing to a change.

                Recipes returned here produce structured DataTable output (queryable via `query_datatable`), not edits. Compared to single-target LST primitives (`grep`, `find_methods`, `find_types`, `find_annotations`), marketplace analysis recipes encode multi-step expert logic — transitively-reachable call sites, framework-aware surveys, cross-module dependency reports — that ad-hoc grepping misses.

                Returns a paginated list of recipe names ranked by Lucene relevance, each annotated with `recipeCount` (total sub-recipes including transitive children). Then:

                  1. analyze_code (this tool) — discover candidates
                  2. learn_recipe — confirm options and the emitted DataTable schema
                  3. run_recipe — execute, then `query_datatable` to inspect results

                You should:
                1. Phrase queries as natural-language analysis goals (e.g. "find usages of types", "callers of a method", "impact of a change").
                2. For a quick single-target lookup ("where is this one type used?"), the direct primitives (`find_types`, `find_methods`, `find_implementations`) are usually faster. Reach for `analyze_code` when you want a curated, multi-step analysis or a structured report.
                3. Pick the top hit, then call `learn_recipe` to confirm options and the DataTable schema before running.

                Limitations:
                - For systematic modification (not analysis), use `edit_code` instead.
                - Searches the marketplace catalog only; recipe behavior details require `learn_recipe`.
                - Lucene relevance is text-based; sparsely-described recipes may rank below well-documented older ones.""",
                new McpSchema.JsonSchema("object",
                        Map.of(
                                "query", Map.of("type", "string",
                                        "description", "Natural-language description of the analysis you want (e.g., \"find usages of types\", \"callers of a method\", \"impact of changing an API\")"),
                                "offset", Map.of("type", "integer",
                                        "description", "Pagination offset into search results (default: 0)")
                        ),
                        List.of("query"),
                        null, null, null),
                null, null, null
        );
        // Registers handle as the synchronous handler for calls to this tool.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        var arguments = request.arguments();
        String query = arguments != null ? (String) arguments.get("query") : null;
        // A null argument map, a missing query or a whitespace-only query all return an error
        // here, before any search runs.
        if (query == null || query.isBlank()) {
            return ctx.error("Provide a natural-language description of the analysis in the 'query' parameter.");
        }

        int offset = 0;
        // Offset is honoured only when it arrives as a Number; anything else leaves it at 0.
        // intValue truncates fractions (2.7 becomes 2), and negatives are clamped to 0.
        if (arguments != null && arguments.get("offset") instanceof Number offsetNum) {
            offset = offsetNum.intValue();
            if (offset < 0) offset = 0;
        }

        try {
            // Trims, then splits on runs of whitespace, so "callers  of a method" yields [callers,
            // of, a, method]; the blank check above guarantees at least one non-empty term.
            List<String> terms = List.of(query.trim().split("\\s+"));
            var searchResult = ctx.getRecipeSearch().search(terms, MAX_RESULTS);
            List<RecipeListing> results = searchResult.recipes();
            int totalCount = results.size();

            // Example: offset 25 with 60 hits gives end 50, a 25-item page of hits 25..49; offset
            // 50 gives end 60 and a 10-item last page.
            int end = Math.min(offset + PAGE_SIZE, totalCount);
            // An offset at or past totalCount yields an empty page; otherwise subList would throw
            // when offset exceeds the list size.
            List<RecipeListing> page = offset < totalCount
                    ? results.subList(offset, end)
                    : List.of();

            List<Map<String, Object>> recipes = new ArrayList<>();
            for (RecipeListing r : page) {
                // LinkedHashMap keeps keys in insertion order; displayName is omitted entirely
                // when null rather than stored as null.
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("name", r.getName());
                if (r.getDisplayName() != null) {
                    entry.put("displayName", r.getDisplayName());
                }
                entry.put("recipeCount", r.getRecipeCount());
                recipes.add(entry);
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("query", query);
            // totalCount is the size of the capped hit list, not the size of this page.
            result.put("totalCount", totalCount);
            result.put("offset", offset);
            result.put("recipes", recipes);

            // hasMore is added only when hits remain after this page, so its absence marks the
            // last page.
            if (end < totalCount) {
                result.put("hasMore", true);
            }

            // The choice depends only on whether this page is empty, so an offset past the end
            // also gets the "no recipes matched" hint even when totalCount is positive.
            if (recipes.isEmpty()) {
                result.put("hint", "No recipes matched. Try broader or different search terms.");
            } else {
                result.put("hint",
                        "Call learn_recipe with a recipe name to see full description, options, "
                        + "and DataTable schema; then run_recipe and query_datatable to inspect results.");
            }

            return ctx.toJson(result);
        } catch (Exception e) {
            // Any exception from the search or paging is reported as a tool error that carries the
            // exception message.
            return ctx.error("Failed to search recipes: " + e.getMessage());
        }
    }
}
