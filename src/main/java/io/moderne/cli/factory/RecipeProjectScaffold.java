/*
 * Creates and fills a Gradle recipe project under .moderne/recipes-<slug>/ inside a base
 * directory. create turns the goal into a slug of at most two words, picks a folder name that no
 * sibling recipes-* directory already uses, makes that folder and writes the settings and build
 * scripts, with the escaped goal as the build description. writeImprovement later puts generated
 * main and test sources into a fixed package path and names each file after the first class
 * declaration found in its text. The constructor is private and only create calls it, so every
 * scaffold has its directory and build files before any sources are written.
 */
package io.moderne.cli.factory;

import io.moderne.cli.factory.pi.RecipeImprovement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Manages the `.moderne/recipes-{slug}/` directory that holds a complete
 * recipe project — buildable and refactorable by OpenRewrite.
 */
public class RecipeProjectScaffold {

    /**
     * Applied after lowercasing, so it removes every run of characters that are not ASCII
     * lowercase letters or digits; for example "don't," becomes "dont".
     */
    private static final Pattern NON_ALPHA = Pattern.compile("[^a-z0-9]+");

    /**
     * Checked after punctuation has been removed, so "The," is skipped as well as "the".
     */
    private static final Set<String> STOP_WORDS = Set.of(
            "a", "an", "the", "to", "from", "for", "and", "or", "in", "on", "of", "with", "all");

    private final Path projectDir;
    private final String slug;

    private RecipeProjectScaffold(Path projectDir, String slug) {
        this.projectDir = projectDir;
        this.slug = slug;
    }

    /**
     * Creates a new factory recipe project in `.moderne/recipes-{slug}/`
     * relative to the given base directory. Deduplicates against existing
     * `recipes-*` folders by appending a numeric suffix.
     *
     * @param basePath the base directory (typically `.moderne/` is located under this)
     * @param goal     the recipe goal, used for slug derivation
     * @return the created scaffold
     */
    public static RecipeProjectScaffold create(Path basePath, String goal) throws IOException {
        // Derive the slug first; the folder name and the Gradle project name both come from it.
        String baseSlug = slugify(goal);
        Path moderneDir = basePath.resolve(".moderne");
        Files.createDirectories(moderneDir);

        // Names of the recipes-* directories that already exist, so that a new run does not write
        // into an earlier project.
        Set<String> existing = existingRecipeFolders(moderneDir);

        // Tries the bare slug first, then -2, -3 and so on; e.g. with recipes-migrate-junit and
        // recipes-migrate-junit-2 present, the goal "Migrate JUnit" ends up in
        // recipes-migrate-junit-3.
        String candidate = baseSlug;
        int suffix = 2;
        while (existing.contains("recipes-" + candidate)) {
            candidate = baseSlug + "-" + suffix++;
        }

        Path projectPath = moderneDir.resolve("recipes-" + candidate);
        Files.createDirectories(projectPath);

        // The scaffold is built before its files are written because writeProjectFiles resolves
        // against projectDir and slug.
        RecipeProjectScaffold scaffold = new RecipeProjectScaffold(projectPath, candidate);
        scaffold.writeProjectFiles(goal);
        return scaffold;
    }

    public Path getProjectDir() {
        return projectDir;
    }

    public String getSlug() {
        return slug;
    }

    /**
     * Writes generated recipe code and test code to the project's
     * `src/main/java/` and `src/test/java/` directories, overwriting
     * existing files with the same name.
     *
     * @return the written recipe source file, or null if there was no recipe code
     */
    @Nullable
    public Path writeImprovement(RecipeImprovement improvement) throws IOException {
        // Stays null when there is no visitor code, even if test code is written below.
        Path written = null;

        if (improvement.visitorCode() != null) {
            // The file name follows the first class declaration in the code, and writeString
            // replaces any existing file with that name.
            String className = extractClassName(improvement.visitorCode());
            Path mainSrc = projectDir.resolve("src/main/java/io/moderne/factory/recipes");
            Files.createDirectories(mainSrc);
            written = mainSrc.resolve(className + ".java");
            Files.writeString(written, improvement.visitorCode());
        }

        if (improvement.testCode() != null) {
            // Test code gets its own name lookup, so its file name does not depend on the
            // visitor's class name.
            String className = extractClassName(improvement.testCode());
            Path testSrc = projectDir.resolve("src/test/java/io/moderne/factory/recipes");
            Files.createDirectories(testSrc);
            Path testFile = testSrc.resolve(className + ".java");
            Files.writeString(testFile, improvement.testCode());
        }

        return written;
    }

    private void writeProjectFiles(String goal) throws IOException {
        // The project name equals the folder name, e.g. recipes-migrate-junit-3.
        Files.writeString(projectDir.resolve("settings.gradle.kts"),
                "rootProject.name = \"recipes-" + slug + "\"\n");

        Files.writeString(projectDir.resolve("build.gradle.kts"),
                buildGradle(goal));
    }

    private String buildGradle(String goal) {
        // The goal enters the script only as the description string, and it is escaped so that
        // quotes in the goal cannot end the Kotlin literal early.
        return "plugins {\n" +
                "    id(\"org.openrewrite.build.recipe-library-base\") version \"latest.release\"\n" +
                "    id(\"org.openrewrite.build.recipe-repositories\") version \"latest.release\"\n" +
                "    `maven-publish`\n" +
                "}\n" +
                "\n" +
                "publishing {\n" +
                "    publications {\n" +
                "        create<MavenPublication>(\"maven\") {\n" +
                "            from(components[\"java\"])\n" +
                "        }\n" +
                "    }\n" +
                "}\n" +
                "\n" +
                "group = \"io.moderne.factory\"\n" +
                "version = \"1.0.0\"\n" +
                "description = \"" + escapeKotlinString(goal) + "\"\n" +
                "\n" +
                "recipeDependencies {\n" +
                "    parserClasspath(\"org.jspecify:jspecify:1.0.0\")\n" +
                "}\n" +
                "\n" +
                "dependencies {\n" +
                "    implementation(platform(\"org.openrewrite.recipe:rewrite-recipe-bom:latest.release\"))\n" +
                "\n" +
                "    implementation(\"org.openrewrite:rewrite-java\")\n" +
                "    implementation(\"org.openrewrite.recipe:rewrite-java-dependencies\")\n" +
                "\n" +
                "    // Refaster template support\n" +
                "    annotationProcessor(\"org.openrewrite:rewrite-templating:latest.release\")\n" +
                "    implementation(\"org.openrewrite:rewrite-templating\")\n" +
                "    compileOnly(\"com.google.errorprone:error_prone_core:latest.release\") {\n" +
                "        exclude(\"com.google.auto.service\", \"auto-service-annotations\")\n" +
                "        exclude(\"io.github.eisop\", \"dataflow-errorprone\")\n" +
                "    }\n" +
                "\n" +
                "    // Testing\n" +
                "    testImplementation(\"org.openrewrite:rewrite-test\") {\n" +
                "        exclude(group = \"org.slf4j\", module = \"slf4j-nop\")\n" +
                "    }\n" +
                "    testImplementation(\"org.assertj:assertj-core:latest.release\")\n" +
                "    testRuntimeOnly(\"org.openrewrite:rewrite-java-17\")\n" +
                "}\n";
    }

    /**
     * Generates a filesystem-safe slug from a recipe goal.
     * Takes the first two substantive words (skipping stop words).
     */
    static String slugify(String goal) {
        // Worked case: "Migrate from JUnit 4 to 5" splits into migrate, from, junit, 4, to, 5;
        // "from" and "to" are dropped and only the first two words are kept, giving
        // "migrate-junit". Leading whitespace yields an empty first word, which the isEmpty filter
        // removes.
        String[] words = goal.toLowerCase(Locale.ROOT).split("\\s+");
        String slug = java.util.Arrays.stream(words)
                .map(w -> NON_ALPHA.matcher(w).replaceAll(""))
                .filter(w -> !w.isEmpty() && !STOP_WORDS.contains(w))
                .limit(2)
                .collect(Collectors.joining("-"));
        // Falls back to "custom" when no word survives, e.g. for an empty goal or one made only of
        // stop words and punctuation.
        return slug.isEmpty() ? "custom" : slug;
    }

    private static Set<String> existingRecipeFolders(Path moderneDir) throws IOException {
        if (!Files.isDirectory(moderneDir)) {
            return Set.of();
        }
        try (Stream<Path> dirs = Files.list(moderneDir)) {
            // Only the names of direct child directories that begin with "recipes-" are collected,
            // which matches the prefix create puts on its candidates.
            return dirs
                    .filter(Files::isDirectory)
                    .map(p -> p.getFileName().toString())
                    .filter(name -> name.startsWith("recipes-"))
                    .collect(Collectors.toSet());
        }
    }

    private static String extractClassName(String javaCode) {
        // Takes the first match, e.g. "public final class FooRecipe" gives FooRecipe; when there
        // is no match the file is named GeneratedRecipe.
        Matcher m = Pattern.compile("(?:public\\s+)?class\\s+(\\w+)").matcher(javaCode);
        return m.find() ? m.group(1) : "GeneratedRecipe";
    }

    private static String escapeKotlinString(String s) {
        // Backslashes must be doubled before quotes are escaped, because the reverse order would
        // also double the backslash added in front of each quote; a goal of say "hi" becomes say
        // \"hi\".
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
