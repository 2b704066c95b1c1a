package io.moderne.cli.build.step.resource;

import io.moderne.cli.CommandException;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.DotNetInstallation;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.BuildStepHelper;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.SourceFile;
import org.openrewrite.csharp.rpc.CSharpRewriteRpc;
import org.openrewrite.polyglot.ProgressBar;

/**
 * Parses every .NET project of the repository through the .NET rewrite RPC server. validate
 * must run before build, because build uses the installation it finds.
 */
public class DotNetBuildStep implements BuildStep {

    @Getter
    private final FileInclusion inclusion;
    private final boolean continueOnError;

    /**
     * Set by validate; getVersion reports "unknown" while it is null.
     */
    private @Nullable DotNetInstallation installation;

    public DotNetBuildStep(FileInclusion inclusion, boolean continueOnError) {
        this.inclusion = inclusion;
        this.continueOnError = continueOnError;
    }

    @Override
    public boolean continueOnError() {
        return continueOnError;
    }

    @Override
    public String getDisplayName() {
        return "build with .NET";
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
            // A directory counts as a project when it holds a .sln or .csproj file.
            return name.endsWith(".sln") || name.endsWith(".csproj");
        }, limit);
    }

    @Override
    public void validate(BuildJob job) {
        installation = DotNetInstallation.requireForDotNetRecipes(job.getRepositoryDirectory());
    }

    @Override
    public void build(BuildJob job, Path outputDir, ProgressBar progressBar) {
        List<Path> projectDirs = findProjectDirs(job, -1);
        // Returning here means no .NET installation is looked up when there are no projects.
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
            CSharpRewriteRpc.setFactory(CSharpRewriteRpc.builder()
                    .dotnetPath(installation.getExecutable())
                    .log(job.getBuildLog())
                    .metricsCsv(job.getBuildLog().resolveSibling("rpc.csv"))
                    .workingDirectory(job.getBuildDir())
                    .timeout(Objects.requireNonNull(io.moderne.cli.build.step.ext.DotNet.TIMEOUT.get(job.getRepositorySpec()))));
            Path rootDir = job.getRootDir();
            Path dotnetOutputDir = outputDir.resolve("dotnet");
            // Every project writes into this one dotnet output directory.
            FileUtils.createDirectoriesIfNotExists(dotnetOutputDir);
            for (Path projectDir : projectDirs) {
                String projectName = rootDir.relativize(projectDir).toString();
                progressBar.intermediateResult("Processing .NET project: " + (projectName.isEmpty() ? "." : projectName));
                // The first call starts the RPC process, and later projects reuse it.
                CSharpRewriteRpc rpc = CSharpRewriteRpc.getOrStart();
                Stream<SourceFile> parsed = rpc.parseProject(projectDir, null, rootDir, ProgressExecutionContext.build(progressBar))
                        .filter(file -> inclusion.isIncluded(file.getSourcePath()))
                        .map(file -> BuildStepHelper.logParseErrors(job, file));
                job.getLstWriter().write(new Autodetections(parsed).enableResources(), rootDir, dotnetOutputDir, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // This also runs after a failure: the started command is logged, then the process is
            // stopped so it does not outlive the build.
            CSharpRewriteRpc rpc = CSharpRewriteRpc.get();
            if (rpc != null) {
                LogUtils.logCommand(job.getBuildLog(), null, rpc.getCommandEnv(), rpc.getCommand(), job.getBuildDir());
            }
            CSharpRewriteRpc.shutdownCurrent();
        }
    }
}
