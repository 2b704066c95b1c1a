package io.moderne.serialization;

import lombok.Value;

/**
 * Names a source set within an LST by a relative, '/'-separated path, e.g. "app/main"; its files
 * are stored under that path.
 */
@Value(staticConstructor = "of")
public class SourceSetId {
    String path;

    /**
     * The bare path is returned, so the id prints as a path, e.g. "app/main".
     */
    @Override
    public String toString() {
        return path;
    }
}
