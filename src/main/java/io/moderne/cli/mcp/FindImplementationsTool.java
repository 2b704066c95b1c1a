/*
 * Exposes the OpenRewrite FindImplementations search recipe as the MCP tool find_implementations.
 * specification() builds the tool's description and an input schema with one required string,
 * typeName, and binds handle as the call handler. On each call, handle passes typeName as the
 * recipe's only option to a RecipeRunner built from the stored context and the current exchange.
 * isAvailable offers the tool only while the LST manager reports an LST as available.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

public class FindImplementationsTool implements McpTool {

    /**
     * Set at construction and used by handle to build each RecipeRunner; isAvailable reads its
     * argument instead.
     */
    private final McpToolContext ctx;

    public FindImplementationsTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // Consults the context passed as the argument, not the stored field.
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // Clients read this description to decide when to call the tool; the schema lists typeName
        // as the only property and marks it required.
        McpSchema.Tool tool = new McpSchema.Tool(
                "find_implementations",
                null,
                "Find every concrete or abstract class that implements an interface or extends a base class, "
                + "including indirect (transitive) implementations through the type hierarchy.\n\n"
                + "When to use:\n"
                + "- The user asks \"what implements `Foo`?\" or \"what classes extend `BaseService`?\"\n"
                + "- You are evaluating the blast radius of an interface change before modifying it.\n"
                + "- You need to enumerate all subtypes for documentation, refactoring, or impact analysis.\n"
                + "- **`trigrep_search` for `implements Foo` / `extends Foo` is fragile** — it misses "
                + "indirect implementations (Subclass extends DirectImpl), generic-bound implementations, "
                + "and anonymous-class implementations. `find_implementations` walks the type hierarchy "
                + "and finds them all.\n\n"
                + "You should:\n"
                + "1. Pass the fully-qualified type name (e.g. `org.openrewrite.Recipe`, "
                + "`java.util.List`); do not abbreviate.\n"
                + "2. Treat the file list as authoritative for in-LST sources; for external "
                + "dependencies, fall back to documentation or `learn_recipe`.\n"
                + "3. If you need fields/methods of the implementations after this, use "
                + "`symbols_overview` against the matched files rather than re-reading them in full.\n\n"
                + "Returns:\n"
                + "- `searchResults`: array of `{file, matches}` — `file` is the source path of the "
                + "implementing class.\n"
                + "- `matchCount`: integer number of files with matches.\n"
                + "- `runId`: pass to `query_datatable` to inspect emitted data tables.\n"
                + "- `dataTables`: array of `{name, rowCount}` entries describing each emitted "
                + "data table.\n\n"
                + "Limitations:\n"
                + "- Java/Kotlin only. Does not see Scala, Groovy, or non-JVM language implementations "
                + "even if they share the JVM type.\n"
                + "- Does not include classes outside the LST (third-party JARs). Use the build "
                + "tool's classpath query for that.\n"
                + "- Anonymous and lambda-form implementations are reported by their containing "
                + "class, not as standalone implementers.",
                new McpSchema.JsonSchema(
                        "object",
                        Map.of("typeName", Map.of("type", "string",
                                "description", "Fully qualified name of the interface or base class "
                                               + "(e.g., \"java.util.List\", \"org.openrewrite.Recipe\", \"com.example.service.UserService\")")),
                        List.of("typeName"), null, null, null),
                null, null, null
        );

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        // A missing typeName gives null and a non-string value throws ClassCastException; Map.of
        // below throws NullPointerException on a null value, so the recipe never starts without a
        // type name.
        String typeName = (String) request.arguments().get("typeName");
        // A new runner per call binds the run to this exchange; the recipe name selects what runs,
        // the map holds its options, and the request is forwarded, so the result's shape is set by
        // RecipeRunner.
        return new RecipeRunner(ctx, exchange).run(
                "org.openrewrite.java.search.FindImplementations",
                Map.of("typeName", typeName),
                null, request);
    }
}
