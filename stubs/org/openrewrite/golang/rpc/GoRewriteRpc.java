/*
 * Stand-in for rewrite-go's org.openrewrite.golang.rpc.GoRewriteRpc (not served on Maven Central): a
 * standalone class (it does not extend OpenRewrite's RewriteRpc, whose JSON-RPC transport is not part
 * of this build) that keeps the process-manager API (setFactory/getOrStart/get/shutdownCurrent) and
 * the builder that callers configure, but the Go RPC server is not part of this build, so starting it
 * fails with an IllegalStateException saying the Go runtime is unavailable; get() stays null since no
 * server ever runs.
 */
package org.openrewrite.golang.rpc;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Recipe;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeMarketplace;

import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.function.Supplier;

public class GoRewriteRpc {
    /**
     * The builder {@link #getOrStart()} starts a server from, per thread.
     */
    private static final ThreadLocal<Builder> FACTORY = ThreadLocal.withInitial(GoRewriteRpc::builder);

    private final String command;
    private final Map<String, String> commandEnv;

    private List<RecipeBundleResolver> resolvers;

    private GoRewriteRpc(List<RecipeBundleResolver> resolvers, String command, Map<String, String> commandEnv) {
        this.resolvers = resolvers;
        this.command = command;
        this.commandEnv = commandEnv;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void setFactory(Builder builder) {
        FACTORY.set(builder);
    }

    /**
     * The server running on this thread, or null when none was started; since no server can be
     * started in this build, always null.
     */
    public static @Nullable GoRewriteRpc get() {
        return null;
    }

    /**
     * Starts a server from the factory; fails with an {@link IllegalStateException} in this build.
     */
    public static GoRewriteRpc getOrStart() {
        return FACTORY.get().get();
    }

    /**
     * Stops the server running on this thread, if any; none ever runs in this build.
     */
    public static void shutdownCurrent() {
    }

    /**
     * The command line the server was started with.
     */
    public String getCommand() {
        return command;
    }

    public Map<String, String> getCommandEnv() {
        return commandEnv;
    }

    /**
     * Replaces the resolvers the running server uses for recipe bundles of other ecosystems.
     */
    public void setResolvers(List<RecipeBundleResolver> resolvers) {
        this.resolvers = new ArrayList<>(resolvers);
    }

    /**
     * Installs (resolves) a Go recipe module on the server.
     */
    public InstallRecipesResponse installRecipes(RecipeBundle bundle) {
        throw unavailable();
    }

    /**
     * The recipes the server offers from an installed bundle.
     */
    public RecipeMarketplace getMarketplace(RecipeBundle bundle) {
        throw unavailable();
    }

    public Recipe prepareRecipe(String id) {
        return prepareRecipe(id, Collections.emptyMap());
    }

    /**
     * Prepares a recipe of an installed bundle on the server with the given options.
     */
    public Recipe prepareRecipe(String id, Map<String, Object> options) {
        throw unavailable();
    }

    /**
     * Parses the project in {@code projectPath}; never reached in this build, where no server starts.
     */
    public java.util.stream.Stream<org.openrewrite.SourceFile> parseProject(Path projectPath, @Nullable List<String> exclusions,
                                                                          @Nullable Path relativeTo, org.openrewrite.ExecutionContext ctx) {
        throw unavailable();
    }

    static IllegalStateException unavailable() {
        return new IllegalStateException("Go runtime unavailable: the Go rewrite RPC server (rewrite-go) is not part of this build");
    }

    public static class Builder implements Supplier<GoRewriteRpc> {
        private final Map<String, String> environment = new LinkedHashMap<>();
        private final Set<String> unsetEnv = new LinkedHashSet<>();
        private RecipeMarketplace marketplace = new RecipeMarketplace();
        private List<RecipeBundleResolver> resolvers = new ArrayList<>();
        private @Nullable Path log;
        private @Nullable Path metricsCsv;
        private @Nullable Path workingDirectory;
        private @Nullable Path recipeInstallDir;
        private Duration timeout = Duration.ofSeconds(60);
        private Supplier<@Nullable Path> goBinaryPath = () -> null;

        public Builder log(@Nullable Path log) {
            this.log = log;
            return this;
        }

        public Builder metricsCsv(@Nullable Path metricsCsv) {
            this.metricsCsv = metricsCsv;
            return this;
        }

        public Builder workingDirectory(@Nullable Path workingDirectory) {
            this.workingDirectory = workingDirectory;
            return this;
        }

        public Builder recipeInstallDir(@Nullable Path recipeInstallDir) {
            this.recipeInstallDir = recipeInstallDir;
            return this;
        }

        public Builder environment(Map<String, String> environment) {
            this.environment.putAll(environment);
            return this;
        }

        public Builder unsetEnv(Collection<String> names) {
            this.unsetEnv.addAll(names);
            return this;
        }

        public Builder marketplace(RecipeMarketplace marketplace) {
            this.marketplace = marketplace;
            return this;
        }

        public Builder resolvers(List<RecipeBundleResolver> resolvers) {
            this.resolvers = new ArrayList<>(resolvers);
            return this;
        }

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * The built rewrite-go RPC server binary.
         */
        public Builder goBinaryPath(@Nullable Path goBinaryPath) {
            this.goBinaryPath = () -> goBinaryPath;
            return this;
        }

        public Builder goBinaryPath(Supplier<@Nullable Path> goBinaryPath) {
            this.goBinaryPath = goBinaryPath;
            return this;
        }

        /**
         * Starts the server; it can't be had in this build.
         */
        @Override
        public GoRewriteRpc get() {
            throw unavailable();
        }
    }
}
