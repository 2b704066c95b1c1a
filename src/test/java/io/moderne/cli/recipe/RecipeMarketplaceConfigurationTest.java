/*
 * Tests the recipe marketplace stored under the configuration directory. Installing a recipe JAR
 * lists its recipes and makes them searchable, a later version of the same package replaces the
 * recipes of the earlier one, an exported recipes CSV merges back after a clear, and a first
 * install records the version the resolver settled on. Installs go through
 * CachingRecipeBundleResolver, backed either by a dependency cache that already knows the JAR or
 * by a stub resolver that hands back listings directly.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeListing;
import org.openrewrite.marketplace.RecipeMarketplace;
import org.openrewrite.marketplace.RecipeMarketplaceReader;
import org.openrewrite.polyglot.NoopProgressBar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecipeMarketplaceConfigurationTest {
    @TempDir
    Path tempDir;

    /**
     * Kept so the after-each hook restores whatever root was set before, not just the default.
     */
    private Path previousRoot;
    /**
     * JUnit creates a new instance for each test, so this object is new each time; what it stores
     * sits under the redirected root.
     */
    private final RecipeMarketplaceConfiguration config = new RecipeMarketplaceConfiguration();

    @BeforeEach
    void isolateConfiguration() {
        previousRoot = ConfigurationDirectory.getRootDir();
        ConfigurationDirectory.setRootDir(tempDir.resolve("cli"));
    }

    @AfterEach
    void restoreConfiguration() {
        ConfigurationDirectory.setRootDir(previousRoot);
    }

    @Test
    void installedRecipeJarIsListedAndFoundBySearch() throws Exception {
        install("1.0", "com.example.GreetEveryone", "Greet everyone");

        // The listing's bundle is the package the JAR was installed under, not the recipe itself.
        RecipeListing listing = config.open(null).findRecipe("com.example.GreetEveryone");
        assertNotNull(listing);
        assertEquals("com.example:greetings", listing.getBundle().getPackageName());

        // RecipeSearch gets only null here, yet it finds the install, so it reads the same
        // redirected configuration.
        RecipeSearch.SearchResult result = new RecipeSearch(null).search(List.of("greet"), 10);
        assertEquals(List.of("com.example.GreetEveryone"), result.recipes().stream().map(RecipeListing::getName).toList());
    }

    @Test
    void reinstallingAPackageReplacesTheRecipesOfItsEarlierVersion() throws Exception {
        install("1.0", "com.example.GreetEveryone", "Greet everyone");
        // Same package at 2.0 with a recipe of another name; afterwards the 1.0 recipe must be
        // gone rather than kept alongside it.
        install("2.0", "com.example.WaveAtEveryone", "Wave at everyone");

        RecipeMarketplace marketplace = config.open(null);
        assertNotNull(marketplace.findRecipe("com.example.WaveAtEveryone"));
        assertTrue(marketplace.getAllRecipes().stream().noneMatch(r -> r.getName().equals("com.example.GreetEveryone")));
    }

    @Test
    void exportedCsvImportsBackIntoAClearedMarketplace() throws Exception {
        install("1.0", "com.example.GreetEveryone", "Greet everyone");

        // what `config recipes export csv` and `config recipes import csv` do
        Path exported = tempDir.resolve("exported.csv");
        // getRecipesCsv is the file the marketplace is stored in, so copying it is the export.
        Files.copy(config.getRecipesCsv(), exported);
        config.clear();
        // After the clear, opening finds no recipes, so anything found later came from the import.
        assertTrue(config.open(null).getAllRecipes().isEmpty());

        RecipeMarketplace marketplace = config.open(null);
        // Merging into an opened marketplace and then saving is the import; display name,
        // ecosystem and version must survive the CSV round trip, as checked below.
        marketplace.merge(new RecipeMarketplaceReader().fromCsv(exported));
        config.save(marketplace);

        RecipeListing listing = config.open(null).findRecipe("com.example.GreetEveryone");
        assertNotNull(listing);
        assertEquals("Greet everyone", listing.getDisplayName());
        assertEquals("maven", listing.getBundle().getPackageEcosystem());
        assertEquals("1.0", listing.getBundle().getVersion());
    }

    @Test
    void firstInstallRecordsTheResolvedVersionOnListingsReadFromTheJarCsv() throws Exception {
        // Requested as LATEST with no resolved version; the stub below answers with 2.0, and the
        // install must keep both.
        RecipeBundle requested = new RecipeBundle("maven", "com.example:greetings", "LATEST", null, null);
        // what a recipe JAR's META-INF/rewrite/recipes.csv gives: listings naming no version
        RecipeMarketplace fromJarCsv = new RecipeMarketplaceReader().fromCsv(new java.io.ByteArrayInputStream("""
                ecosystem,packageName,name,displayName,description,recipeCount,category1
                maven,com.example:greetings,com.example.GreetEveryone,Greet everyone,Greets.,1,Example
                """.getBytes(StandardCharsets.UTF_8)));
        // The stub's reader reports the bundle it was given at version 2.0 and returns the CSV
        // listings, which name no version; install never calls describe or prepare, or this test
        // would fail with their exception.
        RecipeBundleResolver repository = new RecipeBundleResolver() {
            @Override
            public String getEcosystem() {
                return "maven";
            }

            @Override
            public org.openrewrite.marketplace.RecipeBundleReader resolve(RecipeBundle b) {
                return new org.openrewrite.marketplace.RecipeBundleReader() {
                    @Override
                    public RecipeBundle getBundle() {
                        return b.withVersion("2.0");
                    }

                    @Override
                    public RecipeMarketplace read() {
                        return fromJarCsv;
                    }

                    @Override
                    public org.openrewrite.config.RecipeDescriptor describe(RecipeListing listing) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public org.openrewrite.Recipe prepare(RecipeListing listing, java.util.Map<String, Object> options) {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
        // The dependency cache here is empty, so the caching resolver falls through to the stub;
        // try-with-resources closes it after the install.
        try (CachingRecipeBundleResolver resolver = new CachingRecipeBundleResolver(repository,
                new RecipeBundleDependencyCache(tempDir.resolve("classpaths")), new AtomicReference<>())) {
            config.install(resolver, requested, new NoopProgressBar());
        }

        RecipeBundle installed = config.open(null).findRecipe("com.example.GreetEveryone").getBundle();
        // The stored listing carries 2.0 from the reader's bundle, while the requested LATEST is
        // kept beside it.
        assertEquals("2.0", installed.getVersion());
        assertEquals("LATEST", installed.getRequestedVersion());
    }

    /**
     * Installs a recipe JAR whose classpath is already known to the dependency cache, the way a
     * JAR resolved once before is installed again.
     */
    private void install(String version, String recipeName, String displayName) throws Exception {
        // Requested and resolved versions are the same here.
        RecipeBundle bundle = new RecipeBundle("maven", "com.example:greetings", version, version, null);
        Path jar = recipeJar(version, recipeName, displayName);
        RecipeBundleDependencyCache cache = new RecipeBundleDependencyCache(tempDir.resolve("classpaths"));
        // The JAR is registered as its own whole classpath, which lets the caching resolver serve
        // the bundle without the repository.
        cache.put(bundle, jar, List.of(jar));

        // Throws on any resolve, so the install can only succeed by way of the cache.
        RecipeBundleResolver unreachable = new RecipeBundleResolver() {
            @Override
            public String getEcosystem() {
                return "maven";
            }

            @Override
            public org.openrewrite.marketplace.RecipeBundleReader resolve(RecipeBundle b) {
                throw new IllegalStateException("no repository in this test");
            }
        };
        try (CachingRecipeBundleResolver resolver = new CachingRecipeBundleResolver(unreachable, cache, new AtomicReference<>())) {
            config.install(resolver, bundle, new NoopProgressBar());
        }
    }

    /**
     * Writes a JAR holding one declarative recipe YAML under META-INF/rewrite with the given
     * recipe name and display name; the version goes only into the file name, so each version gets
     * its own JAR.
     */
    private Path recipeJar(String version, String recipeName, String displayName) throws IOException {
        Path jar = tempDir.resolve("greetings-" + version + ".jar");
        try (OutputStream out = Files.newOutputStream(jar);
             JarOutputStream jarOut = new JarOutputStream(out)) {
            jarOut.putNextEntry(new JarEntry("META-INF/rewrite/greetings.yml"));
            jarOut.write(("""
                    type: specs.openrewrite.org/v1beta/recipe
                    name: %s
                    displayName: %s
                    description: Replaces every text file's contents with a greeting.
                    recipeList:
                      - org.openrewrite.text.ChangeText:
                          toText: Hello
                    """.formatted(recipeName, displayName)).getBytes(StandardCharsets.UTF_8));
            // The entry is closed first, then try-with-resources finishes the JAR, which writes
            // its central directory.
            jarOut.closeEntry();
        }
        return jar;
    }
}
