/*
 * Adds NuGet packages of recipes to the CLI's recipe marketplace and removes them, through the
 * picocli subcommands install and delete. Install's prepare writes a NuGet.config when the recipe
 * artifact store lists repositories, then makes one step per package argument. Each step finds a
 * .NET installation, resolves the package with a NuGet resolver, installs it into the marketplace
 * and counts the success. complete shuts down the C# RPC, deletes the written config and reports
 * the counts and failures. Delete walks every marketplace category, uninstalls nuget bundles with
 * the given name and saves.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.build.DotNetInstallation;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.task.ActionStep;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.LazyRecipeBundleResolver;
import io.moderne.cli.recipe.NuGetConfigWriter;
import io.moderne.cli.recipe.NuGetRecipeBundleResolverFactory;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.VisibleForTesting;
import org.openrewrite.csharp.rpc.CSharpRewriteRpc;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeMarketplace;

import picocli.CommandLine;

@CommandLine.Command(
        name = "nuget",
        header = "Adds or updates a NuGet package that contains recipes that should be added to the recipe marketplace in the CLI.",
        description = "Allows installing and deleting recipes from NuGet packages.",
        subcommands = {
                NuGet.Install.class,
                NuGet.Delete.class
        }
)
public class NuGet extends StandardCommand {

    @CommandLine.Command(
            name = "install",
            header = "Adds or updates a NuGet package that contains recipes that should be added to the recipe marketplace in the CLI.",
            description = "The recipes defined by this NuGet package will then be available to run."
    )
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Install extends MultiTaskCommand {
        @CommandLine.Parameters(
                paramLabel = "PACKAGE[@VERSION]",
                arity = "1..*",
                description = "The NuGet package name with an optional version in the format package@version, where @version is optional."
        )
        public List<String> packages;

        /**
         * Counts successful installs for the completion message. It is atomic so increments from
         * steps on different threads are not lost.
         */
        final AtomicInteger installCount = new AtomicInteger();

        /**
         * Package-private so tests can replace it. Each step opens and installs through this
         * shared instance.
         */
        @VisibleForTesting
        RecipeMarketplaceConfiguration marketplaceConfig = new RecipeMarketplaceConfiguration();

        @Override
        protected final void prepare() {
            // There is one log per session, shared by every step and linked in the footer. It also
            // receives the error if the config write fails.
            Path log = LogUtils.createMultiTaskLog(ConfigurationDirectory.dotModerne("recipes", sessionId), "recipes.log");
            // These are the repositories configured in the recipe artifact store. With none, no
            // config file is written and each step gets a null path.
            List nugetRepositories = NuGetConfigWriter.nugetRepositories((ArtifactStore) ArtifactStore.RECIPE_ARTIFACTS.get());
            Path nugetConfig = null;
            if (!nugetRepositories.isEmpty()) {
                try {
                    // If the write fails, the error is logged and the install goes on with a null
                    // path instead of aborting the whole command.
                    nugetConfig = NuGetConfigWriter.write(nugetRepositories);
                } catch (IOException e) {
                    LogUtils.logStackTrace(log, "Failed to write NuGet.config; continuing without it", e);
                }
            }
            // Copied into a new local because nugetConfig is reassigned, so it is not effectively
            // final and the lambda below could not capture it.
            Path workingDirectory = nugetConfig;
            addAction("Installing recipes from NuGet packages", packages.stream().map(pkg -> new PackageInstallStep(this, log, pkg, workingDirectory)))
                    .footer("Recipe resolution output will be written to " + Hyperlinks.linkOrText(new Hyperlinks.Link("log", log), Links.link(log)));
        }

        /**
         * Looks up the .NET installation, passing null. Each step calls this, so any exception it
         * throws becomes a failure of that one package.
         */
        static DotNetInstallation requireDotNet() {
            return DotNetInstallation.requireForDotNetRecipes(null);
        }

        static RecipeBundle toBundle(String pkg) {
            var nameSplit = pkg.split("@", 2);
            String packageName = nameSplit[0];
            String version = nameSplit.length > 1 ? nameSplit[1] : null;
            return new RecipeBundle("nuget", packageName, version, null, null);
        }

        @Override
        public final Completion complete() {
            // Shuts down the current C# RPC before cleanup and reporting.
            CSharpRewriteRpc.shutdownCurrent();

            try {
                // Removes the config written in prepare. A failure to delete is swallowed, so it
                // cannot change the command's result.
                NuGetConfigWriter.deleteConfig();
            } catch (IOException ignored) {
            }

            CommandException.Builder error = null;
            // With 2 failures the message begins "2 recipe packages failed to install". {1} names
            // the task returned by findErroredTask.
            if (countFailures() > 0) {
                //noinspection DataFlowIssue
                error = CommandException.builder(MessageFormat.format("{0,choice,0#0 recipe packages|1#1 recipe package|1<{0} recipe packages} failed to install. " +
                                "The exception for the failure on {1} is shown above.",
                        countFailures(), findErroredTask()));
            }

            // Built even when failures occurred, so the error goes out together with the partial
            // success count.
            return Completion.builder()
                    .message(MessageFormat.format("Installed {0,choice,0#0 recipe packages|1#1 recipe package|1<{0} recipe packages}.", installCount.get()))
                    .error(error)
                    .build();
        }

        /**
         * One install step per package argument. It carries the shared log, the raw argument and
         * the config path from prepare, and it uses outer for the counter and configuration.
         */
        static class PackageInstallStep implements ActionStep {
            private Path log;
            private String pkg;
            private Path workingDirectory;
            private NuGet.Install outer;

            PackageInstallStep(final NuGet.Install outer, final Path log, final String pkg, final Path workingDirectory) {
                this.log = log;
                this.pkg = pkg;
                this.workingDirectory = workingDirectory;
                Objects.requireNonNull(outer);
                this.outer = outer;
            }

            @Override
            public TaskResult run(TaskProgressBar progressBar) {
                // Any throwable, including a missing .NET, is logged with its stack trace and
                // returned as a failed result that points at the log.
                try {
                    LogUtils.logCommandInfo(log, new LogHeader(this, pkg));

                    DotNetInstallation installation = NuGet.Install.requireDotNet();
                    // The .NET version in use is shown on the progress bar before resolution
                    // starts.
                    progressBar.intermediateResult("Using .NET " + installation.getVersion());
                    Path dotNetExecutable = installation.getExecutable();
                    // The config path from prepare, possibly null, goes to the factory together
                    // with a supplier of the captured executable.
                    NuGetRecipeBundleResolverFactory factory = new NuGetRecipeBundleResolverFactory(() -> dotNetExecutable, workingDirectory);
                    RecipeMarketplace marketplace = this.outer.marketplaceConfig.open(null);

                    // Resolution has a fixed ten-minute timeout. The resolver is closed after
                    // install, whether install returns or throws.
                    try (LazyRecipeBundleResolver resolver = factory.create(log, marketplace, Duration.ofMinutes(10))) {
                        this.outer.marketplaceConfig.install(resolver, NuGet.Install.toBundle(pkg), progressBar);
                        // Reached only when install returned without throwing.
                        this.outer.installCount.incrementAndGet();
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
                // The step is named by the raw argument, including any @version.
                return pkg;
            }
        }

        /**
         * An ordered map written at the top of the log for each step; its one entry is the package
         * argument.
         */
        static class LogHeader extends LinkedHashMap<String, Object> {
            private String pkg;
            private PackageInstallStep outer;

            LogHeader(final PackageInstallStep outer, final String pkg) {
                super();
                this.pkg = pkg;
                Objects.requireNonNull(outer);
                this.outer = outer;
                put("Recipe NuGet package", pkg);
            }
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes a NuGet package supplying recipes from the marketplace.",
            description = "The recipes defined by this NuGet package will then no longer be available to run."
    )
    public static class Delete extends StandardCommand {
        @CommandLine.Parameters(description = "A NuGet package name.")
        String packageName;

        @VisibleForTesting
        private RecipeMarketplaceConfiguration configuration = new RecipeMarketplaceConfiguration();

        @Override
        public void run() {
            printAction("Removing recipes from the marketplace");
            RecipeMarketplace marketplace = configuration.open(null);
            // The walk starts at the root to reach nested categories. The marketplace is saved
            // once afterwards, even if nothing matched.
            removeRecipes(marketplace, marketplace.getRoot());
            configuration.save(marketplace);
        }

        private void removeRecipes(RecipeMarketplace marketplace, RecipeMarketplace.Category category) {
            // the category lists are read-only, so matches are uninstalled from the marketplace
            category.getRecipes().stream().filter(r -> {
                // Only nuget bundles whose name equals the argument exactly are removed, so an
                // argument carrying @version matches nothing. Each matching recipe triggers its
                // own uninstall call for the same package.
                if (!r.getBundle().getPackageEcosystem().equals("nuget")) {
                    return false;
                }

                return r.getBundle().getPackageName().equals(packageName);
            }).toList().forEach(r -> marketplace.uninstall(r.getBundle().getPackageEcosystem(), r.getBundle().getPackageName()));
            //noinspection DataFlowIssue
            for (RecipeMarketplace.Category subcategory : category.getCategories()) {
                removeRecipes(marketplace, subcategory);
            }
        }
    }
}
