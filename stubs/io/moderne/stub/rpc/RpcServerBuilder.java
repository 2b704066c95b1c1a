/*
 * Stand-in support: the builder options that the language RPC server stand-ins (JavaScript, Python, C#, Go) share.
 * No server can be started in this build, so the options are accepted and not kept; each stand-in's get() reports
 * its runtime as unavailable.
 */
package io.moderne.stub.rpc;

import org.jspecify.annotations.Nullable;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeMarketplace;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public abstract class RpcServerBuilder<B extends RpcServerBuilder<B, S>, S> implements Supplier<S> {

    @SuppressWarnings("unchecked")
    protected final B self() {
        return (B) this;
    }

    public B log(@Nullable Path log) {
        return self();
    }

    public B metricsCsv(@Nullable Path metricsCsv) {
        return self();
    }

    public B workingDirectory(@Nullable Path workingDirectory) {
        return self();
    }

    public B recipeInstallDir(@Nullable Path recipeInstallDir) {
        return self();
    }

    public B environment(Map<String, String> environment) {
        return self();
    }

    public B unsetEnv(Collection<String> names) {
        return self();
    }

    public B marketplace(RecipeMarketplace marketplace) {
        return self();
    }

    public B resolvers(List<RecipeBundleResolver> resolvers) {
        return self();
    }

    public B timeout(Duration timeout) {
        return self();
    }
}
