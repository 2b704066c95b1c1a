/*
 * Exposes OpenRewrite's ChangeMethodName recipe as the MCP tool "change_method_name".
 * specification() publishes the guidance text and a schema that requires two string arguments, and
 * registers handle as the call handler. handle reads the pattern and the new name, runs the recipe
 * through a RecipeRunner built on the stored context, and passes the result to
 * enrichZeroChangeResult. That method leaves the result unchanged unless its first content block
 * is text reporting zero changes; in that case it appends diagnostics that name the pattern.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

public class ChangeMethodNameTool implements McpTool {

    /**
     * Context stored at construction. It is handed to every RecipeRunner this tool creates.
     */
    private final McpToolContext ctx;

    public ChangeMethodNameTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Reads the context passed in, not the field. The tool is offered only while that context's
     * LST manager reports an LST available.
     */
    @Override
    public boolean isAvailable(McpToolContext ctx) {
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        McpSchema.Tool tool = new McpSchema.Tool("change_method_name", null,
                "Rename a method across the entire repository, updating every call site, declaration, and override consistently." +
                "\n\nWhen to use:" +
                "\n- The user asks to rename a method and have all callers updated automatically." +
                "\n- You are about to issue many manual edits to update method-name occurrences — call this instead, it cannot miss a site." +
                "\n- A migration step calls for a fully-qualified method rename including overrides in subclasses." +
                "\n\nYou should:" +
                "\n1. Use a fully-qualified AspectJ method pattern (e.g. `com.example.UserService getUser(..)`); do not guess types or argument lists." +
                "\n2. Verify the new name does not collide with an existing method on the same class — collisions silently produce overload conflicts that break compilation." +
                "\n3. After running, build and test the repository as you would with any change. Recipe edits are a starting point, not a guarantee." +
                "\n\nLimitations:" +
                "\n- Java/Kotlin only. Does not rename methods exposed via reflection (`Class.getMethod(\"oldName\")`) or referenced by string in DI configs, Spring SpEL, or annotation values." +
                "\n- Does not update non-source artifacts like javadoc cross-references in unrelated files, `@see` tags pointing at the old name, or generated bindings." +
                "\n- Renaming an interface method renames implementations only when implementations are visible in the LST. External JAR consumers are not touched.",
                new McpSchema.JsonSchema("object",
                        Map.of("methodPattern", Map.of("type", "string",
                                "description", "AspectJ-style method pattern identifying the method to rename (e.g., \"com.example.UserService getUser(..)\")"),
                                "newMethodName", Map.of("type", "string",
                                        "description", "New method name (simple name, not fully qualified)")),
                        List.of("methodPattern", "newMethodName"),
                        null, null, null),
                null, null, null);
        
        // The method reference binds handle to this instance, so every call runs against the
        // context stored in the constructor.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        Map<String, Object> arguments = request.arguments();
        // Both arguments must be strings. The cast fails on any other type, and Map.of below
        // throws NullPointerException on a null value, so a missing argument fails before the
        // recipe is started.
        String methodPattern = (String) arguments.get("methodPattern");
        String newMethodName = (String) arguments.get("newMethodName");

        // A new RecipeRunner is built for each call with this call's exchange. The options map
        // keys match the recipe's option names, and the third argument is passed as null.
        McpSchema.CallToolResult result = new RecipeRunner(ctx, exchange).run(
                "org.openrewrite.java.ChangeMethodName",
                Map.of("methodPattern", methodPattern, "newMethodName", newMethodName),
                null, request);
        return enrichZeroChangeResult(result, methodPattern);
    }

    private McpSchema.CallToolResult enrichZeroChangeResult(McpSchema.CallToolResult result, String methodPattern) {
        // Each guard returns the runner's result untouched: empty or null content, a first block
        // that is not text, or text that does not report zero changes.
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
        // For example, the pattern "com.example.UserService getUser(..)" produces the original
        // text followed by a block that names that exact pattern, lists three likely causes, and
        // points to find_methods.
        String diagnosed = text + "\n\n--- Diagnostics (0 changes) ---\n" +
                "No methods matching '" + methodPattern + "' were found in the codebase.\n" +
                "Possible reasons:\n" +
                "  - The method pattern is incorrect (must be AspectJ format: \"com.example.Type methodName(..)\")\n" +
                "  - The method has already been renamed\n" +
                "  - The type owning the method exists only in dependencies, not in source code\n" +
                "Use find_methods to verify the method exists before running change_method_name.";
        // The rebuilt result holds this one text block and copies the original error flag. Content
        // blocks after the first are not carried over.
        return new McpSchema.CallToolResult(List.of(new McpSchema.TextContent(diagnosed)), result.isError(), null, null);
    }
}
