/*
 * Builds a lazy resolver for pip recipe bundles whose supplier registers a PythonRewriteRpc
 * factory and then calls getOrStart. The factory gets the interpreter supplier, both install
 * directories, the log, the marketplace and the timeout.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ConfigurationDirectory;

import java.nio.file.Path;
import java.time.Duration;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeMarketplace;
import org.openrewrite.python.rpc.PythonRewriteRpc;

/**
 * Resolves "pip" recipe bundles through the Python RPC server, which is started only when a pip
 * bundle is first resolved. Recipe packages are pip-installed into {@link #RECIPE_PIP_INSTALL_DIR}.
 */
public class PipRecipeBundleResolverFactory {
    public static final Path RECIPE_PIP_INSTALL_DIR = ConfigurationDirectory.getRootDir().resolve("recipes").resolve("pip");
    /**
     * Passed to the builder as pipPackagesPath, kept apart from the recipe install directory
     * above.
     */
    public static final Path OPENREWRITE_PIP_INSTALL_DIR = ConfigurationDirectory.getRootDir().resolve("python").resolve("openrewrite");

    /**
     * Never evaluated here; the builder receives the supplier itself, which may yield null.
     */
    private final Supplier<@Nullable Path> pythonPath;

    public PipRecipeBundleResolverFactory(Supplier<@Nullable Path> pythonPath) {
        this.pythonPath = pythonPath;
    }

    public LazyRecipeBundleResolver<RecipeBundleResolver> create(Path log, RecipeMarketplace marketplace, Duration timeout) {
        return new LazyRecipeBundleResolver<>("pip", () -> {
            // The factory is set before getOrStart so that a server started by that call uses this
            // configuration.
            PythonRewriteRpc.setFactory(PythonRewriteRpc.builder()
                    .pythonPath(pythonPath)
                    .pipPackagesPath(OPENREWRITE_PIP_INSTALL_DIR)
                    .recipeInstallDir(RECIPE_PIP_INSTALL_DIR)
                    .log(log)
                    .marketplace(marketplace)
                    .timeout(timeout));
            PythonRewriteRpc.getOrStart();
            throw new IllegalStateException("The Python RPC server started but offers no recipe bundle resolver");
        });
    }
}
