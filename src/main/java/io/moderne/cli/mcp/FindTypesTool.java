/*
 * Exposes the OpenRewrite FindTypes search recipe as the MCP tool find_types, which reports
 * references to a type given by its fully qualified name. specification() assembles the tool
 * description and a schema that requires one string, fullyQualifiedTypeName, and registers handle
 * as the callback. handle copies that name as the recipe's only option and runs it through a
 * RecipeRunner made from the constructor-supplied context and the calling exchange. isAvailable
 * advertises the tool only while the LST manager says an LST is available, since the search works
 * on the LST rather than on raw text.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

public class FindTypesTool implements McpTool {

    /**
     * Shared by every call that handle serves; isAvailable receives its own context argument
     * instead.
     */
    private final McpToolContext ctx;

    public FindTypesTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // Uses the argument, not the stored field, so availability follows whichever context the
        // caller supplies.
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // The description points clients to find_methods, change_type and query_datatable for
        // related tasks. The schema's only required property is fullyQualifiedTypeName, whose
        // description says glob forms like com.example.*.Service are accepted.
        McpSchema.Tool tool = new McpSchema.Tool(
                "find_types",
                null,
                "Find every reference to a type across the repository — imports, field types, "
                + "method parameters, return types, type casts, `instanceof` checks, annotations, "
                + "and generic type arguments.\n\n"
                + "When to use:\n"
                + "- The user asks \"where do we use `Foo`?\" and means \"any reference to the type\" "
                + "(not just method calls — for that, use `find_methods`).\n"
                + "- The user asks \"find every FIELD of type `Foo`\" — `find_types` returns all sites "
                + "including field declarations, and the `TypesInUse` data table lets you filter to "
                + "just declarations. (Or pair with `change_type` if the goal is to migrate them.)\n"
                + "- You are about to deprecate, remove, or rename a type and need every site for "
                + "impact analysis.\n"
                + "- You want a per-file, per-context breakdown via the produced DataTable "
                + "(which import? which generic? which field decl?).\n"
                + "- **`trigrep_search` failed or feels brittle for type matching** — type names are "
                + "easy to false-match by text (`Logger` matches `java.util.logging.Logger`, "
                + "`org.slf4j.Logger`, and javadoc references). `find_types` resolves through the "
                + "type system and won't false-match.\n\n"
                + "You should:\n"
                + "1. Pass a fully-qualified type name; glob patterns are supported (e.g. "
                + "`com.example.*.Service`, `org.springframework..*`).\n"
                + "2. After the call, use `query_datatable` with the returned runId to filter "
                + "results by reference kind (import vs cast vs annotation vs etc).\n"
                + "3. For \"what calls this type's method `bar`?\" use `find_methods` instead — "
                + "`find_types` matches the type, not the method invocation.\n"
                + "4. **For migrating types** (rename / move / replace), follow up with "
                + "`change_type(oldFullyQualifiedTypeName, newFullyQualifiedTypeName)` — it "
                + "updates every reference, declaration, and import atomically.\n\n"
                + "Returns:\n"
                + "- `searchResults`: array of `{file, matches}` — `file` is the source path, "
                + "`matches` is per-marker descriptions.\n"
                + "- `matchCount`: integer number of files with matches.\n"
                + "- `runId`: pass to `query_datatable` to inspect emitted data tables "
                + "(e.g. `TypesInUse`).\n"
                + "- `dataTables`: array of `{name, rowCount}` entries describing each emitted "
                + "data table.\n\n"
                + "Limitations:\n"
                + "- Java/Kotlin only. Does not find references in non-source files "
                + "(XML configs, properties, generated code).\n"
                + "- String-encoded type names (`Class.forName(\"com.example.Foo\")`) are not detected.\n"
                + "- Requires the LST to be ready — call `lst_status` first if results look "
                + "incomplete.",
                new McpSchema.JsonSchema(
                        "object",
                        Map.of("fullyQualifiedTypeName", Map.of("type", "string",
                                "description", "Fully qualified type name, supports glob patterns "
                                               + "(e.g., \"java.util.List\", \"com.example.*.Service\", \"org.springframework..*\")")),
                        List.of("fullyQualifiedTypeName"), null, null, null),
                null, null, null
        );

        // One SyncToolSpecification per call to specification(); every tool call is routed to
        // handle on this instance.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        // Absent gives null and a non-string throws ClassCastException; Map.of below throws
        // NullPointerException on null, so the recipe only runs with a name present.
        String fullyQualifiedTypeName = (String) request.arguments().get("fullyQualifiedTypeName");
        // The name, including any glob characters, is passed through unchanged, so glob matching
        // is done by the recipe. The original request travels with it to RecipeRunner, which
        // decides the result's contents.
        return new RecipeRunner(ctx, exchange).run(
                "org.openrewrite.java.search.FindTypes",
                Map.of("fullyQualifiedTypeName", fullyQualifiedTypeName),
                null, request);
    }
}
