/*
 * Exposes OpenRewrite's FindAnnotations search recipe as the MCP tool "find_annotations".
 * specification() publishes the guidance text and a schema that requires a single
 * annotationPattern string, and binds handle as the call handler. handle forwards that pattern to
 * a RecipeRunner built on the stored context and returns the runner's result as is, with no added
 * diagnostics when nothing matches.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

public class FindAnnotationsTool implements McpTool {

    /**
     * Context stored at construction and given to every RecipeRunner this tool creates.
     */
    private final McpToolContext ctx;

    public FindAnnotationsTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Uses the context passed in rather than the field. The tool is offered only while that
     * context reports an LST available, because the search runs against the LST.
     */
    @Override
    public boolean isAvailable(McpToolContext ctx) {
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        McpSchema.Tool tool = new McpSchema.Tool("find_annotations", null,
                "Find every usage of a specific annotation across the repository, " +
                "including on classes, methods, fields, parameters, type uses, and module declarations." +
                "\n\nWhen to use:" +
                "\n- The user asks \"where do we use `@Foo`?\" or wants a complete list of `@Test` / `@GetMapping` / `@Deprecated` sites." +
                "\n- You are about to grep / `trigrep_search` for `@AnnotationName` — call this instead, it understands the type system and won't miss aliased imports or wildcard imports." +
                "\n- You need a structured output suitable for SQL-style filtering (per-file, per-method, per-class)." +
                "\n- **`trigrep_search` for `@Foo` is fragile** — it false-matches javadoc references, doesn't follow aliased imports (`@Foo` where `Foo` is from `import com.x.MyFoo as Foo`), and treats `@Deprecated` on a class identical to `@Deprecated` on a method. `find_annotations` resolves precisely." +
                "\n\nYou should:" +
                "\n1. Pass a fully-qualified annotation pattern with the `@` prefix (e.g. `@org.junit.jupiter.api.Test`); do not pass simple names." +
                "\n2. After the call, query the produced DataTable with `query_datatable` for filtering and aggregation rather than re-scanning files." +
                "\n3. Treat the file list as the authoritative answer — do not supplement with grep unless `lst_status` shows the LST is unavailable." +
                "\n\nReturns:" +
                "\n- `searchResults`: array of `{file, matches}` — `file` is the source path, `matches` is per-marker descriptions." +
                "\n- `matchCount`: integer number of files with matches." +
                "\n- `runId`: pass to `query_datatable` to inspect the `AnnotatedTypes` data table." +
                "\n- `dataTables`: array of `{name, rowCount}` entries describing each emitted data table." +
                "\n\nLimitations:" +
                "\n- Java/Kotlin only. Does not find annotations in non-source files (XML configs, YAML manifests, generated bindings)." +
                "\n- Annotations referenced via reflection or string (`Class.getAnnotation(\"Foo\")`) are not found." +
                "\n- Requires the LST to be ready — call `lst_status` first if results look incomplete.",
                new McpSchema.JsonSchema("object",
                        Map.of("annotationPattern", Map.of("type", "string",
                                "description", "Fully qualified annotation pattern with @ prefix (e.g., \"@java.lang.Override\", \"@org.springframework.web.bind.annotation.GetMapping\", \"@org.junit.jupiter.api.Test\")")),
                        List.of("annotationPattern"),
                        null, null, null),
                null, null, null);
        
        // The spec binds handle on this instance, so every call shares the context given to the
        // constructor.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        // Assumes a non-null arguments map holding a string. Map.of below rejects a null value, so
        // an absent annotationPattern throws before the recipe starts.
        String annotationPattern = (String) request.arguments().get("annotationPattern");

        // A new runner is created per call with this call's exchange, and the third argument is
        // null. Whatever result the runner produces goes straight back to the client.
        return new RecipeRunner(ctx, exchange).run(
                "org.openrewrite.java.search.FindAnnotations",
                Map.of("annotationPattern", annotationPattern),
                null, request);
    }
}
