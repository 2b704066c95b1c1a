package io.moderne.cli.recipe;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.maven.MavenPomCacheUsageStatistics;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeClassLoaderFactory;
import org.openrewrite.marketplace.RecipeMarketplace;
import org.openrewrite.marketplace.YamlRecipeBundleResolver;
import org.openrewrite.maven.MavenExecutionContextView;
import org.openrewrite.maven.MavenSettings;
import org.openrewrite.maven.cache.LocalMavenArtifactCache;
import org.openrewrite.maven.marketplace.MavenRecipeBundleResolver;
import org.openrewrite.maven.utilities.MavenArtifactDownloader;
import org.openrewrite.polyglot.ProgressBar;

/**
 * Builds the {@link RecipeBundleResolver}s that turn the bundles named in the marketplace into
 * recipes: Maven recipe JARs from the configured recipe artifact repository (Maven Central and
 * Nexus Snapshots when none is), and declarative YAML files.
 */
public class RecipeLoader {
    /**
     * Where recipes resolve from when no recipe artifact repository is configured: Maven Central,
     * with Nexus Snapshots after it.
     */
    private static final ArtifactRepository DEFAULT_REPOSITORY = new ArtifactRepository(
            newUrl("https://repo.maven.apache.org/maven2/"), false, null);

    private final ArtifactRepository repository;
    private final @Nullable MavenPomCacheUsageStatistics pomCache;
    private final @Nullable String mavenSettings;
    private final ProgressBar progressBar;

    public RecipeLoader(ArtifactRepository repository,
                        @Nullable MavenPomCacheUsageStatistics pomCache,
                        @Nullable String mavenSettings,
                        ProgressBar progressBar) {
        this.repository = repository;
        this.pomCache = pomCache;
        this.mavenSettings = mavenSettings;
        this.progressBar = progressBar;
    }

    /**
     * A resolver for "maven" bundles. Dependency resolution failures are written to the log; the
     * JAR and classpath of each bundle are remembered so that later reads skip resolution.
     */
    public RecipeBundleResolver createResolver(PrintWriter logWriter) {
        // This handler logs, prints the stack trace and flushes, but it never throws. The flush
        // puts each error into the log file as soon as it is reported.
        ExecutionContext ctx = new InMemoryExecutionContext(t -> {
            LogUtils.logWarning(logWriter, "Recipe dependency resolution error: " + t.getMessage());
            t.printStackTrace(logWriter);
            logWriter.flush();
        });
        MavenExecutionContextView mctx = MavenExecutionContextView.view(ctx);

        // The argument is true only for the built-in default constant. The comparison is by
        // identity, so an equal repository built elsewhere gets false.
        MavenSettings settings = repository.toMavenSettings(repository == DEFAULT_REPOSITORY);
        // The settings path is parsed only when one was given. If parsing returns null, the
        // repository settings are used alone.
        if (mavenSettings != null) {
            MavenSettings configured = MavenSettings.parse(Paths.get(mavenSettings), ctx);
            if (configured != null) {
                settings = configured.merge(settings);
            }
        }
        mctx.setMavenSettings(settings);

        // There is one reference per resolver. Each class loader the factory creates overwrites
        // it, so the caching resolver always sees the jar and classpath of the most recent
        // resolution.
        AtomicReference<CachingRecipeBundleResolver.CapturedClasspath> captured = new AtomicReference<>();
        RecipeClassLoaderFactory classLoaders = (recipeJar, classpath) -> {
            captured.set(new CachingRecipeBundleResolver.CapturedClasspath(recipeJar, classpath));
            return new CliRecipeClassLoader(recipeJar, classpath);
        };

        // Downloaded recipe artifacts and cached classpaths sit side by side under the recipes
        // directory, in artifacts and classpaths.
        Path recipesDir = ConfigurationDirectory.dotModerne().resolve("recipes");
        MavenArtifactDownloader downloader = new MavenArtifactDownloader(
                new LocalMavenArtifactCache(recipesDir.resolve("artifacts")),
                settings,
                t -> {
                    // Download failures are logged and flushed, but they are not thrown from this
                    // handler.
                    LogUtils.logWarning(logWriter, "Failed to download recipe artifact: " + t.getMessage());
                    logWriter.flush();
                },
                ctx);
        progressBar.setExtraMessage("Resolving recipes from " + repository.getUrl());
        return new CachingRecipeBundleResolver(
                new MavenRecipeBundleResolver(mctx, downloader, classLoaders),
                new RecipeBundleDependencyCache(recipesDir.resolve("classpaths")),
                captured);
    }

    /**
     * The resolvers for the marketplace's Maven and YAML bundles.
     *
     * @param directory The repository the recipes run on, or null outside of a repository.
     */
    public static List<RecipeBundleResolver> load(RecipeMarketplace marketplace,
                                                  @Nullable MavenPomCacheUsageStatistics pomCache,
                                                  @Nullable Path mavenSettings,
                                                  @Nullable RepositoryDirectory directory,
                                                  @Nullable Supplier<@Nullable Path> npxPath,
                                                  @Nullable Supplier<@Nullable Path> pythonPath,
                                                  @Nullable Supplier<@Nullable Path> dotnetPath,
                                                  Path log,
                                                  ProgressBar progressBar) {
        List<RecipeBundleResolver> resolvers = new ArrayList<>();
        PrintWriter logWriter;
        try {
            // The writer stays open after this method returns, because the returned Maven resolver
            // logs through it.
            logWriter = LogUtils.createLogWriter(log);
        } catch (IOException e) {
            // This method declares no checked exceptions, so a failure to open the log is rethrown
            // unchecked.
            throw new UncheckedIOException(e);
        }

        // The Maven resolver is added first, so it comes before the YAML resolver in the returned
        // list.
        resolvers.add(new RecipeLoader(
                recipeRepository(),
                pomCache,
                mavenSettings == null ? null : mavenSettings.toString(),
                progressBar).createResolver(logWriter));

        // Declarative recipes may list recipes of any other bundle, so the YAML resolver sees the
        // whole list, including resolvers added after it.
        resolvers.add(new YamlRecipeBundleResolver(System.getProperties(), marketplace, resolvers));
        return resolvers;
    }

    /**
     * The first configured recipe artifact repository, or the defaults when none is configured.
     */
    public static ArtifactRepository recipeRepository() {
        // get() is called only after isPresent(). A store without a repository also falls through
        // to the defaults.
        ArtifactStore.ArtifactRepository configured = ArtifactStore.RECIPE_ARTIFACTS.isPresent()
                ? ArtifactStore.RECIPE_ARTIFACTS.get().getRepository() : null;
        // The default constant itself is returned, not a copy, because createResolver recognises
        // it by identity.
        return configured == null ? DEFAULT_REPOSITORY : configured.toRemoteArtifactRepository();
    }

    private static URL newUrl(String url) {
        try {
            return URI.create(url).toURL();
        } catch (MalformedURLException e) {
            // This runs while the class initialises the default repository, so a malformed literal
            // would keep the class from loading.
            throw new IllegalStateException(e);
        }
    }
}
