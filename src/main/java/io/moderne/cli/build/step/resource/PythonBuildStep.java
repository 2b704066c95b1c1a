/*
 * Finds Python project directories in a repository, picks a Python 3.10+ interpreter and parses
 * each project through a Python rewrite RPC server into LST output. validate must run before
 * build, because it stores the chosen installation in a field that build and getVersion read.
 * hasWork and build share one directory walk, with hasWork stopping at the first hit. build
 * registers a single RPC factory, reuses the started server for every project, writes all results
 * under a "python" subfolder and shuts the server down in its finally block.
 */
package io.moderne.cli.build.step.resource;

import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.PythonInstallation;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.BuildStepHelper;
import io.moderne.cli.config.DurationProperty;
import io.moderne.cli.http.HttpEnvironmentConfig;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.recipe.PipRecipeBundleResolverFactory;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;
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
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.openrewrite.SourceFile;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.python.rpc.PythonRewriteRpc;
import org.openrewrite.tree.ParsingExecutionContextView;

/**
 * BuildStep for parsing Python source code using the Python rewrite RPC server.
 */
@Getter
@RequiredArgsConstructor
public class PythonBuildStep implements BuildStep {
    /**
     * Per-repository timeout handed to the RPC server in build; getDefault is overridden so the
     * fallback value is one hour.
     */
    public static final DurationProperty TIMEOUT = new DurationProperty("python.build.timeout",
            Duration.ofMinutes(10), Duration.ofDays(1)) {
        @Override
        public Duration getDefault() {
            return Duration.ofHours(1);
        }
    };

    /**
     * Matches the whole file name, e.g. requirements.txt, requirements.in, requirements-dev.txt or
     * requirements-test-ci.in, but not requirements.txt.bak.
     */
    private static final Pattern REQUIREMENTS_PATTERN = Pattern.compile("requirements(-[\\w-]+)?\\.(txt|in)");

    private final FileInclusion inclusion;
    private final boolean continueOnError;

    /**
     * Null until validate runs, which is why getVersion has a fallback.
     */
    private PythonInstallation installation;

    @Override
    public boolean continueOnError() {
        return continueOnError;
    }

    @Override
    public String getDisplayName() {
        return "build with Python";
    }

    @Override
    public boolean hasWork(BuildJob job) {
        // A limit of 1 lets the walk terminate as soon as one project directory is found.
        return findPythonProjectDirs(job, 1).findAny().isPresent();
    }

    /**
     * Walk the repository, discovering Python project directories by indicator
     * files.
     */
    private Stream<Path> findPythonProjectDirs(BuildJob job, int limit) {
        // Filled in walk order; a limit of zero or less means no cap, as build passes -1.
        List<Path> pythonProjectDirs = new ArrayList<>();
        RepositoryDirectory repository = job.getRepositoryDirectory();
        Path rootDir = repository.getRootDir();

        try {
            // Follows symlinks at unlimited depth; SimpleFileVisitor rethrows failures such as
            // unreadable entries or link cycles, which end the walk in the catch below.
            Files.walkFileTree(
                    rootDir,
                    Set.of(FileVisitOption.FOLLOW_LINKS),
                    Integer.MAX_VALUE,
                    new SimpleFileVisitor<>() {
                        @Override
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                            // The check runs on the next directory after the limit is reached, so
                            // with limit 1 the list holds exactly one entry.
                            if (limit > 0 && pythonProjectDirs.size() >= limit) {
                                return FileVisitResult.TERMINATE;
                            }

                            // The root is never excluded by name, so a checkout in a folder named
                            // "build" is still scanned.
                            if (!dir.equals(rootDir)) {
                                String dirName = dir.getFileName().toString();
                                if (isPythonExcludedDirectory(dirName)
                                        || RepositoryDirectory.directoryExcludedByDefault(dir)
                                        || repository.isGitIgnored(dir)) {
                                    return FileVisitResult.SKIP_SUBTREE;
                                }
                            }

                            // Nested projects are not reported separately: a root with
                            // pyproject.toml yields just the root, even if subfolders contain
                            // setup.py.
                            if (isPythonProject(dir)) {
                                pythonProjectDirs.add(dir);
                                return FileVisitResult.SKIP_SUBTREE;
                            }

                            return FileVisitResult.CONTINUE;
                        }
                    }
            );
        } catch (IOException e) {
            // Directories found before the failure are kept, and the root is checked on its own.
            if (isPythonProject(rootDir)) {
                pythonProjectDirs.add(rootDir);
            }
        }

        return pythonProjectDirs.stream();
    }

    private boolean isPythonExcludedDirectory(String dirName) {
        // Exact name matches, except for the .egg-info suffix.
        return dirName.equals("__pycache__") ||
               dirName.equals(".venv") ||
               dirName.equals("venv") ||
               dirName.equals(".tox") ||
               dirName.equals(".pytest_cache") ||
               dirName.equals(".mypy_cache") ||
               dirName.equals("build") ||
               dirName.equals("dist") ||
               dirName.endsWith(".egg-info");
    }

    private boolean isPythonProject(Path dir) {
        // Any one of these files makes a directory a project without listing its contents.
        if (Files.exists(dir.resolve("pyproject.toml")) ||
            Files.exists(dir.resolve("setup.py")) ||
            Files.exists(dir.resolve("setup.cfg"))) {
            return true;
        }

        // Otherwise look for .py or requirements files at this level
        try (Stream<Path> stream = Files.list(dir)) {
            // Only direct children count, so a folder holding just a subpackage is not a project
            // itself, but the walk still descends into the subpackage.
            return stream.anyMatch(path -> {
                String fileName = path.getFileName().toString();
                return fileName.endsWith(".py") ||
                       REQUIREMENTS_PATTERN.matcher(fileName).matches();
            });
        } catch (IOException e) {
            // An unlistable directory is treated as not a project.
            return false;
        }
    }

    @Override
    public void validate(BuildJob job) {
        // A configured installation is returned even when too old, so the version is checked here;
        // detected ones were already filtered.
        installation = findPythonInstallation(job.getRepositorySpec());
        if (!installation.meetsMinimumVersion()) {
            throw new CommandException(
                    "Python %s does not meet minimum requirement of %d.%d"
                            .formatted(installation.getVersion(), 3, 10),
                    "Install Python 3.10 or higher.",
                    "List detected Python installations through `mod config python installation list`",
                    "Configure a Python installation through `mod config python installation edit`"
            );
        }
    }

    private PythonInstallation findPythonInstallation(RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        // An explicitly configured installation wins; otherwise the first detected one meeting the
        // minimum is used, and none found throws with the same hints.
        return PythonInstallation.configured(repositorySpec)
                .orElseGet(() -> PythonInstallation.installed(repositorySpec).stream()
                        .filter(PythonInstallation::meetsMinimumVersion)
                        .findFirst()
                        .orElseThrow(() -> new CommandException(
                                "No Python 3.10+ installation found",
                                "Install Python 3.10 or higher.",
                                "List detected Python installations through `mod config python installation list`",
                                "Configure a Python installation through `mod config python installation edit`"
                        )));
    }

    @Override
    public void build(BuildJob job, Path outputDir, ProgressBar progressBar) {
        // Unlimited walk, unlike hasWork.
        List<Path> projectDirs = findPythonProjectDirs(job, -1).toList();
        if (projectDirs.isEmpty()) {
            return;
        }

        try {
            progressBar.intermediateResult("Selected Python " + installation.getVersion());

            // Fails fast if the property yields no value rather than passing null to the RPC
            // builder.
            Duration duration = Objects.requireNonNull(TIMEOUT.get(job.getRepositorySpec()));
            // Only registers a factory; the server is started lazily by getOrStart in the loop,
            // with metrics written to rpc.csv beside the build log.
            PythonRewriteRpc.setFactory(
                    PythonRewriteRpc.builder()
                            .pythonPath(installation.getExecutable())
                            .pipPackagesPath(PipRecipeBundleResolverFactory.OPENREWRITE_PIP_INSTALL_DIR)
                            .recipeInstallDir(PipRecipeBundleResolverFactory.RECIPE_PIP_INSTALL_DIR)
                            .log(job.getBuildLog())
                            .metricsCsv(job.getBuildLog().resolveSibling("rpc.csv"))
                            .workingDirectory(job.getBuildDir())
                            .environment(HttpEnvironmentConfig.externalToolHttpClientConfigVars())
                            .timeout(duration)
            );

            Path rootDir = job.getRootDir();
            Path pythonOutputDir = outputDir.resolve("python");
            // All projects share this one output directory.
            FileUtils.createDirectoriesIfNotExists(pythonOutputDir);

            for (Path projectDir : projectDirs) {
                // The root project relativizes to an empty string, which is shown as ".".
                String projectName = rootDir.relativize(projectDir).toString();
                if (projectName.isEmpty()) {
                    projectName = ".";
                }
                progressBar.intermediateResult("Processing Python project: " + projectName);

                // A fresh execution context is built for each project.
                ParsingExecutionContextView executionContext = ProgressExecutionContext.build(progressBar);
                // this will get the RPC server we configured above
                PythonRewriteRpc rpc = PythonRewriteRpc.getOrStart();

                // The stream is lazy: filtering by inclusion and parse-error logging happen only
                // as the writer consumes it.
                Stream<SourceFile> parsed = rpc.parseProject(projectDir, null, rootDir, executionContext)
                        .filter(file -> inclusion.isIncluded(file.getSourcePath()))
                        .map(file -> BuildStepHelper.logParseErrors(job, file));

                Autodetections autodetections = new Autodetections(parsed)
                        .enableResources()
                        .enablePython();

                // Consumes the stream, so parsing for this project completes here.
                job.getLstWriter().write(autodetections, rootDir, pythonOutputDir, null);
            }
        } catch (IOException e) {
            // Wraps I/O failures from directory creation or writing as unchecked.
            throw new UncheckedIOException(e);
        } finally {
            // get returns null when no server was started, e.g. when an exception occurred before
            // the first getOrStart; otherwise the launch command and environment are recorded in
            // the build log, even after a failure.
            PythonRewriteRpc rpc = PythonRewriteRpc.get();
            if (rpc != null) {
                LogUtils.logCommand(job.getBuildLog(), null, rpc.getCommandEnv(), rpc.getCommand(), job.getBuildDir());
            }
            // Runs on success and failure alike, so no server outlives this step.
            PythonRewriteRpc.shutdownCurrent();
        }
    }

    @Override
    public String getVersion() {
        // Before validate has run, "unknown" is reported.
        if (installation != null) {
            return installation.getVersion();
        }
        return "unknown";
    }
}
