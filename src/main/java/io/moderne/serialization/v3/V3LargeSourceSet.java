package io.moderne.serialization.v3;

import io.moderne.serialization.ModerneLargeSourceSet;
import io.moderne.serialization.PreconditionFilter;
import org.openrewrite.SourceFile;

import java.util.List;

/**
 * The source files of an LST written in format 3, read through its index (see {@link V3Reader}).
 */
public class V3LargeSourceSet extends ModerneLargeSourceSet {
    /**
     * The files are passed in already read; this class reads nothing itself.
     */
    public V3LargeSourceSet(List<SourceFile> sourceFiles, PreconditionFilter preconditionFilter) {
        super(sourceFiles, preconditionFilter);
    }
}
