package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.build.DotNetInstallation;
import io.moderne.cli.commands.task.ActionStep;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.recipe.LazyRecipeBundleResolver;
import io.moderne.cli.recipe.NuGetRecipeBundleResolverFactory;
import io.moderne.cli.utils.LogUtils;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;

import org.openrewrite.marketplace.RecipeMarketplace;

/**
 * One install task per NuGet package; every Throwable becomes a recorded failure for this package
 * alone.
 */
class NuGet$Install$1 implements ActionStep {
    private Path log;
    private String pkg;
    private Path workingDirectory;
    private NuGet.Install outer;

    NuGet$Install$1(final NuGet.Install outer, final Path log, final String pkg, final Path workingDirectory) {
        this.log = log;
        this.pkg = pkg;
        this.workingDirectory = workingDirectory;
        Objects.requireNonNull(outer);
        this.outer = outer;
    }

    @Override
    public TaskResult run(TaskProgressBar progressBar) {
        try {
            LogUtils.logCommandInfo(log, new NuGet$Install$1$1(this, pkg));

            // Throws when no suitable .NET is available, and the catch below turns that into a
            // failure for this package.
            DotNetInstallation installation = NuGet.Install.requireDotNet();
            progressBar.intermediateResult("Using .NET " + installation.getVersion());
            Path dotNetExecutable = installation.getExecutable();
            NuGetRecipeBundleResolverFactory factory = new NuGetRecipeBundleResolverFactory(() -> dotNetExecutable, workingDirectory);
            RecipeMarketplace marketplace = this.outer.marketplaceConfig.open(null);

            // Fixed ten-minute timeout, unlike npm, which reads the configured timeout property.
            try (LazyRecipeBundleResolver resolver = factory.create(log, marketplace, Duration.ofMinutes(10))) {
                this.outer.marketplaceConfig.install(resolver, NuGet.Install.toBundle(pkg), progressBar);
                // Counted only after install succeeds.
                this.outer.installCount.incrementAndGet();
                return progressBar.recordSuccess("Installed artifact");
            }
        } catch (Throwable e) {
            // The stack trace goes to the shared log, which the failure record points to.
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
