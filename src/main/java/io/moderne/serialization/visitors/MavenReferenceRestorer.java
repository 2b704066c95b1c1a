/*
 * Rebuilds Maven resolution result graphs whose repeated entries were stored as back reference
 * placeholders. Each marker seen is first registered with its parent and modules under their
 * managed reference ids, and any back references in its graph are then resolved. A placeholder is
 * filled in place from the registered result that has its id. State lives on the instance, so a
 * back reference can point to results registered from earlier sources.
 */
package io.moderne.serialization.visitors;

import io.moderne.serialization.BackReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.openrewrite.internal.ListUtils;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.marker.Marker;
import org.openrewrite.maven.MavenVisitor;
import org.openrewrite.maven.tree.MavenResolutionResult;

final class MavenReferenceRestorer extends MavenVisitor<Integer> {
    /**
     * Maps an id to the first real result registered under it.
     */
    private final Map<Integer, MavenResolutionResult> resultsById = new HashMap<>();
    /**
     * Identity set of results already resolved, which guards against cycles.
     */
    private final Set<MavenResolutionResult> visitedResults = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer integer) {
        if(marker instanceof MavenResolutionResult) {
            MavenResolutionResult mrr = (MavenResolutionResult) marker;
            // Registration comes first so placeholders in this marker's own graph can find their
            // targets.
            registerResult(mrr);
            resolveBackReferences(mrr);
        }
        return (M) marker;
    }

    private void registerResult(@Nullable MavenResolutionResult mrr) {
        if (mrr == null) {
            return;
        }
        // Placeholders are never registered, so they can never become resolution targets.
        if(mrr instanceof BackReference) {
            return;
        }
        Integer id = mrr.getManagedReference();
        // The first result registered for an id wins, and recursion stops at ids already seen.
        if(!resultsById.containsKey(id)) {
            resultsById.put(id, mrr);
            registerResult(mrr.getParent());
            for(MavenResolutionResult module : mrr.getModules()) {
                registerResult(module);
            }
        }
    }

    private MavenResolutionResult resolveBackReferences(@Nullable MavenResolutionResult mrr) {
        if (mrr == null) {
            return null;
        }
        // A result already handled is returned as is, which also breaks parent/module cycles.
        if(!visitedResults.add(mrr)) {
            return mrr;
        }
        if(mrr instanceof BackReference) {
            Integer id = ((BackReference) mrr).getReference();
            MavenResolutionResult backRef = resultsById.get(id);
            if(backRef == null) {
                // Thrown when no real result with this id has been registered so far.
                throw new IllegalStateException("Unknown back reference found: " + id);
            }
            // Copies the target's id, POM and dependencies into the placeholder object itself and
            // resolves the modules and parent along the way. Anything holding the placeholder then
            // sees the restored data.
            mrr.unsafeSet(backRef.getId(), backRef.getPom(),
                    ListUtils.map(backRef.getModules(), this::resolveBackReferences),
                    resolveBackReferences(backRef.getParent()),
                    backRef.getDependencies());
        } else {
            // Real results keep their own data; only their links are resolved.
            mrr.unsafeSetModules(ListUtils.map(mrr.getModules(), this::resolveBackReferences));
            mrr.unsafeSetParent(resolveBackReferences(mrr.getParent()));
        }
        return mrr;
    }
}
