/*
 * Adds npm packages of recipes to the CLI's recipe marketplace and removes them again, through the
 * picocli subcommands install and delete. Install's prepare builds one shared log file and one npm
 * environment, then makes one progress step per package argument. Each step opens the marketplace,
 * resolves the package with an npm resolver and installs it. complete shuts down the JavaScript
 * RPC and reports the success count and any failures. Steps reach the shared install counter and
 * marketplace configuration through their outer reference. Delete opens the marketplace, walks
 * every category removing npm bundles with the given name, then saves.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.build.NodeInstallation;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.run.Timeout;
import io.moderne.cli.commands.task.ActionStep;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.maven.MavenPomCacheUsageStatistics;
import io.moderne.cli.recipe.NpmEnvironment;
import io.moderne.cli.recipe.NpmRecipeBundleResolverFactory;
import io.moderne.cli.recipe.RecipeLoader;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.cli.utils.LogUtils;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.VisibleForTesting;
import org.openrewrite.javascript.rpc.JavaScriptRewriteRpc;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeMarketplace;

import picocli.CommandLine;

@CommandLine.Command(
        name = "npm",
        header = "Adds or updates an npm package that contain recipes that should be added to the recipe marketplace in the CLI.",
        description = "Allows installing and deleting recipes from npm packages.",
        subcommands = {
                Npm.Install.class,
                Npm.Delete.class
        }
)
public class Npm extends StandardCommand {

    @CommandLine.Command(
            name = "install",
            header = "Adds or updates an npm package that contain recipes that should be added to the recipe marketplace in the CLI.",
            description = "The recipes defined by this npm package will then be available to run."
    )
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Install extends MultiTaskCommand {
        @CommandLine.Parameters(
                paramLabel = "PACKAGE[@VERSION]",
                arity = "1..*",
                description = "The npm package name with an optional version in the format package@version, where @version is optional. " +
                        "Alternatively,a path to a compiled recipe on disk that provides an OpenRewrite activate function."
        )
        public List<String> packages;

        /**
         * Counts successful installs for the completion message. It is atomic so that increments
         * from steps running on different threads are not lost.
         */
        final AtomicInteger installCount = new AtomicInteger();

        /**
         * Package-private so tests can replace it. Every step opens the marketplace and installs
         * into it through this one instance.
         */
        @VisibleForTesting
        RecipeMarketplaceConfiguration marketplaceConfig = new RecipeMarketplaceConfiguration();

        @Override
        protected final void prepare() {
            // There is one log file per session under the recipes directory. Every step shares it,
            // and the action footer links to it.
            Path log = LogUtils.createMultiTaskLog(ConfigurationDirectory.dotModerne("recipes", sessionId), "recipes.log");
            // Repository settings from the recipe artifact store are turned into environment
            // variables once, and every step reuses them.
            Map<String, String> npmEnv = NpmEnvironment.toEnvironment(NpmEnvironment.npmRepositories((ArtifactStore) ArtifactStore.RECIPE_ARTIFACTS.get()));
            addAction("Installing recipes from npm packages", packages.stream().map(pkg -> new PackageInstallStep(this, log, pkg, npmEnv)))
                    .footer("Recipe resolution output will be written to " + Hyperlinks.linkOrText(new Hyperlinks.Link("log", log), Links.link(log)));
        }

        static RecipeBundle toBundle(String pkg) {
            String scope = "";
            String name;
            if (pkg.startsWith("@")) {
                scope = pkg.substring(0, pkg.indexOf("/")) + "/";
                name = pkg.substring(pkg.indexOf("/") + 1);
            } else {
                name = pkg;
            }
            // The limit of 2 splits only at the first @, because the scope's own @ has already
            // been cut off above.
            var nameSplit = name.split("@", 2);
            String packageName = scope + nameSplit[0];
            String version = nameSplit.length > 1 ? nameSplit[1] : null;

            return new RecipeBundle("npm", packageName, version, null, null);
        }

        @Override
        public final Completion complete() {
            // Shuts down the current JavaScript RPC before the outcome is reported.
            JavaScriptRewriteRpc.shutdownCurrent();
            CommandException.Builder error = null;

            // ChoiceFormat picks the wording: 0 gives "0 recipe packages", 1 gives "1 recipe
            // package" and 3 gives "3 recipe packages". {1} is filled with the task that
            // findErroredTask returns.
            if (countFailures() > 0) {
                //noinspection DataFlowIssue
                error = CommandException.builder(MessageFormat.format("{0,choice,0#0 recipe packages|1#1 recipe package|1<{0} recipe packages} failed to install. " +
                                "The exception for the failure on {1} is shown above.",
                        countFailures(), findErroredTask()));
            }

            // The success message is built even when some packages failed, so the partial count is
            // reported alongside the error.
            return Completion.builder()
                    .message(MessageFormat.format("Installed {0,choice,0#0 recipe packages|1#1 recipe package|1<{0} recipe packages}.", installCount.get()))
                    .error(error)
                    .build();
        }

        /**
         * One install step per package argument. It holds the shared log, the raw argument and the
         * npm environment, and it uses outer for the command's counter and configuration.
         */
        static class PackageInstallStep implements ActionStep {
            private Path log;
            private String pkg;
            private Map npmEnv;
            private Npm.Install outer;

            PackageInstallStep(final Npm.Install outer, final Path log, final String pkg, final Map npmEnv) {
                this.log = log;
                this.pkg = pkg;
                this.npmEnv = npmEnv;
                Objects.requireNonNull(outer);
                this.outer = outer;
            }

            @Override
            public TaskResult run(TaskProgressBar progressBar) {
                // Any throwable from lookup, loading, resolution or install is logged with its
                // stack trace and turned into a failed result that points at the log, rather than
                // being thrown out of the step.
                try {
                    LogUtils.logCommandInfo(log, new LogHeader(this, pkg));

                    // The npx path is read once and captured by the suppliers given to both the
                    // loader and the factory.
                    Path npxExecutable = NodeInstallation.getGlobal().getNpxExecutable();
                    NpmRecipeBundleResolverFactory factory = new NpmRecipeBundleResolverFactory(() -> npxExecutable, npmEnv);
                    // Each step opens the marketplace afresh from the shared configuration.
                    RecipeMarketplace marketplace = this.outer.marketplaceConfig.open(null);
                    try (MavenPomCacheUsageStatistics statistics = MavenPomCacheUsageStatistics.global()) {
                        // Loads resolvers for the bundles the marketplace already holds. The
                        // statistics object is closed when this block ends, even on failure.
                        List<RecipeBundleResolver> existing = RecipeLoader.load(marketplace, statistics, null, null, () -> npxExecutable, null, null, log, progressBar);

                        // Existing npm resolvers are left out of the ones handed to the factory.
                        List<RecipeBundleResolver> filtered = new ArrayList<>(existing);
                        filtered.removeIf(resolver -> "npm".equals(resolver.getEcosystem()));
                        // A configured timeout must be present, or requireNonNull throws and this
                        // step fails. The resolver is closed after install, whether install
                        // returns or throws.
                        try (RecipeBundleResolver resolver = factory.create(log, marketplace, Objects.requireNonNull(Timeout.timeoutProperty.get()), filtered)) {
                            this.outer.marketplaceConfig.install(resolver, Npm.Install.toBundle(pkg), progressBar);
                            // Reached only when install returned without throwing, so failed
                            // packages never add to the count.
                            this.outer.installCount.incrementAndGet();
                            return progressBar.recordSuccess("Installed artifact");
                        }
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
                // The step is named by the raw argument, with its version suffix if one was given.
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
                put("Recipe NPM package", pkg);
            }
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes an npm package supplying recipes from the marketplace.",
            description = "The recipes defined by this npm package will then no longer be available to run."
    )
    public static class Delete extends StandardCommand {
        @CommandLine.Parameters(description = "An npm package name or a compiled JavaScript file containing an OpenRewrite activate function.")
        String packageName;

        @VisibleForTesting
        private RecipeMarketplaceConfiguration configuration = new RecipeMarketplaceConfiguration();

        @Override
        public void run() {
            printAction("Removing recipes from the marketplace");
            RecipeMarketplace marketplace = configuration.open(null);
            // The walk starts at the root so that matches in nested categories are found. The
            // marketplace is saved only after the whole walk, and it is saved even when nothing
            // matched.
            removeRecipes(marketplace, marketplace.getRoot());
            configuration.save(marketplace);
        }

        private void removeRecipes(RecipeMarketplace marketplace, RecipeMarketplace.Category category) {
            // the category lists are read-only, so matches are uninstalled from the marketplace
            category.getRecipes().stream().filter(r -> {
                // Matching uses the ecosystem and the exact package name, ignoring versions. An
                // argument with an @version suffix therefore matches nothing. A package with
                // several recipes triggers one uninstall call per recipe, all with the same
                // arguments.
                if (!r.getBundle().getPackageEcosystem().equals("npm")) {
                    return false;
                }

                return r.getBundle().getPackageName().equals(packageName);
            }).toList().forEach(r -> marketplace.uninstall(r.getBundle().getPackageEcosystem(), r.getBundle().getPackageName()));
            //noinspection DataFlowIssue
            for (RecipeMarketplace.Category subcategory : category.getCategories()) {
                // Subcategories are visited depth first, after this category's own recipes.
                removeRecipes(marketplace, subcategory);
            }
        }
    }
}
