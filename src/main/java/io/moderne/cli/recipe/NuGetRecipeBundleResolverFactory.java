package io.moderne.cli.recipe;

import io.moderne.cli.config.ConfigurationDirectory;

import java.nio.file.Path;
import java.time.Duration;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.openrewrite.csharp.rpc.CSharpRewriteRpc;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeMarketplace;

/**
 * Resolves "nuget" recipe bundles through the C# RPC server, which is started only when a NuGet
 * bundle is first resolved. Recipe packages are restored into {@link #RECIPE_NUGET_INSTALL_DIR}.
 */
public class NuGetRecipeBundleResolverFactory {
    /**
     * Restored recipe packages of NuGet bundles go under recipes/nuget, apart from the
     * nuget-config directory that holds the written config.
     */
    public static final Path RECIPE_NUGET_INSTALL_DIR = ConfigurationDirectory.getRootDir().resolve("recipes").resolve("nuget");

    /**
     * May supply null; it is read only when the RPC server is configured.
     */
    private final Supplier<@Nullable Path> dotnetPath;

    /**
     * Where the server runs, so that dotnet picks up the NuGet.config written there by
     * {@link NuGetConfigWriter}; null for the default.
     */
    private final @Nullable Path workingDirectory;

    public NuGetRecipeBundleResolverFactory(Supplier<@Nullable Path> dotnetPath) {
        this(dotnetPath, null);
    }

    public NuGetRecipeBundleResolverFactory(Supplier<@Nullable Path> dotnetPath, @Nullable Path workingDirectory) {
        this.dotnetPath = dotnetPath;
        this.workingDirectory = workingDirectory;
    }

    public LazyRecipeBundleResolver<RecipeBundleResolver> create(Path log, RecipeMarketplace marketplace, Duration timeout) {
        // The factory is set and the server started only when a bundle is resolved, not when the
        // resolver is created.
        return new LazyRecipeBundleResolver<>("nuget", () -> {
            // setFactory is static, so the settings passed last apply to getOrStart in this JVM.
            CSharpRewriteRpc.setFactory(CSharpRewriteRpc.builder()
                    .dotnetPath(dotnetPath)
                    .workingDirectory(workingDirectory)
                    .recipeInstallDir(RECIPE_NUGET_INSTALL_DIR)
                    .log(log)
                    .marketplace(marketplace)
                    .timeout(timeout));
            CSharpRewriteRpc.getOrStart();
            throw new IllegalStateException("The C# RPC server started but offers no recipe bundle resolver");
        });
    }
}
