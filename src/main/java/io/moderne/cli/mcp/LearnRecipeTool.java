/*
 * Exposes an MCP tool named "learn_recipe" that looks up one recipe by exact name and returns its
 * metadata as JSON. specification() binds handle as the call handler. handle checks the "recipe"
 * argument, asks the context's marketplace for the listing, then either serializes buildBody's map
 * or falls back to recipeNotFound, which searches for similar names to suggest. buildBody
 * assembles an ordered map, using buildRequiredOptionsSummary, buildOptions and buildDataTables to
 * turn descriptor lists into plain strings and maps while skipping null entries. The tool is
 * offered only when the context's LST manager reports an LST.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.openrewrite.config.ColumnDescriptor;
import org.openrewrite.config.DataTableDescriptor;
import org.openrewrite.config.OptionDescriptor;
import org.openrewrite.marketplace.RecipeListing;

/**
 * MCP tool that returns detailed specification for a specific OpenRewrite recipe.
 */
public class LearnRecipeTool implements McpTool {

    /**
     * Context used by handle and the instance recipeNotFound; isAvailable reads the context passed
     * to it instead.
     */
    private final McpToolContext ctx;

    public LearnRecipeTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // Tool definition with the agent-facing description and an input schema that declares one
        // string property, "recipe", and lists it as required; the remaining constructor arguments
        // are left null.
        McpSchema.Tool tool = new McpSchema.Tool(
                "learn_recipe",
                null,
                """
                        Retrieve the full specification for a specific OpenRewrite recipe: description, configurable options (with types and defaults), and DataTable schemas (the structured tabular outputs the recipe produces).

                        When to use:
                        - You discovered a recipe name via `edit_code` or `analyze_code` and need to know its options before calling `run_recipe`.
                        - The user asks "what does recipe X do?" or "what options does X take?"
                        - You need DataTable column names and types so you can pre-write the `query_datatable` SQL.

                        You should:
                        1. Use this BEFORE calling `run_recipe` so you pass correct option types and avoid runtime failures.
                        2. Pass the exact fully-qualified recipe name from `edit_code` / `analyze_code` results — do NOT guess, abbreviate, or infer names.
                        3. Read the description carefully; composite recipes (those with sub-recipes) may modify many things at once and require more verification post-run.

                        Limitations:
                        - Reports only what the recipe declares in metadata. Behavior depends on the recipe's implementation, which can have nuance not captured in `description`.
                        - DataTable schemas are static; the actual rows produced depend on the input code and recipe logic.
                        - Some recipes have undocumented preconditions (LST availability, build-tool requirements). If `run_recipe` fails, re-check this tool's `description` field.""",
                new McpSchema.JsonSchema(
                        "object",
                        Map.of(
                                "recipe",
                                Map.of(
                                        "type", "string",
                                        "description", "Exact fully-qualified recipe name (from edit_code / analyze_code results or prior knowledge)")
                        ),
                        List.of("recipe"),
                        null, null, null
                ),
                null, null, null
        );

        // Every call is routed through handle, so argument checks and error mapping apply to each
        // request.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    /**
     * Static and taking the context explicitly; the private overload below passes the stored
     * field. The result is always an error result, with or without suggestions.
     */
    static McpSchema.CallToolResult recipeNotFound(String recipeName, McpToolContext ctx) {
        // Extract keywords from the recipe name for search suggestions
        String[] parts = recipeName.split("\\.");
        // Keeps the segment after the last dot, e.g. "org.openrewrite.java.UseListOf" gives
        // "UseListOf"; a name with no dot is used whole.
        String lastPart = parts[parts.length - 1];
        // Underscores become spaces and a lowercase letter followed by an uppercase one is split,
        // so "UseListOf" becomes "Use List Of"; runs of capitals such as "URLParser" are not
        // split.
        String searchText = lastPart.replaceAll("_", " ").replaceAll("([a-z])([A-Z])", "$1 $2");
        try {
            // The words become separate search terms, e.g. ["Use", "List", "Of"], and at most 5
            // listings are requested.
            List<RecipeListing> suggestions = ctx.getRecipeSearch().search(
                    List.of(searchText.split("\\s+")), 5).recipes();
            // An empty result falls through to the generic message below.
            if (!suggestions.isEmpty()) {
                // Each suggestion is rendered as "name — displayName", and the joiner's newline
                // plus two spaces indents every entry to match the first.
                String suggestionList = suggestions.stream()
                        .map(r -> r.getName() + " — " + r.getDisplayName())
                        .collect(Collectors.joining("\n  "));
                return ctx.error("Recipe '" + recipeName + "' not found. Did you mean one of these?\n  " +
                        suggestionList + "\n" +
                        "Use edit_code (for modifications) or analyze_code (for non-modifying analysis) to find available recipes. Do not guess recipe names.");
            }
        } catch (Exception ignored) {
            // If search fails, just return the generic error
        }
        // Reached when the search finds nothing or throws.
        return ctx.error("Recipe '" + recipeName + "' not found. Use edit_code (for modifications) or analyze_code (for non-modifying analysis) to find available recipes. Do not guess recipe names.");
    }

    private McpSchema.CallToolResult recipeNotFound(String recipeName) {
        return recipeNotFound(recipeName, ctx);
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange,
                                             McpSchema.CallToolRequest request) {
        // A request with no arguments map is treated the same as a missing "recipe" key.
        Map<String, Object> arguments = request.arguments();
        String recipeName = arguments != null ? (String) arguments.get("recipe") : null;

        // Missing, empty or whitespace-only names return guidance on finding names without
        // querying the marketplace.
        if (recipeName == null || recipeName.isBlank()) {
            String msg = "The 'recipe' parameter is empty. learn_recipe expects an exact " +
                    "fully-qualified recipe name (e.g. 'org.openrewrite.java.migrate.lang.UseListOf').\n" +
                    "To discover recipe FQNs by intent, call:\n" +
                    "  - edit_code(query=\"<describe the modification>\") — for code changes\n" +
                    "  - analyze_code(query=\"<describe the analysis>\") — for searches/audits\n" +
                    "Both return a 'recipes' array; pick one and pass its 'name' field as the " +
                    "'recipe' parameter here.";
            return ctx.error(msg);
        }

        try {
            // A null listing means the exact name did not match, which triggers the suggestion
            // search.
            RecipeListing recipe = ctx.getMarketplace().findRecipe(recipeName);

            if (recipe == null) {
                return recipeNotFound(recipeName);
            }

            return ctx.toJson(buildBody(recipe));
        } catch (Exception e) {
            return ctx.error("Failed to get recipe details: " + e.getMessage());
        }
    }

    /**
     * Builds the response body for a found recipe.
     */
    static Map<String, Object> buildBody(RecipeListing recipe) {
        // Insertion order fixes the JSON key order: name, displayName, nextStep,
        // requiredOptionsSummary, description, options, dataTables. Keys whose values are null are
        // left out.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", recipe.getName());
        if (recipe.getDisplayName() != null) {
            body.put("displayName", recipe.getDisplayName());
        }
        ResponseHelpers.putIfPresent(body, "nextStep", NextStepBuilder.forLearnRecipe(recipe));
        // Null when no option is both required and lacking a value, in which case the key is
        // omitted.
        String requiredOptionsSummary = buildRequiredOptionsSummary(recipe.getOptions());
        if (requiredOptionsSummary != null) {
            body.put("requiredOptionsSummary", requiredOptionsSummary);
        }
        if (recipe.getDescription() != null) {
            body.put("description", recipe.getDescription());
        }
        // The builders return an empty list for null or empty input, which putIfNonEmpty's name
        // indicates is then left out of the body.
        ResponseHelpers.putIfNonEmpty(body, "options", buildOptions(recipe.getOptions()));
        ResponseHelpers.putIfNonEmpty(body, "dataTables", buildDataTables(recipe.getDataTables()));
        return body;
    }

    /**
     * Maps each non-null option to an ordered map. "name" and "required" are always written; type,
     * description, example, valid and default appear only when present.
     */
    private static List<Map<String, Object>> buildOptions(@Nullable List<OptionDescriptor> opts) {
        if (opts == null || opts.isEmpty()) {
            return List.of();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (OptionDescriptor option : opts) {
            if (option == null) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", option.getName());
            if (option.getType() != null) {
                m.put("type", option.getType());
            }
            if (option.getDescription() != null) {
                m.put("description", option.getDescription());
            }
            m.put("required", option.isRequired());
            if (option.getExample() != null) {
                m.put("example", option.getExample());
            }
            // An empty list of valid values is dropped just like a null one.
            if (option.getValid() != null && !option.getValid().isEmpty()) {
                m.put("valid", option.getValid());
            }
            // The option's current value is reported under the key "default".
            if (option.getValue() != null) {
                m.put("default", option.getValue());
            }
            list.add(m);
        }
        return list;
    }

    /**
     * Maps each non-null data table descriptor to its name, optional display name and description,
     * and its column schema.
     */
    private static List<Map<String, Object>> buildDataTables(@Nullable List<DataTableDescriptor> dts) {
        if (dts == null || dts.isEmpty()) {
            return List.of();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (DataTableDescriptor dt : dts) {
            if (dt == null) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", dt.getName());
            if (dt.getDisplayName() != null) {
                m.put("displayName", dt.getDisplayName());
            }
            if (dt.getDescription() != null) {
                m.put("description", dt.getDescription());
            }
            // The "columns" key is written only when the table declares at least one column; each
            // column gets its name plus type and description when present.
            if (dt.getColumns() != null && !dt.getColumns().isEmpty()) {
                List<Map<String, Object>> cols = new ArrayList<>();
                for (ColumnDescriptor col : dt.getColumns()) {
                    Map<String, Object> c = new LinkedHashMap<>();
                    c.put("name", col.getName());
                    if (col.getType() != null) {
                        c.put("type", col.getType());
                    }
                    if (col.getDescription() != null) {
                        c.put("description", col.getDescription());
                    }
                    cols.add(c);
                }
                m.put("columns", cols);
            }
            list.add(m);
        }
        return list;
    }

    /**
     * Construct an explicit, agent-actionable summary of required options (those without defaults).
     * Returns null if no required options without defaults exist.
     */
    static @Nullable String buildRequiredOptionsSummary(@Nullable List<OptionDescriptor> opts) {
        // Null and empty lists both yield null, so the caller adds no summary.
        if (opts == null || opts.isEmpty()) {
            return null;
        }
        List<String> required = new ArrayList<>();
        for (OptionDescriptor option : opts) {
            if (option == null) {
                continue;
            }
            // An option with a value is not listed even when marked required. For options a
            // (required, example "x"), b (required, value "1") and c (required, no example), the
            // result is "You must provide values for: a (e.g. x), c (e.g. (no example)). Gather
            // these from the user before calling run_recipe."
            if (option.isRequired() && option.getValue() == null) {
                String exampleHint = option.getExample() != null ? option.getExample() : "(no example)";
                required.add(option.getName() + " (e.g. " + exampleHint + ")");
            }
        }
        if (required.isEmpty()) {
            return null;
        }
        return "You must provide values for: " + String.join(", ", required) +
                ". Gather these from the user before calling run_recipe.";
    }

}
