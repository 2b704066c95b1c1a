package io.moderne.cli.commands.build;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.trace.BuildTrace;
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.utils.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * The walking action of {@code mod build}: builds the LST of every repository partition visited
 * into the partition's build directory for this session, and adds each build's trace to the
 * session's trace CSV.
 */
class BuildClosure extends OrganizationWalkingCommand.OrganizationWalkingAction {
    private final Build owner;

    BuildClosure(OrganizationWalkingCommand command, Build owner, String label, Supplier<Integer> steps) {
        super(command, label, steps);
        this.owner = owner;
    }

    @Override
    public TaskResult visitPartition(RepositoryPartitionTask task) {
        return runStep(task, progressBar -> {
            RepositoryDirectory.Partition partition = task.getRepositorySpec().getMaterialized();
            Path buildLogDir = partition.commandOutputDir(RepositoryDirectory.ModCommand.Build, owner.sessionId).toAbsolutePath();
            FileUtils.createDirectoriesIfNotExists(buildLogDir);
            Path buildLog = owner.prepareBuildLog(task, buildLogDir, progressBar);
            BuildTrace.Sample trace = BuildTrace.start(task.getOrganization(), task.getRepositorySpec(), buildLogDir,
                    partition.latestCommandOutputDir(RepositoryDirectory.ModCommand.Sync));
            try {
                return owner.buildPartition(task, partition, buildLogDir, buildLog, trace, progressBar);
            } finally {
                BuildTrace recorded = Files.exists(buildLogDir.resolve("trace.json")) ?
                        CommandTrace.fromJson(buildLogDir.resolve("trace.json"), BuildTrace.class) : null;
                if (recorded != null) {
                    CommandTrace.appendCsv(owner.traceFile, recorded, owner.traceTags.tags);
                }
            }
        });
    }
}
