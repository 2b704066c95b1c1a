/*
 * Stand-in for the trigrep library: a line around a match.
 */
package io.moderne.trigrep.search;

public final class ContextLine {
    private final int lineNumber;
    private final String content;

    public ContextLine(int lineNumber, String content) {
        this.lineNumber = lineNumber;
        this.content = content;
    }

    /** 1-based. */
    public int getLineNumber() {
        return lineNumber;
    }

    public String getContent() {
        return content;
    }
}
