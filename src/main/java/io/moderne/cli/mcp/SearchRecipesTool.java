/*
 * Offers a recipe search to MCP clients as the search_recipes tool. specification() declares a
 * required query and an optional offset, and routes calls to handle. handle splits the query into
 * terms and asks the context's recipe search for up to MAX_RESULTS matches. It then slices one
 * PAGE_SIZE page at the offset and returns JSON with the total, the page, a paging flag and a
 * hint. Bad input and search failures come back as error results, not exceptions.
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
 * Searches available recipes using the loaded RecipeSearch implementation.
 */
public class SearchRecipesTool implements McpTool {

    private static final int PAGE_SIZE = 25;
    /**
     * Passed as the limit to the search, so totalCount reflects at most what the search returns
     * under this cap, not every recipe that could match.
     */
    private static final int MAX_RESULTS = 1000;

    private final McpToolContext ctx;

    public SearchRecipesTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // Uses the context passed in, not the field, to decide whether the tool is offered.
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        McpSchema.Tool tool = new McpSchema.Tool(
                "search_recipes", null,
                "Searches available OpenRewrite recipes by natural-language query. " +
                "Recipes perform automated code analysis, refactoring, migration, and formatting. " +
                "Returns a paginated list of matching recipe names ranked by relevance. " +
                "Each result includes recipeCount — the total number of sub-recipes (direct + transitive). " +
                "Higher recipeCount generally means a more comprehensive composite migration recipe. " +
                "Use learn_recipe with a recipe name from the results to see its full description and configurable options before running it.",
                new McpSchema.JsonSchema("object",
                        Map.of(
                                "query", Map.of("type", "string",
                                        "description",
                                        "Natural-language search terms (e.g., \"spring boot 3 migration\", \"find unused imports\", \"security vulnerabilities\")"),
                                "offset", Map.of("type", "integer",
                                        "description", "Pagination offset into search results (default: 0)")
                        ),
                        List.of("query"), null, null, null
                ),
                null, null, null
        );

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        Map<String, Object> arguments = request.arguments();
        // A null arguments map yields a null query and returns early, so the later
        // arguments.get("offset") always runs on a non-null map.
        String query = arguments != null ? (String) arguments.get("query") : null;
        if (query == null || query.isBlank()) {
            return ctx.error("Provide search terms in the 'query' parameter.");
        }

        Object offsetValue = arguments.get("offset");
        // Anything that is not a Number, such as the string "10", falls back to 0. Fractional
        // values are truncated, so 2.7 becomes 2.
        int offset = offsetValue instanceof Number n ? n.intValue() : 0;
        if (offset < 0) {
            offset = 0;
        }

        try {
            // Trimming first keeps a leading space from producing an empty first term. For
            // example, "  spring  boot " becomes [spring, boot].
            List<String> terms = List.of(query.trim().split("\\s+"));
            List<RecipeListing> allResults = ctx.getRecipeSearch()
                    .search(terms, MAX_RESULTS)
                    .recipes();

            int totalCount = allResults.size();
            // With 60 results and offset 50, end is 60, so the page holds 10 recipes and no
            // hasMore is set.
            int end = Math.min(offset + PAGE_SIZE, totalCount);
            // An offset at or past the total would make subList throw, because end would be below
            // offset. With 60 results and offset 80, the page is empty and the no-match hint is
            // used.
            List<RecipeListing> page = offset < totalCount
                    ? allResults.subList(offset, end)
                    : List.of();

            List<Map<String, Object>> recipeMaps = new ArrayList<>();
            for (RecipeListing recipe : page) {
                Map<String, Object> recipeMap = new LinkedHashMap<>();
                recipeMap.put("name", recipe.getName());
                // displayName is left out of the entry when absent, rather than sent as null.
                if (recipe.getDisplayName() != null) {
                    recipeMap.put("displayName", recipe.getDisplayName());
                }
                recipeMap.put("recipeCount", recipe.getRecipeCount());
                recipeMaps.add(recipeMap);
            }

            // Insertion order is kept so the JSON lists query, totalCount, offset and recipes in
            // that order.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("query", query);
            result.put("totalCount", totalCount);
            result.put("offset", offset);
            result.put("recipes", recipeMaps);
            // hasMore appears only when true; clients must treat its absence as false.
            if (end < totalCount) {
                result.put("hasMore", true);
            }
            if (recipeMaps.isEmpty()) {
                result.put("hint", "No recipes matched. Try broader or different search terms.");
            } else {
                result.put("hint", "Call learn_recipe with a recipe name to see full description and options.");
            }

            return ctx.toJson(result);
        } catch (Exception e) {
            // Failures from the search, or from building the JSON, surface as an error result
            // carrying the exception message.
            return ctx.error("Failed to search recipes: " + e.getMessage());
        }
    }

}
