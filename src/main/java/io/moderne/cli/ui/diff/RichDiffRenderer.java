package io.moderne.cli.ui.diff;

import io.moderne.cli.ui.ModerneColors;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.jgit.diff.Edit;
import org.openrewrite.jgit.diff.EditList;
import org.openrewrite.jgit.diff.HistogramDiff;
import org.openrewrite.jgit.diff.RawText;
import org.openrewrite.jgit.diff.RawTextComparator;

/**
 * Renders the changes of a run (or the matches of a search) as a coloured, line-numbered inline
 * diff for the terminal. It reads each {@link FileChange}'s before file and its after-fenced file,
 * where every reported range is enclosed by a pair of {@code {{<marker id>}}} fences. Removed lines
 * are red, added lines green, and fenced ranges are highlighted; only the lines near a change or a
 * fenced range are shown.
 */
public class RichDiffRenderer {
    /**
     * Only fences holding a UUID in 8-4-4-4-12 hex form, in either case, match; other double-brace
     * text stays as it is.
     */
    private static final Pattern FENCE = Pattern.compile("\\{\\{([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})}}");

    /**
     * Search results never change content, so only the fenced lines with less context are shown.
     */
    private final boolean search;
    private final int context;

    public RichDiffRenderer() {
        // Three lines of context around each change; search uses one.
        this(false, 3);
    }

    private RichDiffRenderer(boolean search, int context) {
        this.search = search;
        this.context = context;
    }

    public static RichDiffRenderer forSearch() {
        return new RichDiffRenderer(true, 1);
    }

    /**
     * The rendered lines joined by newlines, or an empty string when no change has anything to show.
     */
    public String render(List<FileChange> changes, Path beforeDir, Path afterDir) {
        List<String> files = new ArrayList<>();
        for (FileChange change : changes) {
            // Nothing differs, not even in markers, so there is nothing to show for this file.
            if (change.isPrintedIdentical()) {
                continue;
            }
            List<String> rendered = renderFile(change, beforeDir, afterDir);
            if (!rendered.isEmpty()) {
                files.add(String.join("\n", rendered));
            }
        }
        // Files are separated by a blank line.
        return String.join("\n\n", files);
    }

    private List<String> renderFile(FileChange change, Path beforeDir, Path afterDir) {
        String before = read(beforeDir, change.getBeforePath());
        // Only the after file carries fences; the before file is diffed as it is.
        Unfenced after = unfence(read(afterDir, change.getAfterPath()));

        List<Row> rows = rows(before, after);
        boolean[] show = new boolean[rows.size()];
        boolean any = false;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            // A row is shown when it changed or holds a fenced range, together with `context` rows
            // on each side, e.g. row 10 with context 3 shows rows 7 to 13.
            if (row.kind != ' ' || !row.highlights.isEmpty()) {
                any = true;
                for (int j = Math.max(0, i - context); j <= Math.min(rows.size() - 1, i + context); j++) {
                    show[j] = true;
                }
            }
        }
        List<String> out = new ArrayList<>();
        // An added or deleted empty file, or a rename without edits, still gets its header.
        if (!any && "MODIFY".equals(change.getChangeType())) {
            return out;
        }

        out.add(header(change));
        // Width is the digit count of the largest line number, at least 1, e.g. 3 for a file of
        // 120 lines.
        int width = 1;
        for (Row row : rows) {
            width = Math.max(width, String.valueOf(Math.max(row.beforeLine, row.afterLine)).length());
        }
        boolean gap = false;
        for (int i = 0; i < rows.size(); i++) {
            if (!show[i]) {
                gap = true;
                continue;
            }
            // A size above 1 means a row already follows the header. Leading hidden rows therefore
            // get no gap mark, and neither do trailing ones, since a mark is only added before a
            // shown row.
            if (gap && !out.isEmpty() && out.size() > 1) {
                out.add(ModerneColors.Grey.highlight(" ".repeat(width) + " \u22ee"));
            }
            gap = false;
            out.add(line(rows.get(i), width));
        }
        return out;
    }

    private String header(FileChange change) {
        // A deletion has no after path, so the before path names it.
        String path = change.getAfterPath() != null ? change.getAfterPath() : change.getBeforePath();
        String title = switch (change.getChangeType()) {
            case "ADD" -> path + " (added)";
            case "DELETE" -> path + " (deleted)";
            case "RENAME" -> change.getBeforePath() + " \u2192 " + change.getAfterPath();
            default -> path;
        };
        StringBuilder header = new StringBuilder(Ansi.ansi().bold().a(title).reset().toString());
        // Search headers leave out the recipe chains.
        if (!search && change.getRecipes() != null) {
            for (List<RecipeRef> chain : change.getRecipes()) {
                header.append('\n').append(ModerneColors.Grey.highlight("  \u21b3 " +
                        chain.stream().map(RecipeRef::label).collect(Collectors.joining(" \u203a "))));
            }
        }
        return header.toString();
    }

    private String line(Row row, int width) {
        // Line number 0 means the row has no line on that side, so that side's gutter is blank.
        String before = row.beforeLine > 0 ? pad(row.beforeLine, width) : " ".repeat(width);
        String after = row.afterLine > 0 ? pad(row.afterLine, width) : " ".repeat(width);
        // Search content never changes, so only the after line numbers are shown.
        String gutter = ModerneColors.Grey.highlight(search ? after : before + " " + after);
        String text = highlight(row);
        return switch (row.kind) {
            // Removed rows carry no fenced ranges, because fences exist only in the after file.
            case '-' -> gutter + " " + ModerneColors.Red.highlight("- ") + ModerneColors.Red.highlight(row.text);
            case '+' -> gutter + " " + ModerneColors.Green.highlight("+ ") + text;
            default -> gutter + "   " + text;
        };
    }

    private static String pad(int n, int width) {
        String s = String.valueOf(n);
        return " ".repeat(width - s.length()) + s;
    }

    /**
     * The row's text with each fenced range in bold yellow; the rest keeps the colour of its kind.
     */
    private static String highlight(Row row) {
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        for (int[] range : row.highlights) {
            // Relies on the ranges being sorted, non-overlapping and inside the text, as
            // Unfenced.ranges returns them.
            sb.append(plain(row, row.text.substring(pos, range[0])));
            // The reset also ends the green of an added line, so plain colours the following
            // segment again.
            sb.append(Ansi.ansi().bold().fgRgb(ModerneColors.Yellow.rgb()).a(row.text.substring(range[0], range[1])).reset());
            pos = range[1];
        }
        sb.append(plain(row, row.text.substring(pos)));
        return sb.toString();
    }

    private static String plain(Row row, String text) {
        // Empty segments are skipped so no colour codes are added around nothing.
        if (text.isEmpty()) {
            return text;
        }
        return row.kind == '+' ? ModerneColors.Green.highlight(text) : text;
    }

    /**
     * Aligns the before and after lines by a histogram diff into unchanged, removed and added rows.
     */
    private static List<Row> rows(String before, Unfenced after) {
        RawText a = new RawText(before.getBytes(StandardCharsets.UTF_8));
        RawText b = new RawText(after.text.getBytes(StandardCharsets.UTF_8));
        // RawTextComparator.DEFAULT compares lines exactly, whitespace included.
        EditList edits = new HistogramDiff().diff(RawTextComparator.DEFAULT, a, b);
        List<Row> rows = new ArrayList<>();
        int i = 0;
        int j = 0;
        for (Edit edit : edits) {
            // Lines before an edit are common to both sides, so i and j advance together. The text
            // and ranges come from the after side because the fences index into it.
            for (; i < edit.getBeginA(); i++, j++) {
                rows.add(new Row(' ', i + 1, j + 1, b.getString(j), after.ranges(j)));
            }
            for (; i < edit.getEndA(); i++) {
                rows.add(new Row('-', i + 1, 0, a.getString(i), List.of()));
            }
            for (; j < edit.getEndB(); j++) {
                rows.add(new Row('+', 0, j + 1, b.getString(j), after.ranges(j)));
            }
        }
        // Common lines after the last edit.
        for (; i < a.size() && j < b.size(); i++, j++) {
            rows.add(new Row(' ', i + 1, j + 1, b.getString(j), after.ranges(j)));
        }
        return rows;
    }

    private static String read(Path dir, @Nullable String relative) {
        if (relative == null) {
            return "";
        }
        Path file = dir.resolve(relative);
        // An after file is not written for a deletion or an empty result.
        if (!Files.exists(file)) {
            return "";
        }
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Removes the fences and records, per line of the remaining text, the ranges they enclosed.
     * Fences pair up by marker id; a range that spans lines is split at the line ends.
     */
    static Unfenced unfence(String fenced) {
        StringBuilder text = new StringBuilder();
        List<int[]> spans = new ArrayList<>();
        List<String> open = new ArrayList<>();
        List<Integer> openAt = new ArrayList<>();
        Matcher m = FENCE.matcher(fenced);
        int pos = 0;
        while (m.find()) {
            text.append(fenced, pos, m.start());
            pos = m.end();
            String id = m.group(1);
            // The same id seen again closes its latest open fence, and a third sighting opens a
            // new one. An opening that is never closed yields no range.
            int idx = open.lastIndexOf(id);
            if (idx >= 0) {
                // idx is an int, so both removes go by index rather than by value. Span offsets
                // index into the unfenced text.
                spans.add(new int[]{openAt.remove(idx), text.length()});
                open.remove(idx);
            } else {
                open.add(id);
                openAt.add(text.length());
            }
        }
        text.append(fenced.substring(pos));
        return new Unfenced(text.toString(), spans);
    }

    static final class Unfenced {
        final String text;
        private final List<int[]> spans;
        private final List<Integer> lineStarts = new ArrayList<>();

        Unfenced(String text, List<int[]> spans) {
            this.text = text;
            this.spans = spans;
            // lineStarts[k] is the offset of line k's first character. A trailing newline adds the
            // start of an empty last line.
            lineStarts.add(0);
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    lineStarts.add(i + 1);
                }
            }
        }

        /**
         * The fenced ranges on a 0-based line, as offsets into that line, in order and merged.
         */
        List<int[]> ranges(int line) {
            if (line >= lineStarts.size()) {
                return List.of();
            }
            int start = lineStarts.get(line);
            // The line end excludes its newline.
            int end = line + 1 < lineStarts.size() ? lineStarts.get(line + 1) - 1 : text.length();
            List<int[]> ranges = new ArrayList<>();
            for (int[] span : spans) {
                int from = Math.max(span[0], start);
                int to = Math.min(span[1], end);
                // A zero-width span is kept when it sits on this line before its end. Its line
                // then counts as highlighted and is shown.
                if (from < to || (span[0] == span[1] && span[0] >= start && span[0] < end)) {
                    // Offsets become relative to the line, e.g. span [5,20] on a line from 10 to
                    // 15 gives [0,5]. max keeps a zero-width span as [from,from].
                    ranges.add(new int[]{from - start, Math.max(from, to) - start});
                }
            }
            ranges.sort((x, y) -> Integer.compare(x[0], y[0]));
            List<int[]> merged = new ArrayList<>();
            for (int[] r : ranges) {
                // Overlapping or touching ranges merge, e.g. [0,3] and [3,5] become [0,5].
                if (!merged.isEmpty() && r[0] <= merged.getLast()[1]) {
                    merged.getLast()[1] = Math.max(merged.getLast()[1], r[1]);
                } else {
                    merged.add(r);
                }
            }
            return merged;
        }
    }

    /**
     * kind is ' ' for unchanged, '-' for removed and '+' for added. Line numbers are 1-based, with
     * 0 for the side the row lacks.
     */
    private record Row(char kind, int beforeLine, int afterLine, String text, List<int[]> highlights) {
    }
}
