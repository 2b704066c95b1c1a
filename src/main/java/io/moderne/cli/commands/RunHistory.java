/*
 * Builds a history of recipe runs by walking each repository partition, reading every run
 * directory under the Run command's output, and recording the recipe ID, options and data table
 * names from each. All partitions write into the shared recipeRuns map, keyed by run directory
 * name, so the same run seen in several partitions collapses into one entry. After the walk,
 * complete() copies that map and can drop all but the greatest-named run per recipe. It then
 * prints the runs in reverse name order as JSON or as a numbered text report, followed by a count.
 */
package io.moderne.cli.commands;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.trace.RunTrace;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.Value;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "run-history", header = "Get information about the most recent recipe runs. This will be transitioning to @|bold ${ROOT-COMMAND-NAME} audit runs list|@ eventually. A deprecation notice will be added here when we suggest adopting the alternative.", description = "", descriptionHeading = " ")
public class RunHistory extends OrganizationWalkingCommand implements Runnable {
    @CommandLine.Option(names = "--most-recent", description = "Only show the most recent run of each recipe.")
    public boolean mostRecent;

    @SuppressWarnings("CanBeFinal")
    @CommandLine.Option(names = "--json", description = "(INCUBATING) Output the run history in JSON. The format of this JSON is unsettled at this point, and the data structure" +
            "may change.")
    boolean json = false;

    /**
     * A TreeMap keeps run names sorted, so descendingMap() walks from the greatest name down.
     */
    final NavigableMap<String, RecipeRunInputHistory> recipeRuns = new TreeMap<>();

    @Override
    public final boolean shouldPrint() {
        // In JSON mode this returns false, so code that checks shouldPrint, such as the found-run
        // message in RunFilter, prints nothing extra.
        return !json;
    }

    @Override
    protected final void prepare() {
        addWalkingAction(new OrganizationWalkingCommand.OrganizationWalkingAction(this, "Retrieving recipe run history", this::countRepositories) {
            @Override
            public final TaskResult visitPartition(RepositoryPartitionTask repositoryTask) {
                return runStep(repositoryTask, bar -> {
                    RepositoryDirectory.Partition partition = repositoryTask.getRepositorySpec().getMaterialized();
                    Path runBase = partition.commandBaseOutputDir(RepositoryDirectory.ModCommand.Run);
                    if (Files.exists(runBase)) {

                        List<File> runDirs = new ArrayList<>();
                        // listFiles returns null when the path is not a readable directory;
                        // requireNonNull turns that into a NullPointerException instead of a
                        // silent empty list.
                        Collections.addAll(runDirs, Objects.requireNonNull(runBase.toFile().listFiles()));

                        // Visiting from the greatest name down matters on failure: an error ends
                        // this partition's scan, so runs with lower names are then not read.
                        runDirs.sort(Comparator.comparing(File::getName).reversed());

                        for (File runDir : runDirs) {
                            try {
                                RunTrace runTrace = RunTrace.read(repositoryTask.getOrganization().getId(), repositoryTask.getRepositorySpec(), runDir.toPath());
                                RunTrace.RunStage runStage = runTrace.getRunStage();
                                // Compared by identity with the sentinel stage that RunTrace
                                // returns when a trace has no run stage.
                                if (runStage == RunTrace.EMPTY_RUN_STAGE) {
                                    // runs without a run stage are skipped
                                    continue;
                                }

                                Set<String> dataTables = new HashSet<>();
                                Path dataTableDir = runDir.toPath().resolve("datatables");
                                if (Files.exists(dataTableDir) && Files.isDirectory(dataTableDir)) {
                                    for (File dataTable : Objects.requireNonNull(dataTableDir.toFile().listFiles())) {
                                        // Only gzip CSV files count. For example, "changes.csv.gz"
                                        // has 14 characters; removing the last 7 leaves "changes".
                                        if (dataTable.getName().endsWith(".csv.gz")) {
                                            // strip the ".csv.gz" extension
                                            dataTables.add(dataTable.getName().substring(0, dataTable.getName().length() - 7));
                                        }
                                    }
                                }

                                // The first partition to report a run name fixes its recipe ID and
                                // options; later partitions with the same name only add their data
                                // table names to the existing set.
                                recipeRuns.compute(runDir.getName(), (k, v) -> {
                                    if (v == null) {
                                        //noinspection NullableProblems
                                        return new RecipeRunInputHistory(
                                                runStage.getRecipeId(),
                                                runStage.getRecipeOptions(),
                                                dataTables
                                        );
                                    } else {
                                        v.dataTablesProduced.addAll(dataTables);
                                        return v;
                                    }
                                });
                            } catch (Exception e) {
                                // Returning here stops the loop over the remaining run
                                // directories; entries already merged into recipeRuns are kept.
                                return bar.recordFailed(e);
                            }
                        }
                    }

                    return bar.recordSuccess("Recipe runs processed.");
                });
            }
        });
    }

    @Override
    public final MultiTaskCommand.Completion complete() {
        List<String> listOfTips = new ArrayList<>();
        Set<String> omittedRuns = new HashSet<>();
        // A copy, so the --most-recent filtering below leaves the field intact; the final count
        // reads the field and so still includes omitted runs.
        NavigableMap<String, RecipeRunInputHistory> recipeRuns = new TreeMap<>(this.recipeRuns);
        StringBuilder reportBuilder = new StringBuilder();

        if (mostRecent) {
            // keep only the newest run of each recipe
            Set<String> recipeNames = new HashSet<>();
            // Walking from the greatest name down keeps the first run seen for each recipe ID and
            // marks the rest. For example, runs b (recipe X), a (recipe Y) and c (recipe X) are
            // visited as c, b, a, and b is omitted. Only the recipe ID is compared; options are
            // not.
            for (Map.Entry<String, RecipeRunInputHistory> entry : recipeRuns.descendingMap().entrySet()) {
                if (!recipeNames.add(entry.getValue().getRecipeId())) {
                    omittedRuns.add(entry.getKey());
                }
            }

            recipeRuns.keySet().removeAll(omittedRuns);
        }


        if (json) {
            try {
                // Writes the map in reverse name order. Neither the omitted-run note nor the tips
                // are added in this branch, so the final message holds only the count line.
                new ObjectMapper()
                        .registerModule(new JavaTimeModule())
                        .writerWithDefaultPrettyPrinter().writeValues(spec.commandLine().getOut()).write(recipeRuns.descendingMap());
            } catch (IOException e) {
                throw new CommandException("Unable to create JSON output of run history", e);
            }
        } else {
            int i = 1;
            for (Map.Entry<String, RecipeRunInputHistory> timeAndRun : recipeRuns.descendingMap().entrySet()) {
                RecipeRunInputHistory runInputs = timeAndRun.getValue();
                // Produces lines such as "[1] <run name> <recipe id> -Pa=1 -Pb=2". The separating
                // space is added only when there are options, so a run without options has no
                // trailing space.
                reportBuilder.append(Ansi.ansi().render("@|bold [%d] %s|@ %s%s%s".formatted(i++, timeAndRun.getKey(),
                                runInputs.getRecipeId(), runInputs.getRecipeOptions().isEmpty() ? "" : " ", runInputs.getRecipeOptions()
                                        .entrySet().stream()
                                        .map(it -> "-P%s=%s".formatted(it.getKey(), it.getValue()))
                                        .collect(Collectors.joining(" "))
                        )
                )).append('\n');

                if (runInputs.getDataTablesProduced().isEmpty()) {
                    reportBuilder.append("      No data tables produced\n");
                } else {
                    reportBuilder.append("      Data tables produced:\n");
                    reportBuilder.append(timeAndRun.getValue().dataTablesProduced.stream().distinct()
                            .map(it -> "          " + it).collect(Collectors.joining("\n"))
                    ).append('\n');
                }
            }

            if (!recipeRuns.isEmpty()) {
                // The tip is offered only when at least one run is listed.
                listOfTips.add(Ansi.ansi().render("Run @|bold %s study %s --recipe-run <RUN-ID> --data-table <DATA-TABLE>|@ to examine the data tables produced by the recipe run.".formatted(CommandName.get(), path)).toString());
            }

            if (!omittedRuns.isEmpty()) {
                reportBuilder.append("\n%d run%s were omitted because there are more recent runs for the same inputs\n".formatted(omittedRuns.size(),
                        omittedRuns.size() == 1 ? "" : "s"));
            }
        }

        // Adds a blank line between the report and the summary; it is skipped when the report is
        // empty, as in JSON mode.
        if (!reportBuilder.isEmpty()) {
            reportBuilder.append('\n');
        }

        // The choice pattern picks "0 recipe runs", "1 recipe run" or "{n} recipe runs". The
        // report is passed as an argument, not as part of the pattern, so its text is inserted as
        // is.
        return MultiTaskCommand.Completion.builder()
                .message(MessageFormat.format("{0}Found results for {1,choice,0#0 recipe runs|1#1 recipe run|1<{1} recipe runs}.",
                        reportBuilder,
                        this.recipeRuns.size()))
                .tips(listOfTips)
                .build();
    }

    /**
     * Lombok makes the fields private and final and adds getters, but the data table set stays
     * mutable; the walk adds names to it directly.
     */
    @Value
    static class RecipeRunInputHistory {
        String recipeId;
        Map<String, Object> recipeOptions;
        Set<String> dataTablesProduced;
    }
}
