/*
 * Exposes symbol enumeration as an MCP tool that runs the FindSymbols recipe through RecipeRunner.
 * The tool is offered only when the context's LST manager reports an LST. specification declares a
 * single optional file argument and routes calls to handle. handle turns that argument into both a
 * recipe option and a source path list, then runs the recipe bound to the current exchange.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Symbol enumeration tool — backed by
 * {@code org.openrewrite.java.search.FindSymbols}.
 *
 * <p>Requires the LST; {@link #isAvailable} returns false when it is absent.
 */
public class SymbolsOverviewTool implements McpTool {

    /**
     * Used by handle to build the RecipeRunner; isAvailable checks its parameter instead of this
     * field.
     */
    private final McpToolContext ctx;

    public SymbolsOverviewTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // Availability follows whether an LST is present at the moment of the check.
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // The required list is empty, so file is optional; when it is left out, handle runs
        // without limiting the recipe to a path.
        McpSchema.Tool tool = new McpSchema.Tool("symbols_overview", null,
                "Enumerate every symbol (class, interface, enum, method, constructor, field) in a " +
                "single file or across the repository, with kind, name, parent type, line number, " +
                "signature, and visibility. Results are written to a DataTable for SQL querying.\n\n" +
                "When to use:\n" +
                "- You need a structured table of symbols to filter (\"all public methods in `*Controller` files,\" \"all fields in package X\").\n" +
                "- You are about to read many files just to enumerate their public surface — call this once and query the DataTable instead.\n" +
                "- You want to count or aggregate symbols by kind, file, or visibility before deciding on a refactoring strategy.\n\n" +
                "You should:\n" +
                "1. Use `query_datatable` with the returned runId to filter (e.g. `SELECT * FROM SymbolsTable WHERE kind = 'METHOD' AND sourcePath LIKE '%Controller%'`); do not request all symbols and post-filter manually.\n" +
                "2. Pass a `file` parameter when scoping to one file is sufficient — repo-wide queries on large codebases produce large tables.\n" +
                "3. For \"where do we call this method?\" use `find_methods` instead; this tool enumerates definitions, not invocations.\n\n" +
                "Limitations:\n" +
                "- Reports symbols as defined in the LST. Synthetic / generated / lambda-expanded symbols may not appear, depending on language.\n" +
                "- Java/Kotlin first-class. Other JVM languages may report partial information.\n" +
                "- Very large repositories produce large DataTables (>100k symbols); paginate the SQL query rather than dumping everything at once.",
                new McpSchema.JsonSchema("object", Map.of(
                        "file", Map.of(
                                "type", "string",
                                "description", "Optional file path (relative to repo root) to limit " +
                                               "the overview to a single file")
                ), List.of(), null, null, null),
                null, null, null);

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        Map<String, Object> arguments = request.arguments();
        // The user's `file` is passed both as the recipe's `sourcePath` option
        // and as a single-element source path list for the run.
        Map<String, Object> recipeArgs = new HashMap<>();
        // A file key that is present with a null value is treated the same as an absent key, so
        // recipeArgs stays empty and no sourcePath option is sent.
        if (arguments.containsKey("file") && arguments.get("file") != null) {
            recipeArgs.put("sourcePath", arguments.get("file"));
        }

        // Example: file "src/Foo.java" gives recipeArgs {sourcePath: "src/Foo.java"} and
        // sourcePaths ["src/Foo.java"]. With no file, null rather than an empty list is passed. A
        // non-string file value throws ClassCastException at this cast.
        java.util.List<String> sourcePaths = (arguments.containsKey("file") && arguments.get("file") != null)
                ? java.util.List.of((String) arguments.get("file"))
                : null;

        // A new RecipeRunner is created for each call, bound to this call's exchange, and the
        // original request is handed along with the recipe name, options and paths.
        return new RecipeRunner(ctx, exchange).run(
                "org.openrewrite.java.search.FindSymbols", recipeArgs, sourcePaths, request);
    }
}
