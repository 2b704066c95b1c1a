package io.moderne.cli.recipe;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.openrewrite.golang.marketplace.GolangRecipeBundleResolver;
import org.openrewrite.golang.rpc.GoRewriteRpc;
import org.openrewrite.marketplace.RecipeMarketplace;

/**
 * Resolves "go" recipe bundles through the Go RPC server built in the Go workspace; the server is
 * started only when a Go bundle is first resolved.
 */
public class GoRecipeBundleResolverFactory {
    private final Path workspaceDir;
    /**
     * The binary path is read only when the server is built and may be null.
     */
    private final Supplier<@Nullable Path> goBinaryPath;
    private final Map<String, String> environment;

    public GoRecipeBundleResolverFactory(Path workspaceDir, Supplier<@Nullable Path> goBinaryPath) {
        // Gives no environment to add to the Go server.
        this(workspaceDir, goBinaryPath, Map.of());
    }

    /**
     * @param environment Added to the Go server's environment, e.g. the module proxies from
     *                    {@link GoEnvironment}.
     */
    public GoRecipeBundleResolverFactory(Path workspaceDir, Supplier<@Nullable Path> goBinaryPath, Map<String, String> environment) {
        this.workspaceDir = workspaceDir;
        this.goBinaryPath = goBinaryPath;
        this.environment = environment;
    }

    public LazyRecipeBundleResolver<GolangRecipeBundleResolver> create(Path log, RecipeMarketplace marketplace, Duration timeout) {
        // This supplier runs only when the lazy resolver is first used, so nothing Go-related
        // starts before that.
        return new LazyRecipeBundleResolver<>("go", () -> {
            // setFactory is a static call, so the last resolver to start sets the one factory used
            // by the whole process.
            GoRewriteRpc.setFactory(GoRewriteRpc.builder()
                    .log(log)
                    .workingDirectory(workspaceDir)
                    .environment(environment)
                    .marketplace(marketplace)
                    .timeout(timeout)
                    .goBinaryPath(goBinaryPath));
            // getOrStart is passed as a method reference, so the server starts only when a call
            // first needs it and is reused after that.
            return new GolangRecipeBundleResolver(GoRewriteRpc::getOrStart);
        });
    }
}
