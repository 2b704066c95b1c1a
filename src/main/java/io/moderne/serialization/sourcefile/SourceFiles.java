/*
 * Applies a function to each source file in a list through ListUtils.map. Null entries stay null,
 * and any failure is wrapped in an IllegalStateException that names the operation, the file's
 * source path and its type.
 */
package io.moderne.serialization.sourcefile;

import java.util.List;
import java.util.function.UnaryOperator;

import org.openrewrite.SourceFile;
import org.openrewrite.internal.ListUtils;

public final class SourceFiles {
    public static List<SourceFile> mapSourceFiles(String op, List<SourceFile> sourceFiles, UnaryOperator<SourceFile> function) {
        return ListUtils.map(sourceFiles, sf -> {
            if (sf == null) {
                return null;
            }
            try {
                return function.apply(sf);
            } catch (Throwable t) {
                throw new IllegalStateException(op + " " + sf.getSourcePath() + " (source file type is " + sf.getClass().getSimpleName() + ")", t);
            }
        });
    }
}
