/*
 * Publishes the `run_recipe` tool to the MCP server and, on each call, checks and unpacks the JSON
 * arguments before handing the run to a new `RecipeRunner`. `specification()` registers `handle`
 * as the call handler. `isAvailable` offers the tool only while the context it is given reports an
 * LST. Bad or missing optional arguments fall back to defaults; only a missing recipe name is
 * reported back to the agent.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

/**
 * MCP tool that runs a recipe by its fully qualified name, with options, over the repository's
 * LST: changes are applied to the working tree, search results and data tables are reported.
 */
public class RunRecipeTool implements McpTool {

    /**
     * Context used by `handle` to build error results and the runner; `isAvailable` checks the
     * context it is passed instead.
     */
    private final McpToolContext ctx;

    public RunRecipeTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // In the input schema only `recipe` is required, so a client may omit `options` and
        // `files`.
        McpSchema.Tool tool = new McpSchema.Tool(
                "run_recipe",
                null,
                "Run an OpenRewrite recipe across the repository. Changes are written to the working tree.\n\n"
                + "You should:\n"
                + "1. Find the recipe with `edit_code` or `analyze_code`, and its options with `learn_recipe`.\n"
                + "2. Pass the recipe's fully qualified name and its required options.\n\n"
                + "Returns:\n"
                + "- `changeCount`: number of files changed; `changedFiles` lists them.\n"
                + "- `searchResults`, `matchCount`: files a search recipe marked.\n"
                + "- `runId` and `dataTables`: pass the runId to `query_datatable` to read the data tables.",
                new McpSchema.JsonSchema(
                        "object",
                        Map.of("recipe", Map.of("type", "string",
                                        "description", "Fully qualified recipe name, e.g. \"org.openrewrite.java.search.FindTypes\""),
                                "options", Map.of("type", "object",
                                        "description", "Recipe options by name"),
                                "files", Map.of("type", "array", "items", Map.of("type", "string"),
                                        "description", "Optional source paths (relative to the repository root) to limit the run to")),
                        List.of("recipe"), null, null, null),
                null, null, null
        );
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    @SuppressWarnings("unchecked")
    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        Map<String, Object> arguments = request.arguments();
        Object recipe = arguments.get("recipe");
        // A missing, non-string or blank name comes back as an error result rather than an
        // exception; for example `42` and `"  "` are both rejected.
        if (!(recipe instanceof String) || ((String) recipe).isBlank()) {
            return ctx.error("The 'recipe' parameter is required: the fully qualified name of the recipe to run.");
        }
        // Anything other than a JSON object becomes an empty map; the cast is unchecked, so option
        // values reach the runner with whatever types the client sent.
        Map<String, Object> options = arguments.get("options") instanceof Map ?
                (Map<String, Object>) arguments.get("options") : Map.of();
        // The argument is passed as null when it is absent or not an array; element types are not
        // checked.
        List<String> files = arguments.get("files") instanceof List ? (List<String>) arguments.get("files") : null;
        // A fresh runner per call, bound to this call's exchange.
        return new RecipeRunner(ctx, exchange).run((String) recipe, options, files, request);
    }
}
