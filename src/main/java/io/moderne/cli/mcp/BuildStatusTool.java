/*
 * Reports whether the repository's trigram search index is ready. It sums file, shard and symbol
 * counts over every shard of every bundle the context opens. Any shard at all makes the index
 * available, and no shards produces a hint instead of counts. An exception while opening the index
 * is reported as unavailable together with the error text. The response is JSON and always
 * includes the repository root.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.LinkedHashMap;
import java.util.Map;

public class BuildStatusTool implements McpTool {

    private final McpToolContext ctx;

    public BuildStatusTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // The tool takes no arguments, so the input schema has an empty property map.
        McpSchema.Tool tool = new McpSchema.Tool(
                "build_status",
                null,
                """
                Reports the readiness state of the trigram search index for this repository, including file count, shard count, and symbol count when available.

                When to use:
                - You are about to call `trigrep_search`, `trigrep_structural_search`, or symbol-aware search and want to confirm the index is built before relying on results.
                - A previous trigrep call returned zero results and you need to distinguish "no matches" from "index not yet ready."
                - You want to know whether annotation lookups (`@Annotation`) and symbol search (`sym:name`) are available — those depend on the symbol-data tier.

                You should:
                1. Call this once before a sequence of trigrep searches; cache the answer for the rest of the turn rather than calling per-search.
                2. If `available: false`, fall back to `grep` for the immediate need and retry the index later — index builds are background and complete on their own.
                3. If `symbolCount` is zero or absent, avoid `@Annotation` and `sym:` queries; use plain text or regex queries instead.

                Limitations:
                - Reports only the trigram index status, not the LST build status. Use `lst_status` for the latter.
                - Index status is a snapshot; the index can become stale within seconds of large file changes. Treat results as advisory, not authoritative.
                - Does not report index version or schema. If queries behave unexpectedly after a CLI upgrade, rebuild the index manually.""",
                new McpSchema.JsonSchema("object", Map.of(), null, null, null, null),
                null, null, null
        );

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("repositoryRoot", ctx.getRepoRoot().toString());

        try {
            // Each bundle carries a list of shards, and each shard reports its own file and symbol
            // counts.
            var bundles = ctx.openSearchIndex();
            int totalShards = 0;
            int totalFiles = 0;
            int totalSymbols = 0;

            // Example: two bundles with 3 and 2 shards give shardCount 5, with files and symbols
            // summed across all five.
            for (var bundle : bundles) {
                for (var shard : bundle.shards) {
                    totalShards++;
                    totalFiles += shard.numFiles();
                    totalSymbols += shard.numSymbols();
                }
            }

            // Availability depends only on the shard count, so shards holding zero files or
            // symbols still report available true.
            if (totalShards > 0) {
                response.put("searchIndex", Map.of(
                        "available", true,
                        "fileCount", totalFiles,
                        "shardCount", totalShards,
                        "symbolCount", totalSymbols
                ));
            } else {
                response.put("searchIndex", Map.of(
                        "available", false,
                        "hint", "A trigram search index is being built automatically. " +
                                "The search tool will become available once indexing completes."
                ));
            }
        } catch (Exception e) {
            // Map.of rejects null values, so fall back to the exception itself when it has no message
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            // This error shape carries available false and the message but no counts.
            response.put("searchIndex", Map.of(
                    "available", false,
                    "error", message
            ));
        }

        // repositoryRoot is set before the try block, so it appears in every response, including
        // the error case.
        return ctx.toJson(response);
    }
}
