/*
 * Builds the fixed list of MCP tools that can be exposed, constructing each one with the same
 * shared context so they share one repository root, LST manager and caches.
 */
package io.moderne.cli.mcp;

import java.util.List;

/**
 * Registry of the self-contained MCP tools. Each tool owns its MCP handler directly.
 */
public class McpTools {

    /**
     * Each call creates fresh tool instances; the list is immutable and keeps the order written
     * below.
     */
    public static List<McpTool> all(McpToolContext ctx) {
        return List.of(
                new EditCodeTool(ctx),
                new AnalyzeCodeTool(ctx),
                new LearnRecipeTool(ctx),
                new RunRecipeTool(ctx),
                new BuildInfoTool(ctx),
                new BuildStatusTool(ctx),
                new ChangeMethodNameTool(ctx),
                new ChangeTypeTool(ctx),
                new FindAnnotationsTool(ctx),
                new FindImplementationsTool(ctx),
                new FindMethodsTool(ctx),
                new FindTypesTool(ctx),
                new GrepTool(ctx),
                new LstStatusTool(ctx),
                new PatternReplaceTool(ctx),
                new QueryDataTableTool(ctx),
                new SearchTool(ctx),
                new StructuralSearchTool(ctx),
                new SymbolsOverviewTool(ctx)
        );
    }
}
