/*
 * Converts an LST artifact directory to format version 3 in place. convert reads every source file
 * of the existing artifact using one temporary directory. It groups consecutive files with the
 * same project and JavaSourceSet name into runs and writes each run as a named source set into a
 * second temporary directory. Then it deletes the legacy files, moves the new sources and types
 * directories into lstRoot, and stamps scm.properties. tmpRunDir is always removed; tmpDir is
 * removed on success and on a runtime or I/O failure.
 */
package io.moderne.cli.commands.run;

import io.moderne.cli.BuildOutput;
import io.moderne.serialization.LanguageRuntime;
import io.moderne.serialization.LstWriter;
import io.moderne.serialization.ModerneLargeSourceSet;
import io.moderne.serialization.SourceSetId;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.openrewrite.SourceFile;
import org.openrewrite.java.marker.JavaProject;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.java.marker.JavaVersion;

/**
 * Rewrites an LST artifact in place as format version 3, grouping compilation units by their
 * {@link JavaSourceSet} marker on the fly. Compilation units without one are written at the root
 * of the sources rather than into a source set of their own.
 */
public final class LstFormatConverter {
    private LstFormatConverter() {
    }

    @SneakyThrows
    public static void convert(BuildOutput buildOutput) {
        Path lstRoot = buildOutput.getLstRoot();
        // Making the path absolute leaves getParent null only at a filesystem root, where lstRoot
        // itself is used as the parent.
        Path parent = lstRoot.toAbsolutePath().getParent();
        if (parent == null) {
            parent = lstRoot;
        }

        String name = lstRoot.getFileName().toString();
        // Working directories beside lstRoot: one for reading the old artifact, one for the converted output.
        Path tmpRunDir = parent.resolve(name + ".v3run-tmp");
        Path tmpDir = parent.resolve(name + ".v3-tmp");
        // Clearing both directories first keeps leftovers from an earlier interrupted conversion
        // out of this run's output.
        deleteTree(tmpRunDir);
        deleteTree(tmpDir);
        Files.createDirectories(tmpRunDir);
        Files.createDirectories(tmpDir);
        try {
            // Shared across all runs, so two runs whose sanitized project and set names collide
            // still get distinct directories.
            HashSet<String> usedDirPaths = new HashSet<>();
            // Resources close in reverse order (the stream, then root, then writer), so every
            // write into root finishes before the LstWriter closes.
            try (LstWriter writer = LstWriter.create(3, tmpDir);
                 LstWriter.Sources root = writer.sources();
                 Stream<SourceFile> all = ModerneLargeSourceSet.readAll(lstRoot, tmpRunDir)) {
                List<SourceFile> fallback = new ArrayList<>();
                List<SourceFile> run = new ArrayList<>();
                // Key of the current run; stays null until the first file with a source set is
                // seen.
                String runKey = null;

                for (Iterator<SourceFile> it = all.iterator(); it.hasNext(); ) {
                    SourceFile sf = it.next();
                    JavaSourceSet sourceSet = sf.getMarkers().findFirst(JavaSourceSet.class).orElse(null);
                    if (sourceSet == null) {
                        fallback.add(sf);
                        continue;
                    }
                    // Files that have a JavaSourceSet but no JavaProject share the empty project
                    // key.
                    String projectKey = sf.getMarkers().findFirst(JavaProject.class)
                            .map(JavaProject::getProjectName).orElse("");
                    // The NUL separator keeps the parts apart: project "a" with set "bmain" and
                    // project "ab" with set "main" would both read "abmain" without it.
                    String key = projectKey + "\0" + sourceSet.getName();
                    // Runs split only when the key changes, so a key that reappears later becomes
                    // a separate run; app/main, app/test, app/main gives a third run written as
                    // app-2/main.
                    if (runKey != null && !key.equals(runKey)) {
                        writeSourceSet(root, run, usedDirPaths);
                        run.clear();
                    }
                    run.add(sf);
                    runKey = key;
                }
                // Flushes the last run; writeSourceSet returns at once when the run is empty, as
                // happens when no file had a source set.
                writeSourceSet(root, run, usedDirPaths);
                if (!fallback.isEmpty()) {
                    // compilation units without a JavaSourceSet marker can't be assigned one
                    root.write(fallback.stream());
                }
            }

            // Clear out the old artifact's subdirectories and *.lst/*.ast/*.styles files before moving
            // the converted output into place. Other files in lstRoot are kept.
            try (Stream<Path> entries = Files.list(lstRoot)) {
                // The listing is collected with toList before anything is deleted, so entries are
                // not removed while the directory stream is still open for iteration.
                for (Path entry : entries.toList()) {
                    if (Files.isDirectory(entry)) {
                        deleteTree(entry);
                        continue;
                    }
                    String fileName = entry.getFileName().toString();
                    boolean legacy = fileName.endsWith(".lst")
                            || fileName.endsWith(".ast")
                            || fileName.endsWith(".styles");
                    if (legacy) {
                        Files.deleteIfExists(entry);
                    }
                }
            }

            // Any old sources directory was deleted above, so the target is free; sources is moved
            // unconditionally, while types is moved only if the writer produced it.
            moveDirectory(tmpDir.resolve("sources"), lstRoot.resolve("sources"));
            Path tmpTypes = tmpDir.resolve("types");
            if (Files.exists(tmpTypes)) {
                moveDirectory(tmpTypes, lstRoot.resolve("types"));
            }

            // Record the new format version, keeping the other entries of scm.properties.
            updateScmProperties(lstRoot.resolve("scm.properties"));

            // On success the now-emptied tmpDir is removed; on failure the catch removes it and
            // rethrows the same exception.
            deleteTree(tmpDir);
        } catch (RuntimeException | IOException e) {
            deleteTree(tmpDir);
            throw e;
        } finally {
            deleteTree(tmpRunDir);
        }
    }

    /**
     * Writes one run as a source set under root, with its id taken from sourceSetPath and its
     * runtime from languageRuntime.
     */
    private static void writeSourceSet(LstWriter.Sources root, List<SourceFile> run, Set<String> usedDirPaths) {
        if (run.isEmpty()) {
            return;
        }
        String id = sourceSetPath(run, usedDirPaths);
        LanguageRuntime runtime = languageRuntime(run);
        try (LstWriter.Sources sources = root.sourceSet(SourceSetId.of(id), List.of(), runtime)) {
            // The source set is given by the grouping, so the per-file JavaSourceSet marker is stripped.
            sources.write(run.stream().map(LstFormatConverter::stripJavaSourceSet));
        }
    }

    private static SourceFile stripJavaSourceSet(SourceFile sf) {
        // Returns the same instance when there is no marker to remove.
        if (sf.getMarkers().findFirst(JavaSourceSet.class).isEmpty()) {
            return sf;
        }
        return sf.withMarkers(sf.getMarkers().removeByType(JavaSourceSet.class));
    }

    /**
     * Returns the runtime for the first file in order whose JavaVersion has a positive major
     * version, e.g. 17 gives java/17; if none qualifies, the running JVM's feature version is
     * used.
     */
    private static LanguageRuntime languageRuntime(List<SourceFile> group) {
        for (SourceFile sf : group) {
            JavaVersion javaVersion = sf.getMarkers().findFirst(JavaVersion.class).orElse(null);
            if (javaVersion != null && javaVersion.getMajorVersion() > 0) {
                return new LanguageRuntime("java", Integer.toString(javaVersion.getMajorVersion()));
            }
        }
        // No java version recorded on this source set's files — fall back to the running JVM's version.
        return new LanguageRuntime("java", Integer.toString(Runtime.version().feature()));
    }

    /**
     * Uses only the run's first file, defaulting to "project" and "source-set" when a value is
     * absent or sanitises to empty. Set.add returns false on a duplicate, so repeated clashes of
     * app/main become app-2/main, then app-3/main, and so on.
     */
    private static String sourceSetPath(List<SourceFile> group, Set<String> used) {
        SourceFile sf = group.get(0);
        String name = sanitizeName(sf.getMarkers().findFirst(JavaSourceSet.class)
                .map(JavaSourceSet::getName).orElse("source-set"));
        if (name.isEmpty()) {
            name = "source-set";
        }
        String project = sanitizeName(sf.getMarkers().findFirst(JavaProject.class)
                .map(JavaProject::getProjectName).orElse(""));
        if (project.isEmpty()) {
            project = "project";
        }

        String path = project + "/" + name;
        if (used.add(path)) {
            return path;
        }
        int suffix = 2;
        while (true) {
            String candidate = project + "-" + suffix + "/" + name;
            if (used.add(candidate)) {
                return candidate;
            }
            suffix++;
        }
    }

    /**
     * Replaces each character other than a letter, digit, dot, underscore or hyphen with a hyphen,
     * then trims leading and trailing dots and hyphens; "my app/" becomes "my-app-" and then
     * "my-app", and ".." becomes empty.
     */
    private static String sanitizeName(String value) {
        return value
                .replaceAll("[^A-Za-z0-9._-]", "-")
                .replaceAll("^[-.]+", "")
                .replaceAll("[-.]+$", "");
    }

    /**
     * Tries an atomic rename first, then a plain move, and last copies the tree and deletes the
     * source; only an IOException from that last step reaches the caller.
     */
    private static void moveDirectory(Path src, Path dest) throws IOException {
        try {
            Files.move(src, dest, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            // Fall back to a non-atomic move, then a copy+delete.
            try {
                Files.move(src, dest);
            } catch (IOException ignored2) {
                copyTree(src, dest);
                deleteTree(src);
            }
        }
    }

    /**
     * Does nothing if the file is absent. Loading and storing through Properties rewrites the
     * whole file, so the original comments and entry order are not kept.
     */
    private static void updateScmProperties(Path scmProperties) throws IOException {
        if (!Files.exists(scmProperties)) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(scmProperties)) {
            props.load(in);
        }
        // Overwrites any existing lstFormatVersion entry.
        props.setProperty("lstFormatVersion", "3");
        try (OutputStream out = Files.newOutputStream(scmProperties)) {
            props.store(out, null);
        }
    }

    /**
     * Files.walk visits a directory before its contents, so each destination directory exists
     * before its files are copied; files already at the destination are replaced.
     */
    private static void copyTree(Path src, Path dest) throws IOException {
        try (Stream<Path> stream = Files.walk(src)) {
            for (Path path : stream.toList()) {
                Path dst = dest.resolve(src.relativize(path));
                if (Files.isDirectory(path)) {
                    Files.createDirectories(dst);
                } else {
                    Files.createDirectories(dst.getParent());
                    Files.copy(path, dst, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Reverse order puts every child path before its parent, so each directory is already empty
     * when it is deleted; a missing path is a no-op.
     */
    private static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(path)) {
            for (Path file : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(file);
            }
        }
    }
}
