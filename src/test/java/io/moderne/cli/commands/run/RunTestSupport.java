/*
 * Prepares the setting each run test shares. It points the configuration root into the test's
 * temporary folder and creates repo with a file-URL origin. It writes a format-3 LST build under
 * repo/.moderne/build and seeds the recipe classpath cache before installing rewrite-core through
 * a resolver that throws if used. The order matters: the root must be switched before
 * ConfigurationDirectory.dotModerne() is asked for the cache folder. The cache must also be filled
 * before install, since the resolver cannot resolve anything. Subclasses use dir and repo; the
 * root directory is put back after each test.
 */
package io.moderne.cli.commands.run;

import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.recipe.CachingRecipeBundleResolver;
import io.moderne.cli.recipe.RecipeBundleDependencyCache;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.serialization.LstWriter;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.transport.URIish;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeBundleReader;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.polyglot.NoopProgressBar;
import org.openrewrite.text.PlainTextParser;

/**
 * A local git repository (no public remote) with hello.txt, built once into an LST by the
 * program's LstWriter, and the recipes of rewrite-core installed into the local marketplace from
 * a JAR whose classpath is already cached, so nothing is downloaded.
 */
abstract class RunTestSupport {
    @TempDir
    Path dir;

    Path repo;
    private Path previousRoot;

    @BeforeEach
    void repositoryWithBuiltLstAndInstalledRecipes() throws Exception {
        // The root is static and shared by the whole JVM, so the previous value is kept to restore
        // in restoreConfiguration.
        previousRoot = ConfigurationDirectory.getRootDir();
        ConfigurationDirectory.setRootDir(dir.resolve("cli"));
        // Sets the global recipe artifact store to a single Maven repository on localhost; unlike
        // the root directory, it is not reset after the test.
        ArtifactStore.RECIPE_ARTIFACTS.set(new ArtifactStore(
                List.of(new ArtifactStore.Maven(URI.create("http://localhost:1/maven"), null, false)), null));

        repo = dir.resolve("repo");
        Files.createDirectories(repo);
        Files.writeString(repo.resolve("hello.txt"), "hello world\n");
        try (Git git = Git.init().setDirectory(repo.toFile()).call()) {
            // repositories are found by their origin; a local one can't be shown public
            git.remoteAdd().setName("origin").setUri(new URIish(dir.resolve("origin").toUri().toURL())).call();
        }
        Path build = repo.resolve(".moderne").resolve("build").resolve("20260101000000-build");
        // The 3 given here matches lstFormatVersion=3 written to scm.properties below.
        try (LstWriter writer = LstWriter.create(3, build, "1.0", "2.0", LstProvenance.Type.Cli)) {
            // hello.txt is parsed as plain text against repo as the base, so its source path is
            // relative to the repository.
            writer.write(new Autodetections(PlainTextParser.builder().build()
                            .parse(List.of(repo.resolve("hello.txt")), repo, new InMemoryExecutionContext())).enableAll(),
                    repo, build.resolve("resources"), null);
        }
        // The count of 1 matches the single parsed source.
        Files.writeString(build.resolve("scm.properties"), "sourceFileCount=1\nlstFormatVersion=3\n");

        // The location of the JAR (or class folder) that Recipe was loaded from, which holds
        // rewrite-core recipes such as FindAndReplace.
        Path core = Path.of(Recipe.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        RecipeBundle bundle = new RecipeBundle("maven", "org.openrewrite:rewrite-core", "8.89.0", "8.89.0", null);
        RecipeBundleDependencyCache cache = new RecipeBundleDependencyCache(
                ConfigurationDirectory.dotModerne().resolve("recipes").resolve("classpaths"));
        // The bundle's JAR and its whole classpath are both that one location.
        cache.put(bundle, core, List.of(core));
        RecipeBundleResolver offline = new RecipeBundleResolver() {
            @Override
            public String getEcosystem() {
                return "maven";
            }

            @Override
            public RecipeBundleReader resolve(RecipeBundle b) {
                // Any attempt to fetch the bundle fails the test, so install must be served from
                // the seeded cache.
                throw new IllegalStateException("no repository in this test");
            }
        };
        try (CachingRecipeBundleResolver resolver = new CachingRecipeBundleResolver(offline, cache, new AtomicReference<>())) {
            new RecipeMarketplaceConfiguration().install(resolver, bundle, new NoopProgressBar());
        }
    }

    @AfterEach
    void restoreConfiguration() {
        ConfigurationDirectory.setRootDir(previousRoot);
    }
}
