package io.moderne.cli.build.step.ext;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.BuildStepHelper;
import io.moderne.cli.build.step.resource.ProjectDirectories;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.ProgressExecutionContext;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.java.JavaParser;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.scala.ScalaParser;

/**
 * Builds the LST of each sbt project of the repository: asks sbt for the compile classpath
 * ({@code export Compile/fullClasspath}) and parses the project's Java and Scala sources with it.
 */
public class SbtBuildStep implements BuildStep {
    @Getter
    private final FileInclusion inclusion;
    private final boolean continueOnError;

    /**
     * Set by validate from the output of sbt --script-version; getVersion reports "unknown" until
     * then.
     */
    private @Nullable String version;

    public SbtBuildStep(FileInclusion inclusion, boolean continueOnError) {
        this.inclusion = inclusion;
        this.continueOnError = continueOnError;
    }

    @Override
    public boolean continueOnError() {
        return continueOnError;
    }

    @Override
    public String getDisplayName() {
        return "build with sbt";
    }

    @Override
    public String getVersion() {
        return version == null ? "unknown" : version;
    }

    @Override
    public @Nullable String getInclusionPattern() {
        return inclusion == FileInclusion.ALL ? null : inclusion.getPattern();
    }

    @Override
    public boolean hasWork(BuildJob job) {
        // Only whether any build.sbt exists matters, so a limit of 1 suffices.
        return !projectDirs(job, 1).isEmpty();
    }

    private static List<Path> projectDirs(BuildJob job, int limit) {
        return ProjectDirectories.find(job, p -> p.getFileName().toString().equals("build.sbt"), limit);
    }

    @Override
    public void validate(BuildJob job) {
        try {
            // A failure to start sbt becomes a CommandException asking the user to install it.
            version = ExecShell.shellCommand("sbt", job.getRootDir())
                    .log(job.getBuildLog())
                    .param("--script-version")
                    .readString()
                    .trim();
        } catch (ExecShell.Failed e) {
            throw new CommandException("Cannot execute sbt", e, "Install sbt and put it on the PATH");
        }
    }

    @Override
    public void build(BuildJob job, Path outputDir, ProgressBar progressBar) {
        Path rootDir = job.getRootDir();
        // Every directory holding a build.sbt is its own project, with its own Java runtime,
        // classpath and output directory.
        for (Path projectDir : projectDirs(job, -1)) {
            progressBar.intermediateResult("Processing sbt project: " + rootDir.relativize(projectDir));
            JavaRuntime runtime = JavaRuntime.selectJavaHome(List.of(), progressBar, job.getRepositorySpec(), projectDir);
            List<Path> classpath = exportClasspath(job, projectDir, runtime);
            ExecutionContext ctx = ProgressExecutionContext.build(progressBar);
            List<Path> javaSources = new ArrayList<>();
            List<Path> scalaSources = new ArrayList<>();
            for (Path source : sources(job, projectDir)) {
                // Inclusion is matched against the path relative to the repository root. sources
                // yields only .java and .scala files, so everything not ending in .java is parsed
                // as Scala.
                if (inclusion.isIncluded(rootDir.relativize(source))) {
                    (source.toString().endsWith(".java") ? javaSources : scalaSources).add(source);
                }
            }
            // Only the Java parser is given the exported classpath.
            Stream<SourceFile> parsed = Stream.concat(
                            JavaParser.fromJavaVersion().classpath(classpath).build().parse(javaSources, rootDir, ctx),
                            ScalaParser.builder().build().parse(scalaSources, rootDir, ctx))
                    .map(sf -> BuildStepHelper.logParseErrors(job, sf));
            try {
                // Each project writes under the absolute hash code of its relative path; the root
                // project's empty path hashes to 0, giving "0".
                job.getLstWriter().write(new Autodetections(parsed).enableJava().enableResources(), rootDir,
                        outputDir.resolve(Integer.toString(Math.abs(rootDir.relativize(projectDir).toString().hashCode()))), null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * The last line sbt prints for {@code export Compile/fullClasspath} is the classpath.
     */
    private static List<Path> exportClasspath(BuildJob job, Path projectDir, JavaRuntime runtime) {
        // -batch keeps sbt from waiting for interactive input, and -no-colors keeps escape codes
        // out of the line that is parsed as the classpath.
        String output = ExecShell.shellCommand("sbt", projectDir)
                .log(job.getBuildLog())
                .tool("sbt")
                .env("JAVA_HOME", runtime.getJavaHome())
                .param("-batch")
                .param("-no-colors")
                .param("export Compile/fullClasspath")
                .readString();
        String[] lines = output.strip().split("\\R");
        String last = lines.length == 0 ? "" : lines[lines.length - 1].trim();
        if (last.isEmpty()) {
            throw new CommandException("sbt reported no classpath for " + projectDir);
        }
        // Entries are split on the platform path separator (':' or ';') and empty entries are
        // dropped, so "a.jar::b.jar" gives two paths.
        return Arrays.stream(last.split(File.pathSeparator)).filter(s -> !s.isBlank()).map(Path::of).toList();
    }

    private static List<Path> sources(BuildJob job, Path projectDir) {
        RepositoryDirectory repository = job.getRepositoryDirectory();
        try (Stream<Path> walk = Files.walk(projectDir)) {
            return walk.filter(Files::isRegularFile)
                    .filter(p -> p.toString().endsWith(".java") || p.toString().endsWith(".scala"))
                    .filter(p -> {
                        // Only directories below projectDir are checked, so projectDir itself is
                        // never excluded here. A directory named target at any depth hides its
                        // whole subtree.
                        for (Path dir = p.getParent(); dir != null && !dir.equals(projectDir); dir = dir.getParent()) {
                            if (RepositoryDirectory.directoryExcludedByDefault(dir) || dir.endsWith("target")) {
                                return false;
                            }
                        }
                        return !repository.isGitIgnored(p);
                    })
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
