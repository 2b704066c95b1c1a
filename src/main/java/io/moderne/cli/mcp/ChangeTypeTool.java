/*
 * Exposes OpenRewrite's ChangeType recipe as the MCP tool "change_type", which moves or renames a
 * type by its fully qualified name. specification() publishes the guidance text and a schema that
 * requires the old and new names, and binds handle as the call handler. handle runs the recipe
 * through a RecipeRunner built on the stored context. It then hands the result to
 * enrichZeroChangeResult, which appends diagnostics only when the first text block reports zero
 * changes. Those diagnostics mention both names and warn against reversing a run that changed
 * nothing.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

public class ChangeTypeTool implements McpTool {

    /**
     * Context supplied at construction. It is passed to each RecipeRunner; availability checks use
     * the context given to isAvailable instead.
     */
    private final McpToolContext ctx;

    public ChangeTypeTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    /**
     * The tool is listed only while the LST manager of the passed-in context reports an LST
     * available, the same rule the other LST-backed tools use.
     */
    @Override
    public boolean isAvailable(McpToolContext ctx) {
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        McpSchema.Tool tool = new McpSchema.Tool("change_type", null,
                "Rename or move a type across the entire repository, updating every import, reference, declaration, and usage consistently." +
                "\n\nWhen to use:" +
                "\n- The user asks to move a class/interface/enum to a new package or rename it across the codebase." +
                "\n- You are deprecating an old type in favor of a new one and need every caller migrated, including imports." +
                "\n- A library upgrade renamed a type and you need to mass-rewrite call sites." +
                "\n\nYou should:" +
                "\n1. Provide both old and new names fully qualified (e.g. `com.example.OldService` -> `com.example.new_pkg.NewService`); do not abbreviate." +
                "\n2. After running, verify the diff against expected files. Run the build and tests; this recipe is a starting point, not a guarantee." +
                "\n3. If the old type is referenced by string (reflection, DI configs, Spring SpEL), follow up with `pattern_replace` or `grep` for those occurrences." +
                "\n\nReturns:" +
                "\n- `filesChanged`: array of `{type: MODIFY|ADD|DELETE, file}` describing every modified source file (changes are already on disk)." +
                "\n- `changeCount`: integer count of changed files; **`changeCount: 0` means the old type was not found** — do not retry, instead use `find_types` to verify the type's actual FQN." +
                "\n- `runId`: pass to `query_datatable` to inspect the `SourcesFileResults` data table for per-sub-recipe attribution." +
                "\n- `dataTables`: array of `{name, rowCount}` entries describing each emitted data table." +
                "\n\nLimitations:" +
                "\n- Java/Kotlin source only. Does not update reflection-based references, string-encoded class names, or `Class.forName(...)` arguments." +
                "\n- Does not update generated bindings, IDE run configurations, or external resource files (XML, properties, YAML) that mention the type." +
                "\n- When the new package does not exist, the imports are added but you may need to verify the destination package matches your project's source-set layout.",
                new McpSchema.JsonSchema("object",
                        Map.of("oldFullyQualifiedTypeName", Map.of("type", "string",
                                "description", "Current fully qualified type name (e.g., \"com.example.OldService\")"),
                                "newFullyQualifiedTypeName", Map.of("type", "string",
                                        "description", "New fully qualified type name (e.g., \"com.example.NewService\")")),
                        List.of("oldFullyQualifiedTypeName", "newFullyQualifiedTypeName"),
                        null, null, null),
                null, null, null);
        
        // Every call goes to handle on this instance, so each call uses the same stored context.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        Map<String, Object> arguments = request.arguments();
        // Both names must be non-null strings. A non-string fails the cast, and Map.of rejects
        // null values, so a call missing either argument throws before the recipe runs.
        String oldType = (String) arguments.get("oldFullyQualifiedTypeName");
        String newType = (String) arguments.get("newFullyQualifiedTypeName");

        // The recipe option keys repeat the schema's argument names exactly. The third argument is
        // null and the full request is forwarded to the runner.
        McpSchema.CallToolResult result = new RecipeRunner(ctx, exchange).run(
                "org.openrewrite.java.ChangeType",
                Map.of("oldFullyQualifiedTypeName", oldType, "newFullyQualifiedTypeName", newType),
                null, request);
        // Both names are passed on so the zero-change message can tell apart "not found" from
        // "already migrated to the new name".
        return enrichZeroChangeResult(result, oldType, newType);
    }

    private McpSchema.CallToolResult enrichZeroChangeResult(McpSchema.CallToolResult result,
                                                              String oldType,
                                                              String newType) {
        // Results with no content, with a non-text first block, or with text that does not report
        // zero changes come back exactly as the runner produced them.
        if (result.content() == null || result.content().isEmpty()) {
            return result;
        }
        McpSchema.Content first = result.content().getFirst();
        if (!(first instanceof McpSchema.TextContent)) {
            return result;
        }
        String text = ((McpSchema.TextContent) first).text();
        if (!RecipeRunner.reportsZeroChanges(text)) {
            return result;
        }
        // With old "com.example.OldService" and new "com.example.NewService", the appended block
        // says OldService was not found and may already be migrated to NewService. It suggests
        // find_types and says nothing was modified.
        String diagnosed = text + "\n\n--- Diagnostics (0 changes) ---\n" +
                "The type '" + oldType + "' was not found in the codebase.\n" +
                "Possible reasons:\n" +
                "  - The type has already been migrated to '" + newType + "'\n" +
                "  - The fully qualified name is incorrect (check package + class name)\n" +
                "  - The type exists only in dependencies, not in source code\n" +
                "Use find_types to verify whether '" + oldType + "' exists before running change_type.\n" +
                "Do NOT reverse this operation — if 0 changes, nothing was modified.";
        // Only the first text block, with the diagnostics appended, goes into the new result, and
        // the original error flag is kept. Any later content blocks are dropped.
        return new McpSchema.CallToolResult(List.of(new McpSchema.TextContent(diagnosed)), result.isError(), null, null);
    }
}
