package io.moderne.cli.recipe;

import io.moderne.cli.config.ConfigurationDirectory;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeMarketplace;
import org.openrewrite.javascript.rpc.JavaScriptRewriteRpc;

/**
 * Resolves "npm" recipe bundles through the JavaScript RPC server, which is started only when a pip
 * bundle is first resolved. Recipe packages are pip-installed into {@link #RECIPE_NPM_INSTALL_DIR}.
 */
public class NpmRecipeBundleResolverFactory {
    /**
     * Recipe packages of npm bundles go under recipes/npm in the configuration root.
     */
    public static final Path RECIPE_NPM_INSTALL_DIR = ConfigurationDirectory.getRootDir().resolve("recipes").resolve("npm");

    /**
     * May supply null; it is read only when the RPC server is configured.
     */
    private final Supplier<@Nullable Path> npxPath;
    private final Map<String, String> environment;

    public NpmRecipeBundleResolverFactory(Supplier<@Nullable Path> npxPath) {
        this(npxPath, Map.of());
    }

    /**
     * @param environment Added to the npx environment, e.g. the registries from {@link NpmEnvironment}.
     */
    public NpmRecipeBundleResolverFactory(Supplier<@Nullable Path> npxPath, Map<String, String> environment) {
        this.npxPath = npxPath;
        this.environment = environment;
    }

    public LazyRecipeBundleResolver<RecipeBundleResolver> create(Path log, RecipeMarketplace marketplace, Duration timeout) {
        // No resolvers of other ecosystems are passed on.
        return create(log, marketplace, timeout, List.of());
    }

    /**
     * @param resolvers The resolvers of other ecosystems, for recipes of npm packages that list them.
     */
    public LazyRecipeBundleResolver<RecipeBundleResolver> create(Path log, RecipeMarketplace marketplace, Duration timeout,
                                                                 List<RecipeBundleResolver> resolvers) {
        // The factory is set and the server started only when a bundle is resolved, not when the
        // resolver is created.
        return new LazyRecipeBundleResolver<>("npm", () -> {
            // setFactory is static, so the settings passed last apply to getOrStart in this JVM.
            JavaScriptRewriteRpc.setFactory(JavaScriptRewriteRpc.builder()
                    .npxPath(npxPath)
                    .environment(environment)
                    .resolvers(resolvers)
                    .recipeInstallDir(RECIPE_NPM_INSTALL_DIR)
                    .log(log)
                    .marketplace(marketplace)
                    .timeout(timeout));
            JavaScriptRewriteRpc.getOrStart();
            throw new IllegalStateException("The JavaScript RPC server started but offers no recipe bundle resolver");
        });
    }
}
