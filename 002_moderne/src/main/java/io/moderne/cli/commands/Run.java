/*
 * Runs one OpenRewrite recipe against the newest LST of each selected repository and reports what
 * it found. The recipe id comes either from the IDE's saved active recipe or from a marketplace
 * lookup, where several matches lead to a numbered prompt. Each repository then passes a license
 * check and an LST check, and the recipe runs in a separate process through CliRunner, which
 * reports progress back over a local port. Patch reports and data table names are gathered per
 * repository, while errors are recorded and the loop moves on. After the loop come next-step
 * hints, and the first recorded error is raised. Streaming mode swaps the progress bar for plain
 * console output and skips reports and the summary.
 */
package io.moderne.cli.commands;

import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;
import io.moderne.cli.BuildArtifact;
import io.moderne.cli.CliRunner;
import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.ui.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.license.LicenseGate;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.metrics.recorder.MetricsRecorder;
import io.moderne.cli.recipe.ActiveRecipe;
import io.moderne.commons.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.DurationUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.fusesource.jansi.Ansi;
import org.openrewrite.Validated;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.internal.MetricsHelper;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.polyglot.NoopProgressBar;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

@CommandLine.Command(name = "run", header = "Runs an OpenRewrite recipe locally on pre-built LSTS.", description = "You must run the @|bold mod build|@ command before this command will work. You also must set up a connection to moderne (@|bold mod config moderne|@) and install recipes (@|bold mod config recipes|@) for this command to work.")
public class Run extends MultiRepositoryCommand {
    /**
     * Data table names left out of the data table list shown to the user at the end of a run; they
     * are still collected and still count toward whether that message appears.
     */
    private static final Set<String> hiddenDataTables = Collections.singleton("io.moderne.cli.datatables.RepositoryResults");

    /**
     * Multiplicity "1" makes picocli require this group once, and because picocli groups are
     * exclusive by default, exactly one of --recipe or --active-recipe must be given.
     */
    @CommandLine.ArgGroup(multiplicity = "1")
    @SuppressWarnings("unused")
    public RecipeRunInput recipeRunInput;

    /**
     * Holds the two mutually exclusive ways of choosing the recipe; run() reads activeRecipe first
     * and only falls back to recipe when it is false.
     */
    public static class RecipeRunInput {
        @CommandLine.Option(names = "--recipe", description = "The recipe ID of the recipe that should be run.")
        @SuppressWarnings("unused")
        public String recipe;

        @CommandLine.Option(names = "--active-recipe", description = "If this flag is included, the recipe specified as the active recipe in your IDE will be run (assuming you have the Moderne plugin installed and configured).")
        @SuppressWarnings("unused")
        public boolean activeRecipe;

        public RecipeRunInput(String recipe) {
            this(recipe, false);
        }

        public RecipeRunInput(String recipe, boolean activeRecipe) {
            this.recipe = recipe;
            this.activeRecipe = activeRecipe;
        }

        /**
         * No-argument constructor so picocli can build the group reflectively before filling in
         * the options.
         */
        public RecipeRunInput() {
            // Default constructor
        }
    }

    /**
     * Picocli parses each -P key=value into this map; it stays null when no -P is given, and run()
     * replaces it with an empty map only for active-recipe runs.
     */
    @CommandLine.Option(names = {"-P", "--recipe-option"}, description = "Recipe options, if any. If a recipe accepts more than one option, you can include this argument multiple times.")
    @SuppressWarnings({"unused", "NotNullFieldNotInitialized", "NullAway.Init"})
    public Map<String, Object> recipeOptions;

    /**
     * A bare --jvm-debug takes the fallback port 5005; the value goes into the child JVM options
     * and also triggers the waiting-for-debugger notice.
     */
    @CommandLine.Option(names = "--jvm-debug", arity = "0..1", fallbackValue = "5005", description = "Start a JDWP server on this port and pause for a remote debug connection.")
    @Nullable
    private Integer jvmDebug;

    @CommandLine.Option(names = "--streaming", description = "(INCUBATING) Stream results from the recipe run to the console as they are produced. This is intended to be machine readable for the creation of incremental experiences like usage search in the IDE.")
    @Nullable
    private boolean streaming;

    /**
     * Returns false in streaming mode, which turns off the time-savings summary and the final
     * exception for failed repositories, keeping the stream free of summary text.
     */
    @Override
    @SuppressWarnings({"NullAway", "NullableReturnStatement"})
    public final boolean shouldPrintSummary() {
        return !streaming;
    }

    /**
     * Static, so once a diff2html call fails, every later patch report in the same JVM links the
     * raw patch instead of trying HTML again; it also decides whether the npm install hint is
     * shown.
     */
    private static boolean diff2htmlMissing = false;

    @SuppressWarnings("unchecked")
    @Override
    @SneakyThrows
    public void run() {
        // Sum of the time-savings figure reported by every LST reached in the loop, printed once
        // at the end as the summary.
        Duration totalDuration = Duration.ZERO;
        List<Repository> repositories = listRepositories();

        LicenseGate licenseGate = new LicenseGate();

        String recipeId;
        // For an active recipe with no -P options, a fresh map is created and also stored in the
        // field, because prompted options are put here and the field is what runSavedRecipes later
        // receives.
        Map<String, Object> options = this.recipeOptions == null && recipeRunInput.activeRecipe ?
                (this.recipeOptions = new LinkedHashMap<>()) : this.recipeOptions;
        if (recipeRunInput.activeRecipe) {
            ActiveRecipe activeRecipe = ActiveRecipe.load();
            recipeId = activeRecipe.getRecipeId();

            // Required options not given with -P are asked for and added to the options map.
            if (activeRecipe.getRequiredOptions() != null) {
                // Copies the required names and subtracts those already given with -P; with
                // required [a, b] and -P a=1, only b is prompted for.
                List<String> missingOptions = new ArrayList<>(activeRecipe.getRequiredOptions());
                missingOptions.removeAll(options.keySet());

                if (!missingOptions.isEmpty()) {
                    for (String optionName : missingOptions) {
                        // An empty prompt result leaves the option out of the map instead of
                        // storing a blank value.
                        prompt("Enter value for " + optionName + ":").ifPresent(
                                opt -> options.put(optionName, opt)
                        );
                    }
                }
            }

        } else {
            String recipe = this.recipeRunInput.recipe;
            RecipeMarketplace marketplace = new RecipeMarketplace();

            marketplace.assertInstalled();

            // The lookup may return several descriptors: none ends the command, one is used
            // directly, and more than one is listed as a numbered menu.
            List<RecipeDescriptor> matches = marketplace.qualifyRecipeId(recipe);

            String _recipeId;
            if (matches.isEmpty()) {
                throw new CommandException("Unable to find recipe " + recipe);
            } else if (matches.size() == 1) {
                _recipeId = matches.get(0).getName();
            } else {
                PrintWriter writer = spec.commandLine().getOut();
                writer.println();

                for (int i = 0; i < matches.size(); i++) {
                    RecipeDescriptor desc = matches.get(i);
                    writer.println(Ansi.ansi().render(String.format("@|bold [%d]|@ %s (%s)", i + 1,
                            desc.getDisplayName(), desc.getName())));
                }

                _recipeId = prompt("Select a recipe [1-" + matches.size() + "]:")
                        .map(selection -> {
                            // The menu is 1-based, so an answer of "2" selects index 1; anything
                            // outside 1 to size throws with the valid range.
                            int i = Integer.parseInt(selection) - 1;
                            if(matches.size() > i && i >= 0) {
                                return matches.get(i).getName();
                            } else {
                                throw new CommandException("Select a recipe in the range [1-" + matches.size() + "]");
                            }
                        }).orElseThrow(() -> new CommandException("No recipe selected"));
            }
            recipeId = _recipeId;
        }

        printHeader("Running recipe " + recipeId);
        // One id shared by every repository in this run; it names each repository's run directory
        // and appears in the mod git apply --recipe-run hint.
        String runId = IdGenerator.randomId();

        int patchesFound = 0;
        boolean partialSuccess = false;
        boolean requiresRebuild = false;
        boolean cliOutdated = false;
        // TreeSet removes data table names repeated across repositories and keeps the final
        // listing sorted.
        Set<String> datatables = new TreeSet<>();
        // Insertion order is kept so the first failing repository is the one whose exception is
        // raised after the loop.
        Map<Repository, Throwable> errors = new LinkedHashMap<>();

        // Metrics are recorded under the .moderne configuration directory, and the recorder is
        // closed only after every repository is processed.
        try (MetricsRecorder metricsRecorder = new MetricsRecorder(ConfigurationDirectory.dotModerne(), Tags.of("command", "run")).start()) {
            try (IndentProgressBar pb = newProgressBar().setMax(repositories.size())) {
                for (int i = 0; i < repositories.size(); i++) {
                    Repository repository = repositories.get(i);
                    startRepository(pb, repository);
                    if(streaming) {
                        // Writes a header such as "[2 of 5] path@main", or "@detached" when the
                        // provenance has no branch, so stream readers can tell where each
                        // repository's results start.
                        spec.commandLine().getOut().println("[" + (i + 1) + " of " + repositories.size() + "] " + repository.getRepositoryPath() + "@" + (repository.getGitProvenance().getBranch() == null ? "detached" : repository.getGitProvenance().getBranch()));
                    }

                    pb.indent();
                    // When the license check fails, a reachable GitHub means only this repository
                    // is skipped; if GitHub is unreachable, the loop stops and no further
                    // repositories are tried.
                    Validated<?> licenseStatus = licenseGate.checkOpenSource(repository);
                    if(licenseStatus.isInvalid()) {
                        pb.intermediateResult(Icons.WARNING + " A valid license is required. " +
                                              licenseStatus.failures().get(0).getMessage());
                        if(LicenseGate.isGitHubReachable()) {
                            // Skip this repository and go on with the next one
                            pb.unindent();
                            continue;
                        } else {
                            pb.intermediateResult(Icons.WARNING + " Since this CLI is not commercially licensed and GitHub is unreachable, attempts on other repositories will be skipped.");
                            pb.unindent();
                            break;
                        }
                    }
                    // The SLA values set the histogram boundaries, from 5 seconds to 5 minutes,
                    // used to bucket per-repository run times.
                    final Timer.Builder timer = Timer.builder("moderne.cli.run")
                            .sla(
                                    Duration.ofSeconds(5),
                                    Duration.ofSeconds(8),
                                    Duration.ofSeconds(10),
                                    Duration.ofSeconds(15),
                                    Duration.ofSeconds(30),
                                    Duration.ofMinutes(1),
                                    Duration.ofMinutes(2),
                                    Duration.ofMinutes(5)
                            )
                            .description("The time it takes to run recipes");
                    // Timing starts before the LST lookup, so the recorded duration covers
                    // loading, the child run and the report writing.
                    Timer.Sample sample = Timer.start();
                    try {
                        BuildArtifact lst = repository.latestBuild();

                        // A repository with no LST at all is skipped and flagged so the final
                        // hints suggest mod build.
                        if (lst == null) {
                            pb.intermediateResult(Icons.WARNING + " Skipping recipe run because no LST was found");
                            requiresRebuild = true;
                            pb.unindent().step();
                            continue;
                        }

                        // Time savings are added before the run starts, so a repository whose
                        // recipe later fails still counts toward the total.
                        totalDuration = totalDuration.plus(lst.getTimeSavingsMillis(), ChronoUnit.MILLIS);
                        pb.setExtraMessage("Checking if LST is up to date");
                        // Metadata-only repositories are not checked for staleness; a stale LST
                        // only adds a warning and the recipe still runs on it.
                        if (!repository.isMetadataOnly() && !lst.isUpToDate()) {
                            pb.intermediateResult(Icons.WARNING +
                                    " The latest LST is not up to date");
                            requiresRebuild = true;
                        }

                        pb.setExtraMessage("Loading recipe");
                        // Per-repository folder for this run, holding run.log, metrics.txt, the
                        // patches and the datatables folder read below.
                        Path recipeRunDir = repository.mkdir(repository.runDir().resolve(runId));

                        Path log = ConfigKeys.runLog().get(repository);

                        // Send the log output to the console rather than the progress bar if we are using streaming mode
                        ProgressBar progressBar = streaming ? new ProgressBar() {
                            @Override
                            public void step() {
                            }

                            @Override
                            public void intermediateResult(@Nullable String str) {
                                if (str != null && !str.startsWith(Icons.WARNING)) {
                                    PrintWriter writer = spec.commandLine().getOut();
                                    writer.println(str);
                                    writer.flush();
                                }
                            }

                            @Override
                            public ProgressBar setExtraMessage(String message) {
                                return this;
                            }

                            @Override
                            public ProgressBar setMax(int max) {
                                return this;
                            }

                            @Override
                            public void finish(String message) {
                            }

                            @Override
                            public void close() {
                            }
                        } : pb;

                        // Both resources close before the success timer is stopped: the session
                        // writes this repository's metrics to metrics.txt, and the receiver takes
                        // progress from the child process on the port given to CliRunner.
                        try (MetricsRecorder.Session session = metricsRecorder.openSession(recipeRunDir.resolve("metrics.txt"));
                             RemoteProgressBarReceiver pbServer = new RemoteProgressBarReceiver(progressBar)) {

                            ActiveRecipe activeRecipe;
                            CliRunner cliRunner = CliRunner.builder(recipeRunDir, recipeRunDir.resolve("run.log"), pbServer.getPort())
                                    .withJvmOpts(ConfigKeys.jvmOptions(null, repository, jvmDebug))
                                    .withMetrics(session.getMetricsConfig())
                                    .withJavaHome(this.recipeRunInput.activeRecipe && (activeRecipe = ActiveRecipe.load()).getJavaHome() != null ?
                                            activeRecipe.getJavaHome() : JavaRuntime.selectRuntime(new NoopProgressBar(), null).getJavaHome())
                                    .build();
                            if(jvmDebug != null) {
                                pb.intermediateResult(Icons.INFO + " Waiting for remote debugger to attach to port " + jvmDebug);
                            }
                            // Saved recipes carry their own id, so only the options map is passed;
                            // the other branch passes the resolved recipeId along with the same
                            // map.
                            if (this.recipeRunInput.activeRecipe) {
                                cliRunner.runSavedRecipes(lst.getLst(), this.recipeOptions, log, streaming);
                            } else {
                                cliRunner.runRecipe(lst.getLst(), recipeId, this.recipeOptions, log, streaming);
                            }
                        }
                        // Reached only when the child run returns normally; a thrown failure is
                        // timed with error tags in the catch block.
                        sample.stop(MetricsHelper.successTags(timer).register(metricsRecorder.getRegistry()));

                        // Streaming output already carries the results, so patch reports, the
                        // patch count and data table collection happen only in normal mode.
                        if (!streaming) {
                            // The returned path is the fix.patch location whether or not the file
                            // exists, so the size comparison and the existence checks below can
                            // use it either way.
                            Path fixPatch = writePatchReport(pb, "Fix", repository, recipeRunDir.resolve("fix.patch"));

                            Path searchPatch = recipeRunDir.resolve("search.patch");
                            if (Files.exists(searchPatch)) {
                                // Equal byte lengths are taken to mean the search patch repeats
                                // the fix patch, so only one report is written.
                                if (fixPatch.toFile().length() != searchPatch.toFile().length()) {
                                    writePatchReport(pb, "Search", repository, searchPatch);
                                }
                            }
                            if (!Files.exists(fixPatch) && !Files.exists(searchPatch)) {
                                pb.intermediateResult("No changes");
                            } else {
                                patchesFound += 1;
                            }

                            if (Files.exists(recipeRunDir.resolve("datatables"))) {
                                // File.list returns null when the folder cannot be listed, which
                                // requireNonNull turns into an exception caught below as a run
                                // error.
                                for (String dt : Objects.requireNonNull(recipeRunDir.resolve("datatables").toFile().list((dir, name) -> name.endsWith(".dt")))) {
                                    // Strips the suffix as a regex, so "Results.dt" is recorded as
                                    // "Results".
                                    datatables.add(dt.replaceAll(".dt$", ""));
                                }
                            }
                        }
                        // Set once any repository gets this far, so the final exception can say
                        // some repositories succeeded.
                        partialSuccess = true;
                    } catch (Throwable t) {
                        sample.stop(MetricsHelper.errorTags(timer, t).register(metricsRecorder.getRegistry()));

                        // The trace itself goes to the error log; only for the first error does
                        // the message promise to show it at the end, since only that one is
                        // raised.
                        pb.intermediateResult(Icons.WARNING + " Recipe run produced an error. " +
                                (errors.isEmpty() ? "Since this is the first error, its stack trace will be shown at the completion of the run." : "") +
                                " An error log was created at " + Links.link(writeErrorLog(repository, t, runId), repository.getRootDir()));
                        errors.put(repository, t);

                        // Consider this a new version bug if we get errors indicative of missing classes/methods
                        if (t instanceof NoSuchMethodException ||
                            t instanceof NoSuchMethodError ||
                                t instanceof ClassNotFoundException) {
                            cliOutdated = true;
                        }
                    } finally {
                        // Runs on success, on failure and on the continue for a missing LST, so
                        // the indent is undone and the bar advances before the next repository.
                        pb.unindent().step();
                    }
                }

                // patchesFound counts repositories with a fix.patch or a search.patch.
                if (patchesFound == 0) {
                    pb.finish("No results found");
                } else {
                    pb.finish("Found results on " + patchesFound + " repositories");
                }
                // Summary printing depends on shouldPrintSummary, which is false while streaming.
                if (shouldPrintSummary()) {
                    DurationUtils.printTimeSavings(spec.commandLine().getOut(), totalDuration);
                }
            }
        }

        // Next-step hints collected in display order and printed together once the run and the
        // metrics recorder are closed.
        List<Ansi> messages = new ArrayList<>();
        if (requiresRebuild) {
            messages.add(Ansi.ansi().render(Icons.WARNING + String.format(" Update out of date LSTs with @|bold mod build %s|@", path)));
        }
        if (cliOutdated) {
            messages.add(Ansi.ansi().render(Icons.WARNING + " Update to a current version of the Moderne CLI"));
            messages.add(Ansi.ansi().render(Icons.WARNING + " Update to current versions of recipes"));
        }
        if (patchesFound > 0) {
            messages.add(Ansi.ansi().render("Click on one of the patch links above to view the changes on a particular repository"));
        }

        // Lists the produced data tables, leaving out those in hiddenDataTables.
        if (!datatables.isEmpty()) {
            messages.add(Ansi.ansi().render(String.format("Run @|bold mod study %s --last-recipe-run --data-table <DATA-TABLE>|@ to examine the following data tables produced by this recipe:\n%s",
                    path,
                    datatables.stream()
                            .filter(dt -> !hiddenDataTables.contains(dt))
                            .map(dt -> "          " + dt)
                            .collect(Collectors.joining("\n")))));
        }

        if (patchesFound > 0) {
            if (diff2htmlMissing) {
                messages.add(Ansi.ansi().render("Run @|bold npm install -g diff2html-cli|@ to produce patch files on subsequent runs that are easier to view"));
            }

            messages.add(Ansi.ansi().render(String.format("Run @|bold mod git checkout %s -b hotfix --last-recipe-run|@ to prepare a hotfix branch for applying the changes", path)));
            messages.add(Ansi.ansi().render(String.format("Run @|bold mod git apply %s --last-recipe-run|@ to apply the changes", path)));
            messages.add(Ansi.ansi().render(String.format("Run @|bold mod git apply %s --recipe-run %s|@ to apply the changes", path, runId)));
        }

        printNextSteps(messages);

        // Raising is skipped in streaming mode; otherwise the first error in insertion order
        // becomes the cause and the message gives the failure count.
        if(shouldPrintSummary() && !errors.isEmpty()) {
            Map.Entry<Repository, Throwable> failure = errors.entrySet().iterator().next();
            throw CommandException.builder((errors.size() == 1 ? "A repository" : errors.size() + " repositories") +
                    " failed to run. The exception for the failure on " + failure.getKey().toAnsi() + " is shown above.")
                    .cause(failure.getValue())
                    .partialSuccess(partialSuccess)
                    .build();
        }
        // Reached only when no exception was raised above, so license enforcement follows the full
        // run and its output.
        licenseGate.enforce();
    }

    /**
     * Appends the error to run-error.log in this run's folder for the repository and returns that
     * path for the link in the warning.
     */
    @SneakyThrows
    private static Path writeErrorLog(Repository repository, Throwable t, String runId) {
        Path runErrorLog = repository.mkdir(repository.runDir().resolve(runId)).resolve("run-error.log");
        // The writer opens in append mode, so a repeated write for the same repository and run id
        // adds to the log rather than replacing it.
        try (PrintWriter writer = new PrintWriter(new FileWriter(runErrorLog.toFile(), true))) {
            // Remote failures from the child process are written with their sanitized trace; local
            // failures are written with the standard stack trace.
            if(t instanceof RemoteException) {
                writer.write(((RemoteException) t).getSanitizedStackTrace());
            } else {
                t.printStackTrace(writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return runErrorLog;
    }

    /**
     * Links the patch as an HTML report when diff2html works, or links the raw patch otherwise,
     * and always returns the patch path it was given.
     */
    @SneakyThrows
    private static Path writePatchReport(IndentProgressBar progressBar, String name, Repository repository, Path patch) {
        // A missing patch produces no output at all, which the caller reads as no changes of that
        // kind.
        if (Files.exists(patch)) {
            if (!diff2htmlMissing) {
                // For fix.patch these become fix.html.tmp and fix.html in the same folder;
                // diff2html writes the temporary file, which is then rewritten into the final
                // report.
                Path tmpHtmlReport = patch.resolveSibling(patch.getFileName().toString().replace(".patch", ".html.tmp"));
                Path htmlReport = patch.resolveSibling(patch.getFileName().toString().replace(".patch", ".html"));
                try {
                    new ExecShell("diff2html", patch.getParent())
                            .arg("-F", tmpHtmlReport)
                            .arg("-i", "file")
                            .param("--")
                            .param(patch.toAbsolutePath())
                            .run();
                    try (BufferedReader tmpReader = Files.newBufferedReader(tmpHtmlReport);
                         BufferedWriter patchWriter = Files.newBufferedWriter(htmlReport)) {
                        String line;
                        while ((line = tmpReader.readLine()) != null) {
                            // Lines holding an h1 heading are dropped and title lines are replaced
                            // by a title naming the repository, while every other line is copied
                            // unchanged.
                            if (line.contains("<h1>")) {
                                continue;
                            } else if (line.contains("<title>")) {
                                line = "<title>Moderne - " + repository + "</title>";
                            }
                            patchWriter.write(line + System.lineSeparator());
                        }
                        Files.delete(tmpHtmlReport);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }

                    progressBar.intermediateResult(Icons.SUCCESS + String.format(" %s results at %s", name, Links.link(htmlReport, repository.getRootDir())));
                    return patch;
                } catch (ExecShell.Failed e) {
                    diff2htmlMissing = true;
                }
            }
            progressBar.intermediateResult(Icons.SUCCESS + String.format(" %s results at %s", name, Links.link(patch, repository.getRootDir())));
        }

        return patch;
    }
}
