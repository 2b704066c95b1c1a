/*
 * Rebuilds the local recipe marketplace from Moderne in one of two ways. prepare first hands the
 * tenant's /api/recipes endpoint to Csv.Sync. Only when that endpoint reports it is unsupported
 * does prepare query GraphQL for finished recipe deployments, collect them into a sorted map from
 * artifact to requested version, and register one install step per entry. Each step takes the
 * shared LanguageLock, installs through RecipeBundleInstaller, and updates installedCount.
 * complete closes the metrics recorder that prepare started and builds the finish message from
 * those results, so prepare must run before complete.
 */
package io.moderne.cli.commands.config.recipes.moderne;

import io.micrometer.core.instrument.Tags;
import io.moderne.cli.CommandException;
import io.moderne.cli.commands.config.recipes.Csv;
import io.moderne.cli.commands.task.ActionStep;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.PrintableStepTask;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.maven.MavenPomCacheUsageStatistics;
import io.moderne.cli.metrics.recording.MetricsRecorder;
import io.moderne.cli.recipe.RecipeBundleInstaller;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.utils.LogUtils;

import java.net.URI;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine;

@CommandLine.Command(name = "sync", header = "Synchronizes the local CLI recipe marketplace with Moderne.",
        description = "Destroys all recipes in the local CLI marketplace and replaces them with the latest recipes available in Moderne. The recipes defined by these artifacts will then be available to run.")
public class Sync extends MultiTaskCommand {
    /**
     * Keys sort by repository (nulls first, and every key built here has a null repository), then
     * group, artifact and version. The dated snapshot version is not compared, so two deployments
     * that match in those four fields share one entry: the later put replaces the requested
     * version but keeps the first key.
     */
    private final SortedMap<ResolvedGroupArtifactVersion, String> requestedVersions = new TreeMap<>(
            Comparator.comparing(
                    (Function<ResolvedGroupArtifactVersion, String>) ResolvedGroupArtifactVersion::getRepository,
                    Comparator.nullsFirst(Comparator.naturalOrder())
            ).thenComparing((Function<ResolvedGroupArtifactVersion, String>) ResolvedGroupArtifactVersion::getGroupId)
                    .thenComparing((Function<ResolvedGroupArtifactVersion, String>) ResolvedGroupArtifactVersion::getArtifactId)
                    .thenComparing((Function<ResolvedGroupArtifactVersion, String>) ResolvedGroupArtifactVersion::getVersion));
    /**
     * All steps share this lock, and each acquires it with "java", so steps of this command never
     * block one another on it.
     */
    private final LanguageLock languageLock = new LanguageLock();

    /**
     * Counts only steps whose install returned normally and feeds the finish message in complete;
     * it is atomic so steps running on separate threads can increment it without other locking.
     */
    private final AtomicInteger installedCount = new AtomicInteger();

    /**
     * Started in prepare, opened once per step for a per-artifact file, and closed in complete.
     */
    private MetricsRecorder metrics;
    private Path logPath;

    /**
     * Set to true if the Moderne backend exposes a {@code /api/recipes}
     * endpoint for the tenant and the local recipe marketplace was rebuilt
     * from its CSV response. In that case the Moderne bundle resolution
     * is skipped entirely.
     */
    private boolean synced;

    @Override
    protected final void prepare() {
        // One log file per session under the recipes directory; every step appends its header and
        // any stack trace to it.
        logPath = ConfigurationDirectory.dotModerne("recipes").resolve("recipes-" + sessionId + ".log");
        metrics = new MetricsRecorder(ConfigurationDirectory.dotModerne(), Tags.of("command", "config-recipes-sync")).start();

        // If the Moderne backend exposes a recipe marketplace CSV endpoint for this tenant, use it.
        // If the endpoint is not supported, fall through to the bundle-based path below.
        if (runCsvSync()) {
            synced = true;
            // Returning here registers no steps, so complete reports only the synced message.
            return;
        }

        try {
            printAction("Resolving recipe artifacts from Moderne");
            // Only deployments in the FINISHED state are listed, and the request is scoped to the
            // configured tenant.
            GraphqlRequest request = new GraphqlRequest(
                    """
                    query {
                      recipeDeployments(state: FINISHED) {
                        artifact {
                          groupId
                          artifactId
                          version
                          requestedVersion
                          datedSnapshotVersion
                        }
                      }
                    }""",
                    "",
                    Tenant.CONFIGURED.get());
            // A null response leaves the map empty, so no steps are added and the finish message
            // reports 0 installed.
            List<?> artifacts = request.responseValues();
            if (artifacts != null) {
                // Each element is expected to hold an "artifact" map of string fields. Missing
                // fields become null coordinates rather than errors at this point.
                for (Map<String, Map<String, String>> artifact : (List<Map<String, Map<String, String>>>) artifacts) {
                    Map<String, String> groupArtifactVersion = artifact.get("artifact");
                    requestedVersions.put(new ResolvedGroupArtifactVersion(null,
                            groupArtifactVersion.get("groupId"),
                            groupArtifactVersion.get("artifactId"),
                            groupArtifactVersion.get("version"),
                            groupArtifactVersion.get("datedSnapshotVersion")), groupArtifactVersion.get("requestedVersion"));
                }
            }
            // Prints the number of distinct map keys, which can be lower than the number of
            // deployments when entries collapse.
            spec.commandLine().getOut().println("Moderne has %d recipe artifacts\n".formatted(requestedVersions.size()));
        } catch (Exception e) {
            // Any failure in the query or in reading its shape aborts prepare before any step is
            // registered.
            throw new CommandException("Failed to resolve recipe artifacts from Moderne", e);
        }
        spec.commandLine().getOut().println("Install log at " +
                Links.link(logPath, ConfigurationDirectory.dotModerne()));

        // One step per map entry, created in the map's sort order; each step reads its key and
        // requested version from the entry.
        addAction("Synchronizing local CLI marketplace with Moderne", requestedVersions.entrySet().stream()
                .<ActionStep>map(entry -> new ActionStep() {
                    @Override
                    public TaskResult run(TaskProgressBar progressBar) {
                        var artifact = entry.getKey();
                        // Metrics file named by session, group and artifact, e.g.
                        // metrics-<session>-org.example_recipes.txt.
                        Path metricsFile = ConfigurationDirectory.dotModerne("recipes")
                                .resolve("metrics-%s-%s_%s.txt".formatted(sessionId, artifact.getGroupId(), artifact.getArtifactId()));
                        try (MetricsRecorder.Handle handle = metrics.open(metricsFile)) {
                            LogUtils.logHeader(logPath, "Installing " + artifact);
                            // The release in finally pairs with this acquire so the hold is
                            // dropped on failure as well as success.
                            languageLock.acquire("java");
                            installArtifact(artifact, entry.getValue(), handle.path(), progressBar);
                            // Reached only after installArtifact returns without throwing, so
                            // failed installs are not counted.
                            installedCount.getAndIncrement();
                            return progressBar.recordSuccess("Installed recipe artifact");
                        } catch (Exception e) {
                            // The error is logged with its stack trace and returned as a failed
                            // result instead of being thrown from the step.
                            LogUtils.logStackTrace(logPath, "Failed to install " + artifact, e);
                            return progressBar.recordFailed(new CommandException("Failed to install recipe artifact: " +
                                    e.getMessage(), e));
                        } finally {
                            languageLock.release();
                        }
                    }

                    @Override
                    public final String getName() {
                        // The step is labelled with the artifact key's string form, highlighted in
                        // bold purple.
                        return ModerneColors.Purple.boldHighlight(entry.getKey().toString());
                    }
                }));
    }

    // A global-scope installation lock re-entrant by language.
    // Any number of holders of the same language may hold it at once; other languages wait until it is released.
    private static class LanguageLock {
        /**
         * Guards currentLanguage and holdCount; languageChanged is signalled when the last hold is
         * released.
         */
        private final ReentrantLock lock = new ReentrantLock();
        private final Condition languageChanged = lock.newCondition();

        /**
         * Null exactly when no holds are outstanding.
         */
        private @Nullable String currentLanguage;
        private final AtomicInteger holdCount = new AtomicInteger();

        /**
         * Acquires a lock for the given language when no other language is locked.
         * A lock can be re-acquired multiple times for the same language.
         */
        public final void acquire(String language) {
            lock.lock();
            try {
                // Loops because signalAll wakes every waiter. The first one to get the lock sets
                // its language, and waiters for other languages sleep again. Example: with "java"
                // held twice, a "python" caller waits until both holds are released.
                while (currentLanguage != null && !currentLanguage.equals(language)) {
                    languageChanged.await();
                }
                currentLanguage = language;
                holdCount.incrementAndGet();
            } catch (InterruptedException e) {
                // Interruption while waiting takes no hold; it surfaces as an unchecked exception.
                throw new RuntimeException(e);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Releases one hold on the currently locked language.
         * The lock can be acquired by any language once all holds are released.
         */
        public final void release() {
            lock.lock();
            try {
                // Only the last release clears the language. With two "java" holds, the first
                // release leaves 1 and changes nothing; the second reaches 0, then frees the lock
                // and wakes all waiters.
                if (holdCount.decrementAndGet() == 0) {
                    currentLanguage = null;
                    languageChanged.signalAll();
                }
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public final Completion complete() {
        // Closes the recorder started in prepare, on both the CSV path and the bundle path.
        metrics.close();
        if (synced) {
            return Completion.builder()
                    .finishMessage("Synchronized recipe marketplace from Moderne.")
                    .build();
        }
        CommandException.Builder exception = null;
        // Failures are counted over the registered steps. findErroredTask supplies one failed step
        // to name in the message.
        if (countFailures() > 0) {
            PrintableStepTask failedTask = findErroredTask();
            // The choice pattern picks the noun form by count: 1 gives "1 recipe artifact failed",
            // 3 gives "3 recipe artifacts failed".
            exception = CommandException.builder(MessageFormat.format(
                    "{0,choice,0#0 recipe artifacts|1#1 recipe artifact|1<{0} recipe artifacts} failed to sync. The exception for the failure on {1} is shown above.",
                    countFailures(), failedTask));
        }
        // exception stays null when no step failed, so the command finishes with only the
        // installed count.
        return Completion.builder()
                .finishMessage(MessageFormat.format("Installed {0,choice,0#0 recipe artifacts|1#1 recipe artifact|1<{0} recipe artifacts}.", installedCount.get()))
                .exception(exception)
                .build();
    }

    private void installArtifact(ResolvedGroupArtifactVersion artifact, String requestedVersion, Path metricsFile, TaskProgressBar progressBar) {
        // A dated snapshot version, when present, is installed instead of the plain version; the
        // requested version is passed along separately.
        String version = artifact.getDatedSnapshotVersion() == null ? artifact.getVersion() : artifact.getDatedSnapshotVersion();
        // The POM cache statistics are closed once this single install finishes.
        try (var statistics = MavenPomCacheUsageStatistics.global()) {
            new RecipeBundleInstaller(logPath, metricsFile,
                    artifact.getGroupId() + ":" + artifact.getArtifactId(), requestedVersion, version, statistics)
                    .install(progressBar);
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through unchanged; checked ones are wrapped, and the
            // step's catch block handles both the same way.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Attempt to retrieve the tenant's recipe marketplace CSV from
     * {@code {apiHost}/api/recipes} and rebuild the local marketplace
     * from it. Returns {@code true} if the sync ran; returns
     * {@code false} if the endpoint was not supported, signalling the
     * caller to fall back to the Moderne bundle resolution path.
     */
    private boolean runCsvSync() {
        // The endpoint is the configured tenant's API host plus /api/recipes.
        URI endpoint = URI.create(Tenant.CONFIGURED.get().getApiHost() + "/api/recipes");
        Csv.Sync csvSync = new Csv.Sync();
        // Sharing this command's spec makes the CSV sync print through the same command line
        // output.
        csvSync.spec = spec;
        csvSync.csv = endpoint;
        try {
            // Any failure other than EndpointNotSupportedException propagates out of prepare
            // instead of falling back to bundles.
            csvSync.run();
            return true;
        } catch (Csv.Sync.EndpointNotSupportedException ignored) {
            // Endpoint isn't available for this tenant; caller falls
            // through to the Moderne bundle resolution path.
            return false;
        }
    }
}
