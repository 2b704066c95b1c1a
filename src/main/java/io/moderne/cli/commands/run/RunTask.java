/*
 * Runs one recipe against the latest serialized build of one repository partition and writes the
 * results into that run's command output directory. run builds an execution context with HTTP
 * senders, Maven settings, the license key and a gzipped CSV data table store. It registers
 * JavaScript, Python, C# and Go RPC factories, then loads, validates and schedules the recipe over
 * the stored sources. Unless the run is streaming or noPatch is set, it writes a patch, before and
 * after-fenced file copies, changes.json and commit-messages.txt. A static cache shares prepared
 * non-RPC recipes across instances, and prepareRecipe retries failed preparations through snapshot
 * and LATEST installs. Every exit through the main try records an outcome on the run's trace
 * sample and shuts down the current RPC processes.
 */
package io.moderne.cli.commands.run;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.micrometer.core.instrument.Tags;
import io.moderne.cli.BuildOutput;
import io.moderne.cli.CommandException;
import io.moderne.cli.FileLockHandle;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.GoRpcServer;
import io.moderne.cli.build.step.resource.JavaScriptBuildStep;
import io.moderne.cli.commands.config.build.javascript.NodeOptions;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.BooleanProperty;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;
import io.moderne.cli.config.StringProperty;
import io.moderne.cli.config.Versions;
import io.moderne.cli.http.HttpClientSender;
import io.moderne.cli.http.HttpEnvironmentConfig;
import io.moderne.cli.http.ModHttpClientBuilder;
import io.moderne.cli.maven.MavenPomCacheUsageStatistics;
import io.moderne.cli.mcp.PreconditionExtractor;
import io.moderne.cli.metrics.CoreMetrics;
import io.moderne.cli.metrics.ScheduledMetricsWriter;
import io.moderne.cli.metrics.ScheduledPrometheusMeterRegistryWriter;
import io.moderne.cli.recipe.ActiveRecipe;
import io.moderne.cli.recipe.NpmRecipeBundleResolverFactory;
import io.moderne.cli.recipe.PipRecipeBundleResolverFactory;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.recipe.RecipeBundleInstaller;
import io.moderne.cli.recipe.RecipeLoader;
import io.moderne.cli.trace.Outcome;
import io.moderne.cli.trace.RunTrace;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.diff.FileChange;
import io.moderne.cli.ui.diff.RecipeRef;
import io.moderne.cli.utils.HttpUtils;
import io.moderne.cli.utils.LogUtils;
import io.moderne.organizations.RepositoryId;
import io.moderne.serialization.ModerneLargeSourceSet;
import io.moderne.serialization.PreconditionFilter;
import io.moderne.serialization.edit.ModerneChangeset;
import io.moderne.serialization.v3.V3LargeSourceSet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Changeset;
import org.openrewrite.CsvDataTableStore;
import org.openrewrite.DataTableExecutionContextView;
import org.openrewrite.ExecutionContext;
import org.openrewrite.HttpSenderExecutionContextView;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.LargeSourceSet;
import org.openrewrite.Recipe;
import org.openrewrite.RecipeRun;
import org.openrewrite.RecipeScheduler;
import org.openrewrite.SourceFile;
import org.openrewrite.Validated;
import org.openrewrite.ValidationException;
import org.openrewrite.config.OptionDescriptor;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.csharp.rpc.CSharpRewriteRpc;
import org.openrewrite.golang.rpc.GoRewriteRpc;
import org.openrewrite.internal.MetricsHelper;
import org.openrewrite.ipc.http.HttpSender;
import org.openrewrite.java.JavaParserExecutionContextView;
import org.openrewrite.javascript.rpc.JavaScriptRewriteRpc;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeListing;
import org.openrewrite.marketplace.RecipeMarketplace;
import org.openrewrite.maven.MavenExecutionContextView;
import org.openrewrite.maven.MavenSettings;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.python.rpc.PythonRewriteRpc;
import org.openrewrite.rpc.RewriteRpcExecutionContextView;
import org.openrewrite.rpc.RpcRecipe;

/**
 * Each instance holds the settings of one repository run, all passed through the constructor; run
 * can be called with a progress bar to carry them out.
 */
public class RunTask {
    /**
     * ParameterNamesModule lets Jackson use constructor parameter names; this one mapper builds
     * the recipe cache key from recipeOptions and also serializes the FileChange list into
     * changes.json.
     */
    private final static ObjectMapper jsonMapper = new ObjectMapper()
            .registerModule(new ParameterNamesModule());
    /**
     * Read in run: only an explicit TRUE stops Maven Central from being added as a repository, so
     * an unset or false property keeps it.
     */
    private final static Property<Boolean> noMavenCentralProperty = new BooleanProperty(
            "feature.noMavenCentral");
    /**
     * Turns the raw maven.settings value into the canonical path of an existing regular file, or
     * null when it cannot; the second function writes a Path back as its string form.
     */
    private static final Property<Path> mavenSettingsProperty = new ObjectProperty<>(
            "maven.settings", (propertyName, rawValue) -> {
        // Matches a whole value of the form $NAME or ${NAME}; for "${SETTINGS_FILE}" group 1 is
        // SETTINGS_FILE, and that environment variable supplies the path.
        Pattern p = Pattern.compile("^\\$\\{?([^${}]+)}?$");
        Matcher m = p.matcher(rawValue);
        Path path;
        if (m.matches()) {
            String name = m.group(1);
            String value = System.getenv(name);
            // An unset environment variable makes the property null, so the Maven settings are
            // read from the default location instead.
            if (value == null) {
                return null;
            }
            path = Path.of(value);
        } else {
            path = Path.of(rawValue);
        }
        // Only a leading tilde is replaced with user.home; quoteReplacement keeps backslashes or
        // dollar signs in the home path from being read as group references.
        if (path.toString().startsWith("~")) {
            path = Path.of(path.toString().replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))));
        }
        path = path.toAbsolutePath();
        // A path to a missing file or a directory yields null rather than an error, with the same
        // fallback as an unset variable.
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try {
            // The canonical form resolves symbolic links and dot segments; if that lookup throws,
            // the property is treated as absent.
            return path.toFile().getCanonicalFile().toPath();
        } catch (IOException e) {
            return null;
        }
    }, Path::toString);
    /**
     * Read without a directory scope and stored in the execution context under
     * io.moderne.license.key.
     */
    private static final Property<String> licenseKeyProperty = new StringProperty("license.key");

    /**
     * Shared across all RunTask instances to avoid repeatedly preparing the same recipe.
     * RPC recipes are not cached.
     * Key: "recipeName[optionsJson]", Value: Recipe instance.
     */
    private static final Map<String, @Nullable Recipe> recipeCache = new ConcurrentHashMap<>();

    /**
     * Passed to the recipe loader, the bundle installer and the Go binary lookup, and used for
     * logging resolver-close failures and the JavaScript RPC command.
     */
    private Path logFile;

    /**
     * Destination handed to the Prometheus metrics writer that runs for the life of run.
     */
    private @Nullable Path metricsPath;

    /**
     * Directory from which the recipe marketplace is opened and the active recipe is loaded.
     */
    private Path workingDir;

    /**
     * Root for both the partition lookup and the repository-scoped maven.settings property.
     */
    private Path repositoryRoot;

    /**
     * Names this run's command output directory, which receives logs, data tables and patch
     * output.
     */
    private String runId;

    private String repositoryOrigin;

    private String repositoryPath;

    private String repositoryBranch;

    /**
     * Stored in reverse order as org1, org2 and so on in the data table attributes.
     */
    private @Nullable List<String> organizations;

    /**
     * Selects the partition of the repository directory whose latest build is read.
     */
    private @Nullable String partitionName;

    private RecipeRunInput recipeRunInput;

    /**
     * Serialized into the recipe cache key and passed to every recipe preparation, including the
     * snapshot fallbacks.
     */
    private Map<String, Object> recipeOptions;

    /**
     * Passed to the large source set builder; when true, no patch or change files are written.
     */
    private boolean streaming;

    /**
     * When true, skips the patch-writing stage even when the changeset is not empty.
     */
    private boolean noPatch;

    /**
     * Suppliers are handed on unchanged to the recipe loader and to the matching RPC builders.
     */
    private Supplier<@Nullable Path> npxPathSupplier;

    private Supplier<@Nullable Path> pythonPathSupplier;

    private Supplier<@Nullable Path> dotnetPathSupplier;

    /**
     * A null value means the RPC servers get a one-hour timeout.
     */
    private @Nullable Duration rpcTimeout;

    /**
     * When present, it becomes the Maven pom cache and supplies the hit rates recorded on the
     * sample; when absent, both rates are recorded as 0.
     */
    private @Nullable MavenPomCacheUsageStatistics pomCache;

    /**
     * When present, it is installed on the execution context through
     * RewriteRpcExecutionContextView.
     */
    private @Nullable Semaphore inFlightSemaphore;

    /**
     * Volatile so that a value written by another thread is visible when run reads it.
     */
    private volatile boolean cancelled;

    /**
     * The execution context of the current run.
     */
    private volatile @Nullable ExecutionContext currentContext;

    /**
     * Stores each argument as given; the organization parameter is kept in the organizations
     * field.
     */
    public RunTask(Path log, @Nullable Path metricsPath, Path workingDir, Path repositoryRoot, String runId, String repositoryOrigin,
                   String repositoryPath, String repositoryBranch, @Nullable List<String> organization, @Nullable String partitionName,
                   RecipeRunInput recipeRunInput, Map<String, Object> recipeOptions, boolean streaming, boolean noPatch,
                   Supplier<@Nullable Path> npxPath, Supplier<@Nullable Path> pythonPath, Supplier<@Nullable Path> dotnetPath, @Nullable Duration rpcTimeout,
                   @Nullable MavenPomCacheUsageStatistics pomCache, @Nullable Semaphore inFlightSemaphore) {
        this.logFile = log;
        this.metricsPath = metricsPath;
        this.workingDir = workingDir;
        this.repositoryRoot = repositoryRoot;
        this.runId = runId;
        this.repositoryOrigin = repositoryOrigin;
        this.repositoryPath = repositoryPath;
        this.repositoryBranch = repositoryBranch;
        this.organizations = organization;
        this.partitionName = partitionName;
        this.recipeRunInput = recipeRunInput;
        this.recipeOptions = recipeOptions;
        this.streaming = streaming;
        this.noPatch = noPatch;
        this.npxPathSupplier = npxPath;
        this.pythonPathSupplier = pythonPath;
        this.dotnetPathSupplier = dotnetPath;
        this.rpcTimeout = rpcTimeout;
        this.pomCache = pomCache;
        this.inFlightSemaphore = inFlightSemaphore;
    }

    /**
     * Performs one full run and reports progress through progressBar. Failures leave as
     * CommandException, SlotMissingException or RemoteException after the outcome is recorded.
     */
    public final void run(ProgressBar progressBar) {
        // Each error handed to the context's error callback increments this counter; a non-zero
        // count triggers a warning before results are written.
        var errorCount = new AtomicInteger();
        var ctx = new InMemoryExecutionContext(e -> errorCount.incrementAndGet());
        // Publishes the context before any work starts, so a reader on another thread sees this
        // run's context.
        this.currentContext = ctx;

        var partition = new RepositoryDirectory.Partition(new RepositoryDirectory(repositoryRoot), partitionName);
        var commandDir = partition.commandOutputDir(RepositoryDirectory.ModCommand.Run, runId);
        // The trace sample read from the command directory gathers the counts and timings below
        // and records the outcome in the outer finally.
        var sample = RunTrace.Sample.read(commandDir);
        boolean cancelledAtStart = cancelled;

        HttpClientSender httpSender = new HttpClientSender(new ModHttpClientBuilder().build());
        // Large downloads go through the same client but with a five-minute read timeout; both
        // senders are registered on the context before the Maven view is taken.
        HttpSender largeFileHttpSender = HttpUtils.withReadTimeout(httpSender, Duration.ofMinutes(5));
        MavenExecutionContextView mctx = MavenExecutionContextView.view(HttpSenderExecutionContextView.view(ctx)
                .setHttpSender(httpSender)
                .setLargeFileHttpSender(largeFileHttpSender));

        // Starts as Succeeded and is changed only by the catch blocks, so a run that returns
        // normally records success.
        var trace = new AtomicReference<>(Outcome.Succeeded);
        // A partition without a build fails here with NullPointerException, before the main try
        // block.
        var build = Objects.requireNonNull(partition.latestBuild());
        var marketplace = new RecipeMarketplaceConfiguration();
        var marketplaceResolver = marketplace.open(workingDir);
        // Every RPC factory below shares this timeout.
        Duration timeout = rpcTimeout != null ? rpcTimeout : Duration.ofHours(1);
        // This lookup uses the partition directory; the settings applied to the context later come
        // from a second lookup on the repository root.
        var mavenSettings = mavenSettingsProperty.get(partition.getDirectory());
        var resolvers = RecipeLoader.load(marketplaceResolver, pomCache, mavenSettings, partition.getDirectory(), npxPathSupplier, pythonPathSupplier, dotnetPathSupplier, logFile, progressBar);
        Map<String, String> rpcEnvironment = new HashMap<>(HttpEnvironmentConfig.externalToolHttpClientConfigVars());
        // The Node options configured for the partition are added to the shared HTTP variables,
        // and this map is given only to the JavaScript RPC.
        rpcEnvironment.put("NODE_OPTIONS", NodeOptions.formatOptions(NodeOptions.nodeOptionsProperty.get(partition.getDirectory())));
        List<RecipeBundleResolver> jsResolvers = new ArrayList<>(resolvers);
        // Each RPC factory gets its own copy of the loaded resolvers, so dropping one ecosystem
        // here does not change the list used by the other languages or by recipe preparation.
        jsResolvers.removeIf(r -> "npm".equals(r.getEcosystem()));
        JavaScriptRewriteRpc.setFactory(JavaScriptRewriteRpc.builder()
                .npxPath(npxPathSupplier)
                .log(commandDir.resolve("rpc.log"))
                .metricsCsv(commandDir.resolve("rpc.csv"))
                .workingDirectory(commandDir)
                .recipeInstallDir(NpmRecipeBundleResolverFactory.RECIPE_NPM_INSTALL_DIR)
                .unsetEnv(JavaScriptBuildStep.NODE_ENV_VARS_TO_SCRUB)
                .environment(rpcEnvironment)
                .marketplace(marketplaceResolver)
                .resolvers(jsResolvers)
                .timeout(timeout));
        // Same copy-and-filter step for Python, dropping resolvers of the pip ecosystem.
        List<RecipeBundleResolver> pyResolvers = new ArrayList<>(resolvers);
        pyResolvers.removeIf(r -> "pip".equals(r.getEcosystem()));
        PythonRewriteRpc.setFactory(PythonRewriteRpc.builder()
                .pythonPath(pythonPathSupplier)
                .pipPackagesPath(PipRecipeBundleResolverFactory.OPENREWRITE_PIP_INSTALL_DIR)
                .recipeInstallDir(PipRecipeBundleResolverFactory.RECIPE_PIP_INSTALL_DIR)
                .log(commandDir.resolve("python-rpc.log"))
                .metricsCsv(commandDir.resolve("python-rpc.csv"))
                .workingDirectory(commandDir)
                .environment(HttpEnvironmentConfig.externalToolHttpClientConfigVars())
                .marketplace(marketplaceResolver)
                .resolvers(pyResolvers)
                .timeout(timeout));
        // Same step for C#, dropping resolvers of the nuget ecosystem.
        List<RecipeBundleResolver> cqResolvers = new ArrayList<>(resolvers);
        cqResolvers.removeIf(r -> "nuget".equals(r.getEcosystem()));
        CSharpRewriteRpc.setFactory(CSharpRewriteRpc.builder()
                .dotnetPath(dotnetPathSupplier)
                .log(commandDir.resolve("csharp-rpc.log"))
                .workingDirectory(commandDir)
                .environment(HttpEnvironmentConfig.externalToolHttpClientConfigVars())
                .marketplace(marketplaceResolver)
                .resolvers(cqResolvers)
                .timeout(timeout));
        // When get returns an instance, its resolvers are set to this run's filtered list as well.
        CSharpRewriteRpc csharpRpc = CSharpRewriteRpc.get();
        if (csharpRpc != null) {
            csharpRpc.setResolvers(cqResolvers);
        }
        // Same step for Go, dropping resolvers of the go ecosystem; the Go binary path is looked
        // up through logFile.
        List<RecipeBundleResolver> goResolvers = new ArrayList<>(resolvers);
        goResolvers.removeIf(r -> "go".equals(r.getEcosystem()));
        GoRewriteRpc.setFactory(GoRewriteRpc.builder()
                .log(commandDir.resolve("go-rpc.log"))
                .metricsCsv(commandDir.resolve("go-rpc.csv"))
                .workingDirectory(commandDir)
                .environment(HttpEnvironmentConfig.externalToolHttpClientConfigVars())
                .recipeInstallDir(GoRpcServer.workspaceDir())
                .goBinaryPath(() -> GoRpcServer.activeBinary(logFile))
                .marketplace(marketplaceResolver)
                .resolvers(goResolvers)
                .timeout(timeout));
        // As with C#, an instance returned by get receives this run's Go resolver list.
        GoRewriteRpc goRpc = GoRewriteRpc.get();
        if (goRpc != null) {
            goRpc.setResolvers(goResolvers);
        }

        // The metrics writer's registry is tagged with process, command and CLI version;
        // try-with-resources closes it on every exit from this block.
        try (ScheduledMetricsWriter metricsWriter = new ScheduledPrometheusMeterRegistryWriter(
                metricsPath,
                CoreMetrics.registry(
                        Tags.of(
                                "process", "modjava",
                                "command", "run",
                                "cli.version", Versions.getCliVersion()
                        ),
                        true
                )
        )) {
            metricsWriter.start();

            // The build's shared lock is held while the recipe is loaded, validated and run, and
            // while the results are written.
            try (FileLockHandle sharedLock = build.lockShared()) {
                Path lstPath = build.getLstRoot();
                // With activeRecipe set, the recipe comes from workingDir; otherwise the name is
                // looked up in the marketplace, and an unknown name throws NullPointerException,
                // which ends up wrapped in a RemoteException.
                RecipeListing recipeListing = recipeRunInput.activeRecipe ?
                        ActiveRecipe.load(workingDir) :
                        Objects.requireNonNull(marketplaceResolver.findRecipe(recipeRunInput.recipe));

                boolean attemptingRecipeRun = cancelled;

                // Records the bundle as packageName:version on the trace sample.
                sample.recipeArtifact(recipeListing.getBundle().getPackageName() + ":" + recipeListing.getBundle().getVersion());
                MavenPomCacheUsageStatistics stats = pomCache;
                // Classpath downloads for the Java parser go under rewrite-classpath in the
                // configuration root directory.
                JavaParserExecutionContextView.view(ctx)
                        .setParserClasspathDownloadTarget(ConfigurationDirectory.getRootDir()
                                .resolve("rewrite-classpath").toFile());
                // If no usable settings file is configured, settings are read from the default
                // disk location.
                Path settingsPath = mavenSettingsProperty.get(new RepositoryDirectory(repositoryRoot));
                MavenSettings settings = settingsPath == null ?
                        MavenSettings.readMavenSettingsFromDisk(ctx) :
                        MavenSettings.parse(settingsPath, ctx);
                ctx.putMessage("io.moderne.license.key", licenseKeyProperty.get());
                MavenExecutionContextView mavenView = MavenExecutionContextView.view(ctx);
                // Without pom cache statistics, the Maven view keeps its own cache.
                if (stats != null) {
                    mavenView.setPomCache(stats);
                }
                mavenView.setMavenSettings(settings);
                mavenView.setAddCentralRepository(!Boolean.TRUE.equals(noMavenCentralProperty.get()));
                if (inFlightSemaphore != null) {
                    RewriteRpcExecutionContextView.view(ctx).setInFlightSemaphore(inFlightSemaphore);
                }

                // Set up data table storage for writing data tables to gzipped CSV files
                Path dataTablesDirectory = partition.commandOutputDir(
                        RepositoryDirectory.ModCommand.Run, runId).resolve("datatables");
                // Branch is stored as an empty string when null, so every data table row has all
                // three repository columns.
                RepositoryId repository = new RepositoryId(repositoryOrigin, repositoryPath, repositoryBranch);
                Map<String, String> repoAttrs = new LinkedHashMap<>();
                repoAttrs.put("repositoryOrigin", repository.getOrigin());
                repoAttrs.put("repositoryPath", repository.getPath());
                repoAttrs.put("repositoryBranch", repository.getBranch() != null ? repository.getBranch() : "");
                // Organizations are reversed before numbering; for ["a", "b", "c"] the result is
                // org1=c, org2=b, org3=a. A null list leaves the map empty.
                Map<String, String> orgAttrs = new LinkedHashMap<>();
                if (organizations != null) {
                    List<String> reversedOrgs = new ArrayList<>(organizations);
                    Collections.reverse(reversedOrgs);
                    for (int i = 0; i < reversedOrgs.size(); i++) {
                        orgAttrs.put("org" + (i + 1), reversedOrgs.get(i));
                    }
                }
                // Tables are written as .csv.gz files under the run's datatables directory, with
                // the repository and organization attributes attached.
                CsvDataTableStore dataTableStore = new CsvDataTableStore(
                        dataTablesDirectory,
                        file -> {
                            try {
                                // CREATE plus APPEND adds output after any bytes already in the
                                // file instead of truncating it; open failures are rethrown as
                                // UncheckedIOException.
                                return new GZIPOutputStream(Files.newOutputStream(file,
                                        StandardOpenOption.CREATE,
                                        StandardOpenOption.APPEND
                                ));
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        },
                        file -> {
                            try {
                                // Reads back the same files through gzip decompression.
                                return new GZIPInputStream(Files.newInputStream(file));
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        },
                        ".csv.gz",
                        repoAttrs,
                        orgAttrs
                );
                DataTableExecutionContextView.view(ctx).setDataTableStore(dataTableStore);

                progressBar.setExtraMessage("Loading recipe");
                int sourceFileCount = build.getSourceFileCount();
                // Each stage is timed under moderne.cli.run.stages with its own stage tag.
                Recipe recipe = MetricsHelper.record("moderne.cli.run.stages", timer -> {
                    timer.tag("stage", "load recipe");
                    try {
                        //noinspection DataFlowIssue
                        AtomicReference<@Nullable Recipe> ref = new AtomicReference<>(null);

                        // Use a cache key that includes recipe name and options to ensure
                        // recipes with different options are cached separately
                        String cacheKey = recipeListing.getName() + "[" + jsonMapper.writeValueAsString(recipeOptions) + "]";
                        // Prepared recipes are cached under their name plus the JSON options, for
                        // example recipe "X" with options {"a":1} gives X[{"a":1}]. For an
                        // RpcRecipe the function returns null, so ConcurrentHashMap stores nothing
                        // and the recipe is passed out through ref; such recipes are prepared
                        // again on every run.
                        Recipe r = recipeCache.computeIfAbsent(cacheKey, k -> {
                            Recipe prepared = prepareRecipe(recipeListing, resolvers, marketplace, progressBar);
                            if (prepared instanceof RpcRecipe) {
                                ref.set(prepared);
                                return null;
                            }
                            return prepared;
                        });

                        // A null result from computeIfAbsent can only come from the RPC path, so
                        // ref holds the recipe that was just prepared.
                        if (r == null) {
                            r = Objects.requireNonNull(ref.get());
                        }
                        return r;
                    } catch (JsonProcessingException e) {
                        throw new UncheckedIOException(e);
                    }
                });
                // Stores the prepared recipe's instance name on the trace sample.
                sample.recipeInstanceName(recipe.getInstanceName());

                progressBar.setExtraMessage("Validating recipe");
                MetricsHelper.record("moderne.cli.run.stages", timer -> {
                    timer.tag("stage", "validate recipe");
                    progressBar.setExtraMessage("Validating recipe");

                    progressBar.setExtraMessage("Validating recipe");
                    // validateAll fills the list with results for the recipe and its sub-recipes;
                    // only their failures are kept.
                    List<Validated<Object>> validations = new ArrayList<>();
                    recipe.validateAll(ctx, validations);
                    List<Validated.Invalid<Object>> failedValidations = validations.stream()
                            .map(Validated::failures)
                            .flatMap(Collection::stream)
                            .toList();

                    // Each failure is shown to the user and combined into one Validated, which
                    // becomes the cause of a CommandException, so the run is recorded as Failed
                    // before any source is visited.
                    if (!failedValidations.isEmpty()) {
                        Validated<Object> invalid = Validated.none();
                        for (Validated.Invalid<Object> failedValidation : failedValidations) {
                            invalid = invalid.and(failedValidation);
                            progressBar.intermediateResult(Icons.WARNING + " Recipe validation error in " + failedValidation.getProperty() + ": " + failedValidation.getMessage());
                        }
                        throw CommandException.builder("The recipe contains validation errors")
                                .cause(new ValidationException(invalid))
                                .build();
                    }
                });

                progressBar.setExtraMessage("Running recipe");
                // Preconditions taken from the recipe are passed to the source set builder.
                PreconditionFilter preconditionFilter = PreconditionExtractor.extract(recipe);
                RecipeRun recipeRun = MetricsHelper.record("moderne.cli.run.stages", timer -> {
                    timer.tags("stage", "visit sources");
                    // The source set reads the stored LSTs from lstPath and uses the run's command
                    // output directory; streaming and the file count from the build are passed
                    // straight through.
                    LargeSourceSet before = ModerneLargeSourceSet.builder(lstPath,
                                    partition.commandOutputDir(RepositoryDirectory.ModCommand.Run, runId))
                            .progressBar(progressBar)
                            .streaming(streaming)
                            .sourceFileCount(sourceFileCount)
                            .preconditionFilter(preconditionFilter)
                            .build();

                    RecipeScheduler recipeScheduler = new RecipeScheduler();

                    // The scheduler runs at least one cycle and stops after three.
                    int maxCycles = 3;
                    int minCycles = 1;

                    Integer.valueOf(3).equals(ArtifactStore.LST_VERSION.get());
                    var runResult = recipeScheduler.scheduleRun(
                            recipe, before, ctx, maxCycles, minCycles);

                    // The searched-file count comes from the V3 source set when that is the type
                    // built, and otherwise from the ModerneLargeSourceSet.
                    int filesProcessed = before instanceof V3LargeSourceSet ?
                            ((V3LargeSourceSet) before).getSourceFileCount() :
                            ((ModerneLargeSourceSet) before).getSourceFileCount();
                    sample.filesSearched(filesProcessed);
                    // The before set's changeset is read as a ModerneChangeset to get the number
                    // of files that had errors.
                    sample.filesWithErrors(((ModerneChangeset) before.getChangeset()).getErrorSize());

                    return runResult;
                });

                // The store is closed once the scheduler returns, before any results are written
                // and before the data table count is read for the sample.
                dataTableStore.close();

                boolean cancelledDuringScheduler = cancelled;

                // Streaming runs skip all of the output below; only the summary values are
                // recorded on the sample.
                if (!streaming) {
                    boolean cancelledAfterResults = cancelled;

                    if (errorCount.get() > 0) {
                        progressBar.intermediateResult(Icons.WARNING + " Found " + errorCount.get() + " errors while running the recipe. Look at the SourcesFileErrors data table for more details.");
                    }
                    Changeset changeset = recipeRun.getChangeset();
                    // Patch output is written only when the run produced at least one result and
                    // noPatch is off.
                    if (changeset.size() > 0 && !noPatch) {
                        MetricsHelper.record("moderne.cli.run.stages", timer -> {
                            timer.tag("stage", "results - writing patch");
                            progressBar.setExtraMessage("Writing results");
                            Path patchDirectory = partition.commandOutputDir(RepositoryDirectory.ModCommand.Run, runId);
                            Path patchFile = patchDirectory.resolve("fix.patch");
                            Path beforeDir = patchDirectory.resolve("before");
                            Path afterFencedDir = patchDirectory.resolve("after-fenced");
                            Duration estimatedEffortTimeSavings = Duration.ZERO;
                            Map<String, List<String>> orgCommitMessages = new HashMap<>();
                            List<FileChange> fileChanges = new ArrayList<>();
                            int fixesCount = 0;
                            int searchResultsCount = 0;

                            // Results are read one page of size one at a time, indexed from 0 to
                            // size minus 1, so only one result is handled per step.
                            try (BufferedWriter patchWriter = Files.newBufferedWriter(patchFile)) {
                                int n = changeset.size();
                                int c = 0;

                                for (int i = 0; i < n; i++) {
                                    for (var result : changeset.getPage(i, 1)) {
                                        try {
                                            ResultDiffer differ = new ResultDiffer(result);
                                            // Counts results whose diff text is present; a result
                                            // with no diff still gets its file copies and a
                                            // FileChange entry.
                                            Optional<String> patch = differ.diff();
                                            if (patch.isPresent()) {
                                                patchWriter.write(patch.get());
                                                fixesCount++;
                                            }

                                            // Write before/after-fenced source files to disk
                                            Path beforePath = differ.getBeforePath();
                                            Path afterPath = differ.getAfterPath();
                                            // The before copy keeps the source path relative to
                                            // the before directory; parent directories are created
                                            // first.
                                            if (beforePath != null) {
                                                Path dest = beforeDir.resolve(beforePath);
                                                Files.createDirectories(dest.getParent());
                                                Files.write(dest, differ.getBeforeBytes());
                                            }
                                            byte[] afterBytes;
                                            // The after-fenced copy is written only when the
                                            // printed bytes are non-empty, so a result with an
                                            // empty printed after file leaves no after-fenced
                                            // copy.
                                            if (afterPath != null && (afterBytes = differ.getAfterPrintedBytes()).length > 0) {
                                                Path dest = afterFencedDir.resolve(afterPath);
                                                Files.createDirectories(dest.getParent());
                                                Files.write(dest, afterBytes);
                                            }

                                            // Collect file change metadata for changes.json
                                            List<List<RecipeRef>> recipeRefs = differ.getRecipeGroups().stream()
                                                    .map(inner -> inner.stream().map(RunTask::toRecipeRef).toList())
                                                    .toList();
                                            // Change type: no before means ADD, no after means
                                            // DELETE, equal source paths mean MODIFY, anything
                                            // else is RENAME. An empty recipe group list is stored
                                            // as null.
                                            FileChange fileChange = new FileChange(
                                                    beforePath == null ? null : beforePath.toString(),
                                                    afterPath == null ? null : afterPath.toString(),
                                                    result.getBefore() == null ? "ADD" :
                                                            result.getAfter() == null ? "DELETE" :
                                                                    result.getBefore().getSourcePath().equals(result.getAfter().getSourcePath()) ?
                                                                            "MODIFY" : "RENAME",
                                                    differ.getMarkers(),
                                                    recipeRefs.isEmpty() ? null : recipeRefs,
                                                    differ.isIdentical(),
                                                    differ.isPrintedIdentical()
                                            );
                                            fileChanges.add(fileChange);
                                            // A result counts as a search result when its
                                            // FileChange has at least one marker.
                                            if (!fileChange.getMarkers().isEmpty()) {
                                                searchResultsCount++;
                                            }
                                        } catch (Throwable t) {
                                            // Any failure for one result is reported as a warning
                                            // and the loop continues; the path shown is the after
                                            // path, then the before path, else an empty string.
                                            progressBar.intermediateResult(Icons.WARNING + " Failed to write patch for " + (result.getAfter() == null ? (result.getBefore() == null ? "" : result.getBefore().getSourcePath()) : result.getAfter().getSourcePath()) + ": " + t.getMessage());
                                        }

                                        SourceFile source = result.getAfter();

                                        // Runs even when diffing failed above; a deleted file has
                                        // no after source and adds no commit messages.
                                        if (source != null) {
                                            // Collects commit messages per organization
                                            new RunTaskClosure(this, orgCommitMessages).visit(source, 0);
                                        }

                                        // Time savings are summed over every result, including
                                        // those whose diff failed.
                                        estimatedEffortTimeSavings = estimatedEffortTimeSavings.plus(result.getTimeSavings());

                                        // Flush the patch writer periodically
                                        if (c++ > 2000) {
                                            // Because c is post-incremented and compared with
                                            // 2000, the flush happens when the 2002nd result since
                                            // the last reset is reached, and the counter then
                                            // restarts at 0.
                                            patchWriter.flush();
                                            c = 0;
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            } finally {
                                // Runs even after an error, so the summary files are still
                                // written. A patch file with nothing written is deleted rather
                                // than left empty.
                                if (patchFile.toFile().length() == 0) {
                                    //noinspection ResultOfMethodCallIgnored
                                    patchFile.toFile().delete();
                                }
                                // Write file changes metadata
                                if (!fileChanges.isEmpty()) {
                                    // changes.json is written only when at least one FileChange
                                    // was collected; a write failure is shown as a warning and
                                    // does not fail the run.
                                    Path changesFile = patchDirectory.resolve("changes.json");
                                    try {
                                        jsonMapper.writeValue(changesFile.toFile(), fileChanges);
                                    } catch (IOException e) {
                                        progressBar.intermediateResult(Icons.WARNING + " Failed to write changes.json: " + e.getMessage());
                                    }
                                }
                                // Write commit messages
                                if (!orgCommitMessages.isEmpty()) {
                                    // Each organization block is a newline, the key and a colon,
                                    // then a newline and the messages joined by ", "; for key acme
                                    // with messages a and b this gives "\nacme:\na, b". HashMap
                                    // iteration leaves the block order unspecified.
                                    Path commitFile = patchDirectory.resolve("commit-messages.txt");
                                    try (BufferedWriter w = Files.newBufferedWriter(commitFile)) {
                                        StringBuilder sb = new StringBuilder();
                                        for (Map.Entry<String, List<String>> entry : orgCommitMessages.entrySet()) {
                                            sb.append("\n");
                                            sb.append(entry.getKey())
                                                    .append(":\n");
                                            sb.append(String.join(", ", entry.getValue()));
                                        }

                                        w.write(sb.toString());
                                    } catch (IOException e) {
                                        progressBar.intermediateResult(Icons.WARNING + " Failed to write commit messages file: " + e.getMessage());
                                    }
                                }

                                // Set inside the finally, so these counts reach the sample even
                                // when writing the patch throws.
                                sample.filesWithFixResults(fixesCount)
                                        .filesWithSearchResults(searchResultsCount)
                                        .estimatedEffortTimeSavingsMs(estimatedEffortTimeSavings.toMillis());
                            }
                        });
                    }
                }

                // If no stats object was supplied, both hit rates are recorded as 0.
                sample.dataTables(recipeRun.getDataTableStore().getDataTables().size())
                        .dependencyResolutionTimeMs(mctx.getResolutionTime().toMillis())
                        .pomCacheHitRate(stats == null ? 0 : stats.getPomCacheHitRate())
                        .resolvedPomCacheHitRate(stats == null ? 0 : stats.getResolvedPomCacheHitRate());

            } finally {
                // Resolvers are closed once the lock block ends, whether or not it succeeded; one
                // failure is logged and not rethrown, and any resolvers after it in the list are
                // not closed.
                try {
                    for (RecipeBundleResolver resolver : resolvers) {
                        resolver.close();
                    }
                } catch (Exception e) {
                    LogUtils.logStackTrace(logFile, "Failed to close resolvers", e);
                }
            }
        } catch (CommandException e) {
            // A CommandException, such as a validation failure, is marked Failed and rethrown
            // unchanged.
            trace.set(Outcome.Failed);
            throw e;
        } catch (BuildOutput.SlotMissingException e) {
            // A missing build slot is marked Skipped instead of Failed, and the exception is
            // rethrown unchanged.
            trace.set(Outcome.Skipped);
            throw e;
        } catch (Throwable t) {
            // Any other error or exception is marked Failed and wrapped in a RemoteException.
            trace.set(Outcome.Failed);
            throw RemoteException.builder("Run failed with exception")
                    .cause(t)
                    .build();
        } finally {
            // Set again here so that runs which fail also record how long dependency resolution
            // took, then the outcome is recorded.
            sample.dependencyResolutionTimeMs(mctx.getResolutionTime().toMillis());
            sample.record(trace.get());

            // Logs the JavaScript RPC command and its environment before all four current RPC
            // instances are shut down.
            JavaScriptRewriteRpc jsRpc = JavaScriptRewriteRpc.get();
            if (jsRpc != null) {
                LogUtils.logCommand(logFile, null, jsRpc.getCommandEnv(), jsRpc.getCommand(), commandDir);
            }
            JavaScriptRewriteRpc.shutdownCurrent();
            CSharpRewriteRpc.shutdownCurrent();
            PythonRewriteRpc.shutdownCurrent();
            GoRewriteRpc.shutdownCurrent();
        }
    }

    /**
     * Prepares a recipe, automatically handling dated snapshot version fallback.
     * When preparing a dated snapshot version fails, installs the base snapshot
     * version and prepares the recipe again, falling back to LATEST if that fails too.
     */
    private Recipe prepareRecipe(RecipeListing recipeListing, List<RecipeBundleResolver> resolvers,
                                 RecipeMarketplaceConfiguration marketplaceConfig, ProgressBar progressBar) {
        // The listing's bundle and version are read before the first attempt because the fallback
        // path needs them.
        RecipeBundle bundle = recipeListing.getBundle();
        String version = bundle.getVersion();

        try {
            return recipeListing.prepare(resolvers, recipeOptions);
        } catch (Exception e) {
            // Check if this is a dated snapshot version that we can fall back from
            String baseSnapshot = version != null ? RecipeBundleInstaller.toSnapshotVersion(version) : null;
            // A null version, or one that toSnapshotVersion does not map to a base snapshot,
            // rethrows the original failure; a checked exception is wrapped in a RuntimeException.
            if (baseSnapshot == null) {
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }

            progressBar.intermediateResult(Icons.WARNING + " Dated snapshot " + version + " not found, falling back to " + baseSnapshot);
            try {
                // The base snapshot is installed and the recipe is prepared from the reopened
                // marketplace.
                return prepareSnapshotRecipe(bundle.getPackageName(), bundle.getRequestedVersion(), baseSnapshot, recipeListing.getName(), resolvers, marketplaceConfig, progressBar);
            } catch (Exception snapshotFallbackException) {
                progressBar.intermediateResult(Icons.WARNING + " " + baseSnapshot + " not found, falling back to LATEST");
                // If the base snapshot attempt throws, LATEST is tried; a failure there propagates
                // to the caller, and inside run that means a RemoteException.
                return prepareSnapshotRecipe(bundle.getPackageName(), bundle.getRequestedVersion(), "LATEST", recipeListing.getName(), resolvers, marketplaceConfig, progressBar);
            }
        }
    }

    /**
     * Updates an artifact with the given version and prepares a recipe.
     */
    private Recipe prepareSnapshotRecipe(String packageName, @Nullable String requestedVersion, String updateTargetVersion, String recipeName,
                                         List<RecipeBundleResolver> resolvers, RecipeMarketplaceConfiguration marketplaceConfig,
                                         ProgressBar progressBar) {
        // Installs through the global pom cache statistics, which try-with-resources closes;
        // runtime exceptions pass through and checked ones are wrapped.
        try (MavenPomCacheUsageStatistics stats = MavenPomCacheUsageStatistics.global()) {
            // The requested version is used when the bundle has one; otherwise the update target
            // fills that argument too.
            new RecipeBundleInstaller(
                    logFile,
                    null,
                    packageName,
                    requestedVersion != null ? requestedVersion : updateTargetVersion,
                    updateTargetVersion,
                    stats
            ).install(progressBar);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Re-resolve the marketplace and find the recipe
        RecipeMarketplace updatedMarketplace = marketplaceConfig.open(workingDir);
        // The marketplace is reopened from workingDir so the newly installed artifact is visible;
        // a recipe name that is missing there throws NullPointerException with a message naming
        // the recipe.
        RecipeListing updatedRecipeListing = Objects.requireNonNull(
                updatedMarketplace.findRecipe(recipeName),
                "Recipe " + recipeName + " no longer exists in the updated artifact"
        );

        // Preparation uses the same resolvers and recipeOptions as the first attempt.
        return updatedRecipeListing.prepare(resolvers, recipeOptions);
    }

    /**
     * Builds the reference stored in changes.json. The name is always included; the instance name
     * is kept only when it differs from the display name, and options are kept only when their
     * value is not null. With options a=1 and b=null the map is {a=1}; with no such options it
     * stays null.
     */
    static RecipeRef toRecipeRef(org.openrewrite.Recipe recipe) {
        String name = recipe.getName();
        String instanceName = null;
        Map<String, Object> options = null;
        try {
            RecipeDescriptor descriptor = recipe.getDescriptor();
            String descriptorInstanceName = descriptor.getInstanceName();
            if (descriptorInstanceName != null && !descriptorInstanceName.equals(descriptor.getDisplayName())) {
                instanceName = descriptorInstanceName;
            }
            for (OptionDescriptor option : descriptor.getOptions()) {
                if (option.getValue() != null) {
                    if (options == null) {
                        options = new LinkedHashMap<>();
                    }
                    options.put(option.getName(), option.getValue());
                }
            }
        } catch (Throwable ignored) {
            // Fall back to what was collected so far if the descriptor cannot be read
        }
        // If reading the descriptor throws, the reference keeps whatever instance name and options
        // were gathered before the failure.
        return new RecipeRef(name, instanceName, options);
    }

    /**
     * Run input: recipe is the name looked up in the marketplace unless activeRecipe is true, in
     * which case the active recipe in the working directory is loaded instead.
     */
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RecipeRunInput {
        public String recipe;
        public boolean activeRecipe;
    }
}
