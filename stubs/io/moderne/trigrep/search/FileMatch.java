/*
 * Stand-in for the trigrep library: a matched file.
 */
package io.moderne.trigrep.search;

import org.jspecify.annotations.Nullable;

import java.util.List;

public final class FileMatch {
    private final String fileName;
    private final @Nullable String language;
    private final List<LineMatch> lineMatches;

    public FileMatch(String fileName, @Nullable String language, List<LineMatch> lineMatches) {
        this.fileName = fileName;
        this.language = language;
        this.lineMatches = lineMatches;
    }

    /** Repository-relative path with forward slashes. */
    public String getFileName() {
        return fileName;
    }

    public @Nullable String getLanguage() {
        return language;
    }

    /** Empty when only the file matched (file filters, select:file). */
    public List<LineMatch> getLineMatches() {
        return lineMatches;
    }
}
