package io.moderne.cli.recipe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.openrewrite.marketplace.RecipeBundle;

/**
 * Remembers, per resolved bundle version, the recipe JAR and its dependency classpath, so a
 * bundle already resolved once can be read again without resolving its dependencies. Each entry
 * is a text file under {@code directory}: the JAR on the first line, then one classpath entry
 * per line.
 */
@RequiredArgsConstructor
public final class RecipeBundleDependencyCache {
    private final Path directory;

    public record CachedJar(Path jar, List<Path> classpath) {
    }

    /**
     * @return The cached JAR and classpath, or null when the bundle has no entry or any file the
     * entry names is gone.
     */
    public @Nullable CachedJar get(RecipeBundle bundle) {
        Path entry = entryFile(bundle);
        // A bundle without a version has no entry file, so it is never cached.
        if (entry == null || !Files.exists(entry)) {
            return null;
        }
        try {
            List<String> lines = Files.readAllLines(entry);
            // An empty entry file counts as a miss, just like a missing one.
            if (lines.isEmpty()) {
                return null;
            }
            Path jar = Paths.get(lines.get(0));
            List<Path> classpath = new ArrayList<>();
            for (String line : lines.subList(1, lines.size())) {
                // Blank lines are skipped, so a trailing empty line does not become a classpath
                // entry.
                if (!line.isBlank()) {
                    classpath.add(Paths.get(line));
                }
            }
            // A deleted JAR or a single deleted dependency makes the whole entry a miss, so the
            // bundle gets resolved again.
            if (!Files.exists(jar) || !classpath.stream().allMatch(Files::exists)) {
                return null;
            }
            return new CachedJar(jar, classpath);
        } catch (IOException e) {
            return null;
        }
    }

    public void put(RecipeBundle bundle, Path jar, List<Path> classpath) {
        Path entry = entryFile(bundle);
        if (entry == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        // Paths are stored absolute, so the entry reads back the same from any working directory.
        lines.add(jar.toAbsolutePath().toString());
        for (Path p : classpath) {
            lines.add(p.toAbsolutePath().toString());
        }
        try {
            Files.createDirectories(entry.getParent());
            // Replaces any earlier entry for the same ecosystem, package and version.
            Files.write(entry, lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private @Nullable Path entryFile(RecipeBundle bundle) {
        if (bundle.getVersion() == null) {
            return null;
        }
        // e.g. ecosystem maven, package com.example:recipes and version 1.0 give
        // maven/com.example_recipes/1.0.classpath.
        return directory.resolve(safe(bundle.getPackageEcosystem()))
                .resolve(safe(bundle.getPackageName()))
                .resolve(safe(bundle.getVersion()) + ".classpath");
    }

    private static String safe(String s) {
        // Anything but letters, digits, dot, underscore and hyphen becomes _, so / and : cannot
        // add path levels.
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
