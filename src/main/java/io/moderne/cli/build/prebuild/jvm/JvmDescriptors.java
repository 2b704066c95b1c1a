package io.moderne.cli.build.prebuild.jvm;

import java.nio.file.Path;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * What a build tool recorded about the JVM source sets it builds, kept as
 * {@code jvm-sourceset.json} in the prebuild tree.
 */
public final class JvmDescriptors {
    /**
     * The file name of a source set's descriptor in its prebuild directory.
     */
    public static final String SOURCE_SET_FILE = "jvm-sourceset.json";

    private JvmDescriptors() {
    }

    /**
     * One JVM source set.
     *
     * @param name              e.g. "main".
     * @param sourceDirectories directories whose files belong to the source set.
     * @param sources           single files that belong to it.
     * @param classpath         the jars and class directories it compiles against.
     * @param linkedSources     files of the source set reached through symbolic links, which are
     *                          not parsed (they belong to the source set they link into).
     * @param javaVersion       the Java release it compiles for, if known.
     */
    public record SourceSet(String name,
                            List<Path> sourceDirectories,
                            List<Path> sources,
                            List<Path> classpath,
                            List<Path> linkedSources,
                            @Nullable Integer javaVersion) {
        /**
         * A list field absent from the JSON arrives as null and becomes an empty list, so callers
         * never check the lists for null. Each list is an unmodifiable copy, and List.copyOf
         * throws on a null element. name and javaVersion are kept as given.
         */
        public SourceSet {
            sourceDirectories = sourceDirectories == null ? List.of() : List.copyOf(sourceDirectories);
            sources = sources == null ? List.of() : List.copyOf(sources);
            classpath = classpath == null ? List.of() : List.copyOf(classpath);
            linkedSources = linkedSources == null ? List.of() : List.copyOf(linkedSources);
        }
    }
}
