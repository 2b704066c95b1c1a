/*
 * Exposes the OpenRewrite FindMethods search recipe as the MCP tool find_methods, so a client can
 * locate call sites from an AspectJ-style method pattern. specification() publishes the tool's
 * usage text and a schema with one required string, methodPattern, and registers handle to serve
 * calls. handle forwards that pattern unchanged as the recipe's single option through a
 * RecipeRunner bound to the stored context and the calling exchange. isAvailable lists the tool
 * only while the LST manager says an LST is available.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

public class FindMethodsTool implements McpTool {

    /**
     * Context supplied once by the constructor and reused for every call that handle serves.
     */
    private final McpToolContext ctx;

    public FindMethodsTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // Reads the LST state from the context given as the argument, not from the field; the
        // result can change between calls if the LST state changes.
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // The schema names methodPattern as both the only property and the only required one; the
        // examples in its description show the declaring type, a space, then the method name and
        // argument list.
        McpSchema.Tool tool = new McpSchema.Tool(
                "find_methods",
                null,
                "Find every invocation of a specific method across the repository, matched "
                + "precisely via AspectJ-style method patterns and the LST type system.\n\n"
                + "When to use:\n"
                + "- The user asks \"where do we call `Foo.bar(...)`?\" or \"find all callers of `someMethod`.\"\n"
                + "- You are about to grep / `trigrep_search` for a method name — call this instead, "
                + "it disambiguates overloads and respects type identity, so it won't false-match "
                + "same-named methods on unrelated types.\n"
                + "- You need a structured DataTable output for filtering by file, package, or caller "
                + "method.\n"
                + "- **`trigrep_search` failed or feels brittle for finding method callers** — method "
                + "names alone are usually too ambiguous (`get()` matches Optional.get, Map.get, "
                + "your-own-class.get, ...). `find_methods` resolves through the type system.\n\n"
                + "You should:\n"
                + "1. Provide a fully-qualified AspectJ method pattern (e.g. `com.example.UserService "
                + "getUser(java.lang.String)`, or `com.example.Foo *(..)` for any method).\n"
                + "2. After the call, use `query_datatable` with the returned runId to filter or "
                + "aggregate rather than re-scanning files.\n"
                + "3. Treat the result as authoritative for compiled call sites; reflection and "
                + "string-based dispatch are out of scope.\n\n"
                + "Returns:\n"
                + "- `searchResults`: array of `{file, matches}` — `file` is the source path relative "
                + "to repo root, `matches` is per-marker descriptions. Use the `MethodCalls` data table "
                + "(via `query_datatable`) when you need the enclosing class.\n"
                + "- `matchCount`: integer number of files with matches.\n"
                + "- `runId`: pass to `query_datatable` to inspect the `MethodCalls` data table "
                + "(columns include `sourcePath`, `className`, `methodName`).\n"
                + "- `dataTables`: array of `{name, rowCount}` entries describing each emitted "
                + "data table.\n\n"
                + "Limitations:\n"
                + "- Java/Kotlin only. Does not find calls from other JVM languages even when they "
                + "share the JVM type system.\n"
                + "- Reflective calls (`method.invoke`), proxy invocations, and string-name dispatch "
                + "are not detected.\n"
                + "- Requires the LST to be ready — call `lst_status` first if results look incomplete.",
                new McpSchema.JsonSchema(
                        "object",
                        Map.of("methodPattern", Map.of("type", "string",
                                "description", "AspectJ-style method pattern (e.g., \"java.util.List add(..)\", "
                                               + "\"com.example.UserService get*(..)\", "
                                               + "\"java.io.PrintStream println(java.lang.String)\")")),
                        List.of("methodPattern"), null, null, null),
                null, null, null
        );

        // The handler is a method reference, so each invocation of find_methods runs handle on
        // this instance with its ctx.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        // A missing key yields null and a non-string value throws ClassCastException; Map.of below
        // throws NullPointerException on null, so no recipe runs without a pattern.
        String methodPattern = (String) request.arguments().get("methodPattern");
        // The pattern goes to the recipe untouched; parsing wildcards such as * or .. is left to
        // the recipe, and RecipeRunner builds the result from the run and the original request.
        return new RecipeRunner(ctx, exchange).run(
                "org.openrewrite.java.search.FindMethods",
                Map.of("methodPattern", methodPattern),
                null, request);
    }
}
