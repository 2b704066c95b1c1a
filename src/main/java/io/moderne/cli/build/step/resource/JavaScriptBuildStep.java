/*
 * Turns each Node.js project in a repository into LSTs. hasWork and build share
 * findPackageJsonDirs, which walks the repository for directories holding a package.json. validate
 * must run first, since it stores the Node installation that build and the install commands use.
 * For each project, build installs dependencies through npmInstall (stash, TypeSync, install with
 * fallbacks, restore) and then asks a JavaScript RPC process to parse it, writing the result under
 * a javascript folder. getInstallCommand picks the package manager from the lock files reported by
 * LockFileDetector.
 */
package io.moderne.cli.build.step.resource;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.NodeInstallation;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.BuildStepHelper;
import io.moderne.cli.commands.config.build.javascript.NodeOptions;
import io.moderne.cli.config.DurationProperty;
import io.moderne.cli.http.HttpEnvironmentConfig;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.ui.Hyperlink;
import io.moderne.cli.ui.Links;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;
import io.moderne.cli.utils.OperatingSystem;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.openrewrite.SourceFile;
import org.openrewrite.javascript.rpc.JavaScriptRewriteRpc;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.tree.ParsingExecutionContextView;

@RequiredArgsConstructor
@Getter
public class JavaScriptBuildStep implements BuildStep {
    /**
     * Node.js variables of the environment {@code mod} runs in that would change how the Node.js
     * processes started for a build behave, so they are not passed on.
     */
    public static final List<String> NODE_ENV_VARS_TO_SCRUB = List.of("NODE_OPTIONS", "NODE_PATH", "NODE_ENV");

    /**
     * getDefault is overridden to return one hour, independent of the durations passed to the
     * constructor.
     */
    public static final DurationProperty TIMEOUT = new DurationProperty("node.build.timeout", Duration.ofMinutes(10), Duration.ofDays(1)) {
        @Override
        public Duration getDefault() {
            return Duration.ofHours(1);
        }
    };

    private final FileInclusion inclusion;
    private final boolean continueOnError;

    @Override
    public boolean continueOnError() {
        return continueOnError;
    }

    @Override
    public String getDisplayName() {
        return "build with JavaScript";
    }

    @Override
    public boolean hasWork(BuildJob job) {
        // A limit of 1 lets the walk stop soon after the first project directory is found, so a
        // large repository is not scanned in full just to decide whether there is work.
        return !findPackageJsonDirs(job, 1).findAny().isEmpty();
    }

    /**
     * Collects directories containing package.json, walking depth-first from the repository root
     * and following symbolic links; a negative limit means no limit. Once a directory is found its
     * subtree is skipped, so if the root and packages/a both have package.json, only the root is
     * returned.
     */
    private Stream<Path> findPackageJsonDirs(BuildJob job, int limit) {
        List<Path> packageJsonDirs = new ArrayList<>();
        RepositoryDirectory repository = job.getRepositoryDirectory();
        Path rootDir = repository.getRootDir();
        try {
            Files.walkFileTree(rootDir, Set.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // The limit is checked on entering the next directory, so with limit 1 the
                    // walk ends at the first directory visited after a match.
                    if (limit > 0 && packageJsonDirs.size() >= limit) {
                        return FileVisitResult.TERMINATE;
                    }

                    // The root itself is never skipped, even when it matches a default exclusion
                    // or a git ignore rule. Every other directory that matches is pruned together
                    // with its whole subtree.
                    if (!dir.equals(rootDir) && (RepositoryDirectory.directoryExcludedByDefault(dir) || repository.isGitIgnored(dir))) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    if (Files.exists(dir.resolve("package.json"))) {
                        packageJsonDirs.add(dir);
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // If the walk fails with an IOException, the directories collected so far are kept and
            // the root is checked directly, so a repository with a root package.json still counts
            // as having work.
            if (Files.exists(rootDir.resolve("package.json"))) {
                packageJsonDirs.add(rootDir);
            }
        }

        return packageJsonDirs.stream();
    }

    @Override
    public void build(BuildJob job, Path outputDir, ProgressBar progressBar) {
        // -1 removes the limit so that every project directory is built.
        List<Path> projectDirs = findPackageJsonDirs(job, -1).toList();
        if (projectDirs.isEmpty()) {
            return;
        }

        try {
            // installation is only set by validate, so validate has to be called on this step
            // before build.
            progressBar.intermediateResult("Selected Node " + installation.getVersion());

            Duration duration = Objects.requireNonNull(TIMEOUT.get(job.getRepositorySpec()));
            // The Node environment starts from the HTTP client settings for external tools.
            // NODE_OPTIONS comes from the repository's configured Node options, and the path
            // variable is set only when the installation supplies one.
            Map<String, String> env = new HashMap<>(HttpEnvironmentConfig.externalToolHttpClientConfigVars());

            env.put("NODE_OPTIONS", NodeOptions.toEnvValue(NodeOptions.NODE_OPTIONS.get(job.getRepositorySpec())));
            String pathEnv = installation.getPathEnv();
            if (pathEnv != null) {
                env.put(OperatingSystem.getPathEnvVarName(), pathEnv);
            }

            // The factory is configured once per build and getOrStart in the loop obtains the RPC
            // process from it. shutdownCurrent in the finally block stops that process whether
            // parsing succeeded or threw.
            JavaScriptRewriteRpc.setFactory(JavaScriptRewriteRpc.builder()
                    .npxPath(installation.getNpxExecutable())
                    .log(job.getBuildLog())
                    .metricsCsv(job.getBuildLog().resolveSibling("rpc.csv"))
                    .workingDirectory(job.getBuildDir())
                    .environment(env)
                    .timeout(duration));

            Path rootDir = job.getRootDir();
            Path javaScriptDir = outputDir.resolve("javascript");
            FileUtils.createDirectoriesIfNotExists(javaScriptDir);

            for (Path projectDir : projectDirs) {
                // Relativizing the root against itself gives an empty path, so the root project is
                // shown as ".".
                String displayPath = rootDir.relativize(projectDir).toString();
                if (displayPath.isEmpty()) {
                    displayPath = ".";
                }

                progressBar.intermediateResult("Processing JavaScript project: " + displayPath);

                // Dependencies are installed before parsing, so a failed install throws
                // CommandException and the project is never parsed; the finally block still runs.
                npmInstall(projectDir, rootDir, job.getBuildLog(), progressBar);

                ParsingExecutionContextView parsingContext = ProgressExecutionContext.build(progressBar);

                JavaScriptRewriteRpc rpc = JavaScriptRewriteRpc.getOrStart();
                // Files outside the inclusion are dropped after parsing. The filter and
                // logParseErrors run only as the LST writer consumes the stream.
                Stream<SourceFile> sourceFiles = rpc.parseProject(projectDir, null, rootDir, parsingContext)
                        .filter(file -> inclusion.isIncluded(file.getSourcePath()))
                        .map(file -> BuildStepHelper.logParseErrors(job, file));
                job.getLstWriter()
                        .write(new Autodetections(sourceFiles)
                                        .enableResources()
                                        .enableJavaScript(),
                                rootDir, javaScriptDir, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // The RPC process's command and environment, if one was started, are logged before
            // shutdown so the build log shows how Node was invoked even when parsing failed.
            JavaScriptRewriteRpc rpc = JavaScriptRewriteRpc.get();
            if (rpc != null) {
                LogUtils.logCommand(job.getBuildLog(), null, rpc.getCommandEnv(), rpc.getCommand(), job.getBuildDir());
            }
            JavaScriptRewriteRpc.shutdownCurrent();
        }
    }

    /**
     * Runs {@code npm install} (or pnpm, yarn, bun) at the given directory.
     *
     * @param projectDir The directory to install dependencies for
     * @param gitRoot The git repository root (for stash/restore operations)
     * @param buildLog Log file for commands
     * @param progressBar Progress bar for status updates
     */
    private void npmInstall(Path projectDir, Path gitRoot, Path buildLog, ProgressBar progressBar) {
        // Stash any uncommitted changes before TypeSync
        boolean stashed = false;
        // typeSynced records whether TypeSync changed package.json. It decides whether the first
        // install may update the lockfile and whether a failed install is retried without the
        // TypeSync changes.
        boolean typeSynced = false;
        try {
            // stashed is later passed to the final restore so it knows whether there is a stash to
            // bring back. A stash failure is only reported, and the install goes ahead.
            stashed = TypeSyncInstaller.stashBeforeTypeSync(gitRoot, buildLog);
            if (stashed) {
                progressBar.intermediateResult("Stashed uncommitted changes");
            }
        } catch (Exception e) {
            // If stashing fails, continue anyway
            progressBar.intermediateResult("Warning: Could not stash changes: " + e.getMessage());
        }

        try {
            // Run TypeSync before npm install to modify package.json with @types/* packages
            try {
                progressBar.setExtraMessage("Detecting missing @types packages");
                // TypeSync has a fixed ten-minute limit, separate from the thirty-minute install
                // timeout. An exception leaves typeSynced false, so the install then runs with a
                // frozen lockfile.
                typeSynced = TypeSyncInstaller.runTypeSyncOnly(projectDir, buildLog, Duration.ofMinutes(10), installation);
                if (typeSynced) {
                    progressBar.intermediateResult("TypeSync added missing @types to package.json");
                }
            } catch (Exception e) {
                progressBar.intermediateResult("Warning: TypeSync failed: " + e.getMessage());
            }

            // Use frozen-lockfile if there's a lockfile AND TypeSync didn't modify package.json.
            boolean allowLockfileUpdate = typeSynced;
            // Each attempt builds a fresh command from the current lock files. A null command
            // means the directory has neither a lock file nor package.json, and installing is
            // skipped.
            ExecShell installCommand = getInstallCommand(projectDir, allowLockfileUpdate, Duration.ofMinutes(30),
                    buildLog, installation.getNpmExecutable(), installation.getPathEnv());
            if (installCommand != null) {
                progressBar.setExtraMessage("Running " + installCommand);
                int exitCode = installCommand.run();
                // Fallback order with TypeSync changes: a failed first install undoes those
                // changes and retries with a frozen lockfile. If that attempt fails, or a first
                // attempt without TypeSync fails, and a lock file exists, one more attempt allows
                // lockfile updates. E.g. with yarn: "yarn install" fails, "yarn install
                // --frozen-lockfile" fails, then "yarn install" runs again.
                if (exitCode != 0 && typeSynced) {
                    // Retry without TypeSync changes
                    progressBar.intermediateResult("Install failed, retrying without TypeSync changes");
                    try {
                        // TypeSync's edits are undone before the retry so that package.json
                        // matches the lockfile the frozen install checks against.
                        TypeSyncInstaller.restoreAfterInstall(gitRoot, buildLog, false);
                    } catch (Exception e) {
                        progressBar.intermediateResult("Warning: Could not restore files: " + e.getMessage());
                    }
                    ExecShell retryWithoutTypeSync = getInstallCommand(projectDir, false, Duration.ofMinutes(30),
                            buildLog, installation.getNpmExecutable(), installation.getPathEnv());
                    if (retryWithoutTypeSync != null) {
                        progressBar.setExtraMessage("Retrying " + retryWithoutTypeSync);
                        exitCode = retryWithoutTypeSync.run();
                    }
                }
                // Without a lock file the command is plain npm install either way, so another
                // attempt would be identical and is skipped.
                if (exitCode != 0 && hasLockFile(projectDir)) {
                    // Retry without frozen-lockfile to get updated installation
                    ExecShell retryWithLockfileUpdate = getInstallCommand(projectDir, true, Duration.ofMinutes(30),
                            buildLog, installation.getNpmExecutable(), installation.getPathEnv());
                    if (retryWithLockfileUpdate != null) {
                        progressBar.intermediateResult("Install failed, retrying without frozen lockfile");
                        progressBar.setExtraMessage("Retrying " + retryWithLockfileUpdate);
                        exitCode = retryWithLockfileUpdate.run();
                    }
                }
                // The error names the first command even when a retry was the last to fail, and
                // points to the build log for details.
                if (exitCode != 0) {
                    throw new CommandException(installCommand + " failed", new String[]{
                            "Examine the " + Hyperlink.render(new Hyperlink.LinkTarget("log", buildLog),
                                    "log at " + Links.link(buildLog, projectDir))
                    });
                }
            }
        } finally {
            // Must restore regardless of whether TypeSync succeeded or installation failed.
            try {
                // A restore failure is only reported, so it cannot replace a CommandException
                // already thrown by the install.
                TypeSyncInstaller.restoreAfterInstall(gitRoot, buildLog, stashed);
                if (stashed) {
                    progressBar.intermediateResult("Restored uncommitted changes");
                }
            } catch (Exception e) {
                progressBar.intermediateResult("Warning: Could not restore files: " + e.getMessage());
            }
        }
    }

    /**
     * True when any lock file that getInstallCommand recognises is present in the directory
     * itself. It decides whether a retry with lockfile updates could differ from the failed
     * attempt.
     */
    private static boolean hasLockFile(Path rootDir) {
        return LockFileDetector.hasBunLockFile(rootDir) ||
                LockFileDetector.hasPnpmLockFile(rootDir) ||
                LockFileDetector.hasYarnLockFile(rootDir) ||
                LockFileDetector.hasNpmLockFile(rootDir);
    }

    /**
     * Determines the appropriate npm install command based on detected lock files.
     * <p>
     * Detection logic:
     * <ul>
     *   <li>{@code bun install} if {@code bun.lock} is present</li>
     *   <li>{@code pnpm install --frozen-lockfile} if {@code pnpm-lock.yaml} is present</li>
     *   <li>{@code yarn install --frozen-lockfile} if {@code yarn.lock} is present</li>
     *   <li>{@code npm ci} if {@code package-lock.json} or {@code npm-shrinkwrap.json} are present</li>
     *   <li>{@code npm install} if only {@code package.json} is present</li>
     * </ul>
     *
     * @param rootDir           The directory to examine for lock files
     * @param allowLockfileUpdate If true, allow lockfile updates (don't use --frozen-lockfile)
     *                          This is needed after TypeSync modifies package.json, as the lockfile
     *                          won't match the modified manifest until it's regenerated.
     * @param timeout           Maximum time to wait for installation
     * @param logFile           File for stderr/stdout logging
     * @param npmExecutable     Installed npm executable
     * @return ExecShell command for installing dependencies, or null to skip installation
     */
    static @Nullable ExecShell getInstallCommand(Path rootDir, boolean allowLockfileUpdate, Duration timeout, Path logFile, Path npmExecutable, @Nullable String pathEnv) {
        // Lock files are checked in a fixed order and the first match wins: a directory with both
        // yarn.lock and package-lock.json uses yarn. bun, pnpm and yarn are given as bare names,
        // while npm uses the installation's executable.
        ExecShell.Builder builder;
        if (LockFileDetector.hasBunLockFile(rootDir)) {
            builder = ExecShell.shellCommand("bun", rootDir)
                    .param("install")
                    .paramIf("--frozen-lockfile", !allowLockfileUpdate);
        } else if (LockFileDetector.hasPnpmLockFile(rootDir)) {
            builder = ExecShell.shellCommand("pnpm", rootDir)
                    .param("install")
                    .paramIf("--frozen-lockfile", !allowLockfileUpdate);
        } else if (LockFileDetector.hasYarnLockFile(rootDir)) {
            builder = ExecShell.shellCommand("yarn", rootDir)
                    .param("install")
                    .paramIf("--frozen-lockfile", !allowLockfileUpdate);
            // yarn cannot honour the NO_PROXY variable, so a configured proxy bypass only produces
            // a warning in the log and the install still runs.
            if (HttpEnvironmentConfig.nonProxyHostsToNoProxy().isPresent()) {
                LogUtils.logWarning(logFile, "mod is configured to bypass proxy for some hosts, but yarn doesn't support the NO_PROXY environment variable. See https://github.com/yarnpkg/yarn/issues/5048");
            }
        } else if (LockFileDetector.hasNpmLockFile(rootDir)) {
            // npm ci (clean install) requires lockfile, npm install can update it
            // Note: npm doesn't have a "frozen" equivalent; ci is the closest (fails if lockfile doesn't match package.json)
            builder = ExecShell.shellCommand(npmExecutable, rootDir)
                    .paramIf("install", allowLockfileUpdate)
                    .paramIf("ci", !allowLockfileUpdate);
        } else if (Files.exists(rootDir.resolve("package.json"))) {
            // With package.json but no lock file there is nothing to freeze, so
            // allowLockfileUpdate has no effect here.
            builder = ExecShell.shellCommand(npmExecutable, rootDir)
                    .param("install");
        } else {
            builder = null;
        }

        // Every command gets the timeout, log file, HTTP client variables and installation path.
        // The NODE_OPTIONS set for the RPC process is not added to install commands.
        if (builder != null) {
            return builder.timeout(timeout)
                    .log(logFile)
                    .env(HttpEnvironmentConfig.externalToolHttpClientConfigVars())
                    .env(OperatingSystem.getPathEnvVarName(), pathEnv)
                    .build();
        }
        return null;
    }

    // Installation is set by validate()
    @Nullable
    private NodeInstallation installation;

    @Override
    public void validate(BuildJob job) {
        // findNodeInstallation throws IllegalStateException when no Node installation is found for
        // the repository, so validate fails before build can start.
        installation = findNodeInstallation(job.getRepositorySpec(), job.getRootDir(), job.getBuildLog());
    }

    @Override
    public String getVersion() {
        // Before validate has run, or if it threw, the version is reported as "unknown".
        if (installation != null) {
            return installation.getVersion();
        }
        return "unknown";
    }

    private NodeInstallation findNodeInstallation(RepositorySpec<RepositoryDirectory.@Nullable Partition> repositorySpec, Path rootDir, Path buildLog) {
        return NodeInstallation.forRepository(repositorySpec, rootDir, buildLog)
                .orElseThrow(() -> new IllegalStateException("No node installation found"));
    }
}
