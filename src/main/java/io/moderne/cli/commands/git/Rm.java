/*
 * Runs git rm across many repositories, driven by a recipe run's patches. prepare requires a
 * selected run, truncates git-rm.log under the working path's .moderne directory, and registers
 * one walking action that visits each repository. For each partition, the action reads the
 * selected run's fix.patch, pairs each --- line with the following +++ line, and calls git rm on
 * the old path when the new side is /dev/null. complete reports how many repositories had files
 * removed and, when at least one did, suggests a git commit.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.RunFilter;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryWalker;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.api.errors.GitAPIException;

import picocli.CommandLine;

/**
 * Removes from the working tree and the index the files that the selected recipe run deletes, that is
 * every file whose diff in the run's fix.patch ends in {@code +++ /dev/null}.
 */
@CommandLine.Command(
        name = "rm",
        header = "Performs the equivalent of @|bold git rm|@ on multiple repositories.",
        description = "Rather than applying @|bold git rm|@ one at a time, this operates on multiple repositories. " +
                "The files removed are those that the selected recipe run deletes."
)
public class Rm extends OrganizationWalkingCommand {

    /**
     * Multiplicity 1 makes a run filter mandatory on the command line.
     */
    @CommandLine.ArgGroup(multiplicity = "1")
    RunFilter runFilter;

    /**
     * Counts repositories, not files, in which at least one file was removed.
     */
    final AtomicInteger successCount = new AtomicInteger();

    /**
     * Assigned in prepare and null until then.
     */
    @Nullable Path logFile;

    @Override
    protected final void prepare() {
        // Has to run first, because the step count and patchFile both read the selected run.
        runFilter.selectRequired(this);

        logFile = path.resolve(".moderne").resolve("git-rm.log");
        // Truncated so each invocation starts with an empty log.
        FileUtils.touchOrTruncate(logFile);

        addWalkingAction(new OrganizationWalkingAction(this, "Executing " + ModerneColors.Purple.highlight("git rm"), () -> runFilter.getSelected().countDirectories()) {
            @Override
            public final TaskResult visitRepository(RepositoryWalker task) {
                return runStep(task, bar -> {
                    RepositoryDirectory directory = task.getDirectory();
                    // Repositories without a full clone have no index to remove files from.
                    if (!directory.isGitRepository()) {
                        return bar.recordSkipped("Skipped because this repository was synced without source code; git operations require a full clone");
                    }
                    // Checked before logging or opening Git, so repositories without any patch in
                    // any partition are skipped cheaply.
                    if (task.getPartitions().stream().noneMatch(spec -> Files.exists(patchFile(spec)))) {
                        return bar.recordSkipped("Skipped because there are no recipe results to remove files for");
                    }

                    LogUtils.logCommand(logFile, "git rm", directory.getRootDir());

                    int filesRemoved = 0;
                    // One Git handle per repository, shared by all its partitions and closed at
                    // the end.
                    try (Git git = Git.open(directory.getRootDir().toFile())) {
                        for (RepositorySpec<RepositoryDirectory.Partition> spec : task.getPartitions()) {
                            Path patchFile = patchFile(spec);
                            if (Files.notExists(patchFile)) {
                                continue;
                            }
                            // Reset for each patch file, so a --- line never pairs with a +++ line
                            // from another file.
                            String oldPath = null;
                            for (String line : Files.readAllLines(patchFile)) {
                                if (line.startsWith("---")) {
                                    // Keeps the text after the first slash, e.g. "---
                                    // a/src/Old.java" gives "src/Old.java". For a new file, "---
                                    // /dev/null" gives "dev/null", and the "+++ b/..." that
                                    // follows does not match, so nothing is removed.
                                    oldPath = line.substring(line.indexOf('/') + 1);
                                } else if (line.startsWith("+++")) {
                                    // A deleted file shows "+++ /dev/null"; only those are removed.
                                    if (oldPath != null && "dev/null".equals(line.substring(line.indexOf('/') + 1))) {
                                        git.rm().addFilepattern(oldPath).call();
                                        filesRemoved++;
                                    }
                                    // Cleared after each +++ line, so a +++ line without its own
                                    // --- line never reuses a stale path.
                                    oldPath = null;
                                }
                            }
                        }
                        // Repositories whose patches only modify or add files are skipped and not
                        // counted.
                        if (filesRemoved == 0) {
                            return bar.recordSkipped("Skipped because the recipe run deletes no files");
                        }
                        successCount.getAndIncrement();
                        return bar.recordSuccess("Removed " + filesRemoved + " files");
                    } catch (IOException e) {
                        // IOException covers opening the repository as well as reading a patch
                        // file.
                        LogUtils.logStackTrace(logFile, "git rm failed with an exception", e);
                        return bar.recordFailed(CommandException.builder("Git metadata missing or corrupt").cause(e), () -> {
                        }, logFile);
                    } catch (GitAPIException e) {
                        // Raised by the git rm call; files removed earlier in the same repository
                        // stay removed.
                        LogUtils.logStackTrace(logFile, "git rm failed with an exception", e);
                        return bar.recordFailed(CommandException.builder("Failed to remove files").cause(e), () -> {
                        }, logFile);
                    }
                });
            }
        }).describe("Command output will be written to " + Hyperlinks.linkOrText(new Hyperlinks.Link("log", logFile), Links.link(logFile)));
    }

    private Path patchFile(RepositorySpec<RepositoryDirectory.Partition> spec) {
        // fix.patch sits in the partition's Run output directory for the selected run id.
        return spec.getMaterialized().commandOutputDir(RepositoryDirectory.ModCommand.Run, runFilter.getSelected().requireRunId()).resolve("fix.patch");
    }

    @Override
    public final MultiTaskCommand.Completion complete() {
        // The choice format gives "0 repositories", "1 repository", or e.g. "3 repositories".
        return MultiTaskCommand.Completion.builder()
                .finishMessage(MessageFormat.format("Removed files for {0,choice,0#0 repositories|1#1 repository|1<{0} repositories}.", successCount.get()))
                .addStepsIf(successCount.get() > 0,
                        Ansi.ansi()
                                .render("Run @|bold %s git commit %s %s --message '<message>'|@ to commit your changes to the current branch", CommandName.get(), path, runFilter)
                )
                .exception(buildFailure(RepositoryWalker.class, "to remove files"))
                .build();
    }
}
