package io.moderne.cli.recipe;

import io.moderne.cli.config.ConfigurationDirectory;

import java.nio.file.Path;
import java.time.Duration;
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
    public static final Path RECIPE_NPM_INSTALL_DIR = ConfigurationDirectory.getRootDir().resolve("recipes").resolve("npm");

    private final Supplier<@Nullable Path> npxPath;

    public NpmRecipeBundleResolverFactory(Supplier<@Nullable Path> npxPath) {
        this.npxPath = npxPath;
    }

    public LazyRecipeBundleResolver<RecipeBundleResolver> create(Path log, RecipeMarketplace marketplace, Duration timeout) {
        return new LazyRecipeBundleResolver<>("npm", () -> {
            JavaScriptRewriteRpc.setFactory(JavaScriptRewriteRpc.builder()
                    .npxPath(npxPath)
                    .recipeInstallDir(RECIPE_NPM_INSTALL_DIR)
                    .log(log)
                    .marketplace(marketplace)
                    .timeout(timeout));
            JavaScriptRewriteRpc.getOrStart();
            throw new IllegalStateException("The JavaScript RPC server started but offers no recipe bundle resolver");
        });
    }
}
