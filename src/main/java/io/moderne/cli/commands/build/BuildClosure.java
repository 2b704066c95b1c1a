/*
 * For each partition, prepares this session's output directory and build log, starts a trace
 * sample, and hands the build to the owning Build, whose return value becomes the step's result.
 * Afterwards, whether the build returned or threw, any trace.json the build left in that directory
 * is read back. Its data is then added to the CSV and the activity log.
 */
package io.moderne.cli.commands.build;

import io.moderne.cli.ActivityLog;
import io.moderne.cli.BuildOutput;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.trace.BuildTrace;
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.trace.Outcome;
import io.moderne.cli.utils.FileUtils;
import io.moderne.organizations.RepositoryId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.Supplier;

/**
 * The walking action of {@code mod build}: builds the LST of every repository partition visited
 * into the partition's build directory for this session, adds each build's trace to the
 * session's trace CSV, and records the build in the activity log under the session id, where
 * {@code mod log builds add} finds it.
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
            // Keying the directory by session id gives every build run its own output directory
            // within the partition. The path is made absolute before it is used for the log, the
            // trace and the activity log entry.
            Path buildLogDir = partition.commandOutputDir(RepositoryDirectory.ModCommand.Build, owner.sessionId).toAbsolutePath();
            FileUtils.createDirectoriesIfNotExists(buildLogDir);
            Path buildLog = owner.prepareBuildLog(task, buildLogDir, progressBar);
            BuildTrace.Sample trace = BuildTrace.start(task.getOrganization(), task.getRepositorySpec(), buildLogDir,
                    partition.latestCommandOutputDir(RepositoryDirectory.ModCommand.Sync));
            try {
                return owner.buildPartition(task, partition, buildLogDir, buildLog, trace, progressBar);
            } finally {
                // Only what the build wrote to trace.json gets recorded. If the file is absent, no
                // CSV row or activity log entry is added, and the step's result is unaffected.
                BuildTrace recorded = Files.exists(buildLogDir.resolve("trace.json")) ?
                        CommandTrace.fromJson(buildLogDir.resolve("trace.json"), BuildTrace.class) : null;
                if (recorded != null) {
                    CommandTrace.appendCsv(owner.traceFile, recorded, owner.traceTags.tags);
                    BuildTrace.BuildStage stage = recorded.getBuildStage();
                    RepositoryId id = task.getRepositorySpec().getId();
                    // Any stage outcome other than Succeeded is logged as a failure, and a missing
                    // dependency resolution time or weight is logged as zero. The duration is the
                    // stage's end minus its start: a start at second 100 and an end at second 250
                    // give 150 seconds.
                    new ActivityLog().insert(new ActivityLog.Build(owner.sessionId, null, id.getOrigin(), id.getPath(), id.getBranch(),
                            stage.getOutcome() == Outcome.Succeeded ? ActivityLog.Outcome.Success : ActivityLog.Outcome.Failure,
                            Duration.between(stage.getStartTime(), stage.getEndTime()),
                            Duration.ofMillis(stage.getDependencyResolutionTimeMs() == null ? 0 : stage.getDependencyResolutionTimeMs()),
                            stage.getMavenVersion(), stage.getGradleVersion(), stage.getBazelVersion(), stage.getDotnetVersion(),
                            new BuildOutput(buildLogDir).getSourceFileCount(), stage.getWeight() == null ? 0 : stage.getWeight(),
                            buildLogDir), owner.metrics.meterRegistry());
                }
            }
        });
    }
}
