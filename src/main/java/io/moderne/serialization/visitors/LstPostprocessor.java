/*
 * Runs the steps after deserialization. If the format version needs it, back references in Java
 * types are substituted across all sources, and the managed references gathered are then cleared.
 * Next, Maven resolution results are restored from their back references and their managed
 * references are cleared, in that order per source. Last, one BuildMetadata marker is added to
 * every source.
 */
package io.moderne.serialization.visitors;

import io.moderne.serialization.LstMetadata;
import io.moderne.serialization.sourcefile.SourceFiles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.java.tree.J;
import org.openrewrite.marker.BuildMetadata;

@AllArgsConstructor
public final class LstPostprocessor {
    private final LstMetadata metadata;

    public List<SourceFile> postprocess(List<SourceFile> sources) {
        List<SourceFile> result = sources;
        if(metadata.getFormatVersion().requiresBackReferenceSubstitution()) {
            // A single visitor serves the whole list, so its caches and collected types span all
            // sources.
            BackReferenceSubstitutingVisitor backreference = new BackReferenceSubstitutingVisitor();
            result = SourceFiles.<SourceFile>mapSourceFiles("Unable to postprocess", result, source -> {
                if (source instanceof J) {
                    return (SourceFile) backreference.visit(source, 0);
                } else {
                    // Sources that are not Java trees have only their markers, such as source
                    // sets, processed.
                    return source.withMarkers(backreference.visitMarkers(source.getMarkers(), 0));
                }
            });
            // Must come after the whole list is mapped, since types collected from one source may
            // still be needed while later sources are substituted.
            backreference.removeAllManagedReferences();
        }
        MavenReferenceRestorer restorer = new MavenReferenceRestorer();
        ManagedReferenceClearingVisitor clearing = new ManagedReferenceClearingVisitor();
        // Copied to a final local because result is reassigned and the lambda can only capture an
        // effectively final variable.
        final List<SourceFile> nextResult = result;
        result = SourceFiles.mapSourceFiles("Unable to postprocess", nextResult, source -> {
            // The restorer runs first because it resolves back references by managed reference id,
            // and clearing then removes those ids.
            return (SourceFile) clearing.visit(restorer.visit(source, 0), 0);
        });

        // Stays empty when no serializer version is known, but the marker is still added.
        Map<String, String> buildMetadata = new HashMap<>();
        if(this.metadata.getSerializerVersion() != null) {
            buildMetadata.put("serializerVersion", this.metadata.getSerializerVersion());
        }
        // One marker instance with one random id is shared by every source.
        BuildMetadata finalBuildMetadata = new BuildMetadata(Tree.randomId(), buildMetadata);

        final List<SourceFile> nextResult2 = result;
        result = SourceFiles.mapSourceFiles("Unable to postprocess", nextResult2, source -> {
            return source.withMarkers(source.getMarkers().add(finalBuildMetadata));
        });
        return result;
    }

}
