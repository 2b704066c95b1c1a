/*
 * Stand-in for the trigrep library: options of a search.
 */
package io.moderne.trigrep.search;

public final class SearchOptions {
    private final int maxMatches;
    private final int contextLines;

    private SearchOptions(int maxMatches, int contextLines) {
        this.maxMatches = maxMatches;
        this.contextLines = contextLines;
    }

    /** No limit on matched files, no context lines. */
    public static SearchOptions defaults() {
        return new SearchOptions(Integer.MAX_VALUE, 0);
    }

    /** The search stops once this many files have matched. */
    public int getMaxMatches() {
        return maxMatches;
    }

    /** Lines of context reported before and after each matched line. */
    public int getContextLines() {
        return contextLines;
    }

    public SearchOptions withMaxMatches(int maxMatches) {
        return new SearchOptions(maxMatches, contextLines);
    }

    public SearchOptions withContextLines(int contextLines) {
        return new SearchOptions(maxMatches, contextLines);
    }
}
