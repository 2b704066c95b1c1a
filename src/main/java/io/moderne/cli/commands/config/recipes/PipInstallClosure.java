/*
 * Installs one pip recipe package as a task. run logs a header, pip-installs the package with the
 * global Python into the recipe pip install directory, then opens the marketplace and installs the
 * package's bundle through a resolver that runs the same Python executable. The owning Pip.Install
 * supplies the marketplace config and the install counter. The counter is incremented only after
 * the marketplace install returns, and any Throwable is logged with its stack trace before the
 * failure is recorded.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.build.PythonInstallation;
import io.moderne.cli.commands.config.run.Timeout;
import io.moderne.cli.commands.task.ActionStep;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.recipe.PipRecipeBundleResolverFactory;
import io.moderne.cli.utils.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeMarketplace;

/**
 * One install task per pip package: pip-installs the package into the recipe install directory,
 * then reads its recipes into the marketplace through the Python RPC server. Any Throwable is
 * recorded as a failure of this package alone.
 */
class PipInstallClosure implements ActionStep {
    /**
     * Owning install command; run reads its marketplaceConfig and increments its installCount.
     */
    private final Pip.Install outer;
    private final Path log;
    private final String pkg;
    /**
     * Extra environment for the pip process, passed unchanged to runPipInstall.
     */
    private final Map<String, String> pipEnv;

    PipInstallClosure(Pip.Install outer, Path log, String pkg, Map<String, String> pipEnv) {
        this.outer = Objects.requireNonNull(outer);
        this.log = log;
        this.pkg = pkg;
        this.pipEnv = pipEnv;
    }

    @Override
    public TaskResult run(TaskProgressBar progressBar) {
        try {
            LogUtils.logCommandInfo(log, new LogHeader(this, pkg));

            // The same Python is used for pip and for the resolver below, so the package is read
            // with the interpreter it was installed into.
            PythonInstallation python = PythonInstallation.global();
            progressBar.intermediateResult("Using Python " + python.getVersion());
            // pip runs in the install directory, which must exist before it starts.
            Files.createDirectories(PipRecipeBundleResolverFactory.RECIPE_PIP_INSTALL_DIR);
            Pip.Install.runPipInstall(python, pkg, log, pipEnv);

            // Read once into a local so the factory's supplier returns this same path each time.
            Path pythonExecutable = python.getExecutable();
            PipRecipeBundleResolverFactory factory = new PipRecipeBundleResolverFactory(() -> pythonExecutable);
            RecipeMarketplace marketplace = outer.marketplaceConfig.open(null);
            // An unset timeout makes requireNonNull throw, and the catch below records that as a
            // failed install. The resolver is closed when the block ends, whether or not the
            // install succeeds.
            try (RecipeBundleResolver resolver = factory.create(log, marketplace, Objects.requireNonNull(Timeout.timeoutProperty.get()))) {
                outer.marketplaceConfig.install(resolver, Pip.Install.toBundle(pkg), progressBar);
                // Counted only after install returns, so a failed package leaves the count
                // unchanged.
                outer.installCount.incrementAndGet();
                return progressBar.recordSuccess("Installed artifact");
            }
        } catch (Throwable e) {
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

    /**
     * Only the "Recipe pip package" entry goes into the logged map; the two fields hold references
     * and add no entries.
     */
    static class LogHeader extends LinkedHashMap<String, Object> {
        private String pkg;
        private PipInstallClosure outer;

        LogHeader(final PipInstallClosure outer, final String pkg) {
            super();
            this.pkg = pkg;
            Objects.requireNonNull(outer);
            this.outer = outer;
            put("Recipe pip package", pkg);
        }
    }
}
