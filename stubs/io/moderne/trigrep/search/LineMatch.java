/*
 * Stand-in for the trigrep library: a matched line of a file.
 */
package io.moderne.trigrep.search;

import java.util.List;

/**
 * One matched line with the matched ranges in it. A match on the file name alone is
 * reported as line 1 whose content is the file name.
 */
public final class LineMatch {
    private final int lineNumber;
    private final String lineContent;
    private final List<Fragment> fragments;
    private final List<ContextLine> beforeContext;
    private final List<ContextLine> afterContext;

    public LineMatch(int lineNumber, String lineContent, List<Fragment> fragments,
                     List<ContextLine> beforeContext, List<ContextLine> afterContext) {
        this.lineNumber = lineNumber;
        this.lineContent = lineContent;
        this.fragments = fragments;
        this.beforeContext = beforeContext;
        this.afterContext = afterContext;
    }

    /** 1-based. */
    public int getLineNumber() {
        return lineNumber;
    }

    /** The line without its line break. */
    public String getLineContent() {
        return lineContent;
    }

    public List<Fragment> getFragments() {
        return fragments;
    }

    public List<ContextLine> getBeforeContext() {
        return beforeContext;
    }

    public List<ContextLine> getAfterContext() {
        return afterContext;
    }

    /** A matched range of the line, in characters. */
    public static final class Fragment {
        private final int lineOffset;
        private final int length;

        public Fragment(int lineOffset, int length) {
            this.lineOffset = lineOffset;
            this.length = length;
        }

        public int getLineOffset() {
            return lineOffset;
        }

        public int getLength() {
            return length;
        }
    }
}
