/*
 * Stand-in for rewrite-go's org.openrewrite.golang.marketplace.GolangRecipeBundleResolver (rewrite-go
 * is not served on Maven Central): resolves "go" recipe bundles by installing the module on the Go
 * RPC server and reading its recipes from there. The server comes from the supplier (normally
 * GoRewriteRpc::getOrStart), which in this build fails with "Go runtime unavailable".
 */
package org.openrewrite.golang.marketplace;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Recipe;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.golang.rpc.GoRewriteRpc;
import org.openrewrite.golang.rpc.InstallRecipesResponse;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeBundleReader;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeListing;
import org.openrewrite.marketplace.RecipeMarketplace;

import java.util.Map;
import java.util.function.Supplier;

public class GolangRecipeBundleResolver implements RecipeBundleResolver {
    private final Supplier<GoRewriteRpc> rpc;
    private @Nullable InstallRecipesResponse lastResponse;

    public GolangRecipeBundleResolver(Supplier<GoRewriteRpc> rpc) {
        this.rpc = rpc;
    }

    @Override
    public String getEcosystem() {
        return "go";
    }

    /**
     * The server's answer to the last {@link #resolve}, or null before the first.
     */
    public @Nullable InstallRecipesResponse getLastResponse() {
        return lastResponse;
    }

    @Override
    public RecipeBundleReader resolve(RecipeBundle bundle) {
        GoRewriteRpc server = rpc.get();
        lastResponse = server.installRecipes(bundle);
        return new RecipeBundleReader() {
            @Override
            public RecipeBundle getBundle() {
                return bundle;
            }

            @Override
            public RecipeMarketplace read() {
                return server.getMarketplace(bundle);
            }

            @Override
            public RecipeDescriptor describe(RecipeListing listing) {
                return server.prepareRecipe(listing.getName()).getDescriptor();
            }

            @Override
            public Recipe prepare(RecipeListing listing, Map<String, Object> options) {
                return server.prepareRecipe(listing.getName(), options);
            }
        };
    }
}
