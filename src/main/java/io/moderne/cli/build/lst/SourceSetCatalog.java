package io.moderne.cli.build.lst;

import io.moderne.cli.build.prebuild.PrebuildStore;
import io.moderne.cli.build.prebuild.jvm.JvmDescriptorStore;
import io.moderne.cli.build.prebuild.jvm.JvmDescriptors;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * The JVM source sets recorded in a repository's prebuild tree, by key (the path of the source
 * set's directory within the tree, e.g. "app/main"), and which source set each file belongs to.
 */
public final class SourceSetCatalog {
    /**
     * Entries keep the sorted descriptor path order, and attribute() depends on it: a tie on
     * directory length goes to the earlier source set.
     */
    private final Map<String, SourceSet> sourceSets;

    private SourceSetCatalog(Map<String, SourceSet> sourceSets) {
        this.sourceSets = sourceSets;
    }

    /**
     * Reads every {@code jvm-sourceset.json} below the prebuild tree of the repository; an
     * absent tree gives an empty catalog.
     */
    public static SourceSetCatalog read(Path repoRoot) {
        Path treeRoot = PrebuildStore.treeRoot(repoRoot);
        Map<String, SourceSet> sourceSets = new LinkedHashMap<>();
        if (Files.isDirectory(treeRoot)) {
            try (Stream<Path> files = Files.walk(treeRoot)) {
                // Files.walk gives no defined order, so sorting keeps the catalog order, and with
                // it the attribution ties, the same on every run.
                for (Path descriptor : files
                        .filter(p -> p.getFileName().toString().equals(JvmDescriptors.SOURCE_SET_FILE))
                        .sorted()
                        .toList()) {
                    // Backslashes become '/' so keys such as "app/main" look the same on Windows
                    // and Unix; each directory holds at most one descriptor, so keys do not
                    // collide.
                    String key = treeRoot.relativize(descriptor.getParent()).toString().replace('\\', '/');
                    JvmDescriptors.SourceSet set = JvmDescriptorStore.readSourceSet(descriptor);
                    sourceSets.put(key, new SourceSet(key,
                            relative(repoRoot, set.sourceDirectories()),
                            relative(repoRoot, set.sources()),
                            set.classpath().stream().map(repoRoot::resolve).toList(),
                            set.javaVersion()));
                }
            } catch (IOException e) {
                // A read failure anywhere aborts the whole catalog, and no partial catalog is
                // returned.
                throw new UncheckedIOException(e);
            }
        }
        return new SourceSetCatalog(sourceSets);
    }

    private static List<String> relative(Path repoRoot, List<Path> paths) {
        List<String> relative = new ArrayList<>(paths.size());
        for (Path p : paths) {
            // Absolute paths are made relative to the root and relative ones are normalized, so
            // "./src/main/java" becomes "src/main/java" and works as a prefix in attribute().
            Path r = p.isAbsolute() ? repoRoot.relativize(p) : p.normalize();
            relative.add(r.toString().replace('\\', '/'));
        }
        return relative;
    }

    public @Nullable SourceSet get(String key) {
        return sourceSets.get(key);
    }

    public Collection<SourceSet> getSourceSets() {
        return sourceSets.values();
    }

    /**
     * The key of the source set the file belongs to: the one listing it as a source, otherwise the
     * one with the deepest source directory containing it; null when there is none.
     *
     * @param relativePath a '/'-separated path relative to the repository root.
     */
    public @Nullable String attribute(String relativePath) {
        String best = null;
        int bestLength = -1;
        for (SourceSet set : sourceSets.values()) {
            // A file listed as a source wins over any directory match, even one found in an
            // earlier set.
            if (set.sources().contains(relativePath)) {
                return set.key();
            }
            for (String dir : set.sourceDirectories()) {
                // The "/" suffix keeps "src/main" from matching "src/mainx/A.java", and an empty
                // directory entry matches every path at length 0. With both "src" and
                // "src/main/java" present, "src/main/java/A.java" goes to the latter because 13 >
                // 3.
                if ((dir.isEmpty() || relativePath.startsWith(dir + "/")) && dir.length() > bestLength) {
                    best = set.key();
                    bestLength = dir.length();
                }
            }
        }
        return best;
    }

    /**
     * @param key               where the source set sits in the prebuild tree.
     * @param sourceDirectories '/'-separated directories relative to the repository root.
     * @param sources           '/'-separated single files relative to the repository root.
     * @param classpath         absolute jars and class directories.
     */
    public record SourceSet(String key, List<String> sourceDirectories, List<String> sources,
                            List<Path> classpath, @Nullable Integer javaVersion) {
    }
}
