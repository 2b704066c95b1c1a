/*
 * Prepares sources for serialization through a fixed chain of passes. An optional type
 * deduplication pass runs first, then type info normalization, Maven POM deduplication for XML
 * documents, and source set normalization. When a type cache is given, an identity pass sorts
 * types and then cached type variants are applied. If the format version needs back references,
 * BackReferenceWriter then numbers types last, after every other pass has settled them.
 */
package io.moderne.serialization.visitors;

import io.moderne.serialization.JavaTypeVariants;
import io.moderne.serialization.LstFormatVersion;
import io.moderne.serialization.sourcefile.SourceFiles;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import org.openrewrite.SourceFile;
import org.openrewrite.groovy.tree.G;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.tree.J;
import org.openrewrite.maven.tree.MavenResolutionResult;
import org.openrewrite.xml.tree.Xml;

@AllArgsConstructor
public final class LstPreprocessor {
    /**
     * When null, the sorting and type-cache passes are skipped entirely.
     */
    @Nullable
    private final JavaTypeVariants typeCache;
	private final LstFormatVersion formatVersion;

	public List<SourceFile> preprocess(List<SourceFile> sources) {
        List<SourceFile> result = sources;
        // Deduplication must precede the later passes; the matching back reference step runs last
        // under the same check.
        if(formatVersion.requiresBackReferenceSubstitution()) {
            TypeDeduplicator deduplicator = new TypeDeduplicator();
            result = SourceFiles.mapSourceFiles("Unable to preprocess", result, source -> {
                return (SourceFile) deduplicator.visitNonNull(source, 0);
            });
        }
        TypeInfoNormalizer normalizer = new TypeInfoNormalizer();
        result = SourceFiles.mapSourceFiles("Unable to preprocess", result, source -> {
            return (SourceFile) normalizer.visitNonNull(source, 0);
        });
        result = SourceFiles.mapSourceFiles("Unable to preprocess", result, source -> {
            if(source instanceof Xml.Document) {
                Optional<MavenResolutionResult> maybeMrr = source.getMarkers().findFirst(MavenResolutionResult.class);
                if(maybeMrr.isPresent()) {
                    // computeByType replaces the existing resolution result marker with one whose
                    // POM is deduplicated.
                    source = source.withMarkers(source.getMarkers().computeByType(maybeMrr.get(),
                            (a, b) -> b.withPom(b.getPom().deduplicate())));
                }
            }
            return source;
        });

        SourceSetNormalizer sourceSetNormalizer = new SourceSetNormalizer();
        result = SourceFiles.mapSourceFiles("Unable to preprocess", result, source -> {
            return source.withMarkers(sourceSetNormalizer.visitMarkers(source.getMarkers(), 0));
        });

        if(typeCache != null) {
            // Sorting runs before cache lookup, and one instance spans all sources so shared types
            // and source sets are sorted once.
            IdentityTypeVisitor identityTypeVisitor = new IdentityTypeVisitor();
            result = SourceFiles.mapSourceFiles("Unable to preprocess", result, source -> {
                if (source instanceof J) {
                    return (SourceFile) identityTypeVisitor.visit((J) source, 0);
                } else {
                    return source.withMarkers(identityTypeVisitor.visitMarkers(source.getMarkers(), 0));
                }
            });

            TypeCacheVisitor typeResolutionVisitor = new TypeCacheVisitor(typeCache);
            // Backed by a fresh, empty JavaTypeVariants instead of the supplied cache.
            TypeCacheVisitor resetTypeResolutionVisitor = new TypeCacheVisitor(new JavaTypeVariants());
            result = SourceFiles.mapSourceFiles("Unable to preprocess", result, source -> {
                // G is tested before J, so Groovy trees take the reset visitor even if they also
                // satisfy the J check.
                if (source instanceof G) {
                    return (SourceFile) resetTypeResolutionVisitor.visit((SourceFile) source, 0);
                } else if (source instanceof J) {
                    return (SourceFile) typeResolutionVisitor.visit((SourceFile) source, 0);
                } else {
                    // A new visitor over the same cache is built for each non-Java source, and
                    // only its markers are rewritten.
                    return source.withMarkers(new TypeCacheVisitor(typeCache).visitMarkers(source.getMarkers(), 0));
                }
            });
        }
        if(formatVersion.requiresBackReferenceSubstitution()) {
            // One writer for the whole list keeps reference ids unique across all sources.
            BackReferenceWriter backreference = new BackReferenceWriter();
            final List<SourceFile> nextResult = result;
            result = SourceFiles.mapSourceFiles("Unable to preprocess", nextResult, source -> {
                try {
                    if (source instanceof J) {
                        return (SourceFile) backreference.visit(source, 0);
                    } else {
                        return source.withMarkers(backreference.visitMarkers(source.getMarkers(), 0));
                    }
                } catch (Throwable t) {
                    // Wraps any failure with the source path so the failing file can be
                    // identified.
                    throw new RuntimeException("Problem serializing " + source.getSourcePath(), t);
                }
            });
        }

        return result;
    }
}
