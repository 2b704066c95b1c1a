/*
 * Implements the build command: for each repository found under the given path, it either
 * downloads an existing LST from the configured tenant or runs a generated plan of build steps to
 * produce one locally, then reports and records the outcome. run() loops over the repositories and
 * shares one build id, one temporary Maven cache file, one progress bar and one metrics registry
 * across them. It hands each repository with complete Git metadata to buildRepository, which
 * returns a BuildResults and puts any failure into a shared, insertion-ordered error map. After
 * the loop, the first stored error becomes the cause of a single CommandException; with no errors,
 * a next-step hint is printed instead. Per-step outcomes are kept as BuildToolResult values, which
 * feed both the GraphQL report and the local activity log.
 */
package io.moderne.cli.commands;

import io.micrometer.core.instrument.Tags;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.moderne.cli.ActivityLog;
import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.ui.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.build.f;
import io.moderne.cli.build.g;
import io.moderne.cli.build.i;
import io.moderne.cli.build.k;
import io.moderne.cli.c;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.config.Versions;
import io.moderne.cli.config.r;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.metrics.a.d;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.DurationUtils;
import io.moderne.cli.utils.OperatingSystem;
import io.moderne.serialization.OriginHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.fusesource.jansi.Ansi;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.marker.GitProvenance;
import org.openrewrite.marker.ci.BuildEnvironment;
import org.openrewrite.marker.ci.JenkinsBuildEnvironment;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

/**
 * Picocli binds the options below before run() is called; path, spec and listRepositories() are
 * not declared here and come from the superclass chain.
 */
@CommandLine.Command(name = "build", header = "Generates LST artifacts for one or more repositories.",
        description = """
                Once generated, the artifacts can be uploaded to your artifact management tool so that Moderne can ingest them or they can be used to run recipes locally.

                While it is possible to manually build and publish your artifacts, we strongly recommend automating this. Please see the @|bold moderneinc/mass-ingest-example|@ repository on GitHub for an idea of how to do that.

                If the path itself is not a Git repository, then this command will recursively look through the directories to find Git repositories \
                that match the @|bold repository-*|@ options.

                If this command executes successfully, the LST artifact for each project will be stored in a @|bold .moderne/build|@ directory \
                inside of each repository that is built.

                If you've set up a connection with Moderne (by running the @|bold mod config moderne|@ command), this command will attempt \
                to download LST artifacts from Moderne instead of building them locally. This will allow you to quickly run recipes and make changes. \
                If you do not want this command to look for LST artifacts in Moderne, you can add the @|bold --no-download|@ flag.""")
public class Build extends MultiRepositoryCommand {
    /**
     * Besides being passed to the build plan, this flag also suppresses the download attempt and
     * the GraphQL build report.
     */
    @CommandLine.Option(names = "--offline", description = "When an underlying build tool has an offline mode, enable it.")
    boolean offline;

    /**
     * With arity 0..1 and fallbackValue 5005, a bare --jvm-debug yields port 5005, an explicit
     * value gives that port, and omitting the option leaves null; the value is only handed to the
     * build plan.
     */
    @CommandLine.Option(names = "--jvm-debug", arity = "0..1", fallbackValue = "5005", hidden = true,
            description = "Start a JDWP server on this port and pause for a remote debug connection.")
    @Nullable
    private Integer jvmDebug;

    /**
     * Picocli leaves this field null when neither option is given, so readers test it for null
     * first; because argument groups are exclusive by default, --no-download and --download-only
     * cannot be combined.
     */
    @CommandLine.ArgGroup
    DownloadOptions downloadOptions;

    private static class DownloadOptions {
        @CommandLine.Option(names = "--no-download", description = "Do not attempt to download LSTs from Moderne.")
        boolean noDownload;

        @CommandLine.Option(names = "--download-only", description = "Only download LSTs from Moderne. If no download is available, do not build the LST from source.")
        boolean onlyDownload;
    }

    /**
     * In a dry run, applicable steps are still listed and numbered and the download check still
     * happens, but step execution, LST validation, reporting, activity recording and cleanup are
     * skipped.
     */
    @CommandLine.Option(names = "--dry-run",
            description = "Do not actually build the LST(s), but list the steps that would be required to do so.")
    boolean dryRun;

    /**
     * Matched case-insensitively as a prefix of each step's simple class name, so for example mav
     * would select a step class named Maven.
     */
    @CommandLine.Option(names = "--only-tool", hidden = true, description = "Only execute the specified step.")
    String onlyTool;

    @Override
    public void run() {
        try {
            // Summed over every repository's BuildResults and printed once after the loop; only
            // the download path contributes a non-zero value.
            Duration avoidanceTimeSavings = Duration.ZERO;
            List<Repository> repositories = listRepositories();

            PrintWriter out = spec.commandLine().getOut();
            // Because of the post-increment, the blank separator line is printed on every call
            // except when the counter starts at zero.
            if (b_3++ > 0) {
                out.println();
            }
            out.println(Ansi.ansi().render("@|bold > %s|@\n", "Building LST(s)"));

            List<Object> hints = new ArrayList<>();
            LinkedHashMap<Repository, Throwable> errors = new LinkedHashMap<>();
            // One cache file path per invocation, shared by every repository's build plan and
            // deleted in the finally block below even when a build throws.
            Path mavenCache = ConfigurationDirectory.dotModerne().resolve("maven-" + IdGenerator.randomId() + ".cache");
            // Becomes true once any repository has all of its steps succeed, and is passed to the
            // final CommandException so a run with some good builds can be told apart from a total
            // failure.
            boolean partialSuccess = false;
            // One id per invocation names each repository's output subdirectory and ties together
            // all ActivityLog rows from this run.
            String buildId = IdGenerator.randomId();
            // Resources close in reverse order (metrics, then the remote receiver, then the
            // progress bar) before the finally block deletes the cache file.
            try (IndentProgressBar progress = b();
                 RemoteProgressBarReceiver remoteProgress = new RemoteProgressBarReceiver(progress);
                 d metrics = new d(ConfigurationDirectory.dotModerne(), Tags.of("command", "build")).a()) {
                for (Repository repository : repositories) {
                    a(remoteProgress, repository);
                    // Every path through the loop body, including both continue branches,
                    // unindents exactly once to balance this indent.
                    progress.indent();
                    // Output goes to buildDir()/<buildId>, so each run writes its logs and
                    // artifacts into a fresh subdirectory.
                    Path outputDir = repository.mkdir(repository.buildDir().resolve(buildId));

                    // Must come before any other log write: it creates the file, and every later
                    // Files.write call passes only APPEND, which fails when the file does not
                    // exist.
                    Path log = createBuildLog(repository, progress, outputDir);

                    GitProvenance gitProvenance = repository.getGitProvenance();
                    // A metadata-only clone with no LST available can be neither downloaded nor
                    // built, so it is recorded as skipped with outcome NoLst and also counted as
                    // an error.
                    if (repository.isMetadataOnly() && repository.isNoLst()) {
                        progress.intermediateResult(Icons.WARNING + " This repository was cloned with metadata only. It cannot be built, and no LST was found in Moderne.");
                        recordSkippedBuild(buildId, outputDir, repository, metrics.b(), true);
                        errors.put(repository, new IllegalStateException("LST missing in Moderne."));
                        progress.unindent();
                        continue;
                    } else if (gitProvenance == null || StringUtils.isBlank(gitProvenance.getOrigin()) || StringUtils.isBlank(gitProvenance.getBranch()) || StringUtils.isBlank(gitProvenance.getChange())) {
                        progress.intermediateResult(Icons.WARNING + " Skipped because of missing Git metadata.");
                        errors.put(repository, new IllegalStateException("Missing Git metadata"));
                        try {
                            if (gitProvenance == null) {
                                Files.write(log, "No git metadata could be read from the repository".getBytes(), StandardOpenOption.APPEND);
                            } else {
                                Files.write(log, "Some git provenance was found, but at least one required field was missing".getBytes(), StandardOpenOption.APPEND);
                                Files.write(log, ("Origin: " + gitProvenance.getOrigin() + "\n").getBytes(), StandardOpenOption.APPEND);
                                Files.write(log, ("Branch: " + gitProvenance.getBranch() + "\n").getBytes(), StandardOpenOption.APPEND);
                                Files.write(log, ("Change: " + gitProvenance.getChange() + "\n").getBytes(), StandardOpenOption.APPEND);
                            }
                            // Recorded with outcome InvalidScmMetadata and placeholder origin and
                            // branch values, since those fields may be blank or absent.
                            new ActivityLog().insert(new ActivityLog.Build(buildId, null, "unknown", repository.getRepositoryPath(),
                                    "unknown", ActivityLog.Outcome.InvalidScmMetadata, Duration.ZERO, Duration.ZERO,
                                    null, null, 0, 0, outputDir), metrics.b());
                        } catch (IOException e) {
                            progress.intermediateResult(Icons.WARNING + " Failed to write build log");
                        }
                        progress.unindent();
                        continue;
                    }

                    // buildRepository puts any failure for this repository into errors itself and
                    // returns normally.
                    BuildResults buildResults = buildRepository(repository, buildId, outputDir, log, progress, remoteProgress, mavenCache, errors, metrics);
                    // OR-accumulates across repositories; for example, results fail, ok, fail over
                    // three repositories leave partialSuccess true.
                    partialSuccess |= buildResults.allSucceeded();
                    // The FindParseFailures hint is added at most once per run, detected by
                    // searching the text of the existing hints for the recipe name.
                    if (buildResults.buildTools.stream().anyMatch(r -> r.parseErrorCount() > 0) &&
                            hints.stream().noneMatch(it -> it.toString().contains("FindParseFailures"))) {
                        hints.add(Ansi.ansi().render(String.format("Run @|bold mod run %s --recipe FindParseFailures|@ to analyze the parse errors", path)));
                    }
                    avoidanceTimeSavings = avoidanceTimeSavings.plus(buildResults.avoidanceTimeSavings);
                    progress.unindent();
                }
                // The count includes repositories that were skipped or failed, since it is just
                // the size of the listed repositories.
                progress.finish("Built " + repositories.size() + " repositories.");
                DurationUtils.printTimeSavings(spec.commandLine().getOut(), avoidanceTimeSavings);
            } finally {
                try {
                    // A deletion failure is handed to a(...) rather than thrown from this finally
                    // block, so it cannot replace an exception coming from the loop.
                    Files.deleteIfExists(mavenCache);
                } catch (IOException e) {
                    a(new CommandException("Failed to delete Maven cache file " + mavenCache, e));
                }
            }

            // errors keeps insertion order, so the cause attached is from the first repository
            // that failed; for example, two failures produce the message prefix 2 repositories
            // failed to build, and one produces A repository.
            if (!errors.isEmpty()) {
                Map.Entry<Repository, Throwable> exampleEntry = errors.entrySet().iterator().next();
                throw CommandException.builder((errors.size() == 1 ? "A repository" : errors.size() + " repositories") +
                                " failed to build. The exception for the failure on " + exampleEntry.getKey().toAnsi() + " is shown above.")
                        .cause(exampleEntry.getValue()).partialSuccess(partialSuccess).build();
            } else if (!dryRun && !repositories.isEmpty()) {
                // The run hint is offered only after a non-dry run with no errors and at least one
                // repository.
                hints.add(Ansi.ansi().render(String.format("Run @|bold mod run %s --recipe=<RecipeName>|@", path)));
            }

            a(hints);
        } catch (Throwable x) {
            // Rethrows any Throwable, checked ones included, unchanged and without wrapping, since
            // run() cannot declare checked exceptions.
            throw sneakyThrow(x);
        }
    }

    /**
     * Produces at most one LST for a repository. It tries a download first when allowed, and
     * otherwise, or when the download fails, runs the build plan. It returns the elapsed time, the
     * per-step results and any time saved. Failures are stored in errors under this repository and
     * appended to the log instead of being thrown. The finally block reports and records the
     * outcome only for local, non-dry builds.
     */
    private BuildResults buildRepository(Repository repository, String buildId, Path outputDir, Path log, IndentProgressBar progress,
                                         RemoteProgressBarReceiver remoteProgress, Path mavenCache, LinkedHashMap<Repository, Throwable> errors, d metrics) {
        r tenantConfig = a_24.e();
        ArrayList<BuildToolResult> toolResults = new ArrayList<>();
        // A single start time is shared by every duration computed below, including those reported
        // from the finally block.
        long buildStartTime = System.nanoTime();
        int totalSourceFiles = 0;
        boolean downloaded = false;
        // Stays null unless a local build yields a valid LST; only then is its weight passed to
        // the activity record.
        c builtLst = null;
        try {
            progress.setExtraMessage("Making a plan");

            // Check if this LST has already been built
            if (!noDownload() && !offline && tenantConfig.e(repository)) {
                try {
                    // A null result skips the download with no warning and falls through to a
                    // local build.
                    k lstDownloader = k.a(repository, (Tenant) tenantConfig.a(repository), log);
                    if (lstDownloader != null) {
                        try {
                            progress.intermediateResult("> Step 1 - download from Moderne");
                            progress.setExtraMessage("Downloading LST from Moderne");
                            Files.write(log, "Downloading LST from Moderne".getBytes(), StandardOpenOption.APPEND);
                            Duration downloadTime = Duration.ZERO;
                            // Each downloaded jar is linked in the progress output and in the log.
                            // The millisecond value from c.a(jar).h() is summed as the time saved,
                            // and requireNonNull turns a null from c.a into an exception that is
                            // caught below.
                            for (Path jar : lstDownloader.a(outputDir)) {
                                String downloadedLstMsg = " Downloaded LST " + Links.link(jar, repository.getRootDir());
                                progress.intermediateResult(Icons.SUCCESS + downloadedLstMsg);
                                Files.write(log, downloadedLstMsg.getBytes(), StandardOpenOption.APPEND);
                                downloadTime = downloadTime.plus(Objects.requireNonNull(c.a(jar)).h(), ChronoUnit.MILLIS);
                            }
                            // Set before returning so the finally block skips the local-build
                            // report and activity record; the download writes its own Downloaded
                            // record just below.
                            downloaded = true;
                            new ActivityLog().insert(new ActivityLog.Build(buildId, null, repository.getGitProvenance().getOrigin(),
                                    repository.getRepositoryPath(), repository.getGitProvenance().getBranch(), ActivityLog.Outcome.Downloaded,
                                    Duration.ofNanos(System.nanoTime() - buildStartTime), Duration.ZERO, null, null, 0, 0, outputDir), metrics.b());
                            // The summed download time becomes avoidanceTimeSavings, while
                            // toolResults is still empty here.
                            return new BuildResults(toolResults, Duration.ofNanos(System.nanoTime() - buildStartTime), downloadTime);
                        } catch (Throwable e) {
                            String failedToDownloadMessage = " Failed to download the LST from Moderne. Proceeding to build the LST locally";
                            logFailure(failedToDownloadMessage, e, log);
                            progress.intermediateResult(Icons.WARNING + failedToDownloadMessage);
                        }
                    }
                } catch (Throwable t) {
                    String checkFailedMessage = "Unable to check whether the LST is already in Moderne. Proceeding to build the LST locally";
                    logFailure(checkFailedMessage, t, log);
                    progress.intermediateResult(Icons.WARNING + checkFailedMessage);
                }
            } else {
                // Collects every reason that applies; for example, --offline with no tenant
                // configuration writes two bullet lines.
                List<String> noDownloadReasons = new ArrayList<>();
                if (noDownload()) {
                    noDownloadReasons.add("  * Building with --no-download");
                }
                if (offline) {
                    noDownloadReasons.add("  * Building with --offline");
                }
                if (!tenantConfig.e(repository)) {
                    noDownloadReasons.add("  * No Moderne tenant configuration found for this repository");
                }
                try {
                    Files.write(log, ("Not checking for matching LST in Moderne because:\n" + String.join("\n", noDownloadReasons)).getBytes(), StandardOpenOption.APPEND);
                } catch (IOException e) {
                    // Unlike on the download path, a log write failure here is rethrown and caught
                    // by the outer catch, which marks the repository as failed.
                    throw new RuntimeException(e);
                }
            }
            // Reached when no download happened: a metadata-only clone has no sources to build, so
            // it is recorded as skipped, and the finally block does no further reporting or
            // recording for it.
            if (repository.isMetadataOnly()) {
                progress.intermediateResult("This repository was cloned with metadata only. It cannot be built.");
                recordSkippedBuild(buildId, outputDir, repository, metrics.b(), repository.isNoLst());
                return new BuildResults(Collections.emptyList(), Duration.ofNanos(System.nanoTime() - buildStartTime), Duration.ZERO);
            }

            // With --download-only the local build is skipped; no error is stored, so the finally
            // block still records a Success outcome and cleans older builds.
            if (this.downloadOptions != null && this.downloadOptions.onlyDownload) {
                progress.intermediateResult("Skipping build because --download-only was specified");
                return new BuildResults(Collections.emptyList(), Duration.ofNanos(System.nanoTime() - buildStartTime), Duration.ZERO);
            }

            try {
                // Build plan for the repository
                io.moderne.cli.build.c buildPlan = io.moderne.cli.build.c.a(repository, outputDir, mavenCache, offline, jvmDebug, progress);
                // Counts only the steps that pass both the --only-tool filter and
                // step.b(buildPlan), so numbering has no gaps, for example 1, 2 even when a step
                // in between is filtered out.
                int stepIndex = 0;
                for (f step : buildPlan.f()) {
                    // Only run applicable steps, optionally limited to the one selected with --only-tool
                    if ((onlyTool == null || step.getClass().getSimpleName().toLowerCase().startsWith(onlyTool.toLowerCase())) && step.b(buildPlan)) {
                        stepIndex++;
                        Path stepDirectory = step.a(buildPlan);
                        // An empty step directory means the step runs at the repository root, so
                        // the in suffix is left out of the message.
                        if (stepDirectory.toString().isEmpty()) {
                            progress.intermediateResult(String.format("%s Step %d - %s", ">", stepIndex, step.a()));
                        } else {
                            progress.intermediateResult(String.format("%s Step %d - %s in .%s%s", ">", stepIndex, step.a(), File.separator, stepDirectory));
                        }
                        step.b();
                        if (!dryRun) {
                            progress.indent();

                            long stepStartTime = System.nanoTime();
                            // Each step gets a directory named <index>-<lowercased class name>,
                            // for example 2-gradle; this is where metrics.txt goes and where
                            // manifest.csv is read from.
                            Path stepLog = repository.mkdir(outputDir.resolve(stepIndex + "-" + step.getClass().getSimpleName().toLowerCase()));
                            // The resource returned by metrics.a covers only this step's run and
                            // is closed before the next step starts.
                            try (d.a ignored = metrics.a(stepLog.resolve("metrics.txt"))) {
                                step.a(buildPlan, stepLog, remoteProgress);
                                int sourceFileCount = 0;
                                int parseErrorCount = 0;
                                // Each manifest line counts as one source file, and each line
                                // containing ,ParseError, counts as a parse error; for example, 10
                                // lines with 2 such lines give 10 files and the message 2 source
                                // files produced parse errors. A missing manifest leaves both
                                // counts at 0.
                                if (Files.exists(stepLog.resolve("manifest.csv"))) {
                                    try (Stream<String> manifest = Files.lines(stepLog.resolve("manifest.csv"))) {
                                        List<String> fileLines = manifest.collect(Collectors.toList());
                                        sourceFileCount = fileLines.size();
                                        parseErrorCount = (int) fileLines.stream().filter(line -> line.contains(",ParseError,")).count();
                                    }
                                    totalSourceFiles += sourceFileCount;
                                }
                                if (parseErrorCount > 0) {
                                    progress.intermediateResult(Icons.WARNING + ' ' + parseErrorCount + " source file" + (parseErrorCount == 1 ? "" : "s") + " produced parse errors");
                                }
                                toolResults.add(new BuildToolResult(step, true, Duration.ofNanos(System.nanoTime() - stepStartTime), sourceFileCount, parseErrorCount));
                            } catch (IOException e) {
                                // The first failing step breaks the loop, so later steps get no
                                // result entry; the IOException is wrapped so that errors holds an
                                // unchecked cause.
                                toolResults.add(new BuildToolResult(step, false, Duration.ofNanos(System.nanoTime() - stepStartTime), 0, 0));
                                errors.put(repository, new UncheckedIOException(e));
                                logFailure("BUILD FAILED with an exception", e, log);
                                break;
                            } catch (Throwable t) {
                                toolResults.add(new BuildToolResult(step, false, Duration.ofNanos(System.nanoTime() - stepStartTime), 0, 0));
                                errors.put(repository, t);
                                logFailure("BUILD FAILED with an exception", t, log);
                                break;
                            } finally {
                                // Runs on both success and failure, so the indent added for this
                                // step is always undone.
                                progress.unindent();
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                errors.put(repository, t);
                logFailure("BUILD FAILED with an exception", t, log);
            }

            // A dry run stops after listing the steps; the finally block skips reporting,
            // recording and cleanup for it.
            if (dryRun) {
                return new BuildResults(Collections.emptyList(), Duration.ofNanos(System.nanoTime() - buildStartTime), Duration.ZERO);
            }

            // A failure from the step loop or from creating the plan skips the LST check entirely.
            if (errors.containsKey(repository)) {
                progress.intermediateResult(Icons.WARNING + " Failed to build an LST.");
            } else {
                // c.a is given the output directory, the log and the elapsed time; a null result
                // is turned into an error below, and a non-null one supplies the path c() and the
                // weight i().
                builtLst = c.a(repository, outputDir, log, Duration.ofNanos(System.nanoTime() - buildStartTime));
                if (builtLst == null) {
                    // If we get this far, then the repository build was technically successful, but didn't actually produce an LST
                    progress.intermediateResult(Icons.WARNING + " Build process reported success but did not produce a valid LST");
                    errors.put(repository, new IllegalStateException("Build process reported success but did not produce a valid LST jar in " + Links.link(outputDir, repository.getRootDir())));
                } else {
                    progress.intermediateResult(Icons.SUCCESS + " Built LST " + Links.link(builtLst.c(), repository.getRootDir()));
                }
            }
        } catch (Throwable t) {
            // Catches failures outside the step loop, such as a rethrown log write error from the
            // no-download branch.
            errors.put(repository, t);
            logFailure("BUILD FAILED with an exception", t, log);
        } finally {
            try {
                // Read only after every path above has had its chance to add an error, so the
                // recorded outcome reflects the whole attempt.
                boolean buildFailed = errors.containsKey(repository);
                //noinspection ConstantConditions
                if (!downloaded && !dryRun && !repository.isMetadataOnly()) {
                    // The GraphQL report is attempted only when a tenant configuration exists; the
                    // local activity record is written either way.
                    if (tenantConfig.e(repository)) {
                        reportToModerne(repository, progress, toolResults, buildStartTime, totalSourceFiles, (Tenant) tenantConfig.a(repository));
                    }
                    recordBuildActivity(buildId, outputDir, repository, buildFailed ? ActivityLog.Outcome.Failure : ActivityLog.Outcome.Success,
                            toolResults, buildStartTime, totalSourceFiles, !buildFailed && builtLst != null ? builtLst.i() : 0, metrics.b());
                }

                // Cleanup runs only after a non-failed, non-dry run, so a failing build does not
                // trigger pruning.
                if (!buildFailed && !dryRun) {
                    // Clean up older builds of this repository
                    cleanOlderBuilds(repository, progress);
                }
            } catch (Throwable t) {
                // Errors from reporting, recording or cleanup are stored like build errors, so
                // they also fail the repository in run().
                errors.put(repository, t);
                logFailure("BUILD FAILED with an exception", t, log);
            }
        }

        // A local build returns zero time savings; only the download return above reports a
        // non-zero value.
        return new BuildResults(toolResults, Duration.ofNanos(System.nanoTime() - buildStartTime), Duration.ZERO);
    }

    private static void cleanOlderBuilds(Repository repository, IndentProgressBar progress) {
        // Delegates to Clean.Builds with argument 1 and reports the count from result.a().
        Clean.Result result = new Clean.Builds(1).a(repository);
        progress.intermediateResult(Icons.CLEANED + " Cleaned " + result.a() + " older builds.");
    }

    /**
     * Creates or truncates build.log in the output directory and writes a header line. In a dry
     * run the file is still written, but its location is not announced.
     */
    private Path createBuildLog(Repository repository, IndentProgressBar progress, Path outputDir) {
        Path log = outputDir.resolve("build.log");
        try {
            Files.write(log, ("Build log for " + repository + "\n").getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        if (!dryRun) {
            progress.intermediateResult("Build output will be written to " + Links.link(log, repository.getRootDir()));
        }
        return log;
    }

    /**
     * Appends two line separators, the prefix with a colon, and the full stack trace. Both writers
     * are closed by try-with-resources, and a write failure is rethrown as unchecked.
     */
    private static void logFailure(String prefix, Throwable t, Path logFile) {
        try (FileWriter w = new FileWriter(logFile.toFile(), true); PrintWriter p = new PrintWriter(w)) {
            p.printf("%n%n" + prefix + ":%n");
            t.printStackTrace(p);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean noDownload() {
        return downloadOptions != null && downloadOptions.noDownload;
    }

    private static @Nullable String jsonEscape(@Nullable String value) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled; for example, a"b\c becomes a\"b\\c, and null stays null.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Sends one GraphQL mutation describing this repository's local build, with per-step entries,
     * the operating system and the CLI version, all assembled as JSON by string formatting. The
     * request is sent only when not offline, and a failed request only shows a warning without
     * adding to errors.
     */
    private void reportToModerne(Repository repository, IndentProgressBar progress, ArrayList<BuildToolResult> toolResults, long buildStartTime,
                                 int totalSourceFiles, Tenant tenant) {
        Duration buildDuration = Duration.ofNanos(System.nanoTime() - buildStartTime);
        String mutation = "mutation($cliBuildResult:CliBuildResultInput!) {\n" +
                "  reportModerneCliBuildResult(input:$cliBuildResult)\n" +
                "}";
        // allMatch is true for an empty list, so a plan that ran no steps is reported here as
        // successful, whereas BuildResults.allSucceeded() returns false for the same case.
        boolean success = toolResults.stream().allMatch(BuildToolResult::success);
        GitProvenance gitProvenance = repository.getGitProvenance();

        // Check for Jenkins BuildEnvironment marker for build URL
        @Nullable String buildJobLink = null;
        // BuildEnvironment.build reads CI variables from the process environment; only a Jenkins
        // environment supplies the build URL used here.
        BuildEnvironment buildEnv = BuildEnvironment.build(System::getenv);
        if (buildEnv instanceof JenkinsBuildEnvironment) {
            JenkinsBuildEnvironment jenkinsBuildEnv = (JenkinsBuildEnvironment) buildEnv;
            buildJobLink = jenkinsBuildEnv.getBuildUrl();
        }

        // Build JSON buildJobLink if present, otherwise empty string
        String buildJobLinkJson = buildJobLink == null ? "" : String.format("    \"buildJobLink\": \"%s\",\n", jsonEscape(buildJobLink));

        // Each step becomes one JSON object, and the objects are joined with comma and newline. A
        // version line appears only for g and i steps whose d() is non-null. The step name comes
        // from the simple class name and stays empty for names outside the switch. Every entry
        // carries the repository-wide totalSourceFiles.
        String buildToolsJson = toolResults.stream()
                .map(toolResult -> {
                    String version = null;
                    if (toolResult.buildTool() instanceof g) {
                        version = ((g) toolResult.buildTool()).d();
                    } else if (toolResult.buildTool() instanceof i) {
                        version = ((i) toolResult.buildTool()).d();
                    }
                    String versionString = "";
                    if (version != null) {
                        versionString += String.format("        \"version\": \"%s\",\n", version);
                    }
                    String buildToolName = "";
                    switch (toolResult.buildTool().getClass().getSimpleName()) {
                        case "Gradle":
                            buildToolName = "Gradle";
                            break;
                        case "Maven":
                            buildToolName = "Maven";
                            break;
                        case "NativeBuild":
                            buildToolName = "Native";
                            break;
                        case "Bazel":
                            buildToolName = "Bazel";
                            break;
                        case "ModJavaBuild":
                            buildToolName = "Modjava";
                            break;
                    }
                    // versionString ends in a comma and sits just before sourceFiles, so the
                    // object stays valid JSON with or without it.
                    return String.format("""
                                  {
                                    "step": "%s",
                                    "success": %s,
                                    "buildTimeMs": %d,
                            %s        "sourceFiles": %d
                                  }""",
                            buildToolName,
                            toolResult.success(),
                            toolResult.time().toMillis(),
                            versionString,
                            totalSourceFiles
                    );
                })
                .collect(Collectors.joining(",\n"));

        // Use the configured origin if present
        String cliSuppliedOrigin = (String) io.moderne.cli.config.g.b().A().a(repository);

        // buildJobLinkJson is either empty or a full line ending in a comma, placed right before
        // buildTools so the object stays valid either way. The origin prefers the configured value
        // over the Git one and passes through OriginHelper.stripOrigin, and a null branch is sent
        // as an empty string.
        String variables = String.format("""
                        {
                          "cliBuildResult": {
                            "repository": {
                              "origin": "%s",
                              "path": "%s",
                              "branch": "%s"
                            },
                            "success": %s,
                            "buildTimeMs": %d,
                            "sourceFiles": %d,
                            "operatingSystem": "%s",
                            "cliVersion": "%s",
                        %s    "buildTools": [
                        %s
                            ]
                          }
                        }""",
                jsonEscape(OriginHelper.stripOrigin(cliSuppliedOrigin != null ? cliSuppliedOrigin : gitProvenance.getOrigin())),
                jsonEscape(repository.getRepositoryPath()),
                jsonEscape(Optional.ofNullable(gitProvenance.getBranch()).orElse("")),
                success,
                buildDuration.toMillis(),
                totalSourceFiles,
                OperatingSystem.get(),
                Versions.getCliVersion(),
                buildJobLinkJson,
                buildToolsJson
        );

        // The JSON is built regardless, but the request is sent only when not offline; the
        // response is not used, only whether the call throws.
        if (!offline) {
            GraphqlRequest request = new GraphqlRequest(mutation, variables, tenant);
            try {
                request.response();
                progress.intermediateResult(Icons.REPORTED + " Reported build metrics to Moderne");
            } catch (Throwable e) {
                progress.intermediateResult(Icons.WARNING + " Failed to report build metrics to Moderne");
            }
        }
    }

    /**
     * Writes one ActivityLog row for a local build with the duration since start, the outcome, the
     * total source files and the LST weight. It also passes the d() value of the first i step and
     * then of the first g step, each null when no such step exists. It assumes Git provenance is
     * present, which run() checks before building.
     */
    private static void recordBuildActivity(String buildId, Path outputDir, Repository repository, ActivityLog.Outcome outcome,
                                            ArrayList<BuildToolResult> toolResults, long buildStartTime, int totalSourceFiles,
                                            int weight, PrometheusMeterRegistry meterRegistry) {
        Duration duration = Duration.ofNanos(System.nanoTime() - buildStartTime);
        new ActivityLog().insert(new ActivityLog.Build(buildId, null, repository.getGitProvenance().getOrigin(),
                repository.getRepositoryPath(), repository.getGitProvenance().getBranch(), outcome, duration, Duration.ZERO,
                toolResults.stream().map(BuildToolResult::buildTool)
                        .filter(bt -> bt instanceof i)
                        .map(bt -> ((i) bt).d())
                        .findFirst().orElse(null),
                toolResults.stream().map(BuildToolResult::buildTool)
                        .filter(bt -> bt instanceof g)
                        .map(bt -> ((g) bt).d())
                        .findFirst().orElse(null),
                totalSourceFiles, weight, outputDir
        ), meterRegistry);
    }

    /**
     * Writes a zero-duration row whose outcome is NoLst when noLst is set, and MetadataOnly
     * otherwise.
     */
    private static void recordSkippedBuild(String buildId, Path outputDir, Repository repository, PrometheusMeterRegistry meterRegistry, boolean noLst) {
        new ActivityLog().insert(new ActivityLog.Build(buildId, null, repository.getGitProvenance().getOrigin(),
                repository.getRepositoryPath(), repository.getGitProvenance().getBranch(), noLst ? ActivityLog.Outcome.NoLst : ActivityLog.Outcome.MetadataOnly, Duration.ZERO, Duration.ZERO,
                null, null, 0, 0, outputDir
        ), meterRegistry);
    }

    /**
     * The cast to T is erased at runtime, so the original throwable is thrown unchanged; the
     * RuntimeException return type only lets callers write throw sneakyThrow(x).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Immutable outcome of one plan step: the step, a success flag, the elapsed time, and the
     * counts read from its manifest, both 0 for a failed step. Equality and hashing cover all five
     * fields.
     */
    public static final class BuildToolResult {
        private final f buildTool;
        private final boolean success;
        private final Duration time;
        private final int sourceFileCount;
        private final int parseErrorCount;

        public BuildToolResult(final f buildTool, final boolean success, final Duration time, final int sourceFileCount,
                               final int parseErrorCount) {
            this.buildTool = buildTool;
            this.success = success;
            this.time = time;
            this.sourceFileCount = sourceFileCount;
            this.parseErrorCount = parseErrorCount;
        }

        public f buildTool() {
            return this.buildTool;
        }

        public boolean success() {
            return this.success;
        }

        public Duration time() {
            return this.time;
        }

        public int parseErrorCount() {
            return this.parseErrorCount;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof BuildToolResult)) return false;
            final BuildToolResult other = (BuildToolResult) o;
            if (this.success() != other.success()) return false;
            if (this.sourceFileCount != other.sourceFileCount) return false;
            if (this.parseErrorCount != other.parseErrorCount) return false;
            final Object this$buildTool = this.buildTool();
            final Object other$buildTool = other.buildTool();
            if (this$buildTool == null ? other$buildTool != null : !this$buildTool.equals(other$buildTool))
                return false;
            final Object this$time = this.time();
            final Object other$time = other.time();
            if (this$time == null ? other$time != null : !this$time.equals(other$time)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the fields with multiplier 59, using 79 or 97 for the flag and 43 for a
            // null reference, so equal results hash alike.
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.success() ? 79 : 97);
            result = result * PRIME + this.sourceFileCount;
            result = result * PRIME + this.parseErrorCount;
            final Object $buildTool = this.buildTool();
            result = result * PRIME + ($buildTool == null ? 43 : $buildTool.hashCode());
            final Object $time = this.time();
            result = result * PRIME + ($time == null ? 43 : $time.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "Build.BuildToolResult(buildTool=" + this.buildTool() + ", success=" + this.success() + ", time=" + this.time() + ", sourceFileCount=" + this.sourceFileCount + ", parseErrorCount=" + this.parseErrorCount + ")";
        }
    }

    /**
     * Per-repository result: the step results, the total elapsed time, and the time saved by
     * downloading instead of building.
     */
    public static final class BuildResults {
        private final List<BuildToolResult> buildTools;
        private final Duration buildTime;
        private final Duration avoidanceTimeSavings;

        /**
         * Requires at least one step result and no failures; for example, the empty list returned
         * for downloads, dry runs and skipped repositories gives false, and ok, failed also gives
         * false.
         */
        public boolean allSucceeded() {
            for (BuildToolResult tool : buildTools) {
                if (!tool.success()) {
                    return false;
                }
            }
            return !buildTools.isEmpty();
        }

        public BuildResults(final List<BuildToolResult> buildTools, final Duration buildTime, final Duration avoidanceTimeSavings) {
            this.buildTools = buildTools;
            this.buildTime = buildTime;
            this.avoidanceTimeSavings = avoidanceTimeSavings;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof BuildResults)) return false;
            final BuildResults other = (BuildResults) o;
            final Object this$tools = this.buildTools;
            final Object other$tools = other.buildTools;
            if (this$tools == null ? other$tools != null : !this$tools.equals(other$tools)) return false;
            final Object this$time = this.buildTime;
            final Object other$time = other.buildTime;
            if (this$time == null ? other$time != null : !this$time.equals(other$time)) return false;
            final Object this$savings = this.avoidanceTimeSavings;
            final Object other$savings = other.avoidanceTimeSavings;
            if (this$savings == null ? other$savings != null : !this$savings.equals(other$savings)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, using the same multiplier and
            // null constant as BuildToolResult.
            final int PRIME = 59;
            int result = 1;
            final Object $trees = this.buildTools;
            result = result * PRIME + ($trees == null ? 43 : $trees.hashCode());
            final Object $time = this.buildTime;
            result = result * PRIME + ($time == null ? 43 : $time.hashCode());
            final Object $savings = this.avoidanceTimeSavings;
            result = result * PRIME + ($savings == null ? 43 : $savings.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "Build.BuildResults(buildTools=" + this.buildTools + ", buildTime=" + this.buildTime + ", avoidanceTimeSavings=" + this.avoidanceTimeSavings + ")";
        }
    }
}
