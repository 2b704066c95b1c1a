/*
 * Adds the build logs of one build to a log aggregate zip. Add resolves the build id either from
 * --build or, with --last-build, from the greatest build directory name among the selected
 * repositories. It then opens the zip as a file system and copies any existing builds.xlsx into a
 * fresh working directory. CliRunner.appendLog updates that sheet for the build, and the sheet is
 * copied back. Finally each build's build.log is copied into the zip under its repository path and
 * branch.
 */
package io.moderne.cli.commands.log;

import io.moderne.cli.ActivityLog;
import io.moderne.cli.CliRunner;
import io.moderne.cli.CommandException;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.Repository;
import io.moderne.cli.RepositoryGroup;
import io.moderne.cli.commands.MultiRepositoryCommand;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.fusesource.jansi.Ansi;
import org.openrewrite.polyglot.NoopProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

@CommandLine.Command(
        name = "builds",
        header = "Adds a set of build logs to a log aggregate.",
        description = "In contrast to a CI build log which is designed to look at one repository at a time, a log " +
                "aggregate is designed to look at many repositories at once, illuminating the common causes of failure " +
                "(or success) and the overall health of the ingestion process.",
        subcommands = {
                Builds.Add.class
        }
)
public class Builds extends StandardCommand {

    @CommandLine.Command(
            name = "add",
            header = "Adds a set of build logs to a log aggregate.",
            description = "For each repository that has a matching build, add its build log to the aggregate."
    )
    public static class Add extends MultiRepositoryCommand {

        @CommandLine.Parameters(
                index = "1",
                description = "The absolute or relative path on disk to a log aggregate (a zip file). The file " +
                        "need not exist, though its containing directory is expected to exist."
        )
        Path logPath;

        /**
         * With multiplicity 1 on an exclusive group, exactly one of --build or --last-build must
         * be given.
         */
        @CommandLine.ArgGroup(multiplicity = "1")
        public BuildSelector buildSelector;

        @Override
        @SneakyThrows
        public void run() {
            // Made absolute first, because the jar: URI below needs an absolute file URI and
            // getParent needs a real parent.
            logPath = logPath.toAbsolutePath();

            if (!logPath.toFile().getName().endsWith(".zip")) {
                throw new CommandException("The log aggregate must be a zip file.",
                        "Provide a path to a file with a .zip extension. The file does not need to exist yet.");
            }

            String buildId;
            // The newest build is found by comparing the names of the directories that hold each
            // repository's latest build log. The greatest name in string order wins, so between
            // build names a and b, b is chosen.
            if (buildSelector.lastBuild) {
                RepositoryGroup selectedRepos = new RepositoryGroup(path, repositorySelector);
                String lastBuild = null;
                for (Repository repo : selectedRepos.findRepositories(new NoopProgressBar())) {
                    File buildLog = repo.latestBuildLog();
                    // Repositories that have never been built are skipped. If none has a log,
                    // lastBuild stays null.
                    if (buildLog == null) {
                        continue;
                    }
                    String buildName = buildLog.getParentFile().getName();
                    if (lastBuild == null) {
                        lastBuild = buildName;
                    } else if (buildName.compareTo(lastBuild) > 0) {
                        lastBuild = buildName;
                    }
                }
                if (lastBuild != null && this.shouldShowOutput()) {
                    this.spec.commandLine().getOut().println("Found build " + lastBuild + "\n");
                }
                buildId = lastBuild;
            } else {
                buildId = buildSelector.build;
            }

            // Only --last-build can reach here with a null id, when no selected repository has a
            // build log.
            if (buildId == null) {
                throw new CommandException("Unable to find the build to use for this command. Please specify a build " +
                        "with --build or --last-build.");
            }

            printAction(Ansi.ansi().render(String.format("Adding builds from @|bold %s|@ to %s",
                    buildId, logPath)).toString());

            List<ActivityLog.Build> builds = new ActivityLog().builds(buildId);
            if (builds == null || builds.isEmpty()) {
                throw new CommandException("No builds found for " + buildId, Ansi.ansi().render("Select a build id " +
                        "with @|bold --build|@ or @|bold --last-build|@ that has corresponding builds in the selected " +
                        "root directory.").toString());
            }

            // A random id gives each run its own working directory, so runs do not share an
            // extracted sheet.
            Path workingDirectory = ConfigurationDirectory.dotModerne().resolve("log").resolve(IdGenerator.randomId());

            try {
                Files.createDirectories(workingDirectory);
            } catch (IOException e) {
                throw new CommandException("Unable to create a directory to assemble the log aggregate in.", e);
            }

            Path extractedOriginal = workingDirectory.resolve("builds.xlsx");

            // The parent directory is created when missing, because the zip file system cannot
            // create the zip inside a directory that does not exist.
            if (!Files.exists(logPath.getParent())) {
                try {
                    Files.createDirectories(logPath.getParent());
                } catch (IOException e) {
                    throw new CommandException("Unable to create the directory for the log aggregate.", e);
                }
            }

            Map<String, String> env = new HashMap<>();
            // create=true tells the zip file system provider to create the zip file when it does
            // not exist yet.
            env.put("create", "true");
            // Resources close in reverse order, so the zip file system closes first, which writes
            // the changed entries to disk. The progress bar's maximum is the number of builds.
            try (IndentProgressBar progressBar = createProgressBar().setMax(builds.size());
                 RemoteProgressBarReceiver progressReceiver = new RemoteProgressBarReceiver(progressBar);
                 FileSystem logAggregate = FileSystems.newFileSystem(
                         URI.create("jar:" + logPath.toUri()), env)) {

                // For a new aggregate there is no builds.xlsx, so extractedOriginal does not exist
                // when appendLog runs.
                if (Files.exists(logAggregate.getPath("builds.xlsx"))) {
                    Files.copy(logAggregate.getPath("builds.xlsx"), extractedOriginal);
                }

                CliRunner runner = CliRunner.builder(workingDirectory,
                                ConfigurationDirectory.dotModerne().resolve("log.log"),
                                progressReceiver.getPort())
                        .build();

                // The sheet must be appended before it is copied back. Otherwise the zip would
                // keep the old sheet.
                runner.appendLog(extractedOriginal, buildId);

                Files.copy(extractedOriginal, logAggregate.getPath("builds.xlsx"), StandardCopyOption.REPLACE_EXISTING);

                // Builds whose directory has no build.log are skipped. Two builds with the same
                // repository path and branch map to the same entry, and the later one replaces the
                // earlier.
                for (ActivityLog.Build build : builds) {
                    Path buildLog = build.getBuildDir().resolve("build.log");
                    if (Files.exists(buildLog)) {
                        Path inAggregate = logAggregate.getPath(build.getRepositoryPath() + "/" + build.getRepositoryBranch() + "/" + "build.log");
                        // Parent directories inside the zip must exist before Files.copy can write
                        // the entry.
                        if (!Files.exists(inAggregate.getParent())) {
                            Files.createDirectories(inAggregate.getParent());
                        }
                        Files.copy(buildLog, inAggregate, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } catch (IOException e) {
                throw new CommandException("Unable to append to existing log aggregate", e);
            }
        }

        /**
         * The --build and --last-build options. The two-argument constructor lets code set them
         * without command-line parsing.
         */
        public static class BuildSelector {
            @CommandLine.Option(
                    names = "--build",
                    description = "A build ID for a build that has completed previously."
            )
            public String build;

            @CommandLine.Option(
                    names = "--last-build",
                    description = "Select whatever the last build was, whether the build ran fully to completion or " +
                            "terminated early."
            )
            public boolean lastBuild;

            public BuildSelector() {
            }

            public BuildSelector(final String build, final boolean lastBuild) {
                this.build = build;
                this.lastBuild = lastBuild;
            }
        }
    }
}
