package io.moderne.cli.parsing;

import org.openrewrite.SourceFile;
import org.openrewrite.quark.Quark;
import org.openrewrite.remote.Remote;
import org.openrewrite.tree.ParseError;

/**
 * Counts the lines of a source file as printed, for the manifest. Files without printable text
 * (binary files, remote files) count zero lines.
 */
public final class LineCounter {
    private LineCounter() {
    }

    public static int count(SourceFile sourceFile) {
        if (sourceFile instanceof Quark || sourceFile instanceof Remote) {
            return 0;
        }
        String text;
        try {
            // A parse error keeps its original text, which is counted as is.
            text = sourceFile instanceof ParseError pe ? pe.getText() : sourceFile.printAll();
        } catch (RuntimeException e) {
            // A file that cannot be printed counts zero rather than failing the count.
            return 0;
        }
        if (text.isEmpty()) {
            return 0;
        }
        // A trailing newline does not start another line: "a\nb\n" and "a\nb" both count 2, and
        // "\n" counts 1.
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n' && i < text.length() - 1) {
                lines++;
            }
        }
        return lines;
    }
}
