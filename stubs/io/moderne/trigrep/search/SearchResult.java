/*
 * Stand-in for the trigrep library: the result of a search.
 */
package io.moderne.trigrep.search;

import java.util.List;

public final class SearchResult {
    private final List<FileMatch> files;
    private final int shardsSearched;
    private final long durationMs;

    private SearchResult(List<FileMatch> files, int shardsSearched, long durationMs) {
        this.files = files;
        this.shardsSearched = shardsSearched;
        this.durationMs = durationMs;
    }

    public static SearchResult of(List<FileMatch> files, int shardsSearched, long durationMs) {
        return new SearchResult(List.copyOf(files), shardsSearched, durationMs);
    }

    public List<FileMatch> getFiles() {
        return files;
    }

    public int getShardsSearched() {
        return shardsSearched;
    }

    public long getDurationMs() {
        return durationMs;
    }

    /** Matched lines over all files. */
    public int getMatchCount() {
        int count = 0;
        for (FileMatch file : files) {
            count += file.getLineMatches().size();
        }
        return count;
    }

    public int getFileCount() {
        return files.size();
    }
}
