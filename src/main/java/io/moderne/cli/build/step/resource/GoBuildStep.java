package io.moderne.cli.build.step.resource;

import io.moderne.cli.CommandException;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.GoInstallation;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.BuildStepHelper;
import io.moderne.cli.config.DurationProperty;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.SourceFile;
import org.openrewrite.golang.rpc.GoRewriteRpc;
import org.openrewrite.polyglot.ProgressBar;

/**
 * Parses every Go project of the repository through the Go rewrite RPC server. validate
 * must run before build, because build uses the installation it finds.
 */
public class GoBuildStep implements BuildStep {
    /**
     * How long parsing one Go module may take; one hour when unset.
     */
    public static final DurationProperty TIMEOUT = new DurationProperty("go.build.timeout", Duration.ofMinutes(10), Duration.ofDays(1)) {
        // Returns one hour instead of the ten minutes passed to the constructor.
        @Override
        public Duration getDefault() {
            return Duration.ofHours(1);
        }
    };

    @Getter
    private final FileInclusion inclusion;
    private final boolean continueOnError;

    /**
     * Set by validate; getVersion reports "unknown" while it is null.
     */
    private @Nullable GoInstallation installation;

    public GoBuildStep(FileInclusion inclusion, boolean continueOnError) {
        this.inclusion = inclusion;
        this.continueOnError = continueOnError;
    }

    @Override
    public boolean continueOnError() {
        return continueOnError;
    }

    @Override
    public String getDisplayName() {
        return "build with Go";
    }

    @Override
    public String getVersion() {
        return installation == null ? "unknown" : installation.getVersion();
    }

    @Override
    public boolean hasWork(BuildJob job) {
        return !findProjectDirs(job, 1).isEmpty();
    }

    private static List<Path> findProjectDirs(BuildJob job, int limit) {
        return ProjectDirectories.find(job, p -> {
            String name = p.getFileName().toString();
            return name.equals("go.mod");
        }, limit);
    }

    @Override
    public void validate(BuildJob job) {
        // The first installation found is used. An empty list ends in a CommandException that
        // points at the Go installation configuration.
        installation = GoInstallation.installed(job.getRepositoryDirectory()).stream().findFirst().orElseThrow(() -> new CommandException("No Go installation found", "Install Go, or configure one through `mod config go installation edit`"));
    }

    @Override
    public void build(BuildJob job, Path outputDir, ProgressBar progressBar) {
        List<Path> projectDirs = findProjectDirs(job, -1);
        // Returning here means no Go installation is looked up when no go.mod exists.
        if (projectDirs.isEmpty()) {
            return;
        }
        // The installation is looked up here when validate did not run first.
        if (installation == null) {
            validate(job);
        }
        try {
            // The factory is global and must be set before getOrStart in the loop. requireNonNull
            // fails fast if the timeout property yields null.
            GoRewriteRpc.setFactory(GoRewriteRpc.builder()
                    .goBinaryPath(installation.getExecutable())
                    .log(job.getBuildLog())
                    .metricsCsv(job.getBuildLog().resolveSibling("rpc.csv"))
                    .workingDirectory(job.getBuildDir())
                    .timeout(Objects.requireNonNull(GoBuildStep.TIMEOUT.get(job.getRepositorySpec()))));
            Path rootDir = job.getRootDir();
            Path goOutputDir = outputDir.resolve("go");
            // Every module writes into this one go output directory.
            FileUtils.createDirectoriesIfNotExists(goOutputDir);
            for (Path projectDir : projectDirs) {
                String projectName = rootDir.relativize(projectDir).toString();
                progressBar.intermediateResult("Processing Go project: " + (projectName.isEmpty() ? "." : projectName));
                // The first call starts the RPC process, and later modules reuse it.
                GoRewriteRpc rpc = GoRewriteRpc.getOrStart();
                Stream<SourceFile> parsed = rpc.parseProject(projectDir, null, rootDir, ProgressExecutionContext.build(progressBar))
                        .filter(file -> inclusion.isIncluded(file.getSourcePath()))
                        .map(file -> BuildStepHelper.logParseErrors(job, file));
                job.getLstWriter().write(new Autodetections(parsed).enableResources(), rootDir, goOutputDir, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // This also runs after a failure: the started command is logged, then the process is
            // stopped so it does not outlive the build.
            GoRewriteRpc rpc = GoRewriteRpc.get();
            if (rpc != null) {
                LogUtils.logCommand(job.getBuildLog(), null, rpc.getCommandEnv(), rpc.getCommand(), job.getBuildDir());
            }
            GoRewriteRpc.shutdownCurrent();
        }
    }
}
