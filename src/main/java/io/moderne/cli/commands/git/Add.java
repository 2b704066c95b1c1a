/*
 * Stages recipe results into the git index, one repository at a time. prepare() registers a single
 * walking action. For each repository, that action finds the fix.patch that each partition
 * produced in the selected run, reads the diff headers and runs JGit add on every changed path.
 * complete() then summarizes the outcome. Each repository's result updates an atomic success
 * counter and appends a row to a CSV trace kept under this session's directory, and complete()
 * copies that trace to the global location. prepare() must run before walking because it resolves
 * the run selection and the log and trace paths, and it truncates the log.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandName;
import io.moderne.cli.commands.RunFilter;
import io.moderne.cli.commands.TraceTags;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryWalker;
import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.trace.AddTrace;
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.trace.Outcome;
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

@CommandLine.Command(
        name = "add",
        header = "Performs the equivalent of @|bold git add|@ on multiple repositories.",
        description = "Rather than applying @|bold git add|@ one at a time, this operates on multiple repositories."
)
public class Add extends OrganizationWalkingCommand {
    @CommandLine.Mixin
    public TraceTags traceTags;

    /**
     * The multiplicity of "1" makes picocli require this group exactly once, so a run is always
     * named.
     */
    @CommandLine.ArgGroup(multiplicity = "1")
    RunFilter runFilter;


    /**
     * Counts repositories whose staging finished without an exception, even when a patch yielded
     * zero files; complete() reads it for the summary and for the next steps.
     */
    final AtomicInteger successCount = new AtomicInteger();

    /**
     * Set in prepare() under .moderne in the working path, and shared by every repository's
     * command lines and stack traces.
     */
    @Nullable Path logFile;
    /**
     * Keyed by sessionId, so each invocation appends to its own CSV, which complete() later copies
     * globally.
     */
    Path traceFile;

    @Override
    protected final void prepare() {
        // Must come first, because getSelected() is used by the progress total and by every step
        // below.
        runFilter.selectRequired(this);

        logFile = path.resolve(".moderne").resolve("git-add.log");
        traceFile = path.resolve(".moderne").resolve("add").resolve(sessionId).resolve("trace.csv");
        // Truncating gives each invocation a fresh log rather than appending to the previous one.
        FileUtils.touchOrTruncate(logFile);

        // The progress total counts repository directories, because this action visits whole
        // repositories rather than single partitions.
        addWalkingAction(new OrganizationWalkingAction(this, "Executing " + ModerneColors.Purple.highlight("git add"), () -> runFilter.getSelected().countDirectories()) {
            @Override
            public final TaskResult visitRepository(RepositoryWalker task) {
                return runStep(task, bar -> {
                    RepositoryDirectory directory = task.getDirectory();
                    if (!directory.isGitRepository()) {
                        return bar.recordSkipped("Skipped because this repository was synced without source code; git operations require a full clone");
                    }

                    // A repository goes on only if at least one partition has a fix.patch in the
                    // selected run; otherwise it returns before a trace sample is started, so it
                    // gets no CSV row.
                    if (task.getPartitions().stream().noneMatch(spec -> Files.exists(spec.getMaterialized().commandOutputDir(RepositoryDirectory.ModCommand.Run, runFilter.getSelected().requireRunId()).resolve("fix.patch")))) {
                        return bar.recordSkipped("Skipped because there are no recipe results to add to index");
                    }

                    // use the materialized repo that has patch output
                    RepositoryDirectory.Partition materialized = task.getPartitions().stream()
                            .filter(spec -> Files.exists(spec.getMaterialized().commandOutputDir(RepositoryDirectory.ModCommand.Run, runFilter.getSelected().requireRunId()).resolve("fix.patch")))
                            .map(RepositorySpec::getMaterialized)
                            .findFirst()
                            .orElse(task.getFirstSpec().getMaterialized());

                    // Add output is kept under the first partition that has a patch, in a
                    // directory keyed by this session.
                    Path outputDir = materialized.commandOutputDir(RepositoryDirectory.ModCommand.Add, sessionId);
                    FileUtils.createDirectoriesIfNotExists(outputDir);

                    AddTrace.Sample sample = AddTrace.start(task.getOrganization(), task.getFirstSpec(), outputDir);
                    // When an earlier apply left trace.json in its latest output directory, that
                    // apply's data is attached to this sample.
                    Path applyDir = materialized.latestCommandOutputDir(RepositoryDirectory.ModCommand.Apply);
                    if (applyDir != null && Files.exists(applyDir.resolve("trace.json"))) {
                        sample.apply(task.getOrganization().getId(), task.getFirstSpec(), applyDir);
                    }

                    LogUtils.logCommand(logFile, "git add", directory.getRootDir());

                    // Incremented once per "+++" header in each partition's patch, summed across
                    // all partitions of the repository.
                    int filesAdded = 0;

                    try (Git git = Git.open(directory.getRootDir().toFile())) {
                        for (RepositorySpec<RepositoryDirectory.Partition> spec : task.getPartitions()) {
                            Path patchFile = spec.getMaterialized().commandOutputDir(RepositoryDirectory.ModCommand.Run, runFilter.getSelected().requireRunId()).resolve("fix.patch");
                            if (Files.notExists(patchFile)) {
                                continue;
                            }
                            // Starts as null and is not reset between diffs, so each "+++" header
                            // pairs with the nearest preceding "---".
                            String oldPath = null;
                            // Both files are scanned line by line. A "---" header sets the old
                            // path and the following "+++" header stages that diff's paths, so each file
                            // diff counts once toward filesAdded.
                            for (String line : Files.readAllLines(patchFile)) {
                                if (line.startsWith("---")) {
                                    // Everything after the first slash is kept: "---
                                    // a/src/Foo.java" gives "src/Foo.java", and "--- /dev/null"
                                    // gives "dev/null", which is why the checks below compare with
                                    // "dev/null".
                                    oldPath = line.substring(line.indexOf('/') + 1);
                                } else if (line.startsWith("+++")) {
                                    String path = line.substring(line.indexOf('/') + 1);
                                    // For a deletion, "+++ /dev/null" gives "dev/null", so the old
                                    // path is used instead and the removal is staged under the
                                    // file's real name.
                                    if (oldPath != null && "dev/null".equals(path)) {
                                        path = oldPath;
                                    }
                                    // In JGit, a plain add stages new and changed content, while
                                    // update mode matches only tracked files and also stages their
                                    // removal from the working tree; running both covers
                                    // additions, edits and deletions.
                                    git.add().addFilepattern(path).call();
                                    git.add().setUpdate(true).addFilepattern(path).call();
                                    // A moved or renamed file also stages the removal of its old path.
                                    if (oldPath != null && !oldPath.equals(path) && !"dev/null".equals(oldPath)) {
                                        git.add().setUpdate(true).addFilepattern(oldPath).call();
                                    }
                                    filesAdded++;
                                }
                            }
                        }

                        // Reached only after every patch was read and every add call returned.
                        successCount.getAndIncrement();
                        sample.record(Outcome.Succeeded);

                        return bar.recordSuccess("Added " + filesAdded + " files to index");
                    } catch (IOException e) {
                        sample.record(Outcome.Failed);
                        LogUtils.logStackTrace(logFile, "git add failed with an exception", e);
                        return bar.recordFailed(CommandException.builder("Git metadata missing or corrupt").cause(e), () -> {
                        }, logFile);
                    } catch (GitAPIException e) {
                        sample.record(Outcome.Failed);
                        LogUtils.logStackTrace(logFile, "git add failed with an exception", e);
                        return bar.recordFailed(CommandException.builder("Failed to add files to index").cause(e), () -> {
                        }, logFile);
                    } finally {
                        // Runs after success and after failure, so every repository that started a
                        // sample appends exactly one CSV row.
                        CommandTrace.appendCsv(traceFile, AddTrace.read(task.getOrganization().getId(), task.getFirstSpec(), outputDir), traceTags.tags);
                    }
                });
            }
        }).describe("Command output will be written to " + Hyperlinks.linkOrText(new Hyperlinks.Link("log", logFile), Links.link(logFile)));
    }

    @Override
    public final MultiTaskCommand.Completion complete() {
        // The trace is copied out after walking ends, because the CSV is complete only then.
        CommandTrace.copyToGlobal(traceFile, "add", sessionId);
        return MultiTaskCommand.Completion.builder()
                .finishMessage(MessageFormat.format("Added files for {0,choice,0#0 repositories|1#1 repository|1<{0} repositories}.", successCount.get()))
                .addStepsIf(successCount.get() > 0,
                        Ansi.ansi()
                                .render("Run @|bold %s git checkout %s <branch-name> -b %s|@ to create a new branch for your changes", CommandName.get(), path, runFilter),
                        Ansi.ansi()
                                .render("Run @|bold %s git commit %s %s --message '<message>'|@ to commit your changes to the current branch", CommandName.get(), path, runFilter)
                )
                .exception(buildFailure(RepositoryWalker.class, "to add files"))
                .build();
    }
}
