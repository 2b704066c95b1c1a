/*
 * Implements the run command: prepare() picks the recipe to run, either the IDE's active recipe or
 * a name matched against the installed marketplace. Before that it can sync repositories from a
 * csv, and it records each in-scope repository's organization. It then registers a RunRecipeAction
 * for the organization walk. The next steps, data table names, time savings and result count
 * fields are concurrent sets and atomics, and complete() reads them to build the summary.
 * complete() closes the metrics registry and client cache, writes cancellation rows, copies trace
 * CSVs to the global directory, checks the license and renders next steps, so it depends on fields
 * that prepare() assigns.
 */
package io.moderne.cli.commands.run;

import io.micrometer.core.instrument.Tags;
import io.moderne.cli.ClientCache;
import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.LicenseGate;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.CommandWatchdog;
import io.moderne.cli.commands.Parallel;
import io.moderne.cli.commands.PathToUriConverter;
import io.moderne.cli.commands.RunFilter;
import io.moderne.cli.commands.TraceTags;
import io.moderne.cli.commands.config.run.Timeout;
import io.moderne.cli.commands.git.sync.CloneOptions;
import io.moderne.cli.commands.git.sync.Csv;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.http.HttpClientSender;
import io.moderne.cli.metrics.recording.MetricsRecorder;
import io.moderne.cli.recipe.ActiveRecipe;
import io.moderne.cli.recipe.IdeRecipe;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.ui.Links;
import io.moderne.cli.utils.DurationUtils;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.HttpUtils;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.marketplace.RecipeListing;

import picocli.CommandLine;
import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

@CommandLine.Command(name = "run",
        header = "Runs an OpenRewrite recipe locally on pre-built LSTs.",
        description = "You must run the @|bold ${ROOT-COMMAND-NAME} build|@ command before this command will work. " +
                "You also must set up a connection to moderne (@|bold ${ROOT-COMMAND-NAME} config moderne|@) " +
                "and install recipes (@|bold ${ROOT-COMMAND-NAME} config recipes|@) for this command to work."
)
public class Run extends OrganizationWalkingCommand {
    final HttpClientSender httpSender = HttpUtils.defaultHttpSender();

    /**
     * Multiplicity 1 on this exclusive group makes picocli require exactly one of --recipe or
     * --active-recipe.
     */
    @ArgGroup(multiplicity = "1")
    public RecipeRunInput recipeRunInput;

    @Mixin
    public Parallel parallel;

    @Mixin
    public TraceTags traceTags;

    /**
     * Filled from -P key=value pairs and null when no -P is given; prepare() may create the map to
     * hold values prompted for the active recipe.
     */
    @Option(names = {"-P", "--recipe-option"}, description = "Recipe options, if any. If a recipe accepts more than one option, you can include this argument multiple times.")
    public @Nullable Map<String, Object> recipeOptions;

    /**
     * Only read in prepare() to print a deprecation warning; a bare --jvm-debug yields 5005
     * through fallbackValue.
     */
    @SuppressWarnings({"NullAway.Init", "unused"})
    @Option(names = "--jvm-debug",
            arity="0..1",
            fallbackValue = "5005",
            hidden = true,
            description = "(DEPRECATED) Start a JDWP server on this port and pause for a remote debug connection.")
    @Nullable Integer jvmDebug;

    /**
     * When set, shouldPrint() returns false and createParallel() turns level 1 into Parallel(-1).
     */
    @Option(names = "--streaming", description = "(INCUBATING) Stream results from the recipe run to the console as they are produced. " +
                                                 "This is intended to be machine readable for the creation of incremental " +
                                                 "experiences like usage search in the IDE. Executes the recipe in parallel by default.")
    boolean streaming;

    @Option(names = "--no-patch", description = "(INCUBATING) Do not generate patch files on disk at the conclusion of a recipe run that makes changes." +
                                                " This is useful when you are looking to only use data table outputs and don't wish to incur the cost of writing patch files when" +
                                                " they will be unused.")
    boolean noPatch;

    /**
     * Converted from a path to a URI; when non-null, prepare() runs a csv sync before the walk and
     * complete() also copies the sync and build traces.
     */
    @Option(names = "--sync-csv",
            converter = PathToUriConverter.class,
            description = "Resolve repositories from a local repos.csv and sync their published LSTs before running, instead of requiring a prior `${ROOT-COMMAND-NAME} git sync`. " +
                          "Repositories whose csv row has no published LST are skipped.")
    @Nullable URI syncCsv;

    /**
     * Optional group; prepare() lets it choose a filter and then skips repositories whose
     * materialized partition the selection doesn't match.
     */
    @ArgGroup
    @Nullable
    RunFilter runFilter;
    /**
     * Refreshed at the start of prepare() and required in complete(), where a failure replaces the
     * whole summary with a license error.
     */
    LicenseGate licenseValidator;

    String recipeName = "";
    private @Nullable String runFilterValue;

    MetricsRecorder meterRegistry;
    /**
     * Set in prepare() to .moderne/run/<sessionId>/trace.csv under the working path; complete()
     * appends cancellation rows to it, sums its time savings column and copies it to the global
     * CSV directory.
     */
    Path traceCsvPath;
    /**
     * Paths to {@code .moderne/{sync|build}/&lt;sessionId&gt;/trace.csv}, copied to the
     * global CSV directory at the end. Only populated when {@code --sync-csv} was passed.
     */
    Path syncTraceCsvPath;
    Path buildTraceCsvPath;

    final ClientCache resources = new ClientCache();
    /**
     * Filled from the csv sync's remote URIs when --sync-csv is given, otherwise left empty.
     */
    final Map<RepositoryId, URI> resolvedRepositoryUris = new HashMap<>();
    /**
     * Track the next steps for a run.
     */
    Set<RunNextSteps> nextSteps = new ConcurrentSkipListSet<>(Comparator.comparing(Enum::ordinal));
    /**
     * Sorted concurrent set of fully qualified data table names; duplicates collapse, and render()
     * derives short names from it.
     */
    Set<String> fullDataTableNames = new ConcurrentSkipListSet<>();
    /**
     * Starts at zero and is passed with the trace-derived savings to
     * DurationUtils.buildTimeSavingsMessage in complete().
     */
    final AtomicReference<Duration> estimatedTimeSavings = new AtomicReference<>(Duration.ZERO);
    /**
     * Number of repositories that produced recipe results.
     */
    final AtomicInteger producedResultCount = new AtomicInteger();
    /**
     * Maps repository IDs to their organization ID for all repositories in the run,
     * populated in {@link #prepare()} from the filtered organization walking scope.
     * Used by {@link #complete()} to write cancellation rows for the repositories left in it.
     */
    final ConcurrentMap<RepositoryId, String> repositoryOrganizations = new ConcurrentHashMap<>();

    /**
     * The first get() computes the value and later calls return it; the separate initialized flag
     * means a null result is cached too rather than recomputed, and the synchronized get() makes
     * concurrent first calls evaluate the supplier once.
     */
    static <T> Supplier<@Nullable T> memoize(Supplier<@Nullable T> supplier) {
        return new Supplier<@Nullable T>() {
            private @Nullable T value;
            private boolean initialized = false;

            @Override
            public synchronized @Nullable T get() {
                if (!initialized) {
                    value = supplier.get();
                    initialized = true;
                }
                return value;
            }
        };
    }

    /**
     * Null until prepare() creates one, unless already set; it supplies the cancellation state,
     * timeout flag and timeout used by the progress bar, cancellation trace and next steps.
     */
    @Nullable CommandWatchdog watchdog;

    @Override
    public final IndentProgressBar createProgressBar() {
        if (watchdog != null) {
            // Wrapping lets the bar query the watchdog's cancellation state; without a watchdog
            // the plain bar is returned.
            return new IndentProgressBar(super.createProgressBar(), watchdog::isCanceled);
        }
        return super.createProgressBar();
    }

    @Override
    public final void prepare() {
        if (jvmDebug != null) {
            spec.commandLine().getOut().println(Icons.WARNING + " --jvm-debug is deprecated and has no effect. To attach a debugger, pass --debug (or --debug=<port>) before the subcommand: modw --debug run ...\n");
        }

        // Refreshed before any work, while the license is only required in complete().
        licenseValidator = new LicenseGate();
        licenseValidator.refreshLicense();

        // Per-session directory shared by the watchdog and the trace CSV, so each session gets its
        // own trace.csv.
        Path dotModerneRun = path.resolve(".moderne").resolve("run").resolve(sessionId);
        traceCsvPath = dotModerneRun.resolve("trace.csv");
        // A watchdog set before prepare() is kept; otherwise one is created with the configured
        // run timeout.
        if (watchdog == null) {
            watchdog = CommandWatchdog.create(
                    dotModerneRun,
                    "run",
                    Timeout.timeoutProperty.get());
        }

        // The sync and build trace directories are created before the csv sync runs at parallelism
        // 1; its remote URIs are then kept by repository id.
        if (syncCsv != null) {
            syncTraceCsvPath = path.resolve(".moderne").resolve("sync").resolve(sessionId).resolve("trace.csv");
            buildTraceCsvPath = path.resolve(".moderne").resolve("build").resolve(sessionId).resolve("trace.csv");
            FileUtils.createDirectoriesIfNotExists(syncTraceCsvPath.getParent());
            FileUtils.createDirectoriesIfNotExists(buildTraceCsvPath.getParent());
            Csv csv = Csv.create(spec, path, syncCsv, new Parallel(1), traceTags, new CloneOptions(), true, true);
            csv.run();
            resolvedRepositoryUris.putAll(csv.remoteUris());
        }

        // select(this) chooses the active filter, and its value is kept as a string.
        if (runFilter != null) {
            runFilter.select(this);
            runFilterValue = runFilter.getSelected().getValue();
        }

        // Records each repository that passes the filter with its organization id, so complete()
        // can write a canceled row for each one left over; with no selection every repository is
        // recorded.
        loadOrganization().forEachOrganization(organization -> {
            String organizationName = organization.getId();
            for (RepositorySpec repository : organization.getRepositories()) {
                if (runFilter != null && runFilter.getSelected() != null &&
                    !runFilter.getSelected().matches((RepositoryDirectory.Partition) repository.getMaterialized())) {
                    continue;
                }
                repositoryOrganizations.put(repository.getId(), organizationName);
            }
        });

        RecipeMarketplaceConfiguration configuration = new RecipeMarketplaceConfiguration();

        // Snapshot of the user's -P options taken before any prompting, so the check below only
        // removes keys the user gave.
        Map<String, Object> recipeOptions = this.recipeOptions;
        RecipeMarketplaceConfiguration configuration1 = configuration;
        Run run = this;

        // Starts from --recipe; the active recipe branch replaces it with the IDE recipe's name.
        recipeName = recipeRunInput.recipe;
        if (recipeRunInput.activeRecipe) {
            RecipeListing activeRecipe = ActiveRecipe.load(path);
            recipeName = activeRecipe.getName();

            // Required options not given with -P are prompted for. Without -P the map is created
            // here when a prompt is needed.
            if(activeRecipe instanceof IdeRecipe ideRecipe) {
                // Copied so removeAll works on a private list; required [a, b] with -P a=1 leaves
                // [b], so only b is prompted for.
                List<String> requiredOptions = new ArrayList<>(ideRecipe.getRequiredOptions());
                if (recipeOptions != null) {
                    requiredOptions.removeAll(recipeOptions.keySet());
                }

                if (!requiredOptions.isEmpty()) {
                    if (this.recipeOptions == null) {
                        this.recipeOptions = new HashMap<>();
                    }
                    // Effectively final alias so the lambda below can put into the map.
                    Map<String, Object> options = this.recipeOptions;
                    for (String requiredOption : requiredOptions) {
                        // An empty Optional answer leaves that option unset.
                        promptUser("Enter value for " + requiredOption + ":")
                                .ifPresent(value -> options.put(requiredOption, value));
                    }
                }
            }
        } else {
            // this will throw an exception if the marketplace has not been installed
            configuration1.assertInstalled(path);

            // Matches the exact id or a dot-separated suffix: Foo matches a.b.Foo but not
            // a.b.XFoo.
            List<RecipeListing> matchingRecipes = configuration1.open(path).getAllRecipes().stream()
                    .filter(r -> r.getName().equals(run.recipeName) || r.getName().endsWith("." + run.recipeName))
                    .toList();

            if (matchingRecipes.isEmpty()) {
                // The search hint uses the last segment, so a.b.Foo gives Foo; a name without a
                // dot is used whole because lastIndexOf returns -1.
                String searchName = run.recipeName.substring(run.recipeName.lastIndexOf('.') + 1);
                String searchCmd = "Use @|bold %s config recipes search %s|@ to search for recipes."
                        .formatted(CommandName.get(), searchName);
                String exportCmd = "Use @|bold " + CommandName.get() + " config recipes export csv all-recipes.csv|@ to list all recipes.";

                throw new CommandException("Unable to find recipe " + run.recipeName, searchCmd, exportCmd);
            } else if (matchingRecipes.size() == 1) {
                run.recipeName = matchingRecipes.getFirst().getName();
            } else {
                // Several matches are listed 1-based with display name and id, then the user picks
                // one.
                PrintWriter out = run.spec.commandLine().getOut();
                out.println();
                for (int i = 0; i < matchingRecipes.size(); i++) {
                    RecipeListing listing = matchingRecipes.get(i);
                    out.println(Ansi.ansi().render("@|bold [%d]|@ %s (%s)".formatted(i + 1,
                            listing.getDisplayName(),
                            listing.getName()
                    )));
                }

                Optional<String> selection = promptUser("Select a recipe [1-" +matchingRecipes.size()+ "]:");
                selection.ifPresent(recipe -> {
                    // Converts the 1-based answer to an index, so answer 2 picks the second listed
                    // recipe; 0 or a number above the list size throws CommandException.
                    int index = Integer.parseInt(recipe) - 1;
                    if (matchingRecipes.size() > index && index >= 0) {
                        run.recipeName = matchingRecipes.get(index).getName();
                    } else {
                        throw new CommandException("Select a recipe in the range [1-" + matchingRecipes.size() + "]");
                    }
                });
                // An empty prompt result means no choice was made and aborts the command.
                selection.orElseThrow(() -> new CommandException("No recipe selected"));
            }
        }

        // Registry tagged command=run under the .moderne configuration directory; complete()
        // closes it first.
        meterRegistry = new MetricsRecorder(ConfigurationDirectory.dotModerne(), Tags.of("command", "run")).createRegistry();

        // Registers the action the organization walk runs, handing it this command for the shared
        // fields.
        addWalkingAction(new RunRecipeAction(this));
    }

    @Override
    public final MultiTaskCommand.Completion complete() {
        // Cancellation rows are appended before the copy below, so the global trace includes them.
        meterRegistry.close();
        resources.close();
        RunCancellationTrace.appendCanceledRuns(watchdog, traceCsvPath, repositoryOrganizations, traceTags.tags);
        CommandTrace.copyToGlobal(traceCsvPath, "run", sessionId);
        if (syncCsv != null) {
            CommandTrace.copyToGlobal(syncTraceCsvPath, "sync", sessionId);
            CommandTrace.copyToGlobal(buildTraceCsvPath, "build", sessionId);
        }
        // The license is checked only after the traces are copied, so telemetry is kept even when
        // validation fails.
        try {
            licenseValidator.requireLicense();
        } catch (CommandException e) {
            return MultiTaskCommand.Completion.builder()
                    .setException(CommandException.builder("License validation failed").cause(e))
                    .build();
        }
        // Sums every row's savings value in milliseconds; a trace with no rows gives 0.
        long millis = CommandTrace.readCsvColumn(traceCsvPath, "runEstimatedEffortTimeSavingsMs")
                .map(Long::parseLong)
                .reduce(0L, Long::sum);
        Duration savings = Duration.ofMillis(millis);
        // Non-empty savings text gets a newline so the result count starts on its own line.
        String timeSavedSection = DurationUtils.buildTimeSavingsMessage(estimatedTimeSavings.get(), savings);
        if (!timeSavedSection.isEmpty()) {
            timeSavedSection += "\n";
        }

        // The choice pattern pluralizes: 0 gives "0 repositories", 1 gives "1 repository", 3 gives
        // "3 repositories"; failed partition tasks become the completion's exception.
        MultiTaskCommand.Completion.Builder completion = MultiTaskCommand.Completion.builder()
                .setFinishMessage(MessageFormat.format("{0}Produced results for {1,choice,0#0 repositories|1#1 repository|1<{1} repositories}.",
                        timeSavedSection, producedResultCount.get())
                )
                .setException(buildFailure(RepositoryPartitionTask.class, "to complete"));
        // Added before rendering so the timeout hint, first in ordinal order, leads the next
        // steps.
        if (watchdog != null && watchdog.isTimedOut()) {
            nextSteps.add(RunNextSteps.TimedOut);
        }

        RunNextSteps.render(completion, nextSteps, fullDataTableNames, path, recipeName, sessionId);

        // The telemetry link is added only when the trace file exists.
        return completion.addStepsIf(Files.exists(traceCsvPath),
                "Examine " + Hyperlinks.linkOrText(new Hyperlinks.Link("run telemetry", traceCsvPath), "run telemetry at " + Links.link(traceCsvPath))
        ).build();
    }

    @Override
    public final Parallel createParallel() {
        // Level 1 with streaming or an active recipe becomes Parallel(-1), matching those options'
        // documented parallel default; level 0 becomes 4; any other level is used as given.
        if (this.parallel.level == 1 && (streaming || recipeRunInput.activeRecipe)) {
            return new Parallel(-1);
        } else if (this.parallel.level == 0) {
            return new Parallel(4);
        } else {
            return this.parallel;
        }
    }

    @Override
    public final boolean shouldPrint() {
        // Printing is turned off only in streaming mode.
        if (!streaming) {
            return true;
        }
        return false;
    }

    @NoArgsConstructor
    @AllArgsConstructor
    public static class RecipeRunInput {
        @Option(names = "--recipe", description = "The recipe ID of the recipe that should be run. Executes recipes in sequential mode, unless --parallel is specified.")
        public String recipe;

        @Option(names = "--active-recipe", description = "If this flag is included, the recipe specified as the active recipe in your IDE will be run (assuming you have the Moderne plugin installed and configured). Executes the recipe in parallel by default.")
        public boolean activeRecipe;

        /**
         * Builds input from a recipe id with the active-recipe flag off.
         */
        public RecipeRunInput(String recipe) {
            this(recipe, false);
        }
    }

}
