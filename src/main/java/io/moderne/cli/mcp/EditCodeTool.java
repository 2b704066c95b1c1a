/*
 * Searches the recipe catalog with a natural-language query and returns one page of ranked
 * listings as JSON. handle rejects a blank query, clamps the offset, fetches up to MAX_RESULTS
 * matches, and slices out a page in memory. On a first-page request it also counts how often the
 * normalized query has been seen. buildBody turns the page into an ordered response map and adds
 * escalating guidance from buildRepeatGuidance once a query repeats. The static counter is the
 * only state shared across calls; ConcurrentHashMap.merge keeps each increment atomic when calls
 * overlap.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.openrewrite.marketplace.RecipeListing;

public class EditCodeTool implements McpTool {

    /**
     * Listings per page. The page end is offset + PAGE_SIZE, capped at the number of matches
     * fetched.
     */
    private static final int PAGE_SIZE = 25;
    /** Upper bound on the total result set fetched from the marketplace. Pagination slices from this. */
    private static final int MAX_RESULTS = 1000;

    /**
     * In-process counter of how many times each normalized edit_code query has
     * been seen. Used to trigger escalating coaching guidance when the same
     * query is repeated.
     *
     * <p>Normalization: lowercase, strip quote characters, collapse whitespace.
     *
     * <p>Scope: per-JVM. Counter resets on server restart.
     */
    private static final ConcurrentHashMap<String, Integer> QUERY_REPEAT_COUNT = new ConcurrentHashMap<>();

    /**
     * Maps differently quoted or spaced forms of a query to one counter key. For example, "Migrate
     * \"JUnit\"  tests" becomes "migrate junit tests", and null becomes "".
     */
    static String normalizeQuery(String q) {
        if (q == null) return "";
        return q.toLowerCase()
                .replaceAll("[\"'`]", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Holds the recipe search, JSON serialization and error-result helpers that handle relies on.
     */
    private final McpToolContext ctx;

    public EditCodeTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // Always available — recipe search doesn't need a program context
        return true;
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        McpSchema.Tool tool = new McpSchema.Tool("edit_code", null,
                "Start here for any \"do X across the codebase\" task. Discovers a curated recipe " +
                "that finds AND transforms every occurrence atomically — you do NOT need to pre-search " +
                "for matches or verify they exist; the recipe does both in one step." +
                "\n\nWhen to use:" +
                "\nCall this as your FIRST tool — before read, grep, find, bash, edit, or trigrep_search — " +
                "whenever the user's task involves applying the same change to many files. " +
                "Triggers: \"replace every X\", \"replace all X\", \"migrate\", \"upgrade\", \"rename X across\", " +
                "\"swap X for Y\", \"convert X to Y\", \"remove all X\", \"add X to every Y\", or any " +
                "wording that implies a uniform transformation across files. Even when you suspect there " +
                "might be zero matches, call this first — the recipe will simply produce an empty " +
                "`filesChanged` and you can stop immediately, having proven there was nothing to change " +
                "without iterating through search tools." +
                "\n\nA single recipe run handles the whole repository atomically — it won't abandon " +
                "the long tail or miss the edge cases (build files, javadoc references, generic signatures, " +
                "transitive callers) that file-by-file editing routinely drops. Hand-rolled bash + edit " +
                "cycles on a repetitive change are the failure mode this tool exists to prevent." +
                "\n\nReturns a paginated list of recipe names ranked by Lucene relevance against " +
                "your query, each annotated with `recipeCount` (total sub-recipes including transitive " +
                "children). Then:" +
                "\n\n  1. edit_code (this tool) — discover candidates" +
                "\n  2. learn_recipe — confirm the top hit's options" +
                "\n  3. run_recipe — apply across the repository" +
                "\n\nYou should:" +
                "\n1. Phrase queries as natural-language outcomes (e.g. \"migrate persistence namespace\", " +
                "\"upgrade test framework\", \"rename method across codebase\"). Avoid implementation jargon." +
                "\n2. Pick the top hit, then call `learn_recipe` to confirm options before running." +
                "\n3. For composite recipes, prefer higher `recipeCount` when they match the goal — " +
                "those bundle dependent steps in a single run." +
                "\n\nLimitations:" +
                "\n- For non-modifying analysis (find usages, callers, impact), use `analyze_code` instead." +
                "\n- Searches the marketplace catalog only; recipe behavior details (options, DataTable schemas) " +
                "require `learn_recipe`." +
                "\n- Lucene relevance is text-based; sparsely-described recipes may rank below well-documented older ones.",
                new McpSchema.JsonSchema("object",
                        Map.of("query", Map.of("type", "string",
                                "description", "Natural-language description of the codebase change you want applied "
                                        + "(e.g., \"migrate persistence namespace\", \"upgrade test framework\", \"rename method across codebase\")"),
                                "offset", Map.of("type", "integer",
                                        "description", "Pagination offset into search results (default: 0)")),
                        List.of("query"),
                        null, null, null),
                null, null, null);

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        Map<String, Object> arguments = request.arguments();
        // When arguments is null the query is null, and the blank check returns an error first. So
        // the offset lookup below only runs on a non-null map.
        String query = arguments != null ? (String) arguments.get("query") : null;
        
        if (query == null || query.isBlank()) {
            return ctx.error("Provide a natural-language description of the change in the 'query' parameter.");
        }
        
        // Pagination offset
        Object offsetObj = arguments.get("offset");
        // Any JSON number is accepted and truncated, so 30.9 becomes 30. Strings or a missing
        // value give 0, and a negative value is clamped to 0.
        int offset = offsetObj instanceof Number ? ((Number) offsetObj).intValue() : 0;
        if (offset < 0) offset = 0;

        try {
            // Splits on runs of whitespace after trimming, so "  rename   method " yields the
            // terms [rename, method]. A blank query never reaches here, so there is at least one
            // term.
            List<String> queryTerms = List.of(query.trim().split("\\s+"));
            // Fetches the whole ranked set once, capped at MAX_RESULTS. Every page of the same
            // query is cut from a fresh search of this size.
            var allMatches = ctx.getRecipeSearch().search(queryTerms, MAX_RESULTS);

            // Slice the full relevance-ranked result set down to the requested page.
            // Paging is just an in-memory sublist — no re-ranking.
            List<RecipeListing> results = allMatches.recipes();
            int totalCount = results.size();
            // With 60 matches, offset 25 gives pageEnd 50, and offset 50 gives pageEnd 60 with ten
            // listings.
            int pageEnd = Math.min(offset + PAGE_SIZE, totalCount);
            // An offset at or past the total, such as 70 of 60, yields an empty page instead of an
            // out-of-range subList.
            List<RecipeListing> pageResults = (offset < totalCount)
                    ? results.subList(offset, pageEnd)
                    : List.<RecipeListing>of();

            // Repeat-count guidance: escalate coaching when the same normalized
            // query is re-issued. Counter only meaningful for the first page —
            // pagination within a single query shouldn't increment the count.
            int count = offset == 0
                    ? QUERY_REPEAT_COUNT.merge(normalizeQuery(query), 1, Integer::sum)
                    : 1;

            // count is the running total after this request for the normalized query; for example,
            // it is 2 on the second first-page request. Later pages pass 1, so they never trigger
            // repeat guidance.
            Map<String, Object> body = buildBody(query, pageResults, totalCount, offset, pageEnd, count);
            // The body map's insertion order carries through to the JSON the client sees.
            return ctx.toJson(body);
        } catch (Exception e) {
            // Any exception from the search or from building the body becomes an error result
            // carrying only the exception message.
            return ctx.error("Failed to search recipes: " + e.getMessage());
        }
    }

    /**
     * Static and free of context, so the response shape depends only on its arguments. The key
     * order is query, nextStep, totalCount, offset, recipes, hasMore, hint, then nextStepGuidance,
     * and optional keys are simply left out.
     */
    static Map<String, Object> buildBody(String query, List<RecipeListing> results,
                                         int totalCount, int offset, int pageEnd, int count) {
        List<Map<String, Object>> recipeList = new ArrayList<>();
        // Each listing keeps its ranked position. displayName and description are omitted when
        // null, but name and recipeCount are always written.
        for (RecipeListing recipe : results) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", recipe.getName());
            if (recipe.getDisplayName() != null) {
                entry.put("displayName", recipe.getDisplayName());
            }
            if (recipe.getDescription() != null) {
                entry.put("description", recipe.getDescription());
            }
            // Expose the size of the recipe subtree so agents can prefer broader
            // recipes that bundle the dependent steps of composite refactorings.
            entry.put("recipeCount", recipe.getRecipeCount());
            recipeList.add(entry);
        }

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("query", query);
        // nextStep is derived from this page's listings and the full match count. It is added only
        // when the helper returns a value.
        ResponseHelpers.putIfPresent(body, "nextStep", NextStepBuilder.forEditCode(results, totalCount));
        body.put("totalCount", totalCount);
        body.put("offset", offset);
        ResponseHelpers.putIfNonEmpty(body, "recipes", recipeList);
        // hasMore is present only when true; offset 0 with 60 matches sets it, offset 50 does not.
        if (pageEnd < totalCount) {
            body.put("hasMore", true);
        }
        // The hint appears for any empty page, including an offset past the end of a non-empty
        // result set.
        if (recipeList.isEmpty()) {
            body.put("hint", "No recipes matched. Try broader or different search terms.");
        }
        // hadResults reflects this page. Since repeats are counted only on offset 0, for a
        // repeated query it describes the first page.
        String guidance = buildRepeatGuidance(count, !recipeList.isEmpty());
        if (guidance != null) {
            body.put("nextStepGuidance", guidance);
        }
        return body;
    }

    /**
     * Build the escalating guidance string injected when the same normalized
     * edit_code query is re-issued. The first call returns null; the second
     * call returns a softer reminder; the third and later calls return the
     * strong "STOP DISCOVERING" message.
     */
    static @Nullable String buildRepeatGuidance(int count, boolean hadResults) {
        // Returns null for a first sighting and for the count of 1 passed on later pages, so no
        // nextStepGuidance key is added.
        if (count < 2) return null;
        StringBuilder sb = new StringBuilder();
        // Counts of 3 and up get the strong opening with the count embedded; exactly 2 gets the
        // milder reminder.
        if (count >= 3) {
            sb.append("STOP DISCOVERING. You have now run a near-identical edit_code query ")
                    .append(count).append(" times — this is the recipe-shotgun failure mode that the ")
                    .append("corpus-20260607 paper documents as the single largest source of wasted ")
                    .append("token budget on moderne-arm cells. ");
        } else {
            sb.append("You have already run a near-identical edit_code query in this session. ");
        }
        // The rest of the message is chosen by hadResults. With recipes it pushes toward
        // learn_recipe on the listed entries; without recipes it offers one last rephrase, a text
        // search, or native tools.
        if (hadResults) {
            sb.append("The recipes[] above are the same ranked set you saw before. ")
                    .append("Your next tool call MUST be `learn_recipe` on the most relevant entry from the list — ")
                    .append("pick by matching `displayName` and `description` against your task, NOT by re-running edit_code with a rephrased query. ");
            sb.append("If the top hit doesn't fit, try `learn_recipe` on the 2nd or 3rd entry; the marketplace ")
                    .append("ranking is intentionally fuzzy and the right answer is frequently not position 1. ");
            sb.append("DO NOT re-issue edit_code with a synonym (\"migrate\" → \"upgrade\", \"replace\" → \"swap\"); ")
                    .append("the index returns the same recipes either way. ");
            sb.append("DO NOT switch to `trigrep_search` / `bash` / `grep` to widen the search for more recipes — ")
                    .append("they don't index the marketplace.");
        } else {
            sb.append("This query has consistently returned no recipes. ")
                    .append("Your next tool call MUST be ONE of: ")
                    .append("(a) one final edit_code call with a MEANINGFULLY different query — drop jargon, ")
                    .append("use the high-level outcome (e.g. \"upgrade test framework\" instead of \"JUnit Jupiter migration\"); ")
                    .append("(b) `trigrep_search` if the task is to FIND something rather than transform it; ")
                    .append("(c) declare the task non-recipe-shaped and proceed with native tools (Read, Bash, Edit). ")
                    .append("Some tasks — TODO/FIXME hotspot lists, overlong files, raw text audits — have no ")
                    .append("recipe surface and the right answer is plain text search.");
        }
        // For example, count 3 with no results yields the strong opening followed by the
        // three-option no-recipes advice.
        return sb.toString();
    }
}
