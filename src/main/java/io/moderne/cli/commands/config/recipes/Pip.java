/*
 * Adds pip packages of recipes to the CLI's recipe marketplace and removes them, through the
 * picocli subcommands install and delete. Install's prepare builds a shared log and a pip
 * environment from the recipe artifact store, then makes one step per package argument. complete
 * shuts down the Python RPC and reports the success count and any failures. runPipInstall runs pip
 * into a fixed target directory, and toBundle parses a requirement string into a name and a
 * version. Delete walks every marketplace category, uninstalls pip bundles with the given name and
 * saves.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.build.PythonInstallation;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.PipEnvironment;
import io.moderne.cli.recipe.PipRecipeBundleResolverFactory;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.cli.utils.LogUtils;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.VisibleForTesting;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeMarketplace;
import org.openrewrite.python.rpc.PythonRewriteRpc;

import picocli.CommandLine;

@CommandLine.Command(
        name = "pip",
        header = "Adds or updates a pip package that contains recipes that should be added to the recipe marketplace in the CLI.",
        description = "Allows installing and deleting recipes from pip packages.",
        subcommands = {
                Pip.Install.class,
                Pip.Delete.class
        }
)
public class Pip extends StandardCommand {

    @CommandLine.Command(
            name = "install",
            header = "Adds or updates a pip package that contains recipes that should be added to the recipe marketplace in the CLI.",
            description = "The recipes defined by this pip package will then be available to run."
    )
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Install extends MultiTaskCommand {
        @CommandLine.Parameters(
                paramLabel = "PACKAGE[==VERSION]",
                arity = "1..*",
                description = "The pip package name or local path with an optional version in the format package==version, where ==version is optional."
        )
        public List<String> packages;

        /**
         * Counts successful installs for the completion message. It is atomic so increments from
         * steps on different threads are not lost.
         */
        final AtomicInteger installCount = new AtomicInteger();

        /**
         * Package-private so tests can replace it; the whole command shares this one
         * configuration.
         */
        @VisibleForTesting
        RecipeMarketplaceConfiguration marketplaceConfig = new RecipeMarketplaceConfiguration();

        @Override
        protected final void prepare() {
            Path log = LogUtils.createMultiTaskLog(ConfigurationDirectory.dotModerne("recipes", sessionId), "recipes.log");
            // Repository settings from the recipe artifact store become environment variables once
            // and are shared by every step.
            Map<String, String> pipEnv = PipEnvironment.toEnvironment(PipEnvironment.pipRepositories((ArtifactStore) ArtifactStore.RECIPE_ARTIFACTS.get()));
            addAction("Installing recipes from pip packages", packages.stream().map(pkg -> new PipInstallClosure(this, log, pkg, pipEnv)))
                    .footer("Recipe resolution output will be written to " + Hyperlinks.linkOrText(new Hyperlinks.Link("log", log), Links.link(log)));
        }

        /**
         * Runs "python -m pip install" with the recipe install directory as both the shell's
         * working directory and the --target. It passes --force-reinstall and --upgrade so a
         * package already in that directory is replaced. Output goes to the log, the pip
         * environment supplies repository settings, and a five-minute timeout applies.
         */
        static void runPipInstall(PythonInstallation python, String pkg, Path log, Map<String, String> pipEnv) {
            ExecShell.shellCommand(python.getExecutable(), PipRecipeBundleResolverFactory.RECIPE_PIP_INSTALL_DIR)
                    .param("-m")
                    .param("pip")
                    .param("install")
                    .arg("--target", PipRecipeBundleResolverFactory.RECIPE_PIP_INSTALL_DIR.toString())
                    .param("--force-reinstall")
                    .param("--upgrade")
                    .param(pkg)
                    .env(pipEnv)
                    .log(log)
                    .timeout(Duration.ofMinutes(5))
                    .readString();
        }

        @VisibleForTesting
        static RecipeBundle toBundle(String pkg) {
            // Find the first occurrence of any PEP 440 comparison operator: =, <, >, !, ~
            int operatorIndex = -1;
            // Scans for the first operator character; everything before it is the package name.
            for (int i = 0; i < pkg.length(); i++) {
                char c = pkg.charAt(i);
                if (c == '=' || c == '<' || c == '>' || c == '!' || c == '~') {
                    operatorIndex = i;
                    break;
                }
            }
            // With no operator, the trimmed argument is the name and the version is null.
            if (operatorIndex < 0) {
                return new RecipeBundle("pip", pkg.trim(), null, null, null);
            }
            // Example: for "requests >= 2.0" the operator is found at index 9, giving name
            // "requests" and version ">= 2.0".
            String packageName = pkg.substring(0, operatorIndex).trim();
            String versionPart = pkg.substring(operatorIndex).trim();
            // Strip a == prefix to leave the bare version; keep >=, <, ~=, ===, etc. as-is
            String version = versionPart.startsWith("==") && !versionPart.startsWith("===")
                    ? versionPart.substring(2).trim()
                    : versionPart;
            // "pkg==1.4" gives version "1.4". "pkg===1.4" keeps "===1.4", and "pkg~=1.4" keeps
            // "~=1.4".
            return new RecipeBundle("pip", packageName, version, null, null);
        }

        @Override
        public final Completion complete() {
            // Shuts down the current Python RPC before the outcome is reported.
            PythonRewriteRpc.shutdownCurrent();

            CommandException.Builder error = null;
            // With 1 failure the message begins "1 recipe package failed to install". {1} names
            // the task returned by findErroredTask.
            if (countFailures() > 0) {
                //noinspection DataFlowIssue
                error = CommandException.builder(MessageFormat.format("{0,choice,0#0 recipe packages|1#1 recipe package|1<{0} recipe packages} failed to install. " +
                                "The exception for the failure on {1} is shown above.",
                        countFailures(), findErroredTask()));
            }

            // Built even when failures occurred, so the partial success count is reported
            // alongside the error.
            return Completion.builder()
                    .message(MessageFormat.format("Installed {0,choice,0#0 recipe packages|1#1 recipe package|1<{0} recipe packages}.", installCount.get()))
                    .error(error)
                    .build();
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes a pip package supplying recipes from the marketplace.",
            description = "The recipes defined by this pip package will then no longer be available to run."
    )
    public static class Delete extends StandardCommand {
        @CommandLine.Parameters(description = "A pip package name.")
        String packageName;

        @VisibleForTesting
        private RecipeMarketplaceConfiguration configuration = new RecipeMarketplaceConfiguration();

        @Override
        public void run() {
            printAction("Removing recipes from the marketplace");
            RecipeMarketplace marketplace = configuration.open(null);
            // The walk starts at the root so that nested categories are searched. The marketplace
            // is saved once afterwards, even when nothing matched.
            removeRecipes(marketplace, marketplace.getRoot());
            configuration.save(marketplace);
        }

        private void removeRecipes(RecipeMarketplace marketplace, RecipeMarketplace.Category category) {
            // the category lists are read-only, so matches are uninstalled from the marketplace
            category.getRecipes().stream().filter(r -> {
                // Only pip bundles whose name equals the argument exactly are removed, so an
                // argument like "pkg==1.0" matches nothing. Each matching recipe triggers its own
                // uninstall call for the same package.
                if (!r.getBundle().getPackageEcosystem().equals("pip")) {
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
