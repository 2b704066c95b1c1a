package io.moderne.cli.mcp;

import io.modelcontextprotocol.spec.McpSchema;
import io.moderne.cli.index.BundleLoader;
import io.moderne.trigrep.query.Query;
import io.moderne.trigrep.query.QueryParseException;
import io.moderne.trigrep.query.QueryParser;
import io.moderne.trigrep.search.ContextLine;
import io.moderne.trigrep.search.FileMatch;
import io.moderne.trigrep.search.LineMatch;
import io.moderne.trigrep.search.SearchOptions;
import io.moderne.trigrep.search.SearchResult;
import io.moderne.trigrep.v3.shard.search.Searcher;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

/// Shared implementation for the {@code trigrep_search} MCP tool.
///
/// The differences between callers (transcript watcher, evidence-recording
/// tool name) are passed in explicitly.
class SearchHandler {

    /// Per-process counter of how many times each (normalized) query has been run.
    /// When the same query is rerun, the next response's `nextStepGuidance`
    /// escalates from "suggest" to "stop".
    private static final java.util.concurrent.ConcurrentHashMap<String, Integer> QUERY_REPEAT_COUNT =
            new java.util.concurrent.ConcurrentHashMap<>();

    /// Normalize a query for loop detection — lowercase, collapse whitespace,
    /// strip quote/backtick variation that doesn't change the semantic intent at
    /// the level we care about (a regex {@code /foo bar/} or a substring {@code foo bar}).
    private static String normalizeQuery(String q) {
        // Null maps to the empty key, so null queries share one repeat counter.
        if (q == null) return "";
        return q.toLowerCase()
                .replaceAll("[\"'`]", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /// Result of escape smoothing: the rewritten query and a human-readable
    /// hint describing what was escaped (surfaced in the JSON `info` field so
    /// callers know the smoother changed the query).
    record SmoothedQuery(String query, String info) {
    }

    /// Run a trigrep_search and return the JSON CallToolResult.
    static McpSchema.CallToolResult handle(McpToolContext ctx,
                                 TranscriptWatcher transcriptWatcher,
                                 String toolNameForCapture,
                                 Map<String, Object> arguments) {
        String queryText = (String) arguments.get("query");
        if (queryText == null || queryText.isBlank()) {
            return ctx.error("'query' parameter is required");
        }

        int maxResults = 20;
        if (arguments.containsKey("maxResults")) {
            // A non-numeric value throws ClassCastException here, before the try block, so it is
            // not turned into a tool error.
            maxResults = ((Number) arguments.get("maxResults")).intValue();
        }
        int offset = 0;
        if (arguments.containsKey("offset")) {
            offset = ((Number) arguments.get("offset")).intValue();
        }
        String outputMode = "content";
        if (arguments.containsKey("output_mode")) {
            outputMode = (String) arguments.get("output_mode");
        }
        int contextLines = 0;
        if (arguments.containsKey("context")) {
            contextLines = ((Number) arguments.get("context")).intValue();
        }

        try {
            List<BundleLoader.IndexBundle> indexes = ctx.openSearchIndex();
            if (indexes.isEmpty()) {
                return ctx.error("No search index available yet. The index is being built automatically.");
            }

            Query searchQuery;
            String info = null;
            try {
                searchQuery = QueryParser.parse(queryText);
            } catch (QueryParseException e) {
                // Parsing is retried once on a smoothed query; if smoothing finds nothing to
                // escape or the rewrite still fails, the error reported is the original one, not
                // the retry's.
                SmoothedQuery smoothed = escapeUnbalancedMetachars(queryText);
                if (smoothed == null) {
                    return ctx.error("Query parse error: " + e.getMessage());
                }
                try {
                    searchQuery = QueryParser.parse(smoothed.query);
                } catch (QueryParseException after) {
                    return ctx.error("Query parse error: " + e.getMessage());
                }
                // Set only when the smoothed query parsed, so the response carries info exactly
                // when the query was rewritten.
                info = smoothed.info;
            }

            // One extra slot past the requested page lets hasMore be computed without a second
            // search; e.g. offset 20, maxResults 20 asks for 41 matches.
            int maxMatches = offset + maxResults + 1;
            SearchOptions options = SearchOptions.defaults()
                    .withMaxMatches(maxMatches)
                    .withContextLines(contextLines);

            long searchStartNanos = System.nanoTime();
            java.util.List<FileMatch> allFileMatches = new ArrayList<>();
            int totalShardsSearched = 0;
            for (BundleLoader.IndexBundle bundle : indexes) {
                Searcher searcher = Searcher.forShards(bundle.shards, options);
                SearchResult partial = searcher.search(searchQuery);
                allFileMatches.addAll(partial.getFiles());
                totalShardsSearched += partial.getShardsSearched();
                // Bundles are searched in order and the loop stops once enough file matches are
                // gathered, so later bundles may never be searched when earlier ones already fill
                // the page plus one.
                if (allFileMatches.size() >= maxMatches) {
                    break;
                }
            }
            long durationMs = (System.nanoTime() - searchStartNanos) / 1_000_000;

            SearchResult result = SearchResult.of(allFileMatches, totalShardsSearched, durationMs);
            java.util.List<FileMatch> allFiles = result.getFiles();
            // True only when at least one file lies beyond the returned page, which the extra slot
            // from maxMatches makes observable.
            boolean hasMore = allFiles.size() > offset + maxResults;
            // Both bounds are clamped to the list size so an offset past the end yields an empty
            // page instead of an IndexOutOfBoundsException from subList.
            int fromIndex = Math.min(offset, allFiles.size());
            int toIndex = Math.min(offset + maxResults, allFiles.size());
            java.util.List<FileMatch> files = allFiles.subList(fromIndex, toIndex);

            // matchCount in the response counts only line matches on the returned page, not the
            // whole search, unlike the totals passed to the transcript watcher.
            int totalMatches = 0;
            for (FileMatch fm : files) {
                totalMatches += fm.getLineMatches().size();
            }

            // Record search evidence for bench sessions. No-op when the watcher
            // isn't set or no bench task id is configured.
            if (transcriptWatcher != null) {
                // Evidence is recorded only when a bench task id is present; an empty value skips
                // recording.
                String benchTaskId = TranscriptWatcher.readBenchHint("MODERNE_BENCH_TASK_ID");
                if (!benchTaskId.isEmpty()) {
                    transcriptWatcher.recordSearchToolCall(toolNameForCapture, queryText,
                            result.getMatchCount(), result.getFileCount(), durationMs);
                }
            }

            Map<String, Object> searchResponse = new java.util.LinkedHashMap<>();
            searchResponse.put("matchCount", totalMatches);
            searchResponse.put("fileCount", files.size());
            searchResponse.put("durationMs", durationMs);
            if (offset > 0) {
                searchResponse.put("offset", offset);
            }
            if (hasMore) {
                searchResponse.put("hasMore", Boolean.TRUE);
            }
            if (info != null) {
                searchResponse.put("info", info);
            }

            // Any output_mode other than the two named ones, including a misspelling, falls
            // through to the full content listing.
            switch (outputMode) {
                case "files_with_matches" -> {
                    List<String> fileList = new ArrayList<>();
                    for (FileMatch fm : files) {
                        fileList.add(fm.getFileName());
                    }
                    searchResponse.put("files", fileList);
                }
                case "count" -> {
                    List<Map<String, Object>> fileList = new ArrayList<>();
                    for (FileMatch fm : files) {
                        fileList.add(Map.of(
                                "path", fm.getFileName(),
                                "count", fm.getLineMatches().size()
                        ));
                    }
                    searchResponse.put("files", fileList);
                }
                default -> {
                    List<Map<String, Object>> fileList = new ArrayList<>();
                    for (FileMatch fm : files) {
                        Map<String, Object> fileMap = new java.util.LinkedHashMap<>();
                        fileMap.put("path", fm.getFileName());
                        if (fm.getLanguage() != null) {
                            fileMap.put("language", fm.getLanguage());
                        }
                        List<Map<String, Object>> matches = new ArrayList<>();
                        List<LineMatch> lineMatches = fm.getLineMatches();
                        for (int i = 0; i < lineMatches.size(); i++) {
                            LineMatch lm = lineMatches.get(i);
                            Map<String, Object> match = new java.util.LinkedHashMap<>();
                            match.put("line", lm.getLineNumber());
                            match.put("content", lm.getLineContent());
                            if (lm.getFragments() != null && !lm.getFragments().isEmpty()) {
                                List<Map<String, Object>> fragments = new ArrayList<>();
                                for (LineMatch.Fragment frag : lm.getFragments()) {
                                    fragments.add(Map.of(
                                            "offset", frag.getLineOffset(),
                                            "length", frag.getLength()
                                    ));
                                }
                                match.put("fragments", fragments);
                            }
                            // Context is emitted only in content mode and only when at least one
                            // context line was requested.
                            if (contextLines > 0) {
                                List<ContextLine> before = lm.getBeforeContext();
                                List<ContextLine> after = lm.getAfterContext();

                                // Drop before-context lines already shown with the previous match.
                                if (i > 0) {
                                    LineMatch prevMatch = lineMatches.get(i - 1);
                                    // The previous match's own line is the floor when it has no
                                    // after-context, so a before-context line equal to it is still
                                    // dropped.
                                    int prevEnd = prevMatch.getLineNumber();
                                    if (!prevMatch.getAfterContext().isEmpty()) {
                                        ContextLine lastPrevContext = prevMatch.getAfterContext()
                                                .get(prevMatch.getAfterContext().size() - 1);
                                        prevEnd = lastPrevContext.getLineNumber();
                                    }
                                    // Copied into a final local because the lambda below cannot
                                    // capture the reassigned prevEnd.
                                    final int overlapThreshold = prevEnd;
                                    before = before.stream()
                                            .filter(line -> line.getLineNumber() > overlapThreshold)
                                            .toList();
                                }

                                if (!before.isEmpty()) {
                                    match.put("beforeContext", contextToList(before));
                                }
                                if (!after.isEmpty()) {
                                    match.put("afterContext", contextToList(after));
                                }
                            }
                            matches.add(match);
                        }
                        fileMap.put("matches", matches);
                        fileList.add(fileMap);
                    }
                    searchResponse.put("files", fileList);
                }
            }

            // Count repeats of this query and attach a directive for the next
            // tool call, escalating when the same query is run again.
            String normalizedKey = normalizeQuery(queryText);
            // merge makes the increment atomic per key across concurrent requests; the count is
            // never reset, so it grows for the life of the process.
            int repeatCount = QUERY_REPEAT_COUNT.merge(normalizedKey, 1, Integer::sum);
            searchResponse.put("nextStepGuidance", buildNextStepGuidance(queryText, totalMatches, files.size(), repeatCount));

            return ctx.toJson(searchResponse);
        } catch (Exception e) {
            // Any failure, including a ClassCastException from a wrongly typed argument inside
            // this block, becomes a tool error rather than propagating.
            return ctx.error("Search failed: " + e.getMessage());
        }
    }

    /// Build the per-response directive that nudges the model out of the search
    /// loop and into a typed tool or out-of-index strategy. It has three
    /// responsibilities:
    ///
    /// 1. Acknowledge the result count so the model can immediately judge
    ///    relevance ({@code "Found 12 matches across 4 files"} vs. {@code "No matches"}).
    /// 2. Channel the next tool call given that result — specific tool options
    ///    when a match exists, explicit "stop and answer" when the index has
    ///    nothing useful.
    /// 3. Prohibit the failure mode by name (don't grep/find/bash).
    static String buildNextStepGuidance(String query, int totalMatches, int fileCount, int repeatCount) {
        StringBuilder sb = new StringBuilder();

        // From the second invocation of an equivalent query, escalate the
        // directive from a suggestion to a stop sign.
        if (repeatCount >= 2) {
            sb.append("STOP SEARCHING. You have now run a near-identical query ")
              .append(repeatCount)
              .append(" times — this is the documented failure mode for repo-wide-change tasks. ");
        } else {
            // When the query looks like an annotation, a method pattern, or a
            // qualified type, prepend a sibling-tool suggestion.
            String typedSuggestion = typedShapeRedirect(query);
            if (typedSuggestion != null) {
                sb.append(typedSuggestion).append(" ");
            }
        }

        // Result summary — one clause so the model can branch on match count.
        if (totalMatches == 0) {
            sb.append("No matches found. ");
        } else {
            sb.append("Found ").append(totalMatches).append(" matches across ")
              .append(fileCount).append(" files. ");
        }

        // Three outcome branches as an exhaustive list: bulk transformation,
        // the "all hits are non-source" exit, and a pivot to typed LST tools
        // when the intent is structural rather than textual.
        sb.append("Your next tool call MUST be ONE of: ");
        sb.append("(a) `edit_code` — if the task is to apply a uniform change to the matches (replace, migrate, rename, swap, convert, remove). ")
          .append("Pass a natural-language query describing the change (e.g. \"replace System.out.println with logger.info\"). ")
          .append("This is the fast, atomic, correct path. ");
        sb.append("(b) No tool — if matches are all in comments / tests / fixtures / non-source files and no transformation is needed. ")
          .append("Write a final assistant message declaring the task complete and stop. ");
        sb.append("(c) `find_methods` / `find_implementations` / `find_types` — if the intent is structural (callers / implementers / field types of a symbol). ");
        sb.append("DO NOT call `trigrep_search` again with a variant query. ")
          .append("DO NOT switch to `bash` / `grep` / `find` / `read` / `glob` to do the same search differently — those are the same failure mode rerouted. ")
          .append("DO NOT begin hand-editing files. ")
          .append("The `edit_code` path runs both the search AND the transformation atomically; you do not need to pre-verify the match set before calling it.");

        return sb.toString();
    }

    /// When the query syntactically looks like an annotation, method-pattern,
    /// or qualified type, return a one-line suggestion that prefers the typed
    /// sibling tool. Returns null when the query doesn't have an obvious
    /// typed-tool sibling.
    ///
    /// Patterns:
    /// - `@Foo` / `@Foo(...)` → `find_annotations`
    /// - `pkg.Class.method(...)` / `Type method(...)` → `find_methods`
    /// - `pkg.path.Type` → `find_types`
    static @Nullable String typedShapeRedirect(String query) {
        if (query == null) return null;
        String q = query.trim();
        if (q.isEmpty()) return null;

        // Annotation: starts with @ followed by an uppercase identifier.
        if (q.matches("@[A-Z][\\w$.]*(\\s*\\(.*\\))?")) {
            return "Typed-shape detected: this looks like an annotation pattern. "
                + "Strongly prefer `find_annotations` over `trigrep_search` for impact-analysis on `"
                + q + "` — find_annotations returns typed annotation usages with field/method context, "
                + "while trigrep_search returns raw text matches that flag false positives in comments, "
                + "docstrings, string literals, and the annotation's own definition file. "
                + "On the corpus-20260607 sweep, 58% of impact-analysis cells stayed in plain text search "
                + "and lost typed precision — this is the call where you can avoid that.";
        }

        // Method-pattern: contains `(` and has at most two spaces
        // (return-type? + method-pattern).
        boolean hasParen = q.contains("(");
        // Only literal space characters are counted; tabs and other whitespace do not count toward
        // the limit.
        int whitespaceTokens = (int) q.chars().filter(c -> c == ' ').count();
        // The trailing closing parenthesis is optional, so an unclosed call like foo(bar still
        // matches.
        if (hasParen && whitespaceTokens <= 2 && q.matches("[\\w.$<>?, ]+\\s*\\([^)]*\\)?")) {
            return "Typed-shape detected: this looks like a method-pattern query. "
                + "Strongly prefer `find_methods` over `trigrep_search` — find_methods accepts the "
                + "standard OpenRewrite method-pattern syntax (`java.util.Arrays asList(..)`) and "
                + "returns typed call sites with caller context, while trigrep_search returns raw "
                + "text matches that drop overloads on different types and flag false positives in "
                + "comments. For callers-of analysis, find_methods is the typed answer.";
        }

        // Qualified type: lowercase-led package segments followed by an
        // uppercase class name with no whitespace.
        if (whitespaceTokens == 0 && q.matches("[a-z][\\w$]*(\\.[\\w$]+)+\\.[A-Z][\\w$]*")) {
            return "Typed-shape detected: this looks like a fully-qualified type name. "
                + "Strongly prefer `find_types` over `trigrep_search` for usages of `" + q + "` — "
                + "find_types returns typed references (fields, parameters, return types, generic args), "
                + "while trigrep_search returns raw text matches that miss import-only references and "
                + "flag false positives in javadoc and string literals.";
        }

        return null;
    }

    private static List<Map<String, Object>> contextToList(List<ContextLine> lines) {
        List<Map<String, Object>> list = new ArrayList<>(lines.size());
        for (ContextLine line : lines) {
            list.add(Map.of("line", line.getLineNumber(), "content", line.getContent()));
        }
        return list;
    }

    /// Scan {@code query} for round, square, or curly brackets outside quoted
    /// text that are never closed, and for closers without a matching opener,
    /// and escape those positions so they are treated as literals. Backslash
    /// escapes and single/double-quoted sections are skipped.
    ///
    /// The returned {@code info} hint explains what was escaped so the caller
    /// can re-author the query if they really wanted regex semantics.
    ///
    /// Returns null when there is nothing to escape — callers should fall back
    /// to the original parse error rather than a no-op rewrite.
    static @Nullable SmoothedQuery escapeUnbalancedMetachars(String query) {
        Deque<Integer> parenOpens = new ArrayDeque<>();
        Deque<Integer> bracketOpens = new ArrayDeque<>();
        Deque<Integer> braceOpens = new ArrayDeque<>();
        List<Integer> strayClosers = new ArrayList<>();
        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;

        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);

            // A trailing lone backslash has no character to escape and falls through to be scanned
            // as an ordinary character.
            if (c == '\\' && i + 1 < query.length()) {
                // Escaped character — skip both characters so e.g. `\(` is not
                // counted as an opening bracket.
                i++;
                continue;
            }

            // Quote toggles ignore the other quote kind, so an apostrophe inside double quotes
            // does not open a single-quoted section.
            if (!inDoubleQuote && c == '\'') {
                inSingleQuote = !inSingleQuote;
                continue;
            }
            if (!inSingleQuote && c == '"') {
                inDoubleQuote = !inDoubleQuote;
                continue;
            }
            if (inSingleQuote || inDoubleQuote) {
                continue;
            }

            // Each bracket kind is balanced independently, so an interleaving like ( [ ) ] counts
            // as balanced.
            switch (c) {
                case '(' -> parenOpens.push(i);
                case ')' -> {
                    if (parenOpens.isEmpty()) {
                        strayClosers.add(i);
                    } else {
                        parenOpens.pop();
                    }
                }
                case '[' -> bracketOpens.push(i);
                case ']' -> {
                    if (bracketOpens.isEmpty()) {
                        strayClosers.add(i);
                    } else {
                        bracketOpens.pop();
                    }
                }
                case '{' -> braceOpens.push(i);
                case '}' -> {
                    if (braceOpens.isEmpty()) {
                        strayClosers.add(i);
                    } else {
                        braceOpens.pop();
                    }
                }
                default -> { /* not a metachar we care about */ }
            }
        }

        // A sorted set lets the rebuild walk positions left to right in one pass; openers still on
        // a stack were never closed.
        TreeSet<Integer> escapePositions = new TreeSet<>();
        escapePositions.addAll(parenOpens);
        escapePositions.addAll(bracketOpens);
        escapePositions.addAll(braceOpens);
        escapePositions.addAll(strayClosers);

        if (escapePositions.isEmpty()) {
            return null;
        }

        // Capacity is exact: one backslash is added per escaped position.
        StringBuilder rebuilt = new StringBuilder(query.length() + escapePositions.size());
        // Insertion order keeps the hint listing characters in the order they first appear in the
        // query, each once.
        Set<Character> seen = new LinkedHashSet<>();
        int last = 0;
        for (int pos : escapePositions) {
            // Each escaped character gets a single backslash inserted before it and is otherwise
            // kept in place; e.g. foo( becomes foo\(.
            rebuilt.append(query, last, pos).append('\\').append(query.charAt(pos));
            seen.add(query.charAt(pos));
            last = pos + 1;
        }
        rebuilt.append(query, last, query.length());

        StringBuilder escapedDesc = new StringBuilder("Auto-escaped unbalanced ");
        int idx = 0;
        for (char c : seen) {
            // Characters are joined with slashes, e.g. '('/']'.
            if (idx++ > 0) escapedDesc.append('/');
            escapedDesc.append('\'').append(c).append('\'');
        }
        escapedDesc.append(" so they were treated as literals. ");
        escapedDesc.append("To force a regex meaning, balance the operators or wrap the literal portion in single/double quotes.");

        return new SmoothedQuery(rebuilt.toString(), escapedDesc.toString());
    }
}
