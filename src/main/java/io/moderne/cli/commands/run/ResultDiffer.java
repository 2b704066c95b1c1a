package io.moderne.cli.commands.run;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.PrintOutputCapture;
import org.openrewrite.Recipe;
import org.openrewrite.Result;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.InMemoryDiffEntry;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.jgit.lib.FileMode;
import org.openrewrite.marker.GitTreeEntry;
import org.openrewrite.marker.Marker;
import org.openrewrite.marker.Markup;
import org.openrewrite.marker.SearchResult;
import org.openrewrite.quark.Quark;
import org.openrewrite.remote.Remote;

/**
 * Compares the before and after of a single {@link Result}: whether the two differ at the content
 * level, the diff, and any markers worth reporting.
 * <p>
 * The content bytes and the identity checks are computed once at construction.
 */
class ResultDiffer {
    private final @Nullable SourceFile before;
    private final @Nullable SourceFile after;

    @Getter
    private final @Nullable Path beforePath;
    @Getter
    private final @Nullable Path afterPath;
    private final FileMode beforeMode;
    private final FileMode afterMode;

    private final Set<Recipe> recipes;

    @Getter
    private final List<List<Recipe>> recipeGroups;

    /** Whether the after is a {@link Remote}; {@link #diff()} then diffs the trees themselves. */
    private final boolean remote;

    /** Sanitized printed content of the before and after; the after is empty for a remote. */
    @Getter
    private final byte[] beforeBytes;
    private final byte[] afterBytes;

    /** The after printed with fenced markers. */
    @Getter
    private final byte[] afterPrintedBytes;

    @Getter
    private final List<Marker> markers;

    /** Same source path and identical sanitized content. */
    @Getter
    private final boolean identical;

    /**
     * Same source path and the before's sanitized content equals the after printed with fenced markers.
     */
    @Getter
    private final boolean printedIdentical;

    /**
     * All printing and comparisons happen here, once, so the getters and diff() reuse the same
     * bytes.
     */
    ResultDiffer(Result result) {
        this.before = result.getBefore();
        this.after = result.getAfter();
        this.beforePath = before == null ? null : before.getSourcePath();
        this.afterPath = after == null ? null : after.getSourcePath();
        this.beforeMode = fileMode(before);
        this.afterMode = fileMode(after);
        this.remote = after instanceof Remote;

        recipes = new HashSet<>();
        recipeGroups = new ArrayList<>();
        Set<List<String>> seenNameChains = new LinkedHashSet<>();
        for (List<Recipe> group : result.getRecipes()) {
            // Empty recipe groups carry no recipe and are skipped.
            if (group.isEmpty()) {
                continue;
            }
            // Only the first recipe of each group is collected for the diff entries.
            recipes.add(group.getFirst());
            List<String> nameChain = group.stream().map(Recipe::getName).toList();
            // Groups with the same chain of recipe names are reported once, in first-seen order.
            if (seenNameChains.add(nameChain)) {
                recipeGroups.add(List.copyOf(group));
            }
        }

        this.beforeBytes = contentBytes(before);
        // A remote after is not printed; its diff is taken from the trees instead.
        this.afterBytes = remote ? new byte[0] : contentBytes(after);

        // Unlike the content bytes, this print keeps markers, fenced.
        byte[] printed;
        // Quarks and remotes have no printable content, so their fenced print is empty.
        if (remote || after == null || after instanceof Quark) {
            printed = new byte[0];
        } else {
            PrintOutputCapture<Integer> capture = new PrintOutputCapture<>(0, PrintOutputCapture.MarkerPrinter.FENCED);
            after.printAll(capture);
            // Files without a charset are encoded as UTF-8, the same as contentBytes.
            printed = capture.getOut().getBytes(
                    after.getCharset() == null ? StandardCharsets.UTF_8 : after.getCharset());
        }
        this.afterPrintedBytes = printed;

        this.markers = after == null || after instanceof Quark ? List.of() : findReportableMarkers(after);
        // Moves and renames are never identical even with equal content, and neither are additions
        // or deletions.
        boolean sameSource = before != null && after != null && before.getSourcePath().equals(after.getSourcePath());
        this.identical = sameSource && !remote && Arrays.equals(beforeBytes, afterBytes);
        this.printedIdentical = sameSource && !remote && Arrays.equals(beforeBytes, afterPrintedBytes);
    }

    private static byte[] contentBytes(@Nullable SourceFile sourceFile) {
        // A null or Quark side yields empty content, so an added or deleted file diffs against
        // nothing.
        if (sourceFile == null || sourceFile instanceof Quark) {
            return new byte[0];
        }
        PrintOutputCapture<Integer> capture = new PrintOutputCapture<>(0, PrintOutputCapture.MarkerPrinter.SANITIZED);
        sourceFile.printAll(capture);
        String content = capture.getOut();
        return content.getBytes(sourceFile.getCharset() == null ? StandardCharsets.UTF_8 : sourceFile.getCharset());
    }

    /**
     * The diff between before and after, or empty when it is blank.
     */
    final Optional<String> diff() {
        return remote ? remoteDiff() : diffContent(beforeBytes, afterBytes, false);
    }

    /**
     * For a remote after, diffs the before and after trees rather than their content bytes.
     */
    private Optional<String> remoteDiff() {
        // Passing the source files rather than bytes lets the remote entry render its own diff.
        try (InMemoryDiffEntry diffEntry = new InMemoryDiffEntry(before, after, null, PrintOutputCapture.MarkerPrinter.SANITIZED, recipes, true)) {
            String diff = diffEntry.getDiff(false);
            return StringUtils.isBlank(diff) ? Optional.empty() : Optional.of(diff);
        }
    }

    private Optional<String> diffContent(byte[] oldContent, byte[] newContent, boolean binary) {
        // The file modes go into the diff, so a change in the executable bit alone can still
        // produce a non-blank diff.
        try (InMemoryDiffEntry diffEntry = new InMemoryDiffEntry(beforePath, afterPath, null, oldContent, newContent, recipes, beforeMode, afterMode, false)) {
            String diff = diffEntry.getDiff(false);
            return StringUtils.isBlank(diff) ? Optional.empty() : Optional.of(diff);
        }
    }

    private static FileMode fileMode(@Nullable SourceFile sourceFile) {
        if (sourceFile == null) {
            return FileMode.MISSING;
        }

        // A git tree entry's recorded mode wins; otherwise the executable attribute picks between
        // executable and regular.
        return sourceFile.getMarkers().findFirst(GitTreeEntry.class)
                .map(gitTree -> FileMode.fromBits(gitTree.getFileMode()))
                .orElseGet(() -> sourceFile.getFileAttributes() != null && sourceFile.getFileAttributes().isExecutable() ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE);
    }

    private static List<Marker> findReportableMarkers(SourceFile sourceFile) {
        ArrayList<Marker> markers = new ArrayList<>();
        new TreeVisitor<Tree, Integer>() {
            @Override
            public Marker visitMarker(Marker marker, Integer unused) {
                // Only search results and markup markers are reported; the visitor still descends
                // into every marker.
                if (marker instanceof SearchResult || marker instanceof Markup) {
                    markers.add(marker);
                }
                return super.visitMarker(marker, unused);
            }
        }.visit(sourceFile, 0);
        return markers;
    }
}
