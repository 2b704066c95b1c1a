package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;

/**
 * A self-contained MCP tool implementation.
 * <p>
 * Implementations provide their own MCP {@link McpServerFeatures.SyncToolSpecification}
 * (the MCP schema plus a bound call handler). This common interface is what registration
 * and dispatch iterate over, so each tool owns its handler.
 */
public interface McpTool {

    /**
     * The MCP tool specification (schema + call handler) for this tool.
     */
    McpServerFeatures.SyncToolSpecification specification();

    /**
     * Whether this tool should be exposed to the MCP server. Defaults to {@code true}.
     */
    default boolean isAvailable(McpToolContext ctx) {
        // The default exposes every tool whatever the context holds; tools that depend on some
        // runtime condition override this.
        return true;
    }
}
