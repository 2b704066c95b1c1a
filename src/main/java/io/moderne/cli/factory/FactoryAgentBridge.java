package io.moderne.cli.factory;

import io.moderne.cli.mcp.McpTool;
import io.moderne.cli.mcp.McpToolContext;

import java.io.Closeable;
import java.nio.file.Path;
import java.util.List;

/**
 * Abstraction for the agent tool loop used in Phase 3 per-repo processing.
 */
public interface FactoryAgentBridge extends Closeable {

    /**
     * Run the synchronous tool loop.
     * Returns a result with fix count and gaps.
     */
    FactoryRepoResult run(String goal, Path workingSetPath, McpToolContext context,
                          List<McpTool> tools, int maxIterations);

}
