/*
 * Stand-in for rewrite-javascript's org.openrewrite.javascript.rpc.JavaScriptRewriteRpc (proprietary
 * licence, not fetched): a standalone class (it does not extend OpenRewrite's RewriteRpc, whose JSON-
 * RPC transport is not part of this build) that keeps the process-manager API
 * (setFactory/getOrStart/get/shutdownCurrent) and the builder that callers configure, but the
 * JavaScript RPC server is not part of this build, so starting it fails with an IllegalStateException
 * saying the JavaScript runtime is unavailable; get() stays null since no server ever runs.
 */
package org.openrewrite.javascript.rpc;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeMarketplace;

import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class JavaScriptRewriteRpc {
    /**
     * The builder {@link #getOrStart()} starts a server from, per thread.
     */
    private static final ThreadLocal<Builder> FACTORY = ThreadLocal.withInitial(JavaScriptRewriteRpc::builder);

    private final String command;
    private final Map<String, String> commandEnv;

    private JavaScriptRewriteRpc(String command, Map<String, String> commandEnv) {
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
    public static @Nullable JavaScriptRewriteRpc get() {
        return null;
    }

    /**
     * Starts a server from the factory; fails with an {@link IllegalStateException} in this build.
     */
    public static JavaScriptRewriteRpc getOrStart() {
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
     * Parses the JavaScript project at {@code projectPath} on the server.
     */
    public Stream<SourceFile> parseProject(Path projectPath, @Nullable List<String> exclusions, @Nullable Path relativeTo,
                                           ExecutionContext ctx) {
        throw unavailable();
    }

    static IllegalStateException unavailable() {
        return new IllegalStateException("JavaScript runtime unavailable: the JavaScript rewrite RPC server (rewrite-javascript) is not part of this build");
    }

    public static class Builder implements Supplier<JavaScriptRewriteRpc> {
        private final Map<String, String> environment = new LinkedHashMap<>();
        private final Set<String> unsetEnv = new LinkedHashSet<>();
        private RecipeMarketplace marketplace = new RecipeMarketplace();
        private List<RecipeBundleResolver> resolvers = new ArrayList<>();
        private @Nullable Path log;
        private @Nullable Path metricsCsv;
        private @Nullable Path workingDirectory;
        private @Nullable Path recipeInstallDir;
        private Duration timeout = Duration.ofSeconds(60);
        private Supplier<@Nullable Path> npxPath = () -> null;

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
         * The npx executable that launches the server.
         */
        public Builder npxPath(@Nullable Path npxPath) {
            this.npxPath = () -> npxPath;
            return this;
        }

        public Builder npxPath(Supplier<@Nullable Path> npxPath) {
            this.npxPath = npxPath;
            return this;
        }

        /**
         * Starts the server; it can't be had in this build.
         */
        @Override
        public JavaScriptRewriteRpc get() {
            throw unavailable();
        }
    }
}
