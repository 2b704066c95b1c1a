package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.build.NodeInstallation;
import io.moderne.cli.commands.config.run.Timeout;
import io.moderne.cli.commands.task.ActionStep;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.maven.MavenPomCacheUsageStatistics;
import io.moderne.cli.recipe.NpmRecipeBundleResolverFactory;
import io.moderne.cli.recipe.RecipeLoader;
import io.moderne.cli.utils.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeMarketplace;

/**
 * One install task per npm package. Any Throwable is caught, so the task is recorded as failed
 * instead of ending the whole command.
 */
class Npm$Install$1 implements ActionStep {
    private Path log;
    private String pkg;
    private Map npmEnv;
    private Npm.Install outer;

    Npm$Install$1(final Npm.Install outer, final Path log, final String pkg, final Map npmEnv) {
        this.log = log;
        this.pkg = pkg;
        this.npmEnv = npmEnv;
        Objects.requireNonNull(outer);
        this.outer = outer;
    }

    @Override
    public TaskResult run(TaskProgressBar progressBar) {
        try {
            LogUtils.logCommandInfo(log, new Npm$Install$1$1(this, pkg));

            Path npxExecutable = NodeInstallation.getGlobal().getNpxExecutable();
            NpmRecipeBundleResolverFactory factory = new NpmRecipeBundleResolverFactory(() -> npxExecutable, npmEnv);
            // Each task opens the marketplace itself instead of sharing one instance across tasks.
            RecipeMarketplace marketplace = this.outer.marketplaceConfig.open(null);
            // The statistics object is closed when this block exits, on both success and failure.
            try (MavenPomCacheUsageStatistics statistics = MavenPomCacheUsageStatistics.global()) {
                List<RecipeBundleResolver> existing = RecipeLoader.load(marketplace, statistics, null, null, () -> npxExecutable, null, null, log, progressBar);

                // Existing npm resolvers are left out of the ones handed to the factory.
                List<RecipeBundleResolver> filtered = new ArrayList<>(existing);
                // Only non-npm resolvers are passed to the factory, so the new npm resolver is the
                // only one handling npm bundles.
                filtered.removeIf(resolver -> "npm".equals(resolver.getEcosystem()));
                // The timeout property must be set; if it is null, requireNonNull throws and the
                // task fails through the catch below.
                try (RecipeBundleResolver resolver = factory.create(log, marketplace, Objects.requireNonNull(Timeout.timeoutProperty.get()), filtered)) {
                    this.outer.marketplaceConfig.install(resolver, Npm.Install.toBundle(pkg), progressBar);
                    // Counted only after install returns without throwing.
                    this.outer.installCount.incrementAndGet();
                    return progressBar.recordSuccess("Installed artifact");
                }
            }
        } catch (Throwable e) {
            // The full stack trace goes to the shared log, and the failure record points the user
            // to that log.
            LogUtils.logStackTrace(log, "Recipe artifact install failed with exception", e);
            return progressBar.recordFailed(
                    CommandException.builder("Failed to install artifact").cause(e),
                    log
            );
        }
    }

    @Override
    public final String getName() {
        return pkg;
    }
}
