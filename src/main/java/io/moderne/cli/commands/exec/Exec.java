/*
 * Defines the picocli `exec` command, which runs a shell command across the repositories and
 * partitions chosen by the organization walk. `prepare` joins the command and its arguments and
 * applies an optional run filter. It also fixes a per-session trace file path and registers one
 * `ExecClosure` walking action, which receives this command and a lazy repository count.
 * `complete` copies that trace file into the global trace and reports `executedCount` as the
 * finish message. It attaches any `RepositoryPartitionTask` build failure and adds log-aggregation
 * hints only if the trace file exists.
 */
package io.moderne.cli.commands.exec;

import io.moderne.cli.CommandName;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildPartition;
import io.moderne.cli.commands.RunFilter;
import io.moderne.cli.commands.TraceTags;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.ui.Hyperlinks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.fusesource.jansi.Ansi;
import org.jetbrains.annotations.UnknownNullability;
import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "exec", header = "Execute an arbitrary shell command on selected repositories and partitions.", description =
        "If you want to execute a command that contains positional parameters, please ensure that you use the end-of-options POSIX delimiter (@|bold --|@) before your command.\n" +
        "\n" +
        "When a repository has a detected build tool (Maven, Gradle, Bazel), the command is executed from the build tool's project directory. For partitioned repositories, the command runs once per partition in each partition's build tool directory. Partitions without a detected build tool are skipped in multi-partition repositories, they lack an execution directory.\n" +
        "\n" +
        "Commands can use a set of precomputed environment variables specific to each repository or partition: @|bold JAVA_HOME|@, @|bold MODERNE_JAVA_HOME|@, @|bold MODERNE_JAVA_VERSION|@, @|bold MODERNE_JAVA_JDK|@, @|bold MODERNE_BUILD_TOOL|@, @|bold MODERNE_BUILD_TOOL_COMPILE|@, @|bold MODERNE_BUILD_TOOL_CHECK|@, @|bold MODERNE_BUILD_TOOL_DIR|@ and @|bold MODERNE_BUILD_TOOL_EXECUTABLE|@." +
                "These variables can be used as literal command arguments (they will be substituted) or as standalone commands that expand to a full build tool invocation.\n" +
        "\n" +
        "Open a GitHub Pull Request\n" +
        "  @|bold ${ROOT-COMMAND-NAME} exec /path/to/project -- gh pr create --title \"Test PR\" --body \"Test PR\"|@\n" +
        "\n" +
        "Open a GitLab Merge Request\n" +
        "  @|bold ${ROOT-COMMAND-NAME} exec /path/to/project -- glab mr create --title \"Test PR\" --description \"Test PR\"|@\n" +
        "\n" +
        "Execute build tool compilation tasks\n" +
        "  @|bold ${ROOT-COMMAND-NAME} exec /path/to/project MODERNE_BUILD_TOOL_COMPILE|@\n" +
        "\n" +
        "Execute build tool verification tasks\n" +
        "  @|bold ${ROOT-COMMAND-NAME} exec /path/to/project MODERNE_BUILD_TOOL_CHECK|@",
        usageHelpWidth = 100)
public class Exec extends OrganizationWalkingCommand {
    @CommandLine.Mixin
    public TraceTags traceTags;

    @CommandLine.Parameters(index = "1", description = "The shell command that you wish to run on the selected repository roots.")
    String cmd;

    // Holds every positional token from index 2 onward and stays null when the command has no
    // arguments, which `prepare` checks before joining.
    @CommandLine.Parameters(index = "2..*", description = "Arguments for the command, if any exist.")
    @Nullable List<String> args;

    @CommandLine.ArgGroup
    @Nullable RunFilter runFilter;

    enum OutputOptions {
        File, Console
    }

    // Defaults to `File`, and a bare `-o` with no value also yields `File`. Being a list, the
    // option can be repeated, for example `-o Console -o File`.
    @CommandLine.Option(names = {"-o", "--out", "--output"},
            description = "The output type for the command. Accepts `Console` and `File`. If not specified, the output will be printed to a file.",
            defaultValue = "File",
            fallbackValue = "File")
    List<OutputOptions> output;

    transient String fullCommand;

    // Read in `complete` for the finish message. It is atomic so updates from several threads
    // don't lose counts.
    final AtomicInteger executedCount = new AtomicInteger();

    // Stays null unless a run filter was given, in which case it holds the selected run's id.
    @Nullable String runFilterName = null;
    // Set in `prepare` to `<path>/.moderne/exec/<sessionId>/trace.csv`, so each session gets its
    // own trace file.
    Path traceFile;

    @Override
    public final void prepare() {
        // For example, cmd `gh` with args `[pr, create]` gives `gh pr create`. Arguments are
        // joined with single spaces and no quoting.
        fullCommand = args == null ? cmd : cmd + " " + String.join(" ", args);
        if (runFilter != null) {
            runFilter.select(this);
            runFilterName = runFilter.getSelected().getRunId();
        }

        // Create trace file path
        traceFile = path.resolve(".moderne/exec")
                .resolve(sessionId)
                .resolve("trace.csv");

        // The repository total is passed as a lambda, so `countSelectedRepositories` runs only
        // when the closure asks for it.
        addWalkingAction(new ExecClosure(this, this, "Executing " + ModerneColors.Purple.highlight(fullCommand),
                () -> countSelectedRepositories(runFilter)));
    }

    @Override
    public final MultiTaskCommand.Completion complete() {
        // Runs before the completion is built, so the session trace is copied even when the build
        // failure below is non-null.
        CommandTrace.copyToGlobal(traceFile, "exec", sessionId);
        // The choice pattern picks the wording by count: 0 gives "0 repositories", 1 gives "1
        // repository", 7 gives "7 repositories".
        return MultiTaskCommand.Completion.builder()
                .withFinishMessage(
                        MessageFormat.format("Executed on {0,choice,0#0 repositories|1#1 repository|1<{0} repositories}.",
                                executedCount.get()))
                .withException(buildFailure(RepositoryPartitionTask.class, "to execute the command " + fullCommand))
                .addStepsIf(Files.exists(traceFile),
                        Ansi.ansi().render("Run @|bold %s log execs add %s logs.zip --last-exec|@ to aggregate exec logs", CommandName.get(), path),
                        Ansi.ansi().render("Run @|bold %s log execs add %s logs.zip --exec %s|@ to aggregate exec logs for this specific command", CommandName.get(), path, sessionId)
                )
                .build();
    }

    // Writes a one-line header to `exec.log` in the output directory, replacing any existing file,
    // and wraps an `IOException` as unchecked. The task's materialized spec must be a
    // `RepositoryDirectory.Partition`, or the cast throws. The log link is built relative to the
    // partition's root directory.
    static Path createExecLog(@UnknownNullability RepositoryPartitionTask repositoryPartitionTask, TaskProgressBar progressBar, Path execOutputDir) {
        Path execLog = execOutputDir.resolve("exec.log");
        try {
            Files.writeString(execLog, "Execution log for " + repositoryPartitionTask.formatLabel(true) + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Hyperlinks.Link logLink = new Hyperlinks.Link("log", execLog);
        var linkOrText = Links.link(execLog, ((RepositoryDirectory.Partition) repositoryPartitionTask.getRepositorySpec().getMaterialized()).getDirectory().getRootDir());
        progressBar.intermediateResult("Execution output will be written to " + Hyperlinks.linkOrText(logLink, linkOrText));
        return execLog;
    }

    static int partitionCount(RepositoryDirectory repositoryDirectory) {
        List<?> configuredPartitions = BuildPartition.CONFIGURED.get(repositoryDirectory);
        // A repository with no configured partitions counts as a single partition. Otherwise the
        // list size is returned, which is 0 for an empty list.
        if (configuredPartitions == null) {
            return 1;
        }
        return configuredPartitions.size();
    }
}
