package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

/**
 * Single switch for trimming every MCP tool description to its first paragraph
 * before it ships to the model's tool list. Gated behind the
 * {@code MODERNE_MCP_COMPACT_DESCRIPTIONS=true} environment variable. When the
 * switch is off, {@link #maybeCompactInstructions(String)} is also a
 * passthrough — the server advertises the full original instructions verbatim.
 */
public final class CompactDescriptions {

    private CompactDescriptions() {
    }

    /**
     * Resolved once per JVM. When {@code false}, every code path that consults
     * this switch is identical to the un-compacted server.
     */
    private static final boolean ENABLED =
            "true".equalsIgnoreCase(System.getenv("MODERNE_MCP_COMPACT_DESCRIPTIONS"));

    /**
     * Whether description compaction is active. Returns the resolved env var,
     * cached at class-init.
     */
    public static boolean enabled() {
        return ENABLED;
    }

    /**
     * Returns a tool spec whose {@link McpSchema.Tool#description()} is the
     * first paragraph of the original, split at the first {@code "\nReturns:"},
     * {@code "\nYou should:"}, or {@code "\nLimitations:"} header (whichever
     * comes first by index in the original — not by their order as arguments).
     * If no header is present, the description is split at the first blank
     * line. The input {@code spec} is returned as-is when the compact switch
     * is off, when the description is empty, or when the first paragraph is
     * the whole description.
     *
     * <p>The {@link McpSchema.Tool#inputSchema()} is <em>not</em> touched —
     * parameter {@code description} attributes remain rich so the LLM can still
     * learn parameter semantics.</p>
     *
     * @param spec the full tool spec as registered
     * @return a compact tool spec, or the original if compaction is disabled or
     *         nothing would be trimmed
     */
    public static McpServerFeatures.SyncToolSpecification maybeCompact(
            McpServerFeatures.SyncToolSpecification spec) {
        // The switch is read once, so toggling the variable needs a restart.
        if (!ENABLED) {
            return spec;
        }
        McpSchema.Tool tool = spec.tool();
        String full = tool.description();
        if (full == null || full.isEmpty()) {
            return spec;
        }
        String first = firstParagraph(full);
        // Returning the same spec object when nothing is trimmed avoids rebuilding an identical
        // spec.
        if (first.equals(full)) {
            return spec;
        }
        // Only the description is replaced; the input schema, output schema, annotations and meta
        // are copied through unchanged.
        McpSchema.Tool compactTool = new McpSchema.Tool(
                tool.name(),
                tool.title(),
                first,
                tool.inputSchema(),
                tool.outputSchema(),
                tool.annotations(),
                tool.meta());
        // The original call handler is reused so that compaction changes only what the model sees,
        // not how the tool behaves.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(compactTool)
                .callHandler(spec.callHandler())
                .build();
    }

    /**
     * Returns the first paragraph of {@code text} — everything up to the first
     * {@code "\nReturns:"}, {@code "\nYou should:"}, or {@code "\nLimitations:"}
     * marker. When several markers are present, the earliest by index in the
     * original string wins. If none of those appear, the text is split at the
     * first blank line. If neither exists, the whole input is returned trimmed.
     *
     * <p>Pure helper — no env var read, no side effects.</p>
     */
    public static String firstParagraph(String text) {
        int r = text.indexOf("\nReturns:");
        int s = text.indexOf("\nYou should:");
        int l = text.indexOf("\nLimitations:");
        int earliest = -1;
        for (int idx : new int[]{r, s, l}) {
            // idx > 0 filters out both not-found (-1) and a header at index 0, which would
            // otherwise give an empty description. Example: r=-1, s=120, l=300 gives earliest=120.
            if (idx > 0 && (earliest < 0 || idx < earliest)) earliest = idx;
        }
        if (earliest < 0) {
            // This fallback applies only when none of the three headers is found after the first
            // character.
            int blank = text.indexOf("\n\n");
            if (blank < 0) return text.trim();
            return text.substring(0, blank).trim();
        }
        return text.substring(0, earliest).trim();
    }

    /**
     * Returns the compact runtime-instructions string to advertise to MCP
     * clients when compaction is on, or {@code full} unchanged when compaction
     * is off.
     *
     * @param full the full server instructions
     * @return the compact replacement, or {@code full} if compaction is off
     */
    public static String maybeCompactInstructions(String full) {
        if (!ENABLED) {
            return full;
        }
        // This fixed summary replaces the full instructions entirely; it is not derived from them,
        // so any change to the full instructions must be mirrored here by hand.
        return "Code intelligence tools backed by OpenRewrite. For any " +
                "\"do X across the codebase\" task (migration, rename, replacement, " +
                "dependency swap), call `edit_code` BEFORE any grep/find/bash/edit — " +
                "it discovers a recipe that applies the change atomically. " +
                "For one-shot structural rewrites without a marketplace recipe, use " +
                "`pattern_replace` with a Refaster template. Prefer " +
                "`find_types`/`find_methods`/`find_annotations`/`find_implementations` " +
                "over text search for symbol lookups; they resolve through the type system. " +
                "LST-backed tools require `lst_status` PARTIALLY_READY or READY.";
    }
}
