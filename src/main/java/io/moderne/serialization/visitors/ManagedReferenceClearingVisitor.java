/*
 * Removes managed reference ids from Maven resolution result markers, following each result's
 * parent and modules. An identity set stops any result from being cleared twice, across both the
 * graph and successive sources.
 */
package io.moderne.serialization.visitors;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.marker.Marker;
import org.openrewrite.maven.MavenVisitor;
import org.openrewrite.maven.tree.MavenResolutionResult;

public final class ManagedReferenceClearingVisitor extends MavenVisitor<Integer> {
    /**
     * Identity-based and kept for the instance's lifetime, so it guards against parent/module
     * cycles and repeats across files.
     */
    private final Set<MavenResolutionResult> clearedResults = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer integer) {
        if(marker instanceof MavenResolutionResult) {
            MavenResolutionResult mrr = (MavenResolutionResult) marker;
            clearManagedReferences(mrr);
            return (M) mrr;
        } else {
            return (M) marker;
        }
    }

    private void clearManagedReferences(@Nullable MavenResolutionResult mrr) {
        if (mrr == null) {
            return;
        }
        // add returns false for a result already cleared, which ends the recursion.
        if(clearedResults.add(mrr)) {
            mrr.unsafeSetManagedReference(null);
            clearManagedReferences(mrr.getParent());
            for (MavenResolutionResult module : mrr.getModules()) {
                clearManagedReferences(module);
            }
        }
    }
}
