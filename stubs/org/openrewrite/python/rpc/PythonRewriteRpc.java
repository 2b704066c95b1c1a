/*
 * Stand-in for rewrite-python's org.openrewrite.python.rpc.PythonRewriteRpc (proprietary licence, not
 * fetched): a standalone class (it does not extend OpenRewrite's RewriteRpc, whose JSON-RPC transport
 * is not part of this build) that keeps the process-manager API
 * (setFactory/getOrStart/get/shutdownCurrent) and the builder that callers configure, but the Python
 * RPC server is not part of this build, so starting it fails with an IllegalStateException saying the
 * Python runtime is unavailable; get() stays null since no server ever runs.
 */
package org.openrewrite.python.rpc;

import io.moderne.stub.rpc.RpcServerBuilder;
import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.SourceFile;

import java.nio.file.Path;
import java.util.*;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class PythonRewriteRpc {
    /**
     * The builder {@link #getOrStart()} starts a server from, per thread.
     */
    private static final ThreadLocal<Builder> FACTORY = ThreadLocal.withInitial(PythonRewriteRpc::builder);

    private final String command;
    private final Map<String, String> commandEnv;

    private PythonRewriteRpc(String command, Map<String, String> commandEnv) {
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
    public static @Nullable PythonRewriteRpc get() {
        return null;
    }

    /**
     * Starts a server from the factory; fails with an {@link IllegalStateException} in this build.
     */
    public static PythonRewriteRpc getOrStart() {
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
     * Parses the Python project at {@code projectPath} on the server.
     */
    public Stream<SourceFile> parseProject(Path projectPath, @Nullable List<String> exclusions, @Nullable Path relativeTo,
                                           ExecutionContext ctx) {
        throw unavailable();
    }

    static IllegalStateException unavailable() {
        return new IllegalStateException("Python runtime unavailable: the Python rewrite RPC server (rewrite-python) is not part of this build");
    }

    public static class Builder extends RpcServerBuilder<Builder, PythonRewriteRpc> {
        /**
         * The Python interpreter that runs the server.
         */
        public Builder pythonPath(@Nullable Path pythonPath) {
            // Both pythonPath overloads and pipPackagesPath drop their path, unlike
            // rewrite-python, whose builder runs the server with them; here no server starts
            // anyway.
            return this;
        }

        public Builder pythonPath(Supplier<@Nullable Path> pythonPath) {
            return this;
        }

        /**
         * Where the server's own pip packages are installed.
         */
        public Builder pipPackagesPath(@Nullable Path pipPackagesPath) {
            return this;
        }

        /**
         * Starts the server; it can't be had in this build.
         */
        @Override
        public PythonRewriteRpc get() {
            throw unavailable();
        }
    }
}
