package io.moderne.serialization.edit;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Changeset;
import org.openrewrite.Result;
import org.openrewrite.SourceFile;
import org.openrewrite.marker.Markup;

import java.util.List;

/**
 * The changes a recipe run made to an LST, with the number of files on which the recipe failed
 * (those carry a {@link Markup.Error} marker after the run).
 */
public class ModerneChangeset implements Changeset {
    private final Changeset delegate;
    private @Nullable Integer errorSize;

    public ModerneChangeset(Changeset delegate) {
        this.delegate = delegate;
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public List<Result> getPage(int start, int count) {
        return delegate.getPage(start, count);
    }

    /**
     * Counted over all results on the first call and cached, so later calls never see changes to
     * the delegate. Deleted files, whose after is null, never count.
     */
    public int getErrorSize() {
        if (errorSize == null) {
            int errors = 0;
            for (Result result : delegate.getAllResults()) {
                SourceFile after = result.getAfter();
                if (after != null && after.getMarkers().findFirst(Markup.Error.class).isPresent()) {
                    errors++;
                }
            }
            errorSize = errors;
        }
        return errorSize;
    }
}
