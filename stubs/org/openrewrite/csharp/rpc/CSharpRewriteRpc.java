/*
 * Stand-in for rewrite-csharp's org.openrewrite.csharp.rpc.CSharpRewriteRpc (proprietary licence, not
 * fetched): a standalone class (it does not extend OpenRewrite's RewriteRpc, whose JSON-RPC transport
 * is not part of this build) that keeps the process-manager API
 * (setFactory/getOrStart/get/shutdownCurrent) and the builder that callers configure, but the C# RPC
 * server is not part of this build, so starting it fails with an IllegalStateException saying the C#
 * runtime is unavailable; get() stays null since no server ever runs.
 */
package org.openrewrite.csharp.rpc;

import io.moderne.stub.rpc.RpcServerBuilder;
import org.jspecify.annotations.Nullable;
import org.openrewrite.marketplace.RecipeBundleResolver;

import java.nio.file.Path;
import java.util.*;
import java.util.function.Supplier;

public class CSharpRewriteRpc {
    /**
     * The builder {@link #getOrStart()} starts a server from, per thread.
     */
    private static final ThreadLocal<Builder> FACTORY = ThreadLocal.withInitial(CSharpRewriteRpc::builder);

    private final String command;
    private final Map<String, String> commandEnv;

    private List<RecipeBundleResolver> resolvers;

    private CSharpRewriteRpc(List<RecipeBundleResolver> resolvers, String command, Map<String, String> commandEnv) {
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
    public static @Nullable CSharpRewriteRpc get() {
        return null;
    }

    /**
     * Starts a server from the factory; fails with an {@link IllegalStateException} in this build.
     */
    public static CSharpRewriteRpc getOrStart() {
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
     * Parses the project in {@code projectPath}; never reached in this build, where no server starts.
     */
    public java.util.stream.Stream<org.openrewrite.SourceFile> parseProject(Path projectPath, @Nullable List<String> exclusions,
                                                                          @Nullable Path relativeTo, org.openrewrite.ExecutionContext ctx) {
        throw unavailable();
    }

    static IllegalStateException unavailable() {
        return new IllegalStateException("C# runtime unavailable: the C# rewrite RPC server (rewrite-csharp) is not part of this build");
    }

    public static class Builder extends RpcServerBuilder<Builder, CSharpRewriteRpc> {
        /**
         * The dotnet executable that runs the server.
         */
        public Builder dotnetPath(@Nullable Path dotnetPath) {
            return this;
        }

        public Builder dotnetPath(Supplier<@Nullable Path> dotnetPath) {
            return this;
        }

        /**
         * Starts the server; it can't be had in this build.
         */
        @Override
        public CSharpRewriteRpc get() {
            throw unavailable();
        }
    }
}
