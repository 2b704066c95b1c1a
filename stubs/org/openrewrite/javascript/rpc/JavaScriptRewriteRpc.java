/*
 * Stand-in for rewrite-javascript's org.openrewrite.javascript.rpc.JavaScriptRewriteRpc (proprietary
 * licence, not fetched): a standalone class (it does not extend OpenRewrite's RewriteRpc, whose JSON-
 * RPC transport is not part of this build) that keeps the process-manager API
 * (setFactory/getOrStart/get/shutdownCurrent) and the builder that callers configure, but the
 * JavaScript RPC server is not part of this build, so starting it fails with an IllegalStateException
 * saying the JavaScript runtime is unavailable; get() stays null since no server ever runs.
 */
package org.openrewrite.javascript.rpc;

import io.moderne.stub.rpc.RpcServerBuilder;
import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.SourceFile;

import java.nio.file.Path;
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

    public static class Builder extends RpcServerBuilder<Builder, JavaScriptRewriteRpc> {
        /**
         * The npx executable that launches the server.
         */
        public Builder npxPath(@Nullable Path npxPath) {
            // Both npxPath overloads drop their path, unlike rewrite-javascript, whose builder
            // launches the server with it; here no server starts anyway.
            return this;
        }

        public Builder npxPath(Supplier<@Nullable Path> npxPath) {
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
