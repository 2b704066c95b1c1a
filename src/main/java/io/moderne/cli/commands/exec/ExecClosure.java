/*
 * Runs the user's exec command for one repository partition as a step of an organization walk.
 * Each step checks the optional run filter, then makes a per-session output directory at
 * exec/<sessionId> under the partition's dotModerne directory. It builds ExecVariables from the
 * task and picks a working directory. It substitutes the variables into the executable and
 * arguments, exports every variable to the environment, and runs the command through ExecShell.
 * The owning Exec supplies the command, extra args, output options and session id, and its
 * executedCount is incremented only on success.
 */
package io.moderne.cli.commands.exec;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Supplier;

/**
 * The walking action of {@code mod exec}: runs the command once per selected partition, from the
 * partition's build tool directory (or the repository root when the repository is not partitioned),
 * with the exec variables substituted into the command and exported to its environment.
 */
class ExecClosure extends OrganizationWalkingCommand.OrganizationWalkingAction {
    /**
     * Source of the command settings and of the executedCount updated by each partition step.
     */
    private final Exec owner;

    ExecClosure(OrganizationWalkingCommand command, Exec owner, String label, Supplier<Integer> steps) {
        super(command, label, steps);
        this.owner = owner;
    }

    @Override
    public TaskResult visitPartition(RepositoryPartitionTask task) {
        // runStep wraps execute with this partition's progress bar.
        return runStep(task, bar -> execute(task, bar));
    }

    private TaskResult execute(RepositoryPartitionTask task, TaskProgressBar bar) {
        RepositoryDirectory.Partition partition = task.getRepositorySpec().getMaterialized();
        RepositoryDirectory directory = partition.getDirectory();
        // With a run filter, a partition whose selected run produced no output is skipped before
        // any directory is created.
        if (owner.runFilter != null && !owner.runFilter.getSelected().hasOutput(partition)) {
            return bar.recordSkipped("Skipped because there are no results for the selected run");
        }

        // The session id keeps each exec invocation's output in its own directory.
        Path execOutputDir = partition.dotModerne().resolve("exec").resolve(owner.sessionId);
        FileUtils.createDirectoriesIfNotExists(execOutputDir);
        // With File output, Exec.createExecLog picks the log; otherwise exec.log in the session
        // directory is used.
        Path execLog = owner.output.contains(Exec.OutputOptions.File) ?
                Exec.createExecLog(task, bar, execOutputDir) :
                execOutputDir.resolve("exec.log");

        try {
            ExecVariables variables = new ExecVariables(task, execOutputDir, execLog);

            Path workingDirectory = variables.findVariable(ExecVariables.Variable.MODERNE_BUILD_TOOL_DIR)
                    .map(Paths::get)
                    .orElse(null);
            // For example, a repository with two partitions is skipped for this partition, while a
            // single-partition repository runs from its root.
            if (workingDirectory == null) {
                // Without a build tool a partition has no directory of its own to run from.
                if (Exec.partitionCount(directory) > 1) {
                    return bar.recordSkipped("Skipped because no build tool was detected for this partition");
                }
                workingDirectory = directory.getRootDir();
            }

            ExecVariables.Expansion expansion = variables.expand(owner.cmd);
            // A working directory set by the expansion wins over the build tool or root directory
            // chosen above.
            if (expansion.workingDirectory != null) {
                workingDirectory = expansion.workingDirectory;
            }
            // Rebuilds the command as it will run, only for display and for comparing with the
            // command as typed.
            StringJoiner substituted = new StringJoiner(" ");
            String executable = variables.substitute(expansion.executable);
            substituted.add(executable);
            ExecShell shell = new ExecShell(executable, workingDirectory);
            for (String argument : expansion.arguments) {
                String value = variables.substitute(argument);
                substituted.add(value);
                shell.param(value);
            }
            // Extra args are appended after the command's own arguments and get the same
            // substitution.
            if (owner.args != null) {
                for (String argument : owner.args) {
                    String value = variables.substitute(argument);
                    substituted.add(value);
                    shell.param(value);
                }
            }
            // Each variable is exported under its enum name, e.g. MODERNE_BUILD_TOOL_DIR.
            for (Map.Entry<ExecVariables.Variable, String> variable : variables.getVariables().entrySet()) {
                shell.env(variable.getKey().name(), variable.getValue());
            }
            // The substituted command is shown only when substitution changed something.
            if (!substituted.toString().equals(owner.fullCommand)) {
                bar.intermediateResult("After substitution, the command is: " + ModerneColors.Blue.highlight(substituted.toString()));
            }

            if (owner.output.contains(Exec.OutputOptions.Console)) {
                // The output is shown as it is; a non-zero exit fails with the output as message.
                String output = shell.log(execLog).readString(java.time.Duration.ofHours(1));
                bar.intermediateResult(output.stripTrailing());
                owner.executedCount.incrementAndGet();
                return bar.recordSuccess("Execution succeeded");
            }
            // In this mode the output goes only to execLog, and only the exit code is checked
            // here.
            int exitCode = shell.log(execLog).run();
            if (exitCode != 0) {
                // The failure points at execLog so the command's output can be read there.
                return bar.recordFailed(CommandException.builder("Command exited with code " + exitCode), () -> {
                }, execLog);
            }
            owner.executedCount.incrementAndGet();
            return bar.recordSuccess("Execution succeeded");
        } catch (Throwable t) {
            // Any Throwable, including failure to start the command, is logged into execLog and
            // recorded as this partition's failure.
            LogUtils.logStackTrace(execLog, "Execution failed with an exception", t);
            return bar.recordFailed(t, () -> {
            }, execLog);
        }
    }
}
