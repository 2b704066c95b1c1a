/*
 * Applies each partition's recipe patch from the selected run to its git working tree through
 * JGit, with one walking step per partition. Before the apply, filterPatch() parses the patch
 * again, drops file patches whose paths JGit rejects and returns the rest as an in-memory stream.
 * Around the apply call, the repository's apply.whitespace setting is set to "fix" and afterwards
 * restored or unset. Each attempted partition records its outcome in a trace sample that is
 * appended as a CSV row. Each success bumps a counter that complete() uses for its summary and
 * next steps, and complete() copies the session trace to the global location.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.RunFilter;
import io.moderne.cli.commands.TraceTags;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.RepositoryWalker;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.trace.ApplyTrace;
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.trace.Outcome;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.ui.SpecRenderer;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.diff.DiffEntry;
import org.openrewrite.jgit.errors.CorruptObjectException;
import org.openrewrite.jgit.lib.StoredConfig;
import org.openrewrite.jgit.patch.FileHeader;
import org.openrewrite.jgit.patch.Patch;
import org.openrewrite.jgit.util.SystemReader;

import picocli.CommandLine;

@CommandLine.Command(
        name = "apply",
        header = "Performs the equivalent of @|bold git apply|@ on multiple repositories.",
        description = "Rather than applying one patch at a time, this operates on multiple repositories."
)
public class Apply extends OrganizationWalkingCommand {
    @CommandLine.Mixin
    public TraceTags traceTags;

    @CommandLine.ArgGroup(multiplicity = "1")
    RunFilter runFilter;

    /**
     * Counts partitions whose patch applied without an exception; read by complete().
     */
    final AtomicInteger successCount = new AtomicInteger();

    @Nullable Path logFile;
    /**
     * Keyed by sessionId; one row is appended for each partition that reached the apply stage.
     */
    Path traceFile;

    @Override
    public final void prepare() {
        // Must come first, because the progress total and every step read getSelected().
        runFilter.selectRequired(this);

        logFile = path.resolve(".moderne").resolve("git-apply.log");
        traceFile = path.resolve(".moderne").resolve("apply").resolve(sessionId).resolve("trace.csv");
        FileUtils.touchOrTruncate(logFile);

        // The progress total uses countWithOutput(), which matches this action's visit to each
        // partition rather than to each repository.
        addWalkingAction(new OrganizationWalkingAction(this, "Executing " + ModerneColors.Purple.highlight("git apply"), () -> runFilter.getSelected().countWithOutput()) {
            @Override
            public final TaskResult visitPartition(RepositoryPartitionTask task) {
                task.setStepFormatter(SpecRenderer.gitStatus);
                return runStep(task, bar -> {
                    RepositoryDirectory.Partition materialized = task.getRepositorySpec().getMaterialized();
                    RepositoryDirectory directory = materialized.getDirectory();
                    if (!directory.isGitRepository()) {
                        return bar.recordSkipped("Skipped because this repository was synced without source code; git operations require a full clone");
                    }

                    // This run output directory is both where fix.patch is read and what
                    // sample.run() records.
                    Path outputDir = materialized.commandOutputDir(RepositoryDirectory.ModCommand.Run, runFilter.getSelected().requireRunId());
                    Path patchFile = outputDir.resolve("fix.patch");
                    if (Files.notExists(patchFile)) {
                        return bar.recordSkipped("Skipped because there was no patch to apply.");
                    }

                    // Apply output is keyed by session; the add command later finds it through
                    // latestCommandOutputDir to link this apply's trace.
                    Path applyOutputDir = materialized.commandOutputDir(RepositoryDirectory.ModCommand.Apply, sessionId);
                    FileUtils.createDirectoriesIfNotExists(applyOutputDir);

                    ApplyTrace.Sample sample = ApplyTrace.start(task.getOrganization(), task.getRepositorySpec(), applyOutputDir);
                    sample.run(task.getOrganization().getId(), task.getRepositorySpec(), outputDir);

                    LogUtils.logCommand(logFile, "git apply", directory.getRootDir());

                    // filterPatch() runs while the resources open, and its failures surface as the
                    // original exception, such as an IOException, in the catches below.
                    try (Git git = Git.open(directory.getRootDir().toFile());
                         InputStream patchInput = filterPatch(patchFile, bar)) {
                        String previousWhitespace;
                        StoredConfig config = git.getRepository().getConfig();
                        {
                            // The previous value is kept, and may be null when unset, so the
                            // finally block can put the config back exactly as it was.
                            previousWhitespace = config.getString("apply", null, "whitespace");
                            config.setString("apply", null, "whitespace", "fix");
                            try {
                                // A failed save only prints a warning; the apply still runs.
                                config.save();
                            } catch (IOException e) {
                                bar.printWarning("Error applying whitespace fix setting: " + e.getMessage());
                            }
                        }
                        try {
                            //noinspection resource
                            git.apply().setPatch(patchInput).call();
                            sample.record(Outcome.Succeeded);
                        } catch (Throwable e) {
                            sample.record(Outcome.Failed);
                            throw e;
                        } finally {
                            try {
                                // Restores the earlier setting, or unsets the key when there was
                                // none, so the repository's config isn't left with "fix".
                                if (previousWhitespace != null) {
                                    config.setString("apply", null, "whitespace", previousWhitespace);
                                } else {
                                    config.unset("apply", null, "whitespace");
                                }
                                // Restore errors are swallowed so that they never replace the
                                // apply's own result or exception.
                                config.save();
                            } catch (Exception ignored) {
                            }
                        }

                        successCount.getAndIncrement();
                        return bar.recordSuccess("Applied " + Hyperlinks.linkOrText(new Hyperlinks.Link("patch", patchFile), Links.link(patchFile, directory.getRootDir())));
                    } catch (IOException e) {
                        // Reached for IOExceptions from Git.open, from config access or from
                        // reading and parsing the patch in filterPatch().
                        LogUtils.logStackTrace(logFile, "git apply failed with an exception", e);
                        return bar.recordFailed(CommandException.builder("Git metadata missing or corrupt").cause(e), () -> {
                        }, logFile);
                    } catch (Throwable t) {
                        // Every other failure, including JGit apply errors, is passed to the
                        // progress bar unchanged.
                        LogUtils.logStackTrace(logFile, "git apply failed with an exception", t);
                        return bar.recordFailed(t);
                    } finally {
                        // Runs in every case once a sample exists, so each attempted partition
                        // appends exactly one CSV row.
                        CommandTrace.appendCsv(traceFile, ApplyTrace.read(task.getOrganization().getId(), task.getRepositorySpec(), applyOutputDir), traceTags.tags);
                    }
                });
            }
        }).describe("Command output will be written to " + Hyperlinks.linkOrText(new Hyperlinks.Link("log", logFile), Links.link(logFile)));
    }

    @Override
    public final MultiTaskCommand.Completion complete() {
        CommandTrace.copyToGlobal(traceFile, "apply", sessionId);
        // A hint about patches that were already applied is added only when some partition failed,
        // and the add and verify steps appear only after at least one success.
        return MultiTaskCommand.Completion.builder()
                .finishMessage(MessageFormat.format("Applied patches to {0,choice,0#0 repositories|1#1 repository|1<{0} repositories}.", successCount.get()))
                .addStepsIf(countFailures() > 0, "Verify the patch was not already applied")
                .addStepsIf(successCount.get() > 0,
                        Ansi.ansi().render("Run @|bold %s git add %s %s|@ to add the changes to the index", CommandName.get(), path, runFilter),
                        Ansi.ansi().render("Run @|bold %s exec %s %s MODERNE_BUILD_TOOL_CHECK|@ to verify the changes locally", CommandName.get(), path, runFilter)
                )
                .exception(buildFailure(RepositoryWalker.class, "to apply patches"))
                .build();
    }


    /**
     * Removes file patches whose old or new path is not a valid path, warning about each one skipped.
     */
    final InputStream filterPatch(Path patch, TaskProgressBar taskProgressBar) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The writer is closed by try-with-resources before toByteArray() is called, which
            // flushes its buffered characters into baos; reading baos inside the block could lose
            // the tail.
            try (Writer out = new OutputStreamWriter(baos, StandardCharsets.UTF_8); InputStream in = Files.newInputStream(patch)) {
                Patch apachePatch = new Patch();
                apachePatch.parse(in);

                for (FileHeader fileHeader : apachePatch.getFiles()) {
                    // MODIFY, DELETE, RENAME and COPY all read the old path, so, for example, the
                    // deletion of a file whose path JGit rejects is dropped along with a warning.
                    if (Arrays.asList(DiffEntry.ChangeType.MODIFY, DiffEntry.ChangeType.DELETE, DiffEntry.ChangeType.RENAME, DiffEntry.ChangeType.COPY)
                            .contains(fileHeader.getChangeType()) && isInvalidPath(fileHeader.getOldPath())) {
                        taskProgressBar.printWarning("Skipped patch of invalid file " + fileHeader.getOldPath());
                        continue;
                    }

                    // ADD, RENAME and COPY write the new path, so a RENAME must pass both checks
                    // to be kept.
                    if (Arrays.asList(DiffEntry.ChangeType.ADD, DiffEntry.ChangeType.RENAME, DiffEntry.ChangeType.COPY)
                            .contains(fileHeader.getChangeType()) && isInvalidPath(fileHeader.getNewPath())) {
                        taskProgressBar.printWarning("Skipped patch of invalid file " + fileHeader.getNewPath());
                        continue;
                    }

                    // Kept file patches are written back as their parsed header and hunk text, in
                    // their original order.
                    out.write(fileHeader.getScriptText());
                }
            }
            return new ByteArrayInputStream(baos.toByteArray());
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged without declaring it; an IOException here
            // still reaches the caller's IOException catch.
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns true only when JGit's checkPath rejects the path by throwing CorruptObjectException;
     * any other exception propagates.
     */
    private static boolean isInvalidPath(String path) {
        try {
            SystemReader.getInstance().checkPath(path);
        } catch (CorruptObjectException e) {
            return true;
        }
        return false;
    }

    /**
     * T is inferred as RuntimeException at the call site, and because the cast is erased it never
     * fails, so any checked throwable escapes unwrapped; the return type lets callers write "throw
     * sneakyThrow(t)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
