/*
 * Runs one recipe against each repository partition an organization walk visits, and reports the
 * outcome of each. visitPartition first drops partitions that the run filter or the build steps'
 * inclusion patterns rule out. It then works through a fixed sequence inside runStep: license
 * check, optional LST download from a repos.csv sync, LST load and V3 conversion, an up-to-date
 * check, RunTask execution, and finally the patch, search-result and data-table reporting. Results
 * are collected in shared fields of the owning Run command, and cancellation is checked between
 * stages. A finally block always appends the partition's run trace to the trace CSV and removes
 * the repository from the command's organization map.
 */
package io.moderne.cli.commands.run;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.BuildOutput;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildPartition;
import io.moderne.cli.build.DotNetInstallation;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.NodeInstallation;
import io.moderne.cli.build.PythonInstallation;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.commands.CommandCanceledException;
import io.moderne.cli.commands.config.run.PolyglotParallel;
import io.moderne.cli.commands.config.run.Timeout;
import io.moderne.cli.commands.git.sync.LstDownloadTask;
import io.moderne.cli.commands.git.sync.RepositoryCheckoutTask;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.maven.MavenPomCacheUsageStatistics;
import io.moderne.cli.metrics.recording.MetricsRecorder;
import io.moderne.cli.ssl.SslDiagnostics;
import io.moderne.cli.trace.BuildTrace;
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.trace.Outcome;
import io.moderne.cli.trace.RunTrace;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.RichTerminalDetector;
import io.moderne.cli.ui.SpecRenderer;
import io.moderne.cli.ui.diff.FileChange;
import io.moderne.cli.ui.diff.RichDiffRenderer;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Validated;
import org.openrewrite.ipc.http.HttpSender;
import org.openrewrite.marker.SearchResult;
import org.openrewrite.polyglot.ProgressBar;

class RunRecipeAction extends OrganizationWalkingCommand.OrganizationWalkingAction {
        /**
         * One Jackson mapper is shared by every visit; the ParameterNamesModule lets it bind
         * constructor parameters by name when reading changes.json into FileChange objects.
         */
        private static final ObjectMapper objectMapper = new ObjectMapper()
                .registerModule(new ParameterNamesModule());
        private final Run command;
        /**
         * The permit count is read from PolyglotParallel.parallelProperty once, when the action is
         * built. The same semaphore is handed to every RunTask this action creates, so it limits
         * concurrency across partitions, not within one.
         */
        private final Semaphore concurrencySemaphore = new Semaphore(PolyglotParallel.parallelProperty.get());

        RunRecipeAction(Run command) {
            // The title shows the recipe name, and the repository total is a supplier, so the
            // filtered count is computed only when the walking action asks for it.
            super(command, "Running recipe " + command.recipeName,
                    () -> command.countSelectedRepositories(command.runFilter));
            this.command = command;
        }

        @Override
        public final TaskResult visitPartition(RepositoryPartitionTask task) {
            // The cast assumes every spec reaching this visitor has already been materialized as a
            // partition.
            task.setStepFormatter(SpecRenderer.lstStatus);
            RepositoryDirectory.Partition partition = (RepositoryDirectory.Partition) task.getRepositorySpec().getMaterialized();
            // A partition rejected by the run filter's partition filter counts as not visited: the
            // walk continues with no trace and no progress output.
            if (command.runFilter != null && command.runFilter.getPartitionFilter() != null &&
                    !command.runFilter.getPartitionFilter().matches(partition)) {
                return TaskResult.CONTINUE;
            }

            // Skip the partition when one of its build steps cannot contain the requested path.
            Path absolutePath = command.path.toAbsolutePath().normalize();
            // Relativizing against the repository root gives ".." segments when the requested path
            // lies outside the repository, and an empty path when it is the root itself. For
            // example, root /work/repo and path /work/repo/api/src give "api/src", which is
            // checked below. A path of /work/other gives "../other", which skips the inclusion
            // check, and so does /work/repo.
            Path relativeToRepo = partition.getDirectory().getRootDir().relativize(absolutePath);
            if (!relativeToRepo.toString().contains("..") && !relativeToRepo.toString().isEmpty()) {
                List<BuildPartition> buildPartitions = BuildPartition.CONFIGURED.get(task.getRepositorySpec());
                if (buildPartitions != null) {
                    for (BuildPartition buildPartition : buildPartitions) {
                        // Only the configured build partition whose name matches this partition is
                        // examined. An unnamed partition never matches, so it is never skipped
                        // here.
                        if (partition.getName() != null && partition.getName().equals(buildPartition.name())) {
                            for (BuildStep step : buildPartition.buildSteps()) {
                                // A single step whose inclusion pattern cannot match the relative
                                // path is enough to skip the whole partition. Steps with no
                                // pattern never cause a skip.
                                if (step.getInclusionPattern() != null && !new FileInclusion(step.getInclusionPattern()).couldContainMatches(relativeToRepo)) {
                                    return TaskResult.CONTINUE;
                                }
                            }
                        }
                    }
                }
            }

            return runStep(task, progressBar -> {
                // All artifacts for this run (run.log, metrics.txt, fix.patch, changes.json,
                // before/after directories) live in one per-session Run output directory, created
                // up front so that logging can write to it.
                Path commandOutputDir = partition.commandOutputDir(RepositoryDirectory.ModCommand.Run, command.sessionId);
                Path runLogPath = commandOutputDir.resolve("run.log");
                FileUtils.createDirectoriesIfNotExists(commandOutputDir);

                // The trace sample is started before any check so that every exit path, including
                // cancellation and license failure, has something to record and to append to the
                // CSV in the finally block.
                RunTrace.Sample runTrace = RunTrace.start(task.getOrganization(), task.getRepositorySpec(), commandOutputDir)
                        .recipeId(command.recipeName)
                        .recipeOptions(command.recipeOptions != null ? command.recipeOptions : Map.of())
                        .streaming(command.streaming)
                        .thread(Thread.currentThread().getName());

                if (progressBar.isCanceled()) {
                    return progressBar.recordCanceled(cancellationMessage(), runTrace::record);
                }

                try {
                    try {
                        RepositoryDirectory repositoryDirectory = partition.getDirectory();
                        Validated<?> licenseValidation;
                        // An invalid license ends this partition with a Failed outcome marked as
                        // an unlicensed attempt, and the rest of the block only decides whether
                        // the walk goes on.
                        if ((licenseValidation = command.licenseValidator.validate(task.getRepositorySpec())).isInvalid()) {
                            boolean sslFailure = false;
                            // A refresh failure is logged to run.log with SSL details, because a
                            // failed lease refresh can make validation fail even for a licensed
                            // user.
                            Throwable refreshFailure = command.licenseValidator.getRefreshFailure();
                            if (refreshFailure != null) {
                                LogUtils.logStackTrace(runLogPath, "License lease refresh failed", refreshFailure);
                                SslDiagnostics.logSslDetails(runLogPath, refreshFailure);
                                sslFailure = true;
                            }

                            progressBar.recordFailed("A valid license is required: " + licenseValidation.failures().getFirst().getMessage(), () ->
                                    runTrace.unlicensedAttempt(true).record(Outcome.Failed));

                            boolean githubReachable = false;
                            // A HEAD request to github.com acts as a connectivity probe. A
                            // non-success response and a thrown exception both leave
                            // githubReachable false; the exception is also logged and flagged as a
                            // possible SSL problem.
                            try (HttpSender.Response response = command.httpSender.head("https://github.com").send()) {
                                githubReachable = response.isSuccessful();
                            } catch (Exception e) {
                                LogUtils.logStackTrace(runLogPath, "Failed to determine if GitHub is reachable", e);
                                SslDiagnostics.logSslDetails(runLogPath, e);
                                sslFailure = true;
                            }

                            TaskResult taskResult;
                            // With no license and no GitHub access, TERMINATE stops the whole walk
                            // instead of repeating the same failure for every remaining
                            // repository.
                            if (!githubReachable) {
                                progressBar.printWarning("Since this CLI is not commercially licensed and GitHub is unreachable, attempts on other repositories will be skipped");
                                taskResult = TaskResult.TERMINATE;
                            } else {
                                taskResult = TaskResult.CONTINUE;
                            }
                            // The run-log pointer is printed only when something was actually
                            // written to run.log above.
                            if (sslFailure) {
                                progressBar.printWarning(Hyperlinks.linkOrText("See " + new Hyperlinks.Link("run log", runLogPath), "See run log at " +
                                        Links.link(runLogPath, command.path)));
                            }
                            return taskResult;
                        }

                        // In sync-CSV mode the LST comes from the URI resolved for this repository
                        // id, and a missing URI makes the row skipped rather than failed.
                        if (command.syncCsv != null) {
                            URI uri = command.resolvedRepositoryUris.get(task.getRepositorySpec().getId());
                            if (uri == null) {
                                return progressBar.recordSkipped("Skipped recipe run because the repos.csv row has no published LST",
                                        () -> runTrace.record(Outcome.Skipped));
                            }
                            task.getRepositorySpec().getPublication().setRemoteUri(uri);

                            if (progressBar.isCanceled()) {
                                return progressBar.recordCanceled(cancellationMessage(), runTrace::record);
                            }

                            // if we just downloaded the lst, we don't need to download it again
                            BuildOutput lastOutput = null;
                            // A failure to load the current build is ignored here because it only
                            // means the LST must be downloaded. The real load below reports load
                            // errors.
                            try {
                                lastOutput = partition.latestBuild();
                            } catch (Throwable ignore) {
                            }
                            // The download runs when no build exists or its published URI differs
                            // from the CSV's. Git repositories are then also checked out, with the
                            // Sync command output directory, so the working tree matches the
                            // downloaded LST.
                            if (lastOutput == null || !uri.equals(lastOutput.getPublishedUri())) {
                                new LstDownloadTask(task.getRepositorySpec(), command.sessionId, task.getOrganization(), command.syncTraceCsvPath, command.buildTraceCsvPath, false, command.traceTags.tags, command.resources).run(progressBar);
                                if (partition.getDirectory().isGitRepository()) {
                                    new RepositoryCheckoutTask(task.getOrganization(), task.getRepositorySpec(), partition.commandOutputDir(RepositoryDirectory.ModCommand.Sync, command.sessionId)).run(progressBar);
                                }
                            }

                            if (progressBar.isCanceled()) {
                                return progressBar.recordCanceled(cancellationMessage(), runTrace::record);
                            }

                        }

                        BuildOutput buildOutput;

                        // loadThrown separates "LST could not be loaded" (failure, error attached
                        // to the task) from "no LST exists" (skip).
                        Throwable loadThrown = null;
                        try {
                            buildOutput = partition.latestBuild();
                        } catch (Throwable throwable) {
                            loadThrown = throwable;
                            buildOutput = null;
                        }

                        if (buildOutput == null) {
                            // When no LST is available, stages from the most recent build command
                            // trace, if any, are still attached so the run trace shows how the
                            // build went.
                            Path buildTracePath = partition.latestCommandOutputDir(RepositoryDirectory.ModCommand.Build);
                            if (buildTracePath != null) {
                                runTrace.stagesFromBuildTrace(BuildTrace.read(
                                        buildTracePath,
                                        task.getOrganization().getId(),
                                        task.getRepositorySpec().getId(),
                                        buildTracePath.getFileName().toString()));
                            }
                            if (loadThrown != null) {
                                task.setError(loadThrown);
                                return progressBar.recordFailed("LST could not be loaded", () -> runTrace.record(Outcome.Failed));
                            } else {
                                return progressBar.recordSkipped("Skipped recipe run because no LST was found", () -> runTrace.record(Outcome.Skipped));
                            }
                        }

                        if (progressBar.isCanceled()) {
                            return progressBar.recordCanceled(cancellationMessage(), runTrace::record);
                        }

                        // Conversion happens only when the artifact store is configured for LST
                        // version 3 and this build is older. The build is reloaded afterwards
                        // because the converter rewrites the LST on disk, and a null reload is
                        // treated as a failed conversion.
                        if (Integer.valueOf(3).equals(ArtifactStore.LST_VERSION.get()) && buildOutput.getLstFormatVersion() < 3) {
                            try {
                                progressBar.setExtraMessage("Converting LST to V3 format");
                                LstFormatConverter.convert(buildOutput);
                            } catch (Exception e) {
                                task.setError(e);
                                return progressBar.recordFailed("LST V3 conversion failed", () -> runTrace.record(Outcome.Failed));
                            }
                            // Reload the build output after conversion
                            buildOutput = partition.latestBuild();
                            if (buildOutput == null) {
                                return progressBar.recordFailed("LST V3 conversion produced no readable LST", () -> runTrace.record(Outcome.Failed));
                            }
                        }

                        // The LST's creation time in milliseconds is added to the command-wide
                        // running total.
                        command.estimatedTimeSavings.set(command.estimatedTimeSavings.get().plus(buildOutput.getCreatedTimeMs(), ChronoUnit.MILLIS));

                        progressBar.setExtraMessage("Checking if LST is up to date");
                        // Staleness is checked only for the unnamed partition of a git repository.
                        // A stale LST still runs, but it produces a warning and a next-step hint.
                        if (partition.getName() == null && repositoryDirectory.isGitRepository()) {
                            if (!buildOutput.upToDate()) {
                                progressBar.printWarning("The latest LST is not up to date");
                                command.nextSteps.add(RunNextSteps.RepositoryNotUpToDate);
                            }
                        }

                        if (progressBar.isCanceled()) {
                            return progressBar.recordCanceled(cancellationMessage(), runTrace::record);
                        }

                        // When streaming, recipe output goes to StreamingOutput, which prints
                        // results directly, while progress, cancellation and status still go
                        // through the task's progress bar.
                        ProgressBar output = command.streaming ? new StreamingOutput(command) : progressBar;

                        // The metrics recording writes metrics.txt in the output directory and is
                        // closed when the try block exits, including on exceptions.
                        try (MetricsRecorder.Recording meterCommitter = command.meterRegistry.startRecording(commandOutputDir.resolve("metrics.txt"))) {
                            progressBar.setExtraMessage("Starting recipe execution");
                            String buildId = buildOutput.getBuildId();
                            runTrace.stagesFromBuildTrace(BuildTrace.read(
                                    buildOutput.getLstRoot(),
                                    task.getOrganization().getId(),
                                    task.getRepositorySpec().getId(),
                                    buildId));
                            // A Failed outcome is recorded before execution starts, so the trace
                            // already shows failure if the run ends before another outcome is
                            // recorded. The catch for Throwable below records Failed again.
                            runTrace.record(Outcome.Failed);

                            int sourceFileCount = buildOutput.getSourceFileCount();
                            // A zero source-file count leaves the progress bar's maximum unset
                            // instead of setting it to zero.
                            if (sourceFileCount > 0)
                                progressBar.setMax(sourceFileCount);

                            if (progressBar.isCanceled()) {
                                return progressBar.recordCanceled(cancellationMessage(), runTrace::record);
                            }

                            List<String> pathTo = task.getOrganization().getPathTo(null);
                            RepositoryDirectory.Partition materialized = (RepositoryDirectory.Partition) task.getRepositorySpec().getMaterialized();
                            // A null branch is passed to RunTask as an empty string.
                            String branch = task.getRepositorySpec().getId().getBranch();
                            try (MavenPomCacheUsageStatistics pomCacheUsageStatistics = MavenPomCacheUsageStatistics.global()) {
                                new RunTask(
                                        runLogPath,
                                        meterCommitter.getMetricsFile(),
                                        command.path,
                                        materialized.getDirectory().getRootDir(),
                                        command.sessionId,
                                        task.getRepositorySpec().getId().getOrigin(),
                                        task.getRepositorySpec().getId().getPath(),
                                        branch == null ? "" : branch,
                                        pathTo,
                                        task.getRepositorySpec().getId().getPartition(),
                                        new RunTask.RecipeRunInput(
                                                command.recipeRunInput.activeRecipe ? null : command.recipeName,
                                                command.recipeRunInput.activeRecipe),
                                        command.recipeOptions != null ? command.recipeOptions : Map.of(),
                                        command.streaming,
                                        command.noPatch,
                                        Run.memoize(() -> NodeInstallation.requireForRepository(task.getRepositorySpec(), materialized.getDirectory().getRootDir(), runLogPath).getNpxExecutable()),
                                        Run.memoize(() -> PythonInstallation.requireForRepository(task.getRepositorySpec()).getExecutable()),
                                        Run.memoize(() -> DotNetInstallation.requireForDotNetRecipes(null).getExecutable()),
                                        null,
                                        pomCacheUsageStatistics,
                                        concurrencySemaphore
                                ).run(output);
                            }
                        } catch (CommandCanceledException e) {
                            return progressBar.recordCanceled(cancellationMessage(), runTrace::record);
                        } catch (BuildOutput.SlotMissingException e) {
                            return progressBar.recordSkipped("Skipped recipe run because no LST was found", () ->
                                runTrace.record(Outcome.Skipped));
                        } catch (Throwable t) {
                            task.setError(t);
                            runTrace.record(Outcome.Failed);
                            recordFailure(progressBar, "Run failed with exception", t, runLogPath);
                            // In streaming mode a failure also writes "!" followed by the run log
                            // path to standard output, so stream readers can tell which partition
                            // failed.
                            if (command.streaming) {
                                command.spec.commandLine().getOut().println("!" + runLogPath);
                            }
                            return TaskResult.CONTINUE;
                        }

                        if (progressBar.isCanceled()) {
                            return progressBar.recordCanceled(cancellationMessage(), runTrace::record);
                        }

                        // Streaming runs count the result and return here, so patch detection,
                        // inline diffs, "No changes" and data-table collection happen only in
                        // non-streaming runs.
                        if (command.streaming) {
                            command.producedResultCount.getAndIncrement();
                            return TaskResult.CONTINUE;
                        }

                        Path changesPath = commandOutputDir.resolve("fix.patch");
                        Path metadataPath = commandOutputDir.resolve("changes.json");

                        // Rich inline diff, printed before the fix results line.
                        Path changesJsonPath = changesPath.resolveSibling("changes.json");
                        boolean patchExists = Files.exists(changesPath);
                        boolean changesJsonExists = Files.exists(changesJsonPath);
                        if (patchExists || changesJsonExists) {
                            boolean utf8ExtendedSupported = RichTerminalDetector.isUtf8ExtendedSupported();
                            Boolean inlineDiff = (Boolean) ArtifactStore.INLINE_DIFF.get();
                            // Because && binds before ||, this reads (UTF-8 extended && setting
                            // not false) || setting true. So an unset setting follows terminal
                            // support, false always disables the rich diff, and true forces it
                            // even on a plain terminal.
                            boolean richDiff = utf8ExtendedSupported && !Boolean.FALSE.equals(inlineDiff) || Boolean.TRUE.equals(inlineDiff);
                            if (richDiff && changesJsonExists) {
                                try {
                                    Path beforeDir = changesPath.resolveSibling("before");
                                    Path afterDir = changesPath.resolveSibling("after-fenced");
                                    // Rendering the rich diff is best effort: any parse or render
                                    // exception is swallowed, and the plain "Fix results" link
                                    // below is still printed.
                                    List<FileChange> changes = objectMapper.readValue(changesJsonPath.toFile(), new RunRecipeActionClosure(this));
                                    String rendered = new RichDiffRenderer().render(changes, beforeDir, afterDir);
                                    if (!rendered.isEmpty()) {
                                        // The -1 limit keeps trailing empty strings, so blank
                                        // lines at the end of the rendering are emitted as well.
                                        for (String line : rendered.split("\n", -1)) {
                                            progressBar.intermediateResult(line);
                                        }
                                    }
                                } catch (Exception ignore) {
                                }
                            }
                            if (patchExists) {
                                progressBar.printInfo(Hyperlinks.linkOrText("Fix %s".formatted(new Hyperlinks.Link("results", changesPath)),
                                        "Fix results at %s".formatted(Links.link(changesPath, repositoryDirectory.getRootDir()))));
                            }
                        }

                        // An empty fix.patch does not count as a change.
                        boolean foundChanges = Files.exists(changesPath) && Files.size(changesPath) > 0L;
                        // metadataPath is read a second time here, this time to look for
                        // search-result markers, independently of whether the diff was rendered.
                        boolean foundSearchResults = hasSearchResults(metadataPath);

                        if (foundSearchResults) {
                            command.nextSteps.add(RunNextSteps.HasSearchResult);
                        }
                        if (foundChanges) {
                            command.nextSteps.add(RunNextSteps.HasChangeResult);
                        }

                        // With noPatch set, a run that finds nothing prints no "No changes" line.
                        if (!command.noPatch && !foundChanges && !foundSearchResults) {
                            progressBar.printInfo("No changes");
                        }

                        List<RepositoryDirectory.DataTableFile> dataTables = partition.dataTables(command.sessionId);
                        // Every data-table file written for this session adds its name to the
                        // command's list and a data-tables hint to the next steps.
                        for (RepositoryDirectory.DataTableFile dataTable : dataTables) {
                            command.fullDataTableNames.add(dataTable.getName());
                            command.nextSteps.add(RunNextSteps.HasDataTables);
                        }
                        command.producedResultCount.getAndIncrement();
                        // The result counter is incremented only after all reporting above has
                        // succeeded, so failed or skipped partitions are not counted.
                        return progressBar.recordSuccess("Recipe run complete");
                    } catch (Throwable t) {
                        task.setError(t);
                        runTrace.record(Outcome.Failed);
                        recordFailure(progressBar, "Failed in the process of loading the LST or writing results", t, runLogPath);
                        // Missing methods or classes at run time point to a mismatch between the
                        // CLI and the code it loads, so the hint to update the CLI is added.
                        if (t instanceof NoSuchMethodException || t instanceof NoSuchMethodError || t instanceof ClassNotFoundException) {
                            command.nextSteps.add(RunNextSteps.CliNotUpToDate);
                        }
                        return TaskResult.CONTINUE;
                    }
                } finally {
                    try {
                        // The trace is read back from the output directory and appended to the
                        // trace CSV on every exit path, including early returns and cancellation.
                        CommandTrace.appendCsv(command.traceCsvPath,
                                RunTrace.read(task.getOrganization().getId(), task.getRepositorySpec(), commandOutputDir),
                                command.traceTags.tags);
                    } finally {
                        // The nested finally removes the repository from the organization map even
                        // when appending the CSV throws.
                        command.repositoryOrganizations.remove(task.getRepositorySpec().getId());
                    }
                }
            });
        }

        private String cancellationMessage() {
            // The watchdog decides the wording: a timed-out run reports the configured timeout
            // value, and every other cancellation gets the generic message.
            if (command.watchdog != null && command.watchdog.hasTimedOut()) {
                return "Recipe run canceled after exceeding the configured timeout of " + Timeout.timeoutProperty.get();
            }
            return "Recipe run canceled";
        }

        private void recordFailure(TaskProgressBar progressBar, String message, Throwable t, Path runLogPath) {
            // The empty callback means recordFailure never touches the run trace. Callers record
            // Outcome.Failed themselves before calling it.
            progressBar.recordFailed(message + ". " + Hyperlinks.linkOrText("See " + new Hyperlinks.Link("run log", runLogPath), "See run log at " +
                    Links.link(runLogPath, command.path)), () -> {
            });
            // The stack trace and any SSL diagnostics go to run.log, the file the printed link
            // points at.
            LogUtils.logStackTrace(runLogPath, "Recipe run failed with an exception", t);
            SslDiagnostics.logSslDetails(runLogPath, t);
        }

        /**
         * Returns true only when changes.json exists, parses as a list of FileChange, and at least
         * one marker on any change is a SearchResult. A missing file or an IOException while
         * reading gives false.
         */
        private boolean hasSearchResults(Path changesPath) {
            if (!Files.exists(changesPath)) {
                return false;
            }

            try {
                List<FileChange> changes = objectMapper.readValue(changesPath.toFile(), new TypeReference<List<FileChange>>() {});
                return changes.stream()
                        .flatMap(change -> change.getMarkers().stream())
                        .anyMatch(SearchResult.class::isInstance);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * A ProgressBar that drops all progress calls and only forwards recipe results to the
         * command's standard output.
         */
        static class StreamingOutput implements ProgressBar {
            @java.lang.SuppressWarnings("all")
            private Run owner;

            @java.lang.SuppressWarnings("all")
            StreamingOutput(final Run owner) {
                this.owner = owner;
            }

            public void finish(final String message) {
            }

            public void step() {
            }

            public ProgressBar setMax(final int max) {
                return this;
            }

            @Override
            public ProgressBar setExtraMessage(final String extraMessage) {
                return this;
            }

            @Override
            public void intermediateResult(final @Nullable String message) {
                // Null messages and messages starting with the warning icon are dropped, so only
                // result lines reach the stream.
                if (message == null || message.startsWith(Icons.WARNING)) {
                    return;
                }
                final PrintWriter out = owner.spec.commandLine().getOut();
                out.println(message);
                // Each line is flushed at once so a consumer reading the stream sees results as
                // they arrive, not when the buffer fills.
                out.flush();
            }

            @Override
            public void close() {
            }
        }
    }
