/*
 * Lists, for each build output name found under repository partitions, which repositories produced
 * a jar, and it runs only in streaming mode. prepare registers a walking action whose visit to
 * each partition scans that partition's build output directory. It records every subdirectory name
 * against the visiting task in the shared, reverse-sorted tasksByBuild map. complete then walks
 * that map, printing a numbered header for each build name and a "+" or "!" line for each task,
 * depending on whether that build's output directory holds a jar file.
 */
package io.moderne.cli.commands.audit;

import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.TaskResult;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "builds", header = "(INCUBATING) Perform an audit of recent build activity.",
        description = "Sources information from the activity log kept locally to provide reports on LST building activity.",
        subcommands = {
                Builds.ListBuilds.class
        })
public class Builds extends StandardCommand {

    @CommandLine.Command(
            name = "list", header = "(INCUBATING) Prints build activity to standard output.",
            description = "Provides a form of build activity that can be directly consumed by reading standard output."
    )
    public static class ListBuilds extends OrganizationWalkingCommand {

        @CommandLine.Option(names = {"--streaming"}, description = "(INCUBATING) Stream results from the audit to the console as they are produced. This is intended to be machine readable for the creation of incremental experiences like usage search in the IDE."
        )
        @Nullable
        Boolean streaming;

        /**
         * Maps build output names to the tasks whose partitions contain them, in descending string
         * order; keys "2" and "10" list "2" first because strings compare character by character.
         */
        final Map<String, List<RepositoryPartitionTask>> tasksByBuild = new TreeMap<>(Comparator.<String>naturalOrder().reversed());

        /**
         * Returns false only when --streaming is explicitly true; a null or false option means
         * normal printing, which this command rejects.
         */
        @Override
        public final boolean shouldPrint() {
            if (streaming != null && streaming) {
                return false;
            }
            return true;
        }

        @Override
        public final void prepare() {
            if (shouldPrint()) {
                // Fails before any partition is visited, showing only the message, with no cause
                // or stack.
                throw CommandException.builder("This command is only supported in --streaming mode currently.")
                        .showCause(false).showStack(false).build();
            }
            addWalkingAction(new OrganizationWalkingAction(this, "Performing audit of recent builds", this::countRepositories) {
                @Override
                public final TaskResult visitPartition(RepositoryPartitionTask task) {
                    return runStep(task, (activity) -> {

                        // The cast expects every materialized spec here to be a partition; any
                        // other type ends this step with a ClassCastException.
                        RepositoryDirectory.Partition partition = (RepositoryDirectory.Partition) task.getRepositorySpec().getMaterialized();
                        Path outputDir;

                        // Record each build output directory against the task that produced it
                        if (Files.exists(outputDir = partition.commandBaseOutputDir(RepositoryDirectory.ModCommand.Build))) {
                            // listFiles returns null when the directory cannot be read, and
                            // requireNonNull turns that into a NullPointerException instead of
                            // silently skipping it.
                            for (final File dir : Objects.requireNonNull(outputDir.toFile().listFiles())) {
                                if (dir.isDirectory()) {
                                    final String key = dir.getName();
                                    // TreeMap is not thread-safe, so each write is made under the
                                    // map's lock in case partitions are visited at the same time.
                                    synchronized (tasksByBuild) {
                                        tasksByBuild.computeIfAbsent(key, s -> new ArrayList<>()).add(task);
                                    }
                                }
                            }
                        }

                        return TaskResult.CONTINUE;
                    });
                }
            });
        }

        @Override
        public final MultiTaskCommand.Completion complete() {
            CommandException.Builder builder = null;
            try {
                PrintWriter out = spec.commandLine().getOut();
                int i = 0;
                for (Map.Entry<String, List<RepositoryPartitionTask>> entry : tasksByBuild.entrySet()) {
                    // Prints the entry's own string form, key=[tasks]; with three build names, the
                    // first header reads "[1 of 3] name=[...]".
                    out.println("[" + (i + 1) + " of " + tasksByBuild.size() + "] " + entry);
                    tasks:
                    for (RepositoryPartitionTask task : entry.getValue()) {
                        String label = task.formatLabel(true);
                        Path path;
                        // Re-resolves this task's output directory for the current build; the
                        // first regular file ending in .jar prints "+" and jumps to the next task
                        // through the tasks label.
                        for (final File repoDir : Objects.requireNonNull((path = ((RepositoryDirectory.Partition) task.getRepositorySpec().getMaterialized())
                                .commandOutputDir(RepositoryDirectory.ModCommand.Build, entry.getKey())).toFile().listFiles())) {
                            if (!repoDir.isDirectory() && repoDir.getName().endsWith(".jar")) {
                                out.println("+ " + label);
                                continue tasks;
                            }
                        }
                        // Reached only when no jar was found, including when the directory is
                        // empty.
                        out.println("! " + label);
                    }
                    i++;
                }
            } catch (Exception e) {
                // Failures go to the completion rather than being thrown, so lines already printed
                // stay on the output; on success builder stays null.
                builder = CommandException.builder("Failed to stream build information").cause(e);
            }
            return MultiTaskCommand.Completion.builder()
                    .exception(builder)
                    .build();
        }
    }

}
