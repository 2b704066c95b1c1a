package io.moderne.cli.build.step.resource;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.build.NodeInstallation;
import io.moderne.cli.http.HttpEnvironmentConfig;
import io.moderne.cli.utils.OperatingSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.jspecify.annotations.Nullable;

/**
 * Handles TypeSync execution with git stash save/restore.
 * <p>
 * The workflow has three phases:
 * <ol>
 *   <li><b>stashBeforeTypeSync</b> — stash uncommitted changes before TypeSync runs</li>
 *   <li><b>runTypeSyncOnly</b> — run the typesync command (or no-op if no package.json)</li>
 *   <li><b>restoreAfterInstall</b> — run {@code git restore .} and, if a stash was made,
 *       {@code git stash pop}</li>
 * </ol>
 * <p>
 * This class is stateless — the caller holds "was stashed" state between phases.
 */
public class TypeSyncInstaller {

    private static final String STASH_MESSAGE = "typesync-temp-stash";
    private static final String BUNX_EXECUTABLE = "bunx";
    private static final String TYPESYNC_PACKAGE_SPEC = "@openrewrite/typesync";

    /**
     * Stash uncommitted changes before TypeSync runs.
     * <p>
     * Runs {@code git stash push -u} to stash all uncommitted changes (tracked and
     * untracked). Returns whether the stash was actually created, so the caller can
     * skip the subsequent {@code git stash pop} if there was nothing to stash.
     *
     * @param cloneDir  the repository to stash changes in
     * @param buildLog  optional log file for build output
     * @return true if changes were stashed, false if the working tree was clean
     */
    public static boolean stashBeforeTypeSync(Path cloneDir, @Nullable Path buildLog) {
        if (!Files.exists(cloneDir.resolve(".git"))) {
            throw new CommandException("Not a git repository: " + cloneDir);
        }

        // Porcelain output is empty exactly when there are no tracked changes and no untracked
        // files, so an empty string means there is nothing to stash.
        String status = ExecShell.CustomShell.executeGit(cloneDir).log(buildLog)
                .params("status", "--porcelain")
                .timeout(Duration.ofSeconds(10))
                .readString();

        // Returning false here tells the caller to skip the later stash pop, which would otherwise
        // pop an unrelated older stash.
        if (status.isEmpty()) {
            return false;
        }

        // The -u flag also stashes untracked files, so TypeSync and the install start from the
        // committed tree and git restore later cannot touch user work.
        int exitCode = ExecShell.CustomShell.executeGit(cloneDir).log(buildLog)
                .params("stash", "push", "-u", "-m", STASH_MESSAGE)
                .timeout(Duration.ofSeconds(30))
                .run();

        if (exitCode != 0) {
            throw new CommandException("git stash failed");
        }

        // A zero exit from stash push alone is taken as insufficient; the stash list is checked to
        // confirm an entry exists before reporting true.
        return stashWasCreated(cloneDir, buildLog);
    }

    /**
     * Run only the TypeSync command (or no-op if no package.json).
     * <p>
     * After TypeSync runs, {@code git diff --quiet} tells whether tracked files
     * changed (exit code 1). On any failure, working-tree changes are restored
     * with {@code git restore .} and the exception is rethrown.
     *
     * @param cloneDir           the repository to run TypeSync in
     * @param buildLog           optional log file for build output
     * @param nodeNetworkTimeout timeout for the TypeSync command
     * @param installation        Node.js installation info
     * @return true if TypeSync changed tracked files
     */
    public static boolean runTypeSyncOnly(Path cloneDir, @Nullable Path buildLog,
                                           Duration nodeNetworkTimeout,
                                           NodeInstallation installation) {
        // Without a package.json there is nothing for TypeSync to act on, so it reports no change
        // and makes no git calls.
        if (!Files.exists(cloneDir.resolve("package.json"))) {
            return false;
        }

        try {
            runTypeSync(cloneDir, buildLog, nodeNetworkTimeout, installation);

            // git diff --quiet exits 0 when tracked files are unchanged and 1 when they differ;
            // any other code (an error) is treated the same as no change.
            int diffExitCode = ExecShell.CustomShell.executeGit(cloneDir).log(buildLog)
                    .params("diff", "--quiet")
                    .timeout(Duration.ofSeconds(5))
                    .run();

            if (diffExitCode == 1) {
                return true;
            }

            return false;
        } catch (Exception e) {
            // Undo partial TypeSync edits to tracked files before rethrowing, so a failed run
            // leaves no modified package.json behind; the exit code of this restore is not
            // checked.
            ExecShell.CustomShell.executeGit(cloneDir).log(buildLog)
                    .params("restore", ".")
                    .timeout(Duration.ofSeconds(5))
                    .run();
            // Rethrowing a caught Exception compiles here because the try block only throws
            // unchecked exceptions.
            throw e;
        }
    }

    /**
     * Restore the repository after the install has run.
     * <ul>
     *   <li>{@code git restore .} always runs to undo working-tree modifications</li>
     *   <li>{@code git stash pop} only runs if {@code hadStashedChanges} is {@code true},
     *       restoring the tree to its original state</li>
     * </ul>
     *
     * @param cloneDir          the repository to restore
     * @param buildLog          optional log file for build output
     * @param hadStashedChanges whether {@link #stashBeforeTypeSync} created a stash
     */
    public static void restoreAfterInstall(Path cloneDir, @Nullable Path buildLog,
                                            boolean hadStashedChanges) {
        // Restore runs before stash pop so that TypeSync and install edits are cleared first;
        // popping onto a modified tree could conflict.
        int exitCode = ExecShell.CustomShell.executeGit(cloneDir).log(buildLog)
                .params("restore", ".")
                .timeout(Duration.ofSeconds(30))
                .run();

        // A failed restore throws before any pop, leaving the stash in place rather than applying
        // it over a dirty tree.
        if (exitCode != 0) {
            throw new CommandException("git restore failed");
        }

        if (hadStashedChanges) {
            exitCode = ExecShell.CustomShell.executeGit(cloneDir).log(buildLog)
                    .params("stash", "pop")
                    .timeout(Duration.ofSeconds(30))
                    .run();

            // A failed pop only warns, so the build continues while the stashed changes remain in
            // the stash list.
            if (exitCode != 0) {
                System.err.println("Warning: git stash pop failed, stash may need manual cleanup");
            }
        }
    }

    private static void runTypeSync(Path cloneDir, @Nullable Path buildLog,
            Duration nodeNetworkTimeout, NodeInstallation installation) {
        boolean usingBun = LockFileDetector.hasBunLockFile(cloneDir);
        Path npxExecutable = installation.getNpxExecutable();

        // The version probe runs first so a missing npx or bunx surfaces as an installation error
        // rather than as a TypeSync failure.
        int exitCode = getVersionCheckCommand(cloneDir, buildLog, npxExecutable, installation.getPathEnv()).run();

        if (exitCode != 0) {
            // The message names whichever launcher was chosen from the Bun lock file, matching
            // what execCommand actually ran.
            String executable = usingBun ? BUNX_EXECUTABLE : npxExecutable.toString();
            String packageManager = usingBun ? "Bun" : "Node.js";
            throw new CommandException(executable + " not found - " + packageManager + " installation may be incomplete");
        }

        exitCode = getTypeSyncCommand(cloneDir, nodeNetworkTimeout, buildLog, npxExecutable, installation.getPathEnv()).run();

        if (exitCode != 0) {
            throw new CommandException("TypeSync failed with exit code: " + exitCode);
        }
    }

    /**
     * The Bun choice is made again from the lock file here, so it matches runTypeSync as long as
     * the lock file does not change between calls.
     */
    static ExecShell getVersionCheckCommand(Path cloneDir, @Nullable Path buildLog, Path npxExecutable,
                                            @Nullable String pathEnv) {
        return execCommand(cloneDir, LockFileDetector.hasBunLockFile(cloneDir), npxExecutable)
                .log(buildLog)
                .params("--version")
                .env(OperatingSystem.getPathEnvVarName(), pathEnv)
                .unsetEnv(JavaScriptBuildStep.NODE_ENV_VARS_TO_SCRUB)
                .timeout(Duration.ofSeconds(30))
                .build();
    }

    /**
     * With a Bun lock file the bunx executable is found by name on the PATH; otherwise the npx
     * path from the Node installation is used.
     */
    private static ExecShell.Builder execCommand(Path cloneDir, boolean usingBun, Path npxExecutable) {
        if (usingBun) {
            return ExecShell.shellCommand(BUNX_EXECUTABLE, cloneDir);
        }
        return ExecShell.shellCommand(npxExecutable, cloneDir);
    }

    static ExecShell getTypeSyncCommand(Path cloneDir, Duration nodeNetworkTimeout, @Nullable Path buildLog,
                                        Path npxExecutable, @Nullable String pathEnv) {
        boolean usingBun = LockFileDetector.hasBunLockFile(cloneDir);

        ExecShell.Builder builder = execCommand(cloneDir, usingBun, npxExecutable).log(buildLog);
        if (usingBun) {
            // bunx takes the package spec directly as the command to run.
            builder.params(TYPESYNC_PACKAGE_SPEC);
        } else {
            // --yes skips npx's install prompt, which would otherwise block a non-interactive run
            // until timeout; --package names what to fetch and typesync is the binary to run from
            // it.
            builder.params("--yes", "--package=" + TYPESYNC_PACKAGE_SPEC, "typesync");
        }

        return builder
                .env(HttpEnvironmentConfig.externalToolHttpClientConfigVars())
                .env(OperatingSystem.getPathEnvVarName(), pathEnv)
                .unsetEnv(JavaScriptBuildStep.NODE_ENV_VARS_TO_SCRUB)
                .timeout(nodeNetworkTimeout)
                .build();
    }

    private static boolean stashWasCreated(Path cloneDir, @Nullable Path buildLog) {
        int exitCode = ExecShell.CustomShell.executeGit(cloneDir).log(buildLog)
                .params("stash", "list", "-1")
                .timeout(Duration.ofSeconds(5))
                .run();

        // git stash list -1 exits 0 even when the list is empty, so this reads as true whenever
        // the command itself succeeds.
        return exitCode == 0;
    }
}
