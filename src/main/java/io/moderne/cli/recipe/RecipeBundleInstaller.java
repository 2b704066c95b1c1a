/*
 * Installs one recipe bundle into a RecipeMarketplaceConfiguration while writing Prometheus
 * metrics and a log file. It builds a resolver from the configured recipe repository and Maven
 * settings, then tries the exact version. If that fails and the version is a dated snapshot, it
 * retries with the matching -SNAPSHOT version and then with LATEST. Any failure, whether from the
 * resolver, the fallbacks or the writers, is rethrown as a RemoteException.
 */
package io.moderne.cli.recipe;

import io.micrometer.core.instrument.Tags;
import io.moderne.cli.build.step.MavenSettingsConfiguration;
import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.Versions;
import io.moderne.cli.maven.MavenPomCacheUsageStatistics;
import io.moderne.cli.metrics.CoreMetrics;
import io.moderne.cli.metrics.ScheduledMetricsWriter;
import io.moderne.cli.metrics.ScheduledPrometheusMeterRegistryWriter;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.utils.LogUtils;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;

@RequiredArgsConstructor
public final class RecipeBundleInstaller {
    /**
     * Group 1 is everything before a trailing dash, eight digits, a dot, six digits, a dash and a
     * build number; the whole string must match, so a suffix in the middle does not count.
     */
    private static final Pattern SNAPSHOT_PATTERN = Pattern.compile("^(.+)-\\d{8}\\.\\d{6}-\\d+$");

    private final Path logPath;
    private final @Nullable Path metricsPath;
    private final String packageName;
    private final String requestedVersion;
    private final String version;
    private final MavenPomCacheUsageStatistics pomCache;

    /**
     * The log writer and metrics writer are closed in reverse order of opening, after every
     * install attempt has finished.
     */
    public void install(ProgressBar progressBar) {
        try (ScheduledMetricsWriter metricsWriter = new ScheduledPrometheusMeterRegistryWriter(
                metricsPath,
                CoreMetrics.registry(
                        Tags.of(
                                "process", "modjava",
                                "command", "install.recipes",
                                "cli.version", Versions.getCliVersion()
                        ),
                        true
                )
        );
             PrintWriter logWriter = LogUtils.createLogWriter(logPath)) {
            // Started before any resolving, so the scheduled writer covers all attempts, including
            // the fallbacks.
            metricsWriter.start();

            ArtifactRepository repository = RecipeLoader.recipeRepository();
            // When no Maven settings file is configured, this is null, and the loader receives a
            // null path string.
            Path mavenSettings = MavenSettingsConfiguration.CONFIGURED.get();

            RecipeLoader recipeLoader = new RecipeLoader(
                    repository,
                    this.pomCache,
                    mavenSettings == null ? null : mavenSettings.toString(),
                    progressBar);
            // One resolver serves all three attempts and is closed only after the last one has
            // returned or thrown.
            try (RecipeBundleResolver resolver = recipeLoader.createResolver(logWriter)) {
                RecipeMarketplaceConfiguration configuration = new RecipeMarketplaceConfiguration();
                try {
                    configuration.install(
                            resolver,
                            new RecipeBundle("maven", this.packageName, this.requestedVersion, this.version, null),
                            progressBar
                    );
                } catch (Exception e) {
                    // For a dated snapshot, fall back to the plain `<version>-SNAPSHOT`
                    // form, then to LATEST.
                    String snapshot = toSnapshotVersion(this.version);
                    // A version that is not a dated snapshot, such as 1.2.0 or 1.2.0-SNAPSHOT,
                    // rethrows the first exception unchanged, with no retry.
                    if (snapshot == null) {
                        throw e;
                    }
                    progressBar.intermediateResult(Icons.WARNING + " Dated snapshot " + this.version + " not found, falling back to " + snapshot);
                    LogUtils.logWarning(logWriter,
                            "Dated snapshot " + this.version + " for " + this.packageName + " not found, retrying with " + snapshot);
                    try {
                        configuration.install(
                                resolver,
                                new RecipeBundle("maven", this.packageName, this.requestedVersion, snapshot, null),
                                progressBar
                        );
                    } catch (Exception e2) {
                        // The second failure e2 is only reported here; it is not attached to any
                        // later exception.
                        progressBar.intermediateResult(Icons.WARNING + " " + snapshot + " not found, falling back to LATEST");
                        LogUtils.logWarning(logWriter,
                                snapshot + " for " + this.packageName + " not found, retrying with LATEST");
                        // This is the last fallback: if LATEST also fails, that exception reaches
                        // the outer catch and replaces the earlier ones.
                        configuration.install(
                                resolver,
                                new RecipeBundle("maven", this.packageName, this.requestedVersion, "LATEST", null),
                                progressBar
                        );
                    }
                }
            }
        } catch (Throwable t) {
            // A throwable with no message is named by its simple class name, so a bare
            // NullPointerException becomes the message "NullPointerException".
            throw RemoteException.builder(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage())
                    .cause(t)
                    .build();
        }
    }

    /**
     * Returns the snapshot base version for a dated snapshot (ex. {@code 2025.4.1-20250612.092858-396}
     * becomes {@code 2025.4.1-SNAPSHOT}), or null if the version is not a dated snapshot.
     */
    public static @Nullable String toSnapshotVersion(String version) {
        // For 1.0-SNAPSHOT the digit suffix is absent, matches() fails, and the method returns
        // null.
        Matcher matcher = SNAPSHOT_PATTERN.matcher(version);
        if (matcher.matches()) {
            return matcher.group(1) + "-SNAPSHOT";
        }
        return null;
    }
}
