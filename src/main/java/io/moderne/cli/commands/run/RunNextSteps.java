/*
 * Names the follow-up conditions a run can flag and turns a set of them into suggested commands on
 * a completion builder. render() walks the set in its iteration order, adding timeout, rebuild,
 * update and data table hints per step. If a change or search result was flagged, it then adds git
 * checkout and apply hints (changes only) plus trace and log hints, embedding the path, recipe id
 * and session id.
 */
package io.moderne.cli.commands.run;

import io.moderne.cli.CommandName;
import io.moderne.cli.commands.config.run.Timeout;
import io.moderne.cli.commands.task.MultiTaskCommand;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.fusesource.jansi.Ansi;

enum RunNextSteps {
    TimedOut,
    RepositoryNotUpToDate,
    CliNotUpToDate,
    HasChangeResult,
    HasDataTables,
    HasSearchResult;

    static void render(MultiTaskCommand.Completion.Builder completion,
                       Set<RunNextSteps> nextSteps,
                       Set<String> fullDataTableNames,
                       Path path,
                       String recipe,
                       String commandId) {
        for (RunNextSteps nextStep : nextSteps) {
            // HasChangeResult and HasSearchResult have no case here; they are handled after the
            // loop.
            switch (nextStep) {
                case TimedOut:
                    // Suggests double the configured timeout, capped at the property's maximum: 30
                    // minutes suggests 60 unless the maximum is lower.
                    Duration configuredTimeout = Timeout.timeoutProperty.get();
                    Duration suggestedTimeout = configuredTimeout.multipliedBy(2);
                    Duration maxTimeout = Timeout.timeoutProperty.getMaxValue();
                    if (suggestedTimeout.compareTo(maxTimeout) > 0) {
                        suggestedTimeout = maxTimeout;
                    }
                    completion.addSteps(Ansi.ansi().render("The recipe run was canceled after exceeding the configured timeout of %s. ".formatted(configuredTimeout) +
                                                           "Run @|bold %s config run timeout edit %s|@ to allow more time.".formatted(CommandName.get(), suggestedTimeout)));
                    break;
                case RepositoryNotUpToDate:
                    completion.addSteps(Ansi.ansi().render("A repository's source code doesn't match its LST. Run @|bold " + CommandName.get() + " build|@ to update the LSTs."));
                    break;
                case CliNotUpToDate:
                    completion.addSteps(Ansi.ansi().render("The Moderne CLI is not up to date. Run @|bold " + CommandName.get() + " update|@ to update the CLI and recipes."));
                    break;
                case HasDataTables:
                    if (!fullDataTableNames.isEmpty()) {
                        // Short names are the part after the last dot; {x.Table, y.Other} keeps
                        // two short names, matching the full count, so short names are shown,
                        // while {x.A, y.A} collapses to one, so full names are kept.
                        List<String> uniqueShortNames = fullDataTableNames.stream()
                                .map(name -> name.substring(name.lastIndexOf('.') + 1))
                                .distinct()
                                .toList();
                        /**
                         * Use the short name, if there's no two full data table names with same short name.
                         */
                        List<String> dataTableNamesToUse = uniqueShortNames.size() == fullDataTableNames.size() ? uniqueShortNames : new ArrayList<>(fullDataTableNames);

                        // One table gets a single study command; several get one indented command
                        // line each.
                        if (dataTableNamesToUse.size() == 1) {
                            completion.addSteps(Ansi.ansi().render(("Run @|bold %s study %s --last-recipe-run --data-table %s|@ to examine the data table " +
                                                                      "produced by this recipe.")
                                    .formatted(CommandName.get(), path, dataTableNamesToUse.getFirst())));
                        } else if (dataTableNamesToUse.size() > 1) {
                            completion.addSteps(Ansi.ansi().render(("Run @|bold %s study|@ to examine the following data tables produced by this recipe:\n%s")
                                    .formatted(CommandName.get(),
                                            dataTableNamesToUse.stream()
                                                    .map(dt -> "          > @|bold %s study %s --last-recipe-run --data-table %s|@"
                                                            .formatted(CommandName.get(), path, dt))
                                                    .collect(Collectors.joining("\n")))
                            ));
                        }

                        // Any data table under the io.moderne.devcenter prefix adds a dashboard
                        // hint.
                        if (fullDataTableNames.stream().anyMatch(dt -> dt.startsWith("io.moderne.devcenter"))) {
                            completion.addSteps(Ansi.ansi().render(("Run @|bold %s devcenter %s --last-recipe-run|@ to generate a DevCenter dashboard.").formatted(CommandName.get(), path)));
                        }
                    }
                    break;
            }
        }

        if (nextSteps.contains(RunNextSteps.HasChangeResult) ||
            nextSteps.contains(RunNextSteps.HasSearchResult)) {
            // Branch name from the recipe's last segment: a.b.Foo gives refactor/Foo.
            String commitBranch = "refactor/" + recipe.substring(recipe.lastIndexOf('.') + 1);

            if (nextSteps.contains(RunNextSteps.HasChangeResult)) {
                // %3$s inserts the branch both as the -b argument and in the sentence.
                completion.addSteps(Ansi.ansi().render((
                        "Run @|bold %s git checkout %s -b %3$s --last-recipe-run|@ to prepare a %3$s " +
                        "branch for applying the changes").formatted(CommandName.get(), path, commitBranch)));
                completion.addSteps(Ansi.ansi().render("Run @|bold %s git apply %s --last-recipe-run|@ to apply the changes".formatted(CommandName.get(), path)));
                // Same apply, addressed by this run's session id rather than --last-recipe-run.
                completion.addSteps(Ansi.ansi().render("Run @|bold %s git apply %s --recipe-run %s|@ to apply the changes".formatted(CommandName.get(), path, commandId)));
            }
            completion.addSteps(Ansi.ansi().render("Run @|bold %s trace runs analyze %s --last-run|@ to launch an interactive trace analyzer for this recipe run".formatted(CommandName.get(), path)));
            completion.addSteps(Ansi.ansi().render("Run @|bold %s log runs add %s logs.zip --last-recipe-run|@ to aggregate run logs".formatted(CommandName.get(), path)));
        }
    }
}
