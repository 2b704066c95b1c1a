/*
 * Stand-in for the trigrep library: a text pattern (literal or regex) matched against
 * file content, file names or symbols.
 */
package io.moderne.trigrep.query;

import java.util.List;
import java.util.regex.Pattern;

/**
 * @param source           the pattern as written
 * @param requiredLiterals strings every content match contains, used to narrow candidates
 *                         by trigram; empty when nothing is known
 */
public record Term(String source, Pattern pattern, boolean regex, boolean caseSensitive, Target target,
                   List<String> requiredLiterals) implements Query {
    public enum Target {
        /** File content only ({@code content:}). */
        CONTENT,
        /** The file path only ({@code file:}). */
        FILE_NAME,
        /** Content, or the file path when the content has no match (bare terms). */
        CONTENT_OR_FILE_NAME,
        /** The symbol sections of a document ({@code sym:}). */
        SYMBOL
    }
}
