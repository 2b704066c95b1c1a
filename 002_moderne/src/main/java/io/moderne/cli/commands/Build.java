/*
 * Builds LST artifacts for each repository the command finds, one repository at a time, and keeps
 * going past individual failures. For each repository it first checks for usable Git metadata and
 * whether the repository is a metadata-only clone. It then tries to download a matching LST from
 * the configured Moderne tenant, and otherwise runs each applicable build tool in order. Every
 * repository in a run shares one random build id, one Maven index cache file, the failure map and
 * a running total of time saved by downloads. Per-repository results go to the activity log, to an
 * optional GraphQL build report and to the list of next-step suggestions. Once every repository
 * has been handled, the first recorded failure is thrown as a CommandException that also carries a
 * partial-success flag.
 */
package io.moderne.cli.commands;

import io.micrometer.core.instrument.Tags;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.moderne.cli.ActivityLog;
import io.moderne.cli.BuildArtifact;
import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.ui.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.build.AstDownloader;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.BuildTool;
import io.moderne.cli.build.Gradle;
import io.moderne.cli.build.MavenBuildTool;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.GlobalConfig;
import io.moderne.cli.config.ModerneConfig;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.config.Versions;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.metrics.recorder.MetricsRecorder;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.DurationUtils;
import io.moderne.cli.utils.OperatingSystem;
import io.moderne.serialization.OriginHelper;
import lombok.SneakyThrows;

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
 * Before building an LST locally, tries to download a matching artifact from Moderne when a tenant
 * is configured for the repository.
 */
@CommandLine.Command(name = "build",
        header = "Generates LST artifacts for one or more repositories.",
        description = {"Once generated, the artifacts can be uploaded to your artifact management tool so that Moderne can ingest them " +
                "or they can be used to run recipes locally.\n\n" +
                "While it is possible to manually build and publish your artifacts, we strongly recommend automating this. Please " +
                "see the @|bold moderneinc/mass-ingest-example|@ repository on GitHub for an idea of how to do that.\n" +
                "\n" +
                "If the path itself is not a Git repository, then this command will recursively look through the directories to find " +
                "Git repositories that match the @|bold repository-*|@ options.\n" +
                "\n" +
                "If this command executes successfully, the LST artifact for each project will be stored in a @|bold .moderne/build|@ " +
                "directory inside of each repository that is built.\n" +
                "\n" +
                "If you've set up a connection with Moderne (by running the @|bold mod config moderne|@ command), this command will " +
                "attempt to download LST artifacts from Moderne instead of building them locally. This will allow you to quickly " +
                "run recipes and make changes. If you do not want this command to look for LST artifacts in Moderne, you can add " +
                "the @|bold --no-download|@ flag."})
public class Build extends MultiRepositoryCommand {

    // When true, the Moderne download attempt is skipped, the flag is passed on to BuildJob.create
    // for the build tools, and the build report is built but not sent.
    @SuppressWarnings({"FieldMayBeFinal", "NullableProblems"})
    @CommandLine.Option(names = "--offline", description = "When an underlying build tool has an offline mode, enable it.")
    boolean offline = false;

    // Null when the option is absent; given with no value, picocli supplies the fallback port
    // 5005. The value is handed to BuildJob.create unchanged.
    @SuppressWarnings({"FieldMayBeFinal", "NullableProblems", "UnusedAssignment"})
    @CommandLine.Option(names = "--jvm-debug", arity = "0..1", fallbackValue = "5005",
            hidden = true, description = "Start a JDWP server on this port and pause for a remote debug connection.")
    private @Nullable Integer jvmDebug = null;

    // Only turns off the Moderne lookup; build reporting to a configured tenant still happens
    // unless offline is also set.
    @SuppressWarnings({"FieldMayBeFinal", "NullableProblems", "UnusedAssignment"})
    @CommandLine.Option(names = "--no-download", description = "Do not attempt to download LSTs from Moderne.")
    boolean noDownload = false;

    // In a dry run each applicable tool still prints its details and gets a step number, but
    // nothing is built, reported, logged to the activity log or cleaned, and no "mod run"
    // suggestion is added.
    @SuppressWarnings({"FieldMayBeFinal", "NullableProblems", "UnusedAssignment"})
    @CommandLine.Option(names = "--dry-run", description = "Do not actually build the LST(s), but list the steps that would be required to do so.")
    boolean dryRun = false;

    // Null means every tool runs. Otherwise it is matched case-insensitively as a prefix of the
    // tool's class simple name, so "gra" selects the tool whose class is Gradle.
    @CommandLine.Option(hidden = true, names = "--only-tool", description = "Only execute the specified step.")
    String onlyTool;

    @SneakyThrows
    @Override
    public void run() {
        // Sums the build times recorded inside downloaded LST jars, which is the local build time
        // avoided by downloading.
        Duration avoidanceTimeSavings = Duration.ZERO;
        List<Repository> repositories = listRepositories();
        PrintWriter out = spec.commandLine().getOut();
        printHeader(out, "Building LST(s)");

        List<Object> suggestions = new ArrayList<>();
        Map<Repository, Throwable> failed = new LinkedHashMap<>();
        // The random id gives each invocation its own cache file. The same file is shared by every
        // repository in this run and is deleted in the finally block below.
        Path mavenIndexCache = ConfigurationDirectory.dotModerne().resolve("maven-" + IdGenerator.randomId() + ".cache");
        boolean hasPartialSuccess = false;
        // One id per invocation: each repository builds into its own buildDir()/buildId directory,
        // and the id tags every activity log entry written here.
        String buildId = IdGenerator.randomId();
        // All three resources close when the loop ends or throws. The metrics recorder is started
        // before any repository is processed.
        try (IndentProgressBar progressBar = createProgressBar();
             RemoteProgressBarReceiver progressListener = new RemoteProgressBarReceiver(progressBar);
             MetricsRecorder metricsRecorder = new MetricsRecorder(ConfigurationDirectory.dotModerne(), Tags.of("command", "build")).start()) {
            for (Repository repository : repositories) {
                setCurrentRepository(progressListener, repository);
                progressBar.indent();
                // A fresh directory per repository and run, so logs and step outputs from earlier
                // builds are not overwritten.
                Path buildDir = repository.mkdir(repository.buildDir().resolve(buildId));
                Path buildLog = createBuildLog(repository, progressBar, buildDir);

                GitProvenance gitProvenance = repository.getGitProvenance();
                // A metadata-only clone with no LST in Moderne cannot be built or downloaded. It
                // is logged with the NoLst outcome but is not added to the failed map, so on its
                // own it does not fail the command.
                if (repository.isMetadataOnly() && repository.isNoLst()) {
                    progressBar.intermediateResult(Icons.WARNING + " This repository was cloned with metadata only. It cannot be built, and no LST was found in Moderne.");
                    logMetadataOnlyBuild(buildId, buildDir, repository, metricsRecorder.getRegistry(), true);
                    progressBar.unindent();
                    continue;
                }
                // Origin, branch and change must all be non-blank. If any is missing the
                // repository is recorded as failed and never reaches the download or build step.
                if (gitProvenance == null || StringUtils.isBlank(gitProvenance.getOrigin()) ||
                        StringUtils.isBlank(gitProvenance.getBranch()) || StringUtils.isBlank(gitProvenance.getChange())) {
                    progressBar.intermediateResult(Icons.WARNING + " Skipped because of missing Git metadata.");
                    failed.put(repository, new IllegalStateException("Missing Git metadata"));
                    // A failure to write these details only produces a warning; the repository
                    // stays in the failed map either way.
                    try {
                        if (gitProvenance == null) {
                            Files.write(buildLog, "No git metadata could be read from the repository".getBytes(), StandardOpenOption.APPEND);
                        } else {
                            Files.write(buildLog, "Some git provenance was found, but at least one required field was missing".getBytes(), StandardOpenOption.APPEND);
                            Files.write(buildLog, ("Origin: " + gitProvenance.getOrigin() + "\n").getBytes(), StandardOpenOption.APPEND);
                            Files.write(buildLog, ("Branch: " + gitProvenance.getBranch() + "\n").getBytes(), StandardOpenOption.APPEND);
                            Files.write(buildLog, ("Change: " + gitProvenance.getChange() + "\n").getBytes(), StandardOpenOption.APPEND);
                        }
                        logInvalidScmMetadata(buildId, buildDir, repository, metricsRecorder.getRegistry());
                    } catch (IOException ioe) {
                        progressBar.intermediateResult(Icons.WARNING + " Failed to write build log");
                    }
                    progressBar.unindent();
                    continue;
                }


                // buildRepository records its own failures in the failed map rather than throwing,
                // so the loop always moves on to the next repository.
                BuildResults buildResults = buildRepository(repository, buildId, buildDir, buildLog, progressBar, progressListener, mavenIndexCache, failed, metricsRecorder);
                // Becomes true once any repository has at least one tool result and all of its
                // results succeeded. A downloaded LST returns an empty tool list and so does not
                // set this.
                hasPartialSuccess |= buildResults.isSuccessful();
                // Adds the FindParseFailures hint once per run, when any tool step reported parse
                // errors. Repeats are avoided by checking the text of the suggestions already
                // collected.
                if (buildResults.buildTools.stream().anyMatch(            buildTool -> {
                    if (buildTool.getParseErrorCount() > 0) {
                        return true;
                    }
                    return false;
                }) && suggestions.stream().noneMatch(r -> r.toString().contains("FindParseFailures"))) {
                    //noinspection deprecation
                    suggestions.add(Ansi.ansi().render(String.format("Run @|bold mod run %s --recipe FindParseFailures|@ to analyze the parse errors", path)));
                }
                // Stays unchanged for locally built repositories, whose results carry
                // Duration.ZERO savings.
                avoidanceTimeSavings = avoidanceTimeSavings.plus(buildResults.avoidanceTimeSavings);
                progressBar.unindent();
            }
            // The count covers every discovered repository, including those that were skipped or
            // failed.
            progressBar.finish("Built " + repositories.size() + " repositories.");
            DurationUtils.printTimeSavings(spec.commandLine().getOut(), avoidanceTimeSavings);
        } finally {
            try {
                // Runs even when the loop throws, so the shared Maven cache file does not outlive
                // the command. A failure to delete it becomes a warning, not an error.
                Files.deleteIfExists(mavenIndexCache);
            } catch (IOException e) {
                setWarning(new CommandException("Failed to delete Maven cache file " + mavenIndexCache, e));
            }
        }
        // The LinkedHashMap keeps insertion order, so the cause is the first repository that
        // failed, while the message counts them all. For example, three failures give "3
        // repositories failed to build".
        if (!failed.isEmpty()) {
            Map.Entry<Repository, Throwable> repositoryExceptionEntry = failed.entrySet().iterator().next();
            throw CommandException.builder((failed.size() == 1 ? "A repository" : failed.size() + " repositories") +
                    " failed to build. The exception for the failure on " + repositoryExceptionEntry.getKey().toAnsi() + " is shown above.")
                    .cause(repositoryExceptionEntry.getValue())
                    .partialSuccess(hasPartialSuccess)
                    .build();
        }
        // The generic run suggestion is added only after a real build of at least one repository.
        // It is reached only when no repository failed, because the block above throws.
        if (!dryRun && !repositories.isEmpty()) {
            //noinspection deprecation
            suggestions.add(Ansi.ansi().render(String.format("Run @|bold mod run %s --recipe=<RecipeName>|@", path)));
        }
        printNextSteps(suggestions);
    }

    // Returns one of three shapes. A download gives an empty tool list, with the downloaded jars'
    // build times as avoidance savings. A metadata-only clone or a dry run gives an empty list
    // with zero savings. A local build gives one result per step that ran, and zero savings.
    // Failures are added to errors instead of being thrown.
    private BuildResults buildRepository(Repository repository, String buildId, Path buildDir, Path buildLog,
                                         IndentProgressBar progressBar, RemoteProgressBarReceiver remoteProgressBar, Path mavenIndexCache,
                                         Map<Repository, Throwable> errors, MetricsRecorder metricsRecorder) {

        boolean buildFailed = false;
        boolean didDownload = false;
        BuildArtifact buildArtifact = null;
        List<BuildToolResult> buildToolResults = new ArrayList<>();
        long start = System.nanoTime();
        int sourceFileCount = 0;
        // The global config is loaded again for each repository and is used both to decide on a
        // download and to decide on reporting in the finally block.
        GlobalConfig globalConfig = defaultConfig.load();
        try {
            progressBar.setExtraMessage("Making a plan");
            // Any one of the three conditions skips the lookup, and every condition that applies
            // is written to the build log as a reason.
            if (noDownload || offline || !globalConfig.hasTenant(repository)) {
                List<String> skipReasons = new ArrayList<>();
                if (noDownload) {
                    skipReasons.add("  * Building with --no-download");
                }
                if (offline) {
                    skipReasons.add("  * Building with --offline");
                }
                if (!globalConfig.hasTenant(repository)) {
                    skipReasons.add("  * No Moderne tenant configuration found for this repository");
                }
                try {
                    Files.write(buildLog, ("Not checking for matching LST in Moderne because:\n" +
                            String.join("\n", skipReasons)).getBytes(), StandardOpenOption.APPEND);
                } catch (IOException e) {
                    // Rethrown unchecked, so the outer catch below records it as a build failure
                    // for this repository.
                    throw new RuntimeException(e);
                }
            } else {
                try {
                    // Returns null when Moderne has no matching LST. In that case, as when the
                    // lookup throws, control falls through to the local build.
                    AstDownloader ast = AstDownloader.fetchMatching(repository, globalConfig.getTenant(repository), buildLog);
                    if (ast != null) {
                        try {
                            progressBar.intermediateResult("> Step 1 - download from Moderne");
                            progressBar.setExtraMessage("Downloading LST from Moderne");
                            Files.write(buildLog, ("Downloading LST from Moderne").getBytes(), StandardOpenOption.APPEND);
                            Duration astTime = Duration.ZERO;
                            // Each downloaded jar's own recorded build time is added up. If a jar
                            // cannot be read as a BuildArtifact, requireNonNull throws, and the
                            // catch below falls back to a local build.
                            for (Path jar : ast.downloadAsts(buildDir)) {
                                String resultMsg = " Downloaded LST " + Links.link(jar, repository.getRootDir());
                                progressBar.intermediateResult(Icons.SUCCESS + resultMsg);
                                Files.write(buildLog, resultMsg.getBytes(), StandardOpenOption.APPEND);
                                long time = Objects.requireNonNull(BuildArtifact.fromJar(jar)).getBuildTimeMillis();
                                astTime = astTime.plus(time, ChronoUnit.MILLIS);
                            }
                            // Set before returning so that the finally block skips the build
                            // report and the activity entry, since the download logs its own
                            // entry. Older builds are still cleaned unless this is a dry run.
                            didDownload = true;
                            logDownloadedLst(buildId, buildDir, repository, metricsRecorder.getRegistry(), Duration.ofNanos(System.nanoTime() - start));
                            return new BuildResults(buildToolResults, Duration.ofNanos(System.nanoTime() - start), astTime);
                        } catch (Throwable e) {
                            String errorMessage = " Failed to download the LST from Moderne. Proceeding to build the LST locally";
                            logFailure(errorMessage, e, buildLog);
                            progressBar.intermediateResult(Icons.WARNING + errorMessage);
                        }
                    }
                } catch (Throwable t) {
                    String errorMessage = "Unable to check whether the LST is already in Moderne. Proceeding to build the LST locally";
                    logFailure(errorMessage, t, buildLog);
                    progressBar.intermediateResult(Icons.WARNING + errorMessage);
                }
            }
            // A metadata-only clone gets here when no LST could be downloaded. It is logged as
            // NoLst or MetadataOnly depending on the repository flag, and the finally block skips
            // reporting and activity logging for it.
            if (repository.isMetadataOnly()) {
                progressBar.intermediateResult("This repository was cloned with metadata only. It cannot be built.");
                logMetadataOnlyBuild(buildId, buildDir, repository, metricsRecorder.getRegistry(), repository.isNoLst());
                return new BuildResults(Collections.emptyList(), Duration.ofNanos(System.nanoTime() - start), Duration.ZERO);
            }
            try {
                BuildJob buildJob = BuildJob.create(repository, buildDir,
                        mavenIndexCache, offline, jvmDebug, progressBar);

                // Counts only the tools that pass both filters, so step numbers have no gaps. If
                // the first tool is not applicable, the second one becomes Step 1. The number also
                // prefixes each step's output directory.
                int i = 0;
                for (BuildTool buildTool : buildJob.getBuildTools()) {
                    if (onlyTool != null && !buildTool.getClass().getSimpleName().toLowerCase().startsWith(onlyTool.toLowerCase())) {
                        continue;
                    }
                    if (!buildTool.isApplicable(buildJob)) {
                        continue;
                    }

                    i++;
                    Path out = buildTool.getDirectory(buildJob);
                    // An empty path means the tool runs at the repository root, so the "in ./dir"
                    // suffix is left out.
                    if (out.toString().isEmpty()) {
                        progressBar.intermediateResult(String.format("%s Step %d - %s", ">", i, buildTool.getDescription()));
                    } else {
                        progressBar.intermediateResult(String.format("%s Step %d - %s in .%s%s", ">", i, buildTool.getDescription(), File.separator, out));
                    }

                    buildTool.printDetails();
                    // In a dry run each step stops here, after its description and details have
                    // been printed.
                    if (!dryRun) {
                        progressBar.indent();
                        long stepStart = System.nanoTime();
                        // Each step writes into its own directory named from the step number and
                        // the lowercased class name, for example "1-gradle".
                        Path stepLog = repository.mkdir(buildDir.resolve(i + "-" + buildTool.getClass().getSimpleName().toLowerCase()));
                        // The measurement writes metrics.txt into the step directory and is closed
                        // even when the tool throws.
                        try (MetricsRecorder.Measurement measurer = metricsRecorder.measure(stepLog.resolve("metrics.txt"))) {
                            buildTool.build(buildJob, stepLog, remoteProgressBar);
                            int toolSourceFileCount = 0;
                            int parseErrorCount = 0;
                            // The manifest has one line per parsed source file, and lines
                            // containing ",ParseError," count as parse errors. For example, 10
                            // lines with 2 of them matching give 10 source files and 2 errors.
                            // With no manifest both counts stay 0 and the step still counts as
                            // successful.
                            if (Files.exists(stepLog.resolve("manifest.csv"))) {
                                //noinspection resource
                                try (Stream<String> stringStream = Files.lines(stepLog.resolve("manifest.csv"))) {
                                    List<String> sourceFiles = stringStream.collect(Collectors.toList());
                                    toolSourceFileCount = sourceFiles.size();
                                    parseErrorCount = (int) sourceFiles.stream().filter(line -> line.contains(",ParseError,")).count();
                                }
                                sourceFileCount += toolSourceFileCount;
                            }
                            if (parseErrorCount > 0) {
                                progressBar.intermediateResult(Icons.WARNING + " " + parseErrorCount + " source file" + (parseErrorCount == 1 ? "" : "s") + " produced parse errors");
                            }
                            buildToolResults.add(new BuildToolResult(buildTool, true, Duration.ofNanos(System.nanoTime() - stepStart), toolSourceFileCount, parseErrorCount));
                        } catch (IOException e) {
                            buildToolResults.add(new BuildToolResult(buildTool, false, Duration.ofNanos(System.nanoTime() - stepStart), 0, 0));
                            errors.put(repository, new UncheckedIOException(e));
                            buildFailed = true;
                            logFailure("BUILD FAILED with an exception", e, buildLog);
                            break;
                        } catch (Throwable t) {
                            buildToolResults.add(new BuildToolResult(buildTool, false, Duration.ofNanos(System.nanoTime() - stepStart), 0, 0));
                            errors.put(repository, t);
                            buildFailed = true;
                            logFailure("BUILD FAILED with an exception", t, buildLog);
                            break;
                        } finally {
                            progressBar.unindent();
                        }
                    }
                }
            } catch (Throwable t) {
                errors.put(repository, t);
                buildFailed = true;
                logFailure("BUILD FAILED with an exception", t, buildLog);
            }
            // A dry run returns before the artifact check; the finally block still runs, but
            // everything in it is skipped for a dry run.
            if (dryRun) {
                return new BuildResults(Collections.emptyList(), Duration.ofNanos(System.nanoTime() - start), Duration.ZERO);
            } else if (buildFailed) {
                progressBar.intermediateResult(Icons.WARNING + " Failed to build an LST.");
            } else {
                // Every step can succeed and the build can still fail here: a null artifact means
                // no valid LST jar was found in the build directory.
                buildArtifact = BuildArtifact.fromBuild(repository, buildDir, buildLog, Duration.ofNanos(System.nanoTime() - start));
                if (buildArtifact == null) {
                    progressBar.intermediateResult(Icons.WARNING + " Build process reported success but did not produce a valid LST");
                    buildFailed = true;
                    errors.put(repository, new IllegalStateException("Build process reported success but did not produce a valid LST jar in " + Links.link(buildDir, repository.getRootDir())));
                } else {
                    progressBar.intermediateResult(Icons.SUCCESS + " Built LST " + Links.link(buildArtifact.getJar(), repository.getRootDir()));
                }
            }
        } catch (Throwable t) {
            errors.put(repository, t);
            buildFailed = true;
            logFailure("BUILD FAILED with an exception", t, buildLog);
        } finally {
            // Runs after every return above, including the download and metadata-only returns, so
            // each guard below has to exclude those cases itself.
            try {
                // Reporting and activity logging apply only to real local build attempts: not
                // downloads, metadata-only clones or dry runs.
                if (!didDownload && !repository.isMetadataOnly() && !dryRun) {
                    if (globalConfig.hasTenant(repository)) {
                        reportToModerne(repository, progressBar, buildToolResults, start, sourceFileCount, globalConfig.getTenant(repository));
                    }

                    // A failed build, or one that produced no artifact, is logged with weight 0.
                    int weight = buildFailed || buildArtifact == null ? 0 : buildArtifact.getWeight();
                    logBuildActivity(buildId, buildDir, repository, buildToolResults, start,
                            sourceFileCount, weight, metricsRecorder.getRegistry());
                }
                // Older builds are removed only after a non-failed run. An exception thrown here
                // is recorded for the repository but does not change the result returned below.
                if (!buildFailed && !dryRun) {
                    cleanOldBuilds(repository, progressBar);
                }
            } catch (Throwable t) {
                errors.put(repository, t);
                logFailure("BUILD FAILED with an exception", t, buildLog);
            }
        }
        return new BuildResults(buildToolResults, Duration.ofNanos(System.nanoTime() - start), Duration.ZERO);
    }

    // Files.write without options creates or truncates the file, so each build log starts with
    // this header. A write failure is rethrown unchecked, and because run calls this outside any
    // per-repository catch, it ends the whole command.
    private Path createBuildLog(Repository repository, IndentProgressBar progressBar, Path buildDir) {
        Path buildLog = buildDir.resolve("build.log");
        try {
            Files.write(buildLog, ("Build log for " + repository + "\n").getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!dryRun) {
            progressBar.intermediateResult("Build output will be written to " + Links.link(buildLog, repository.getRootDir()));
        }
        return buildLog;
    }

    @SneakyThrows
    private static void logFailure(String message, Throwable t, Path buildLog) {
        try (FileWriter fileWriter = new FileWriter(buildLog.toFile(), true);
             PrintWriter printWriter = new PrintWriter(fileWriter)) {
            printWriter.printf("%n%n" + message + ":%n");
            t.printStackTrace(printWriter);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Builds the CliBuildResult JSON by string formatting and sends it to the tenant as a GraphQL
    // mutation. The reported duration runs from the repository's start time up to this call.
    private void reportToModerne(Repository repository, IndentProgressBar progressBar, List<BuildToolResult> buildToolResults,
                                 long start, int sourceFileCount, Tenant config) {

        Duration buildTime = Duration.ofNanos(System.nanoTime() - start);

        String mutation = "mutation($cliBuildResult:CliBuildResultInput!) {\n  reportModerneCliBuildResult(input:$cliBuildResult)\n}";
        boolean success = buildToolResults.stream().allMatch(BuildToolResult::isSuccess);

        GitProvenance gitProvenance = repository.getGitProvenance();

        String buildJobLink = null;
        // Reads CI details from environment variables. A build URL is included only when the
        // environment is recognised as Jenkins; otherwise the buildJobLink field is left out.
        BuildEnvironment buildEnvironment = BuildEnvironment.build(System::getenv);
        if (buildEnvironment instanceof JenkinsBuildEnvironment) {
            JenkinsBuildEnvironment jenkinsBuildEnvironment = (JenkinsBuildEnvironment) buildEnvironment;
            buildJobLink = jenkinsBuildEnvironment.getBuildUrl();
        }

        String buildJobLinkJson = buildJobLink == null ? "" : String.format("    \"buildJobLink\": \"%s\",\n", buildJobLink);

        // Each tool result becomes one JSON object. Only Gradle and Maven tools report a version,
        // and the step label comes from the class simple name, so any class name not listed in the
        // switch gets an empty step.
        String buildTools = buildToolResults.stream().map(result -> {
                    String version = null;
                    if (result.getBuildTool() instanceof Gradle) {
                        version = ((Gradle) result.getBuildTool()).getVersion();
                    } else if (result.getBuildTool() instanceof MavenBuildTool) {
                        version = ((MavenBuildTool) result.getBuildTool()).getVersion();
                    }

                    String versionJson = "";
                    if (version != null) {
                        versionJson += String.format("        \"version\": \"%s\",\n", version);
                    }

                    String step = "";
                    switch (result.getBuildTool().getClass().getSimpleName()) {
                        case "Gradle":
                            step = "Gradle";
                            break;
                        case "Maven":
                            step = "Maven";
                            break;
                        case "NativeBuild":
                            step = "Native";
                            break;
                        case "Bazel":
                            step = "Bazel";
                            break;
                        case "ModJavaBuild":
                            step = "Modjava";
                            break;
                    }

                    return String.format(
                            "      {\n" +
                                    "        \"step\": \"%s\",\n" +
                                    "        \"success\": %s,\n" +
                                    "        \"buildTimeMs\": %d,\n" +
                                    "%s" +
                                    "        \"sourceFiles\": %d\n" +
                                    "      }", step, result.isSuccess(), result.getTime().toMillis(), versionJson, sourceFileCount);
                }
        ).collect(Collectors.joining(",\n"));

        // Prefers the origin configured for the repository and falls back to the Git origin;
        // either one goes through OriginHelper.stripOrigin.
        String htmlUrl = ModerneConfig.get().getOrigins().originFor(repository);

        String cliBuildResult = String.format(
                "{\n" +
                        "  \"cliBuildResult\": {\n" +
                        "    \"repository\": {\n" +
                        "      \"origin\": \"%s\",\n" +
                        "      \"path\": \"%s\",\n" +
                        "      \"branch\": \"%s\"\n" +
                        "    },\n" +
                        "    \"success\": %s,\n" +
                        "    \"buildTimeMs\": %d,\n" +
                        "    \"sourceFiles\": %d,\n" +
                        "    \"operatingSystem\": \"%s\",\n" +
                        "    \"cliVersion\": \"%s\",\n" +
                        "%s" +
                        "    \"buildTools\": [\n" +
                        "%s\n" +
                        "    ]\n" +
                        "  }\n" +
                        "}",
                OriginHelper.stripOrigin(htmlUrl != null ? htmlUrl : gitProvenance.getOrigin()),
                repository.getRepositoryPath(),
                Optional.ofNullable(gitProvenance.getBranch()).orElse(""),
                success,
                buildTime.toMillis(),
                sourceFileCount,
                OperatingSystem.get(),
                Versions.getCliVersion(),
                buildJobLinkJson,
                buildTools
        );
        // Offline mode builds the payload but never sends it. A send failure only shows a warning
        // and is not counted as a build failure.
        if (!offline) {
            GraphqlRequest request = new GraphqlRequest(mutation, cliBuildResult, config);
            try {
                request.response();
                progressBar.intermediateResult(Icons.REPORTED + " Reported build metrics to Moderne");
            } catch (Throwable ignored) {
                progressBar.intermediateResult(Icons.WARNING + " Failed to report build metrics to Moderne");
            }
        }
    }

    // The outcome is Success only if every tool result succeeded. The Maven and Gradle versions
    // come from the first matching tool of each kind, and are null when that tool did not run.
    private static void logBuildActivity(String buildId, Path buildDir, Repository repository, List<BuildToolResult> buildToolResults,
                                         long start, int sourceFileCount, int weight, PrometheusMeterRegistry registry) {
        Duration buildDuration = Duration.ofNanos(System.nanoTime() - start);
        new ActivityLog()
                .insert(new ActivityLog.Build(buildId, null, repository.getGitProvenance().getOrigin(), repository.getRepositoryPath(), repository.getGitProvenance().getBranch(),
                        (buildToolResults.stream().allMatch(BuildToolResult::isSuccess) ? ActivityLog.Outcome.Success : ActivityLog.Outcome.Failure), buildDuration, Duration.ZERO,
                        buildToolResults.stream().map(BuildToolResult::getBuildTool)
                                .filter(tool -> tool instanceof MavenBuildTool)
                                .map(tool -> ((MavenBuildTool) tool).getVersion()).findFirst().orElse(null),
                        buildToolResults.stream().map(BuildToolResult::getBuildTool)
                                .filter(tool -> tool instanceof Gradle)
                                .map(tool -> ((Gradle) tool).getVersion()).findFirst().orElse(null),
                        sourceFileCount, weight, buildDir), registry);
    }

    // Records a download as its own outcome, with no tool versions, zero source files and zero
    // weight.
    private static void logDownloadedLst(String buildId, Path buildDir, Repository repository, PrometheusMeterRegistry registry, Duration duration) {
        new ActivityLog()
                .insert(new ActivityLog.Build(buildId, null, repository.getGitProvenance().getOrigin(), repository.getRepositoryPath(), repository.getGitProvenance().getBranch(),
                        ActivityLog.Outcome.Downloaded, duration, Duration.ZERO, null, null, 0, 0, buildDir), registry);
    }

    // The flag chooses between the NoLst and MetadataOnly outcomes; no build time or files are
    // recorded.
    private static void logMetadataOnlyBuild(String buildId, Path buildDir, Repository repository, PrometheusMeterRegistry registry, boolean noLst) {
        new ActivityLog()
                .insert(new ActivityLog.Build(buildId, null, repository.getGitProvenance().getOrigin(), repository.getRepositoryPath(), repository.getGitProvenance().getBranch(),
                        noLst ? ActivityLog.Outcome.NoLst : ActivityLog.Outcome.MetadataOnly, Duration.ZERO, Duration.ZERO, null, null, 0, 0, buildDir), registry);
    }

    // Origin and branch are written as "unknown" because this is used when provenance is missing
    // or incomplete, so those values cannot be relied on.
    private static void logInvalidScmMetadata(String buildId, Path buildDir, Repository repository, PrometheusMeterRegistry registry) {
        new ActivityLog()
                .insert(new ActivityLog.Build(buildId, null, "unknown", repository.getRepositoryPath(), "unknown",
                        ActivityLog.Outcome.InvalidScmMetadata, Duration.ZERO, Duration.ZERO, null, null, 0, 0, buildDir), registry);
    }

    // Delegates to Clean.Builds for this one repository and reports how many older builds it
    // deleted.
    private static void cleanOldBuilds(Repository repository, IndentProgressBar progressBar) {
        Clean.Builds clean = new Clean.Builds(1);
        Clean.Result res = clean.cleanRepository(repository);
        progressBar.intermediateResult(Icons.CLEANED + " Cleaned " + res.getDeleted() + " older builds.");
    }

    // The outcome of one build-tool step: whether it succeeded, how long it took, and the source
    // file and parse error counts read from its manifest.
    public static final class BuildToolResult {
        private final BuildTool buildTool;
        private final boolean success;
        private final Duration time;
        private final int sourceFileCount;
        private final int parseErrorCount;

        public BuildToolResult(final BuildTool buildTool, final boolean success,
                               final Duration time, final int sourceFileCount, final int parseErrorCount) {
            this.buildTool = buildTool;
            this.success = success;
            this.time = time;
            this.sourceFileCount = sourceFileCount;
            this.parseErrorCount = parseErrorCount;
        }

        public BuildTool getBuildTool() {
            return this.buildTool;
        }

        public boolean isSuccess() {
            return this.success;
        }

        public Duration getTime() {
            return this.time;
        }

        public int getParseErrorCount() {
            return this.parseErrorCount;
        }

        /**
         * Compares all five fields, with null-safe checks on the tool and the duration.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Build.BuildToolResult)) return false;
            final Build.BuildToolResult other = (Build.BuildToolResult) o;
            if (this.isSuccess() != other.isSuccess()) return false;
            if (this.sourceFileCount != other.sourceFileCount) return false;
            if (this.parseErrorCount != other.parseErrorCount) return false;
            final java.lang.Object this$buildTool = this.getBuildTool();
            final java.lang.Object other$buildTool = other.getBuildTool();
            if (this$buildTool == null ? other$buildTool != null : !this$buildTool.equals(other$buildTool)) return false;
            final java.lang.Object this$time = this.getTime();
            final java.lang.Object other$time = other.getTime();
            if (this$time == null ? other$time != null : !this$time.equals(other$time)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same five fields that equals compares, in a fixed order, so equal
            // results give equal hash codes.
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isSuccess() ? 79 : 97);
            result = result * PRIME + this.sourceFileCount;
            result = result * PRIME + this.parseErrorCount;
            final java.lang.Object $buildTool = this.getBuildTool();
            result = result * PRIME + ($buildTool == null ? 43 : $buildTool.hashCode());
            final java.lang.Object $time = this.getTime();
            result = result * PRIME + ($time == null ? 43 : $time.hashCode());
            return result;
        }

        @Override
        public String toString() {
            // Includes the tool, success flag, duration and both counts.
            return "Build.BuildToolResult(buildTool=" + this.getBuildTool() + ", success=" + this.isSuccess() + ", time=" + this.time + ", sourceFileCount=" + this.sourceFileCount + ", parseErrorCount=" + this.parseErrorCount + ")";
        }
    }

    // What buildRepository returns for one repository: the step results, the total time and any
    // time saved by downloading.
    public static final class BuildResults {
        private final List<BuildToolResult> buildTools;
        private final Duration buildTime;
        private final Duration avoidanceTimeSavings;

        /**
         * An empty result list counts as unsuccessful, so downloaded, metadata-only and dry-run
         * results never set the partial-success flag.
         */
        public boolean isSuccessful() {
            for (BuildToolResult result : buildTools) {
                if (!result.isSuccess()) {
                    return false;
                }
            }
            return !buildTools.isEmpty();
        }

        public BuildResults(final List<BuildToolResult> buildTools,
                            final Duration buildTime,
                            final Duration avoidanceTimeSavings) {
            this.buildTools = buildTools;
            this.buildTime = buildTime;
            this.avoidanceTimeSavings = avoidanceTimeSavings;
        }

        @Override
        public boolean equals(final Object o) {
            // Compares the step list, build time and avoidance savings, with null-safe checks.
            if (o == this) return true;
            if (!(o instanceof Build.BuildResults)) return false;
            final Build.BuildResults other = (Build.BuildResults) o;
            final java.lang.Object this$buildTools = this.buildTools;
            final java.lang.Object other$buildTools = other.buildTools;
            if (this$buildTools == null ? other$buildTools != null : !this$buildTools.equals(other$buildTools))
                return false;
            final java.lang.Object this$buildTime = this.buildTime;
            final java.lang.Object other$buildTime = other.buildTime;
            if (this$buildTime == null ? other$buildTime != null : !this$buildTime.equals(other$buildTime))
                return false;
            final java.lang.Object this$avoidanceTimeSavings = this.avoidanceTimeSavings;
            final java.lang.Object other$avoidanceTimeSavings = other.avoidanceTimeSavings;
            if (this$avoidanceTimeSavings == null ? other$avoidanceTimeSavings != null : !this$avoidanceTimeSavings.equals(other$avoidanceTimeSavings))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Built from the same three fields as equals, in the same order, so equal results hash
            // alike.
            final int PRIME = 59;
            int result = 1;
            final java.lang.Object $buildTools = this.buildTools;
            result = result * PRIME + ($buildTools == null ? 43 : $buildTools.hashCode());
            final java.lang.Object $buildTime = this.buildTime;
            result = result * PRIME + ($buildTime == null ? 43 : $buildTime.hashCode());
            final java.lang.Object $avoidanceTimeSavings = this.avoidanceTimeSavings;
            result = result * PRIME + ($avoidanceTimeSavings == null ? 43 : $avoidanceTimeSavings.hashCode());
            return result;
        }

        @Override
        public String toString() {
            // Lists the step results, build time and avoidance savings.
            return "Build.BuildResults(buildTools=" + this.buildTools + ", buildTime=" + this.buildTime + ", avoidanceTimeSavings=" + this.avoidanceTimeSavings + ")";
        }
    }
}
