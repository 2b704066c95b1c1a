/*
 * Builds LST artifacts for each repository partition that the organization walk visits. prepare
 * must run first: it starts metrics, resolves the Maven POM cache path and trace file, and
 * registers a BuildClosure that calls back into buildPartition. For each partition, buildPartition
 * selects the build steps, loads configured styles and runs a BuildJob through an LstWriter it
 * closes by hand. It then writes styles, assembles the artifact and, for V3, a search index, and
 * finally cleans the partition. complete reads the shared per-partition counts, time savings and
 * messages to form the summary.
 */
package io.moderne.cli.commands.build;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;

import io.micrometer.core.instrument.Tags;
import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.BuildPartition;
import io.moderne.cli.build.MultiPartitionInclusion;
import io.moderne.cli.build.prebuild.PrebuildStore;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.CheckstyleConfiguration;
import io.moderne.cli.build.step.OpenRewriteStyleConfiguration;
import io.moderne.cli.index.BundleLoader;
import io.moderne.cli.commands.Clean;
import io.moderne.cli.commands.Parallel;
import io.moderne.cli.commands.TraceTags;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.metrics.recording.MetricsRecorder;
import io.moderne.cli.ssl.SslDiagnostics;
import io.moderne.cli.trace.BuildTrace;
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.trace.Outcome;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.utils.DurationUtils;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;
import io.moderne.organizations.RepositorySpec;
import io.moderne.serialization.LstWriter;
import io.moderne.serialization.StyleAccumulator;
import io.moderne.serialization.v2.V2Serializer;
import io.moderne.serialization.v3.marker.V3StyleSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.config.Environment;
import org.openrewrite.config.YamlResourceLoader;
import org.openrewrite.java.style.CheckstyleConfigLoader;
import org.openrewrite.style.NamedStyles;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

@Command(name = "build",
        header = "Generates LST artifacts for one or more repositories.",
        description = "Once generated, the artifacts can be uploaded to your artifact management tool " +
                      "so that Moderne can ingest them or they can be used to run recipes locally.\n\n" +
                      "While it is possible to manually build and publish your artifacts, we strongly recommend " +
                      "automating this. Please see the @|bold moderneinc/mass-ingest-example|@ repository on GitHub " +
                      "for an idea of how to do that.\n\n" +
                      "If the path itself is not a Git repository, then this command will recursively look through the " +
                      "directories to find Git repositories that match the @|bold repository-*|@ options.\n\n" +
                      "If this command executes successfully, the LST artifact for each project will be stored in a " +
                      "@|bold .moderne/build|@ directory inside of each repository that is built.\n\n" +
                      "If you've set up a connection with Moderne (by running the @|bold ${ROOT-COMMAND-NAME} config moderne|@ command), " +
                      "this command will attempt to download LST artifacts from Moderne instead of building them locally. This will allow " +
                      "you to quickly run recipes and make changes. If you do not want this command to look for LST artifacts in Moderne, " +
                      "you can add the @|bold --no-download|@ flag. Executes builds in sequential order, except if the @|bold --download-only|@ flag is specified." +
                      "\n")
public class Build extends OrganizationWalkingCommand {

    @Mixin
    public TraceTags traceTags;

    // Passed unchanged into every BuildJob this command creates.
    @SuppressWarnings("MismatchedReadAndWriteOfArray") // picocli populates via reflection
    @Option(names = "--offline", description = "When an underlying build tool has an offline mode, enable it.")
    boolean offline;

    // Lets picocli accept the hidden --no-download and --download-only flags; no code here reads
    // their values.
    @ArgGroup
    @SuppressWarnings("unused")
    @Deprecated
    @Nullable DownloadOptions downloadOptions;

    // Groups --streaming and --dry-run; a missing group means both are false.
    static class ExtraOptions {
        @Option(names = "--streaming", description = "(INCUBATING) Stream results from the build to the console as they are produced. This is intended to be machine readable for the creation of incremental experiences like in the IDE.")
        boolean streaming;

        @Option(names = "--dry-run", description = "Do not actually build the LST(s), but list the steps that would be required to do so.")
        boolean dryRun;
    }

    @ArgGroup
    @Nullable ExtraOptions extraOptions;

    // Checked by shouldPrint, so streaming also controls whether normal console output appears.
    final boolean isStreaming() {
        return extraOptions != null && extraOptions.streaming;
    }

    private boolean isDryRun() {
        return extraOptions != null && extraOptions.dryRun;
    }

    // With --streaming, normal console printing is switched off, since per its description that
    // output is meant to be machine readable.
    @Override
    public final boolean shouldPrint() {
        return !isStreaming();
    }

    // When set, buildPartition deletes the prebuild tree before building, so cached prebuild
    // metadata is not reused.
    @Option(names = "--full",
            description = "Force a full prebuild and parse, ignoring any cached prebuild metadata.")
    boolean fullBuild;

    // Its level becomes the BuildJob concurrency; see the mapping where BuildJob is created.
    @Mixin
    public Parallel parallel;

    // Compared case-insensitively as a prefix of each step's class simple name, after the
    // inclusion scope has been chosen.
    @Option(names = "--only-tool", hidden = true, description = "Only execute the specified step.")
    @Nullable String onlyTool;

    // Each entry is rendered into the completion messages by complete.
    private final List<Ansi> ansiMessages = new ArrayList<>();
    // Read once in complete. Duration.ZERO yields an empty savings message, so no summary line is
    // prefixed.
    private final AtomicReference<Duration> buildTimeSavings = new AtomicReference<>(Duration.ZERO);
    // Incremented only after a partition's artifact has been assembled. Dry runs and failures add
    // nothing. Its summed values are the count in the "Built N" message.
    final Map<RepositoryDirectory.Partition, Integer> partitionBuildCounts = new HashMap<>();

    // Created in prepare and closed in complete. Its registry is handed to every BuildJob in
    // between, so buildPartition depends on prepare having run.
    MetricsRecorder metrics;

    // Resolved once in prepare; buildPartition passes it to each BuildJob, so it is null until
    // prepare runs.
    private Path mavenPomCachePath;
    // Lives under the session's log directory; complete copies it to the global trace store and
    // only suggests trace analysis if it exists.
    Path traceFile;

    // Everything set here is shared by all partition builds. The walking action is what later
    // drives buildPartition for each repository.
    @Override
    public final void prepare() {

        metrics = new MetricsRecorder(ConfigurationDirectory.dotModerne(), Tags.of("command", "build")).start();

        // The session id keeps each run's logs and trace in their own directory under the walked
        // root's .moderne/build.
        Path buildLogDir = path.resolve(".moderne").resolve("build").resolve(sessionId).toAbsolutePath();
        FileUtils.createDirectoriesIfNotExists(buildLogDir);

        mavenPomCachePath = ConfigurationDirectory.ConfigPath.MavenPomCacheFile.getAbsolutePath();

        traceFile = buildLogDir.resolve("trace.csv");

        addWalkingAction(new BuildClosure(this, this, "Building LST(s)", this::countRepositories));
    }

    // Metrics are closed and the trace is copied before the summary is built, so both reflect
    // every partition that finished.
    @Override
    public final MultiTaskCommand.Completion complete() {
        metrics.close();
        CommandTrace.copyToGlobal(traceFile, "build", sessionId);

        // An empty savings message is left empty, so no stray blank line precedes the count.
        String summary = DurationUtils.buildTimeSavingsMessage(buildTimeSavings.get(), Duration.ZERO);
        if (!summary.isEmpty()) {
            summary += "\n";
        }
        // Sums counts across partitions, so a partition built twice counts twice.
        int sum = partitionBuildCounts.values().stream().mapToInt(Integer::intValue).sum();
        // The choice pattern picks the wording. For example, 0 gives "Built 0 repositories.", 1
        // gives "Built 1 repository.", and 5 gives "Built 5 repositories.". Each is preceded by
        // the savings line, if any.
        return MultiTaskCommand.Completion.builder()
                .message(MessageFormat.format("{0}Built {1,choice,0#0 repositories|1#1 repository|1<{1} repositories}.", summary, sum))
                .exception(buildFailure(RepositoryPartitionTask.class, "to build"))
                .messages(ansiMessages.stream().map(Ansi::toString).toList())
                .messagesIf(!isDryRun() && !partitionBuildCounts.isEmpty(), Ansi.ansi().render("Run @|bold %s run %s --recipe=<RecipeName>|@", CommandName.get(), this.path))
                .messagesIf(!isDryRun() && Files.exists(traceFile),
                   Ansi.ansi().render("Analyze build results with @|bold %s trace builds analyze %s --last-build|@", CommandName.get(), this.path),
                   Ansi.ansi().render("Run @|bold %s log builds add %s logs.zip --last-build|@ to aggregate build logs", CommandName.get(), this.path))
                .build();
    }

    // Runs one partition end to end and returns CONTINUE on success or the progress bar's recorded
    // result otherwise. The LstWriter is closed exactly once on every path: dry run, terminated
    // build, normal finish or a thrown failure. The trace sample gets tool versions and a single
    // Succeeded or Failed outcome, except on dry runs, which record none. Elapsed time is measured
    // from entry to just after the writer closes.
    TaskResult buildPartition(RepositoryPartitionTask task, RepositoryDirectory.Partition partition, Path buildLogDir, Path buildLog, BuildTrace.Sample trace, TaskProgressBar progressBar) {
        RepositorySpec repositorySpec = task.getRepositorySpec();
        long t = System.nanoTime();
        List<BuildStep> buildSteps = BuildPartition.getConfiguredBuildSteps(partition);
        // Style load failures only print warnings, so a bad style file never stops the build.
        List<NamedStyles> styles = loadStyles(repositorySpec, progressBar, buildLog);

        // If any build steps have a partial scan scope, propagate it to the BuildJob
        String scope = buildSteps.stream()
                .map(BuildStep::getInclusionPattern)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse("**/*");
        MultiPartitionInclusion inclusion = MultiPartitionInclusion.singlePartition(scope);

        // The scope was already picked from the unfiltered list, so a step dropped here can still
        // set the inclusion pattern. For example, --only-tool=maven keeps a MavenBuildStep because
        // "mavenbuildstep" starts with "maven".
        if (onlyTool != null) {
            buildSteps = buildSteps.stream()
                    .filter(b -> b.getClass().getSimpleName().toLowerCase().startsWith(onlyTool.toLowerCase()))
                    .toList();
        }
        // An IOException from creating or closing this writer surfaces as the UncheckedIOException
        // thrown at the end.
        try (PrintWriter buildLogWriter = LogUtils.createLogWriter(buildLog)) {
            // The writer is not managed by try-with-resources, because its closing must happen
            // before assembly; lstWriterClosed tracks whether a branch has already closed it.
            LstWriter lstWriter = LstWriter.create(ArtifactStore.LST_VERSION.get(), buildLogDir);
            boolean lstWriterClosed = false;
            try {
                StyleAccumulator styleAccumulator = new StyleAccumulator();
                // The last argument is the concurrency: level 0 gives 2, and a positive level is
                // used as is. A negative level is subtracted from the processor count, with a
                // floor of 1. For example, 8 processors and level -2 give 6, and level -10 gives
                // 1.
                BuildJob buildJob = new BuildJob(
                        repositorySpec,
                        buildLogDir,
                        buildSteps,
                        offline,
                        mavenPomCachePath,
                        progressBar,
                        buildLog,
                        lstWriter,
                        styleAccumulator,
                        this.parallel.level.intValue() == 0 ? 2 : this.parallel.level.intValue() < 0 ? Math.max(1, Runtime.getRuntime().availableProcessors() + this.parallel.level.intValue()) : this.parallel.level.intValue());
                buildJob.setMultiPartitionInclusion(inclusion);
                buildJob.setMeterRegistry(metrics.meterRegistry());

                // Only steps that report work are traced. Unrecognized class names record no
                // version, and the Npm and JavaScript steps both fill the node version.
                for (BuildStep buildStep : buildSteps) {
                    if (buildStep.hasWork(buildJob)) {
                        switch (buildStep.getClass().getSimpleName()) {
                            case "GradleBuildStep":
                                trace.gradleVersion(buildStep.getVersion());
                                break;
                            case "MavenBuildStep":
                                trace.mavenVersion(buildStep.getVersion());
                                break;
                            case "BazelBuildStep":
                                trace.bazelVersion(buildStep.getVersion());
                                break;
                            case "DotNetBuildStep":
                                trace.dotnetVersion(buildStep.getVersion());
                                break;
                            case "PythonBuildStep":
                                trace.pythonVersion(buildStep.getVersion());
                                break;
                            case "NpmBuildStep":
                            case "JavaScriptBuildStep":
                                trace.nodeVersion(buildStep.getVersion());
                                break;
                        }
                        // Every working step except one displayed as "resources" is registered in
                        // the tool summary.
                        if (!"resources".equalsIgnoreCase(buildStep.getDisplayName())) {
                            buildJob.recordToolSummary(buildStep.getDisplayName(), null);
                        }
                    }
                }

                // The dry run stops after steps and versions are listed but before anything is
                // built. It records no trace outcome and no build count.
                if (isDryRun()) {
                    TaskResult result = progressBar.recordSuccess("Dry run — skipped");
                    lstWriterClosed = true;
                    try {
                        lstWriter.close();
                    } catch (Throwable t2) {
                        logBuildFailure(t2, buildLog);
                    }
                    return result;
                }

                // A full build prebuilds again rather than parsing the source sets recorded before.
                if (fullBuild) {
                    // Removing the prebuild tree makes the next step run prebuild again instead of
                    // reading earlier results.
                    FileUtils.deleteDirectory(PrebuildStore.treeRoot(buildJob.getRootDir()));
                }
                TaskResult result = BuildStep.build(buildJob, buildSteps, lstWriter, progressBar);
                // On TERMINATE, a CommandException stored on the job is shown with its own message
                // and the log. Any other failure gets a generic message pointing at build.log.
                if (result == TaskResult.TERMINATE) {
                    trace.record(Outcome.Failed);
                    // A step's own message for the user (a missing build tool, say) is shown with the log.
                    result = buildJob.getFailure() instanceof CommandException failure ?
                            progressBar.recordFailed(failure, () -> {
                            }, buildLog) :
                            progressBar.recordFailed("Failed to build an LST; see " + buildLogLink(buildLog));
                    // The flag is set before closing, so the outer catch never tries to close a
                    // writer this branch already handled.
                    lstWriterClosed = true;
                    try {
                        lstWriter.close();
                    } catch (Throwable t2) {
                        logBuildFailure(t2, buildLog);
                    }
                    return result;
                }

                // Write the detected and configured styles alongside the LST
                try {
                    List<NamedStyles> buildStyles = new ArrayList<>(styleAccumulator.build());
                    buildStyles.addAll(styles);
                    if (!buildStyles.isEmpty()) {
                        Integer lstVersion = ArtifactStore.LST_VERSION.get();
                        // A null LST version is treated like a pre-V3 format.
                        boolean isV3 = lstVersion != null && lstVersion >= 3;
                        if (isV3) {
                            V3StyleSerializer.write(buildStyles, buildLogDir);
                        } else {
                            // The V2 path writes each style on its own, with a fresh serializer
                            // per style.
                            for (NamedStyles style : buildStyles) {
                                V2Serializer v2Serializer = new V2Serializer(null, StreamReadConstraints.defaults(), StreamWriteConstraints.defaults(), true, Long.MIN_VALUE);
                                v2Serializer.writeStyles(style, buildLogDir);
                            }
                        }
                    }
                } catch (Throwable t2) {
                    // A style-writing failure only warns; the LST is still assembled and counted.
                    progressBar.printWarning("Built the LST but failed to write detected styles");
                    logBuildFailure(t2, buildLog);
                }

                // Closing the writer sits inside this try, so a close failure is reported as an
                // invalid LST instead of escaping.
                try {
                    lstWriterClosed = true;
                    lstWriter.close();
                    // The duration covers style loading, the build, style writing and the writer
                    // close, but not assembly or indexing.
                    Duration duration = Duration.ofNanos(System.nanoTime() - t);

                    // Packs the LST, manifest.csv, scm.properties and trace.json into the jar that
                    // mod publish publishes; scm.properties is also kept beside the fragments.
                    buildJob.assemble(buildLogDir, buildLog, trace, duration);

                    // Assemble the repo-level search index for V3 LSTs
                    Integer lstVersion = ArtifactStore.LST_VERSION.get();
                    if (lstVersion != null && lstVersion >= 3) {
                        try {
                            // Climbs three levels from the log directory to name the bundle. For
                            // example, /w/app/.moderne/build/s1 gives "app". A path too short for
                            // that falls back to "repo".
                            Path repoDir = buildLogDir.getParent() == null ? null : buildLogDir.getParent().getParent();
                            Path repoRootScan = repoDir == null ? null : repoDir.getParent();
                            String repoNameForBundle = repoRootScan == null || repoRootScan.getFileName() == null
                                    ? "repo" : repoRootScan.getFileName().toString();
                            BundleLoader.assembleBuildIndex(buildLogDir, repoNameForBundle);
                        } catch (Throwable t2) {
                            logBuildFailure(t2, buildLog);
                            // A failed index only warns, and the partition still counts as built.
                            progressBar.printWarning("Built the LST but failed to assemble the repo-level search index (" +
                                    t2 + "); search will fall back to slower per-source-set shards. See " + buildLogLink(buildLog));
                        }
                    }

                    // With no tool, the label is "Built". A tool alone, such as "Maven", is used
                    // as is; with a JDK of 17 it becomes "Maven · JDK 17".
                    String displayTool = buildJob.getSummaryTool() == null ? "Built" :
                            buildJob.getSummaryJdk() == null ? buildJob.getSummaryTool() :
                                    buildJob.getSummaryTool() + " · JDK " + buildJob.getSummaryJdk();
                    String buildSummary = Hyperlinks.linkOrText(
                            new Hyperlinks.Link(displayTool, buildLogDir),
                            displayTool);

                    progressBar.printSuccess(buildSummary + " (" + DurationUtils.formatDuration(duration) + ")");

                    // getOrDefault starts a partition at 0, so its first success stores 1.
                    partitionBuildCounts.put(partition, partitionBuildCounts.getOrDefault(partition, 0) + 1);
                    trace.record(Outcome.Succeeded);
                } catch (Throwable t2) {
                    logBuildFailure(t2, buildLog);
                    trace.record(Outcome.Failed);
                    result = progressBar.recordFailed("Build process reported success but did not produce a valid LST; see " + buildLogLink(buildLog));
                    return result;
                }
                // Clean build artifacts after a successful build
                try {
                    // A cleaning failure is only logged, and the partition still returns CONTINUE.
                    Clean.Builds cleanBuilds = new Clean.Builds(1);
                    cleanBuilds.cleanPartition(partition);
                } catch (Throwable t2) {
                    logBuildFailure(t2, buildLog);
                }
                return TaskResult.CONTINUE;
            } catch (Throwable failure) {
                if (!lstWriterClosed) {
                    try {
                        lstWriter.close();
                    } catch (Throwable t2) {
                        logBuildFailure(t2, buildLog);
                    }
                }
                throw failure;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Files.writeString creates the file or truncates an existing one, so each run starts
    // build.log with a fresh header line. The log location is announced except on dry runs.
    Path prepareBuildLog(RepositoryPartitionTask task, Path buildLogDir, TaskProgressBar progressBar) {
        Path buildLog;
        try {
            buildLog = buildLogDir.resolve("build.log");
            Files.writeString(buildLog, "Build log for " + task.formatLabel(true) + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!isDryRun()) {
            progressBar.printInfo("Build output will be written to " + buildLogLink(buildLog));
        }
        return buildLog;
    }

    // Writes the stack trace and any SSL diagnostics for the failure into the partition's
    // build.log, not to the console.
    private static void logBuildFailure(Throwable t, Path buildLog) {
        LogUtils.logStackTrace(buildLog, "BUILD FAILED with an exception", t);
        SslDiagnostics.logSslDetails(buildLog, t);
    }

    // Shows "build.log" as a hyperlink where supported; otherwise it falls back to the file's
    // absolute URI as plain text.
    private static String buildLogLink(Path buildLog) {
        return Hyperlinks.linkOrText(new Hyperlinks.Link("build.log", buildLog), buildLog.toAbsolutePath().toUri().toString());
    }

    // Deletes the sources and types subdirectories only when they exist and contain no entries.
    // I/O errors are ignored, leaving the directories in place.
    private static void removeEmptyDirs(Path buildLogDir) {
        for (String d : new String[]{"sources", "types"}) {
            Path p = buildLogDir.resolve(d);
            if (Files.isDirectory(p)) {
                try (Stream<Path> s = Files.list(p)) {
                    if (s.findAny().isEmpty()) {
                        Files.delete(p);
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static List<NamedStyles> loadStyles(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec, TaskProgressBar progressBar, Path buildLog) {
        List<NamedStyles> styles = new ArrayList<>();
        Path checkstyle = CheckstyleConfiguration.CONFIGURED.get(repositorySpec);
        if (checkstyle != null) {
            try {
                styles.add(CheckstyleConfigLoader.loadCheckstyleConfig(checkstyle, Collections.emptyMap()));
            } catch (Exception ex) {
                progressBar.printWarning("Failed to load checkstyle config from " + checkstyle);
                LogUtils.logStackTrace(buildLog, "Failed to load checkstyle config from " + checkstyle, ex);
            }
        }
        Path orStyle = OpenRewriteStyleConfiguration.CONFIGURED.get(repositorySpec);
        if (orStyle != null) {
            // The stream is closed once the styles have been listed, whether or not loading
            // succeeds.
            try (InputStream is = Files.newInputStream(orStyle)) {
                styles.addAll(
                        Environment.builder()
                                .load(new YamlResourceLoader(is, orStyle.toUri(), null))
                                .build()
                                .listStyles());
            } catch (Exception ex) {
                progressBar.printWarning("Failed to load OpenRewrite styles from " + orStyle);
                LogUtils.logStackTrace(buildLog, "Failed to load OpenRewrite styles from " + orStyle, ex);
            }
        }
        return styles;
    }

    // Holds the two retired download flags; picocli still parses them.
    @Deprecated
    private static class DownloadOptions {
        @SuppressWarnings({"FieldMayBeFinal", "MismatchedReadAndWriteOfArray", "unused"})
        @Option(names = "--no-download", hidden = true, description = "(DEPRECATED) Do not attempt to download LSTs from Moderne.")
        boolean noDownload;

        @SuppressWarnings({"FieldMayBeFinal", "MismatchedReadAndWriteOfArray", "unused"})
        @Option(names = "--download-only", hidden = true, description = "(DEPRECATED) Only download LSTs from Moderne. If no download is available, " +
                                                                        "do not build the LST from source. Downloads the LSTs in parallel by default.")
        boolean onlyDownload;
    }
}
