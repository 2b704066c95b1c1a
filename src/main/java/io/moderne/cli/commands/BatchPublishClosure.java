package io.moderne.cli.commands;

import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryWalker;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.utils.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.Supplier;

/**
 * The walking action of {@code mod batch publish}: runs the user's command once per repository
 * from its root directory, takes what it prints as the patch, and publishes a non-empty patch to
 * the recipe run.
 */
class BatchPublishClosure extends OrganizationWalkingCommand.OrganizationWalkingAction {
    private final Batch.Publish owner;

    BatchPublishClosure(OrganizationWalkingCommand command, Batch.Publish owner, String label, Supplier<Integer> steps) {
        super(command, label, steps);
        this.owner = owner;
    }

    @Override
    public TaskResult visitRepository(RepositoryWalker task) {
        return runStep(task, bar -> {
            try {
                RepositoryDirectory repository = task.getRepositoryDirectory();
                // owner.randomId is the same for every repository in this run, so each repository
                // gets the same relative directory and a second repository never writes into
                // another's files.
                Path execDir = repository.getRootDir().resolve(".moderne").resolve("batch").resolve(owner.randomId);
                FileUtils.createDirectoriesIfNotExists(execDir);
                Path publishLog = Batch.Publish.createPublishLog(repository, execDir);

                // The command's standard output becomes the patch. The log file is passed
                // separately, so it receives whatever the shell builder routes to it rather than
                // the patch.
                String patch = ExecShell.shellCommand(owner.cmd, repository.getRootDir())
                        .args(owner.argString)
                        .log(publishLog)
                        .build()
                        .readString(Duration.ofHours(1));
                // Output made only of whitespace counts as no changes, so nothing is written,
                // published or counted.
                if (patch.isBlank()) {
                    return bar.recordSkipped("No changes to publish");
                }
                Path fixPatch = execDir.resolve("fix.patch");
                Files.writeString(fixPatch, patch);

                owner.publishBatch(fixPatch, repository, owner.tenant, owner.argString);
                // The count rises only after publishBatch returns normally; an exception from it
                // goes to the catch and the repository is recorded as failed.
                owner.publishedCount.incrementAndGet();
                return bar.recordSuccess("Published changes");
            } catch (Throwable t) {
                // Any Throwable, including one from the one-hour wait on the command, becomes a
                // failed result for this repository.
                return bar.recordFailed(t);
            }
        });
    }
}
