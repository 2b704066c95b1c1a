/*
 * Downloads a repository's published LST as one step of a sync and records the result in a
 * per-command sync log, in sync and build trace files, and in two aggregated CSVs that are
 * appended to rather than replaced. If the progress bar is already canceled, run records only a
 * canceled sync trace and stops. Otherwise it writes a log header, resolves the LST into the build
 * output directory, and records a successful sync trace. It then records a build trace built from
 * the downloaded build stage, prunes older builds and reports success. An IOException or
 * UncheckedIOException instead writes the failure with SSL details to the log and records failed
 * sync and build traces.
 */
package io.moderne.cli.commands.git.sync;

import io.moderne.cli.ClientCache;
import io.moderne.cli.LstArtifacts;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.Clean;
import io.moderne.cli.commands.task.ActionStep;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.ssl.SslDiagnostics;
import io.moderne.cli.trace.BuildTrace;
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.trace.Outcome;
import io.moderne.cli.trace.SyncTrace;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.SpecRenderer;
import io.moderne.cli.utils.FileUtils;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@AllArgsConstructor
public class LstDownloadTask implements ActionStep {
    private final RepositorySpec<RepositoryDirectory.Partition> repositorySpec;
    private final String commandId;
    private final Organization<?> organization;
    /**
     * Both aggregated CSV paths receive one appended row per recorded trace.
     */
    private final Path aggregatedSyncTraceCsv;
    private final Path aggregatedBuildTraceCsv;
    /**
     * Suppresses only the sync trace; every path that gets past the cancel check still writes a
     * build trace row to aggregatedBuildTraceCsv.
     */
    private final boolean skipSyncTraceRecording;
    /**
     * May be null; it is passed through unchanged to every CommandTrace.appendCsv call.
     */
    private final @Nullable Map<String, String> traceTags;
    private final ClientCache cache;

    @Override
    public TaskResult run(TaskProgressBar progressBar) {
        // Every later step uses the remote URI. This assertion states that precondition but is
        // checked only when assertions are enabled.
        assert repositorySpec.getPublication().getRemoteUri() != null;
        //noinspection DataFlowIssue
        Path outputDirectory = repositorySpec.getMaterialized().commandOutputDir(RepositoryDirectory.ModCommand.Sync, commandId);
        FileUtils.createDirectoriesIfNotExists(outputDirectory);
        Path syncLogPath = SyncTrace.syncLog(outputDirectory);
        URI remoteUri = repositorySpec.getPublication().getRemoteUri();

        // A canceled step records a Canceled sync trace, unless sync traces are skipped, and
        // returns without downloading or writing any build trace.
        if(progressBar.isCanceled()) {
            if(!skipSyncTraceRecording) {
                SyncTrace.start(organization, outputDirectory)
                    .cloneUri(repositorySpec.getCloneUri())
                    .lstDownloadUri(repositorySpec.getPublication().getRemoteUri().toString())
                    .record(Outcome.Canceled, repositorySpec);
                // The trace is read back from disk after recording, so the CSV row reflects what
                // was persisted; a null read appends nothing.
                SyncTrace trace = SyncTrace.read(outputDirectory);
                if(trace != null) {
                    CommandTrace.appendCsv(aggregatedSyncTraceCsv, trace, traceTags);
                }
            }

            return progressBar.recordCanceled("Sync canceled by user", () -> {});
        }

        try {
            Path buildOutputDirectory = repositorySpec.getMaterialized().commandOutputDir(RepositoryDirectory.ModCommand.Build, commandId);
            // CREATE plus APPEND lets the header and every later appendSyncLogLine call accumulate
            // in one file. An IOException from opening the log is swallowed, so logging problems
            // never abort the download.
            try (PrintWriter logWriter = new PrintWriter(Files.newBufferedWriter(syncLogPath, StandardOpenOption.CREATE, StandardOpenOption.APPEND))) {
                logWriter.println("=== LST Download ===");
                logWriter.println("Repository: " + repositorySpec.getId());
                logWriter.println("Organization: " + organization.getId());
                logWriter.println("Remote URI: " + remoteUri);
                logWriter.println("Time: " + ZonedDateTime.now().format(DateTimeFormatter.ISO_ZONED_DATE_TIME));
                logWriter.println();
                logWriter.println("Starting LST download...");
            } catch (IOException ignored) {
            }

            // The LST lands under the Build command's output directory, which BuildTrace.read uses
            // below. An InvalidJarException from here is one of the IOException or
            // UncheckedIOException types handled in the catch.
            LstArtifacts.resolveLst(repositorySpec, buildOutputDirectory, cache);

            // The file name is the text after the last '/': for "/x/y.jar", lastIndexOf gives 2,
            // so the result is "y.jar". A path with no '/' gives -1 and keeps the whole path.
            String path = remoteUri.getPath();
            appendSyncLogLine(syncLogPath, "Downloaded successfully: " + path.substring(path.lastIndexOf('/') + 1));

            if (!skipSyncTraceRecording) {
                SyncTrace.start(organization, outputDirectory)
                        .cloneUri(repositorySpec.getCloneUri())
                        .lstDownloadUri(remoteUri.toString())
                        .recordSuccess(repositorySpec);
                SyncTrace trace = SyncTrace.read(outputDirectory);
                if (trace != null) {
                    CommandTrace.appendCsv(aggregatedSyncTraceCsv, trace, traceTags);
                }
            }

            // Build logs for this download go into a "build" folder inside the sync output
            // directory, separate from the build output directory the trace tree is read from.
            Path buildLogOutputDirectory = outputDirectory.resolve("build");
            FileUtils.createDirectoriesIfNotExists(buildLogOutputDirectory);

            // The new build trace sample is tagged with commandId. It records the build stage read
            // from the downloaded build output, and the JSON file it writes is parsed back to
            // produce the aggregated CSV row.
            BuildTrace.Sample buildTrace = BuildTrace.start(organization, repositorySpec, buildLogOutputDirectory, outputDirectory)
                    .id(commandId);
            BuildTrace buildTraceTree = BuildTrace.read(buildOutputDirectory, organization.getId(), repositorySpec.getId(), commandId);
            Path buildPath = buildTrace.record(buildTraceTree.getBuildStage());
            CommandTrace.appendCsv(this.aggregatedBuildTraceCsv, Objects.requireNonNull(CommandTrace.fromJson(buildPath, BuildTrace.class)), traceTags);

            RepositoryDirectory.Partition partition = repositorySpec.getMaterialized();
            // Pruning runs only after a successful download and trace recording; the progress bar
            // mentions it only when at least one build was removed.
            Clean.Result cleanResults = new Clean.Builds(1).cleanPartition(partition);
            if (cleanResults.count() > 0) {
                progressBar.intermediateResult("Cleaned " + cleanResults.count() + " older builds");
            }

            // Links the file name to the remote URI where hyperlinks are possible; otherwise it
            // falls back to the plain "Downloaded LST from" text.
            progressBar.recordSuccess(Hyperlinks.linkOrText(
                    "Downloaded %s".formatted(new Hyperlinks.Link(path.substring(path.lastIndexOf('/') + 1), remoteUri)),
                    "Downloaded LST from " + remoteUri), () -> {});
        } catch (IOException | UncheckedIOException e) {
            // Warns that the LST was discarded and will be downloaded again on the next sync; this
            // is the only exception type singled out here.
            if (e instanceof LstArtifacts.InvalidJarException) {
                progressBar.printWarning("Downloaded LST file is corrupt and was discarded. It will be re-downloaded on the next sync.");
            }

            // Adds the cause's message when there is one. For example, a cause with message
            // "timeout" appends " (Caused by: timeout)"; with no cause, the suffix is empty.
            String causeMessage = e.getCause() != null ? " (Caused by: " + e.getCause().getMessage() + ")" : "";
            appendSyncLogLine(syncLogPath, "FAILED downloading from " + remoteUri +
                                         ": " + e.getMessage() + causeMessage);
            // SSL details go into the same sync log, right after the failure line.
            SslDiagnostics.logSslDetails(syncLogPath, e);

            if (!skipSyncTraceRecording) {
                SyncTrace.start(organization, outputDirectory)
                        .cloneUri(repositorySpec.getCloneUri())
                        .lstDownloadUri(remoteUri.toString())
                        .recordFailed(repositorySpec);
                SyncTrace trace = SyncTrace.read(outputDirectory);
                if (trace != null) {
                    CommandTrace.appendCsv(aggregatedSyncTraceCsv, trace, traceTags);
                }
            }

            //noinspection DataFlowIssue
            Path buildOutputDirectory = repositorySpec.getMaterialized()
                    .commandOutputDir(RepositoryDirectory.ModCommand.Build, commandId);
            // The build output directory is created here because the failure may have come before
            // anything was written there, and the failed build trace is recorded into it.
            FileUtils.createDirectoriesIfNotExists(buildOutputDirectory);

            // A Failed build trace is recorded and appended even when sync trace recording is
            // skipped, so the build CSV gets a row for every failed download.
            Path buildPath = BuildTrace.start(organization, repositorySpec, buildOutputDirectory, outputDirectory)
                    .record(Outcome.Failed);
            CommandTrace.appendCsv(this.aggregatedBuildTraceCsv, Objects.requireNonNull(CommandTrace.fromJson(buildPath, BuildTrace.class)), traceTags);

            // A failed download is reported on the progress bar, yet run still returns CONTINUE,
            // just as it does after a success.
            progressBar.recordFailed("Failed to download LST from " + remoteUri + ": " + e.getMessage());
        }
        return TaskResult.CONTINUE;
    }

    /**
     * Each line is prefixed with an ISO zoned timestamp and appended. Write errors are ignored, so
     * a failing log never changes the task's outcome.
     */
    private static void appendSyncLogLine(Path syncLogPath, String line) {
        try (PrintWriter logWriter = new PrintWriter(Files.newBufferedWriter(syncLogPath, StandardOpenOption.CREATE, StandardOpenOption.APPEND))) {
            logWriter.println(ZonedDateTime.now().format(DateTimeFormatter.ISO_ZONED_DATE_TIME) + " " + line);
        } catch (IOException ignored) {
        }
    }

    @Override
    public final String getName() {
        // The task's display name is the repository spec rendered with blue highlighting.
        return SpecRenderer.blueHighlight.toAnsi(repositorySpec);
    }
}
