/*
 * Implements the search command over prebuilt trigram shards. prepare() checks the license, joins
 * and parses the query, works out the per-repository match cap from --max or a count: filter,
 * requires V3 LSTs and then registers one walking action built from the parsed query. complete()
 * reads the shared counters and the nextSteps set to build the finishing message and follow-up
 * hints. writeFencedFiles turns one repository's result into before/ and after-fenced/ copies with
 * {{uuid}} markers around matched ranges, plus a changes.json, and renders a rich diff when the
 * terminal allows it. prepare() must run before fetchLimit(), since it sets resultLimit.
 */
package io.moderne.cli.commands;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.LicenseGate;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.index.BundleLoader;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.RichTerminalDetector;
import io.moderne.cli.ui.diff.FileChange;
import io.moderne.cli.ui.diff.RichDiffRenderer;
import io.moderne.trigrep.query.CountLimit;
import io.moderne.trigrep.query.ParseResult;
import io.moderne.trigrep.query.Query;
import io.moderne.trigrep.query.QueryLanguage;
import io.moderne.trigrep.query.QueryParseException;
import io.moderne.trigrep.query.QueryParser;
import io.moderne.trigrep.query.SelectFile;
import io.moderne.trigrep.query.SourcegraphQueryParser;
import io.moderne.trigrep.search.FileMatch;
import io.moderne.trigrep.search.LineMatch;
import io.moderne.trigrep.search.SearchResult;
import io.moderne.trigrep.v3.shard.read.IndexData;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;
import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.marker.Marker;

import picocli.CommandLine;

/**
 * The text uses picocli markup: @|bold ...|@ styles a span, ${ROOT-COMMAND-NAME} is a variable
 * that picocli substitutes, and %n is a line break in the rendered help.
 */
@CommandLine.Command(name = "search", header = "Search repositories using trigram indexes.", description = "Searches the pre-built merged trigram shards (@|bold .zoekt|@ files) emitted by " +
                                                                                               "@|bold ${ROOT-COMMAND-NAME} build|@ for each repository in the working set. Repositories without a " +
                                                                                               "current V3 LST (or whose LST predates trigram indexing) are skipped; rebuild them with @|bold " +
                                                                                               "${ROOT-COMMAND-NAME} build|@.%n%nQuery parts are joined with spaces (implicit AND) and passed straight to the " +
                                                                                               "query parser. To search for a literal phrase containing spaces, preserve the quotes " +
                                                                                               "through your shell, e.g. @|bold '\"phrase search\"'|@."
)
public class Search extends OrganizationWalkingCommand {
    /**
     * ParameterNamesModule lets Jackson bind constructor parameters by name; in this class the
     * mapper is only used to write changes.json.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new ParameterNamesModule());

    /**
     * Positional index 1 with arity 1..* needs at least one query word; prepare() joins all of
     * them with single spaces before parsing.
     */
    @CommandLine.Parameters(index = "1", description = "Search query (supports Sourcegraph syntax)", arity = "1..*")
    public List<String> queryParts;

    /**
     * This value is the default cap; prepare() replaces it in resultLimit when the query has a
     * count: filter, but complete() still quotes this value in its truncation note.
     */
    @CommandLine.Option(names = {"-m", "--max"}, description = "Maximum number of results per repository (default: 100). " +
                                                   "An explicit @|bold count:|@ filter in the query overrides this.", defaultValue = "100")
    public int maxResults;

    /**
     * picocli matches enum constants by name, so the lowercase constants accept exactly "plain"
     * and "rich".
     */
    @CommandLine.Option(names = "--output", description = "Output mode: rich (default, highlighted diffs with run directory) or plain (fast text output)", defaultValue = "rich")
    public OutputMode outputMode;

    /**
     * QueryLanguageConverter upper-cases the text before the enum lookup, so "sourcegraph"
     * resolves to SOURCEGRAPH.
     */
    @CommandLine.Option(names = "--syntax", description = "Query syntax: sourcegraph (default) or zoekt", defaultValue = "sourcegraph", converter = QueryLanguageConverter.class)
    public QueryLanguage syntax;

    public enum OutputMode {plain, rich}

    /**
     * complete() reads these totals once each, so their values must be final by the time the walk
     * finishes.
     */
    final AtomicInteger matchCount = new AtomicInteger(0);
    final AtomicInteger fileCount = new AtomicInteger(0);
    final AtomicInteger repositoryCount = new AtomicInteger(0);
    final AtomicBoolean truncated = new AtomicBoolean(false);
    final List<SearchResult> results = new ArrayList<>();
    final AtomicInteger unindexedRepoCount = new AtomicInteger(0);
    /**
     * complete() turns each step in this set into a hint; NoIndex uses unindexedRepoCount for its
     * number.
     */
    final Set<SearchNextSteps> nextSteps = EnumSet.noneOf(SearchNextSteps.class);
    final BundleLoader walker = new BundleLoader();
    /**
     * Assigned in prepare(); null until then.
     */
    private LicenseGate licenseChecker;

    /** Effective match cap: {@link #maxResults}, unless the query carries a count: filter. */
    int resultLimit;

    /**
     * Follow-up hints that complete() can add after the summary line.
     */
    enum SearchNextSteps {
        NoIndex
    }

    @Override
    public final void prepare() {
        // The license is refreshed before isLicensed() is checked, so the decision uses current
        // state and not a cached one.
        licenseChecker = new LicenseGate();
        licenseChecker.refreshLicense();
        if (!licenseChecker.isLicensed()) {
            var builder = CommandException.builder("A valid license is required to use " + CommandName.get() + " search.").showStack(false);

            // The last refresh failure, when present, is attached as a visible cause; the stack
            // trace stays hidden.
            if (licenseChecker.getLastFailure() != null) {
                builder.cause(licenseChecker.getLastFailure()).showCause(true);
            }

            // Suggestions come from two sources: the failures of the just-refreshed license, then
            // those of the stored license verified separately.
            for (var invalid : licenseChecker.getLicense().failures()) {
                builder.suggest(Ansi.ansi().render(invalid.getMessage()));
            }
            for (var invalid : LicenseGate.verifyStoredLicense().failures()) {
                builder.suggest(Ansi.ansi().render(invalid.getMessage()));
            }
            throw builder.build();
        }

        // Parts are joined with spaces, which the parser reads as implicit AND; quotes reach the
        // parser only if the shell kept them.
        String queryText = String.join(" ", queryParts);
        Query query = parseQuery(queryText);
        // The query's count: filter, when present, overrides --max.
        int limit = maxResults;
        // Walks down through SelectFile wrappers until it finds a CountLimit or reaches another
        // node type. The cast is only reached when q is not a CountLimit, so it is a SelectFile.
        // Example: SelectFile(CountLimit 50) gives 50, an exhaustive count gives
        // Integer.MAX_VALUE, and a plain query keeps --max.
        for (Query q = query; q instanceof CountLimit || q instanceof SelectFile; q = ((SelectFile) q).getInner()) {
            if (q instanceof CountLimit) {
                CountLimit cl = (CountLimit) q;
                limit = cl.isExhaustive() ? Integer.MAX_VALUE : cl.getLimit();
                break;
            }
        }
        resultLimit = limit;

        // Comparing from Integer.valueOf(3) also handles a null setting without throwing. Query
        // parse errors surface before this check.
        if (!Integer.valueOf(3).equals(ArtifactStore.LST_VERSION.get())) {
            throw CommandException.builder(CommandName.get() + " search requires V3 LSTs.")
                    .suggest("Run " + Ansi.ansi().render("@|bold " + CommandName.get() + " config features lst --version=3|@") + " and rebuild.")
                    .showStack(false)
                    .build();
        }

        // The label shows the raw query text; workingSet supplies the step count for the walk's
        // progress.
        addWalkingAction(new SearchClosure(this, this, "Searching for: " + queryText, this::workingSet, query, queryText));
    }

    /**
     * The number of steps of the walk: one per repository partition.
     */
    int workingSet() {
        // One step per repository partition, as counted by the base class.
        return countRepositories();
    }

    /**
     * Parses the query text in the requested syntax. For Sourcegraph, any warnings
     * produced by the parser are printed before the query is returned.
     */
    private Query parseQuery(String queryText) {
        try {
            // Only the Sourcegraph parser returns warnings. They go to the command's output stream
            // before the search starts.
            if (syntax == QueryLanguage.SOURCEGRAPH) {
                ParseResult result = SourcegraphQueryParser.parse(queryText);
                PrintWriter out = spec.commandLine().getOut();
                for (String warning : result.getWarnings()) {
                    out.println(Icons.WARNING + " " + warning);
                }
                return result.getQuery();
            }
            return QueryParser.parse(queryText);
        } catch (QueryParseException e) {
            // Parse errors become a CommandException with the parser's message and no stack trace.
            throw CommandException.builder(e.getMessage()).showStack(false).build();
        }
    }

    /**
     * Number of match candidates to gather: {@link #resultLimit} plus one extra so
     * overflow can be observed. An {@code exhaustive} count: query
     * ({@link #resultLimit} of {@link Integer#MAX_VALUE}) returns all matches.
     */
    final int fetchLimit() {
        // Example: resultLimit 100 gives 101, so a 101st match shows that the cap was exceeded.
        // The guard keeps Integer.MAX_VALUE from overflowing when 1 is added.
        return resultLimit >= Integer.MAX_VALUE - 1 ? Integer.MAX_VALUE : resultLimit + 1;
    }

    @Override
    public final MultiTaskCommand.Completion complete() {
        MultiTaskCommand.Completion.Builder result = MultiTaskCommand.Completion.builder();
        // Each counter is read once, so the message uses a single snapshot.
        int totalMatches = matchCount.get();
        int totalFiles = fileCount.get();
        int totalRepos = repositoryCount.get();
        boolean wasTruncated = truncated.get();
        int cap = maxResults;
        // The "+" marks the match total as a lower bound once any repository was truncated.
        String plus = wasTruncated ? "+" : "";
        // Example: 12 matches in 3 files over 2 repositories, truncated, gives "Found 12+ matches
        // in 3 files across 2 repositories." With zero content matches, only files are counted.
        String finishingMessage = totalMatches > 0
                ? "Found %d%s matches in %d files across %d repositories.".formatted(totalMatches, plus, totalFiles, totalRepos)
                : "Found %d matching files across %d repositories.".formatted(totalFiles, totalRepos);
        if (wasTruncated) {
            finishingMessage += String.format(" Showing the top %d per repository — raise --max to see every match.", cap);
        }
        result.setFinishMessage(finishingMessage);
        for (SearchNextSteps nextStep : nextSteps) {
            switch (nextStep) {
                case NoIndex:
                    // The verb follows the count: 1 gives "1 repository has", and 3 gives "3
                    // repositories have".
                    result.addSteps(Ansi.ansi().render(
                            "%d %s no trigram shards (legacy or unindexed LST). Rebuild with @|bold " + CommandName.get()
                            + " build|@ to generate a current V3 LST with @|bold .zoekt|@ shards.",
                            unindexedRepoCount.get(), unindexedRepoCount.get() == 1 ? "repository has" : "repositories have").toString());
                    break;
            }
        }
        return result.build();
    }

    @SneakyThrows
    void writeFencedFiles(TaskProgressBar task,
                                  RepositoryDirectory.Partition partition,
                                  SearchResult searchResult,
                                  List<BundleLoader.IndexBundle> bundles) {
        // Without content matches only the file names are reported
        if (searchResult.getMatchCount() == 0) {
            // A result with no content matches produces only file names as output, and nothing is
            // written to disk.
            for (FileMatch fileMatch : searchResult.getFiles()) {
                task.intermediateResult(fileMatch.getFileName());
            }
            return;
        }

        // Set up directory structure
        Path commandOutputDir = partition.commandOutputDir(
                RepositoryDirectory.ModCommand.Search,
                sessionId);
        Path beforeDir = commandOutputDir.resolve("before");
        Path afterDir = commandOutputDir.resolve("after-fenced");
        Path changesFile = commandOutputDir.resolve("changes.json");
        Path repoRoot = partition.getDirectory().getRootDir();

        // Create directories
        Files.createDirectories(beforeDir);
        Files.createDirectories(afterDir);

        // Build FileChange records for diff rendering
        List<FileChange> fileChanges = new ArrayList<>();

        // Each file becomes one before/after pair and one FileChange, unless its content cannot be
        // found.
        for (FileMatch fileMatch : searchResult.getFiles()) {
            String originalContent;
            String relativePath = fileMatch.getFileName();
            Path filePath = repoRoot.resolve(relativePath);

            // The working-tree copy is preferred; shard content is only a fallback.
            if (Files.exists(filePath)) {
                byte[] originalBytes = Files.readAllBytes(filePath);
                originalContent = new String(originalBytes, StandardCharsets.UTF_8);
            } else {
                // Fall back to the indexed content when the working tree no
                // longer has this path; skip the file if no shard has it either.
                byte[] indexed = null;
                // Searches every bundle, shard and file slot by exact relative name, and stops at
                // the first hit at all three loop levels.
                for (BundleLoader.IndexBundle bundle : bundles) {
                    for (IndexData shard : bundle.shards) {
                        for (int i = 0; i < shard.numFiles(); i++) {
                            if (relativePath.equals(shard.getFileName(i))) {
                                indexed = shard.readFileContent(i);
                                break;
                            }
                        }
                        if (indexed != null) {
                            break;
                        }
                    }
                    if (indexed != null) {
                        break;
                    }
                }
                // A file found in neither place is skipped, so it gets no before/after copy and no
                // FileChange entry.
                if (indexed == null) {
                    continue;
                }
                originalContent = new String(indexed, StandardCharsets.UTF_8);
            }
            // The -1 limit keeps trailing empty strings: "a\nb\n" splits to ["a","b",""], and
            // joining back with "\n" restores the final newline.
            String[] lines = originalContent.split("\n", -1);

            // Fence every matched range with a {{uuid}} marker pair
            StringBuilder fencedContent = new StringBuilder();
            List<Marker> markers = new ArrayList<>();

            // Create a map of line numbers to their match fragments
            Map<Integer, List<LineMatch.Fragment>> lineMatches = new HashMap<>();
            // Fragments from several LineMatch entries on the same line are pooled. Null fragments
            // add nothing, which later leads to a whole-line fence.
            for (LineMatch lineMatch : fileMatch.getLineMatches()) {
                lineMatches.computeIfAbsent(lineMatch.getLineNumber(), k -> new ArrayList<>())
                        .addAll(lineMatch.getFragments() != null ? lineMatch.getFragments() : List.of());
            }

            // Line numbers are 1-based, matching the LineMatch numbering used as map keys.
            for (int i = 1; i <= lines.length; i++) {
                String line = lines[i - 1];

                List<LineMatch.Fragment> fragments = lineMatches.get(i);
                if (fragments != null) {
                    // Insert markers at match positions
                    StringBuilder lineWithMarkers = new StringBuilder(line);
                    boolean hasFencedMatch = false;
                    // This is the original line length, since no markers have been inserted yet.
                    int lineMaxOffset = lineWithMarkers.length();

                    // Clamp fragments to the line bounds, merge overlapping ranges and
                    // insert markers from right to left so earlier offsets stay valid.
                    List<int[]> mergedRanges = new ArrayList<>();
                    for (LineMatch.Fragment fragment : fragments) {
                        // Fragments are clamped to [0, line length]. On a 10-character line,
                        // offset 8 with length 5 becomes [8,10], offset -2 with length 5 becomes
                        // [0,3], and empty results are dropped.
                        int fragmentOffset = Math.max(0, fragment.getLineOffset());
                        int fragmentMax = Math.min(lineMaxOffset, fragment.getLineOffset() + fragment.getLength());
                        if (fragmentOffset >= fragmentMax) {
                            continue;
                        }

                        mergedRanges.add(new int[]{fragmentOffset, fragmentMax});
                    }

                    // Merge overlapping ranges
                    if (!mergedRanges.isEmpty()) {
                        // Ranges are sorted by start, then by end, so the single pass below can
                        // merge them.
                        mergedRanges.sort((a, b) -> {
                            int startCompare = Integer.compare(a[0], b[0]);
                            if (startCompare != 0) {
                                return startCompare;
                            }
                            return Integer.compare(a[1], b[1]);
                        });

                        List<int[]> merged = new ArrayList<>();
                        int[] current = mergedRanges.get(0);
                        for (int idx = 1; idx < mergedRanges.size(); idx++) {
                            int[] next = mergedRanges.get(idx);
                            // Only a strict overlap merges: [2,6] and [4,9] become [2,9], but the
                            // touching ranges [2,5] and [5,8] stay separate. current is widened in
                            // place.
                            if (next[0] < current[1]) {  // Overlap
                                current[1] = Math.max(current[1], next[1]);
                            } else {
                                merged.add(current);
                                current = next;
                            }
                        }
                        merged.add(current);
                        // Reversing puts the rightmost range first, so each insertion leaves the
                        // offsets of ranges to its left unchanged.
                        Collections.reverse(merged);
                        mergedRanges = merged;
                    }

                    // Insert markers
                    for (int[] range : mergedRanges) {
                        int matchStart = range[0];
                        int matchEnd = range[1];

                        // Fence this range
                        UUID treeId = UUID.randomUUID();
                        Marker marker = new org.openrewrite.marker.SearchResult(
                                treeId, null);
                        markers.add(marker);

                        // Insert in reverse order within the range
                        String markerText = "{{" + treeId + "}}";
                        // The end fence goes in first so matchStart still points at the same
                        // character. Example: "foo bar" with [4,7] becomes "foo {{id}}bar{{id}}".
                        lineWithMarkers.insert(matchEnd, markerText);

                        lineWithMarkers.insert(matchStart, markerText);
                        hasFencedMatch = true;
                    }

                    // Without a usable fragment, fence the trimmed content of the whole line
                    if (!hasFencedMatch && !line.isBlank()) {
                        UUID treeId = UUID.randomUUID();
                        Marker marker = new org.openrewrite.marker.SearchResult(
                                treeId, null);
                        markers.add(marker);

                        // Add marker at non-whitespace ranges
                        int start = 0;
                        // Finds the trimmed bounds: "  x = 1 " gives start 2 and end 7, so the
                        // fence wraps "x = 1".
                        while (start < line.length() && Character.isWhitespace(line.charAt(start))) {
                            start++;
                        }
                        int end = line.length();
                        while (end > start && Character.isWhitespace(line.charAt(end - 1))) {
                            end--;
                        }
                        String markerText = "{{" + treeId + "}}";
                        // Rebuilt from the original line; the end fence is again inserted before
                        // the start fence to keep offsets valid.
                        lineWithMarkers = new StringBuilder(line);
                        lineWithMarkers.insert(end, markerText);
                        lineWithMarkers.insert(start, markerText);
                    }

                    fencedContent.append(lineWithMarkers);
                } else {
                    fencedContent.append(line);
                }

                // Add newline except after the last line
                if (i < lines.length) {
                    fencedContent.append("\n");
                }
            }

            // Don't trim whitespace - preserve original line structure
            // split("\n", -1) already preserves trailing newlines
            FencedResult result = new FencedResult(fencedContent.toString(), markers);

            // Write fenced file to after-fenced directory
            Path beforeFilePath = beforeDir.resolve(relativePath);
            Path afterFilePath = afterDir.resolve(relativePath);

            // Create parent directories
            Files.createDirectories(beforeFilePath.getParent());
            Files.createDirectories(afterFilePath.getParent());

            String virtualPath = relativePath;
            // Write original to before/ and fenced to after-fenced/.
            Files.writeString(beforeFilePath, originalContent);
            Files.writeString(afterFilePath, result.content);

            // Create FileChange record
            // Always MODIFY since both files exist (possibly identical lines)
            fileChanges.add(new FileChange(virtualPath, virtualPath, "MODIFY", result.markers, null, true, false));
        }

        // changes.json is written even when every file was skipped, so the list can be empty.
        objectMapper.writeValue(changesFile.toFile(), fileChanges);

        // Show rich diff output when the terminal supports it
        // Only render if there are actual file changes to display
        if (RichTerminalDetector.isUtf8ExtendedSupported() && !fileChanges.isEmpty()) {
            RichDiffRenderer renderer = RichDiffRenderer.forSearch();
            String richDiff = renderer.render(fileChanges, beforeDir, afterDir);

            // Print the colored diff output as intermediate result
            if (!richDiff.isEmpty()) {
                // Each rendered line is emitted as its own intermediate result.
                for (String line : richDiff.split("\n", -1)) {
                    task.intermediateResult(line);
                }
            }
        }
    }

    /**
     * Returns null to suppress a line. For other lines it trims the content and prefixes the line
     * number, e.g. "  L42: foo()".
     */
    static @Nullable String formatLine(FileMatch fileMatch, LineMatch lineMatch) {
        // Hide L1 when the matched line only echoes the file name.
        if (lineMatch.getLineNumber() == 1 && fileMatch.getFileName().equals(lineMatch.getLineContent())) {
            return null;
        }
        int lineNum = lineMatch.getLineNumber();
        String content = lineMatch.getLineContent().trim();
        // Content over 100 characters is cut to 97 characters plus "...", so the summary never
        // exceeds 100 characters.
        String summary = content.length() > 100 ? content.substring(0, 97) + "..." : content;
        return "  L" + lineNum + ": " + summary;
    }

    /**
     * Describes the matches found in a repository. When more files matched than
     * were shown the count carries a trailing {@code +} to mark it as a lower bound,
     * otherwise the count is exact.
     */
    static String describeMatches(int matchCount, int fileCount, int shownFileCount) {
        // Example: (40, 12, 10) gives "40+ matches in 12 files". (0, 5, 5) gives "5 matching
        // files", since the "+" only appears in the match-count form.
        String count = matchCount + (fileCount > shownFileCount ? "+" : "");
        return matchCount > 0 ?
                count + " matches in " + fileCount + " files" :
                fileCount + " matching files";
    }

    /**
     * Holds the result of file fencing operation
     */
    static class FencedResult {
        /**
         * Pairs fenced text with the markers whose UUIDs appear in it.
         */
        final String content;
        final List<Marker> markers;

        FencedResult(String content, List<Marker> markers) {
            this.content = content;
            this.markers = markers;
        }
    }

    static class QueryLanguageConverter implements CommandLine.ITypeConverter<QueryLanguage> {
        @Override
        public QueryLanguage convert(String value) {
            // An unknown name makes valueOf throw IllegalArgumentException, and picocli reports
            // that as an invalid option value.
            return QueryLanguage.valueOf(value.toUpperCase());
        }
    }
}
