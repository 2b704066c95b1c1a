/*
 * Runs git rev-parse with user-supplied arguments in every repository of an organization walk,
 * using the git shell executable and logging to a log file under the working path. prepare assigns
 * the log file and registers a walking action whose visitRepository executes the command and
 * records its output as the step result. complete reports how many repositories ran it
 * successfully, plus any failures.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryWalker;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.ui.Hyperlink;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.ui.TaskStatus;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "rev-parse",
        header = "Performs the equivalent of @|bold git rev-parse|@ on multiple repositories.",
        description = "Rather than applying one rev-parse at a time, this operates on multiple repositories. " +
                "Arguments passed to @|bold git rev-parse|@ must be specified after the end-of-options POSIX delimiter (@|bold --|@).")
public class RevParse extends OrganizationWalkingCommand {
    /**
     * Positional parameters from index 1 onward are forwarded, in order, after "rev-parse" on the
     * git command line.
     */
    @CommandLine.Parameters(index = "1..*")
    List<String> args;

    /**
     * Counts only repositories where the command completed; the count feeds the completion
     * message.
     */
    final AtomicInteger revParseCount = new AtomicInteger();
    @Nullable Path logFile;

    @Override
    protected final void prepare() {
        logFile = path.resolve(".moderne").resolve("git-rev-parse.log");
        // The log is truncated, so it holds only this run's command output and stack traces.
        FileUtils.touchOrTruncate(logFile);

        this.addWalkingAction(new OrganizationWalkingCommand.OrganizationWalkingAction(this, "Executing " + ModerneColors.Purple.highlight("git rev-parse"), this::countDistinctRepositories) {
            @Override
            public final TaskResult visitRepository(RepositoryWalker task) {
                task.setStatus(TaskStatus.GIT);
                return runStep(task, bar -> {
                    RepositoryDirectory directory;
                    if (!(directory = task.getRepositoryDirectory()).isGitRepository()) {
                        // Repositories without a full clone cannot run git, so they are recorded
                        // as skipped and not counted.
                        return bar.recordSkipped("Skipped because this repository was synced without source code; git operations require a full clone");
                    }
                    try {
                        // The command's standard output, read as a string, becomes the success
                        // message shown for the repository.
                        String output = ExecShell.CustomShell.executeGit(directory.getRootDir())
                                .log(logFile)
                                .param("rev-parse")
                                .params(args.toArray())
                                .readString();
                        revParseCount.incrementAndGet();
                        return bar.recordSuccess(output);
                    } catch (Throwable t) {
                        LogUtils.logStackTrace(logFile, "git rev-parse failed with an exception", t);
                        return bar.recordFailed(CommandException.builder("Failed to execute git rev-parse").cause(t), () -> {
                        }, logFile);
                    }
                });
            }
        }).note("Command output will be written to " +
                Hyperlink.render(new Hyperlink.LinkTarget("log", logFile), Links.link(logFile)));
    }

    @Override
    public final MultiTaskCommand.Completion complete() {
        return MultiTaskCommand.Completion.builder()
                .message(MessageFormat.format("Executed git rev-parse on {0,choice,0#0 repositories|1#1 repository|1<{0} repositories}.",
                        revParseCount.get()))
                .exception(buildFailure(RepositoryWalker.class, "to execute git rev-parse"))
                .build();
    }
}
