/*
 * Defines the yaml recipe commands. install loads one or more recipe YAML files into the CLI's
 * recipe marketplace configuration, and delete removes the recipes that a given YAML file
 * supplied. Install turns each path into its own progress-tracked step during prepare(). Each step
 * opens the marketplace from its configuration, resolves the file as a bundle with ecosystem
 * "yaml" and the file URI as package name, adds the recipes, and saves. complete() reports
 * successes from a shared counter and failures from the task framework, while Delete finds recipes
 * again by that same ecosystem and URI.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.PathToUriConverter;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.task.ActionStep;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.utils.LogUtils;

import java.net.URI;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;
import org.openrewrite.config.CategoryDescriptor;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeBundleReader;
import org.openrewrite.marketplace.RecipeListing;
import org.openrewrite.marketplace.RecipeMarketplace;
import org.openrewrite.marketplace.YamlRecipeBundleResolver;

import picocli.CommandLine;

@CommandLine.Command(name = "yaml",
        header = "Adds or updates a YAML file that contains recipes that should be added to the recipe marketplace in the CLI.",
        description = "The recipes defined in this YAML file will then be available to run.",
        subcommands = {
                Yaml.Install.class,
                Yaml.Delete.class
        })
public class Yaml extends StandardCommand {

    @CommandLine.Command(name = "install",
            header = "Adds or updates a YAML file that contains recipes that should be added to the recipe marketplace in the CLI.",
            description = "The recipes defined in this YAML file will then be available to run.")
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Install extends MultiTaskCommand {
        /**
         * Picocli converts each argument to a URI through PathToUriConverter; that URI string
         * becomes the bundle's package name, which is what Delete later compares against.
         */
        @CommandLine.Parameters(arity = "1..*", description = "The path(s) to the YAML file to install. Each YAML file will be copied, so if further modifications to them are made, make sure to reinstall.", converter = PathToUriConverter.class)
        List<URI> paths;

        /**
         * Values are split on "/", so --category A/B yields the names A and B; when null or empty,
         * the resolved marketplace is merged as is instead of being installed under these names.
         */
        @CommandLine.Option(names = "--category", arity = "0..*", description = "The name of the category to install these recipes into.", split = "/")
        @Nullable
        List<String> categoryNames;

        /**
         * Incremented once for each step that reaches the save without throwing; complete() reads
         * it for the finish message.
         */
        final AtomicInteger installedCount = new AtomicInteger();

        /**
         * Set in prepare() from the session id; every step creates its log file under this
         * directory.
         */
        Path installDir;

        /**
         * Reassigned by each step when it creates its log, and read by that step's catch block so
         * the failure points at the log.
         */
        Path recipesLog;

        /**
         * Opens and saves the marketplace; each step calls open and save itself instead of sharing
         * one open marketplace across steps.
         */
        @VisibleForTesting
        RecipeMarketplaceConfiguration marketplaceConfig = new RecipeMarketplaceConfiguration();

        @Override
        public final void prepare() {
            // Has to be set before any step runs, because each step creates its log under this
            // directory.
            installDir = ConfigurationDirectory.dotModerne("recipes", sessionId);
            // One ActionStep per path, so each YAML file succeeds or fails as its own task.
            addAction("Installing recipes from YAML files", paths.stream().map(uri ->
                    new ActionStep() {

                        @Override
                        public TaskResult run(TaskProgressBar progressBar) {
                            try {
                                recipesLog = LogUtils.createMultiTaskLog(installDir, "recipes.log");

                                //noinspection serial
                                LogUtils.logCommandInfo(recipesLog, new LinkedHashMap<String, Object>() {{
                                    put("Recipe YAML", uri);
                                }});

                                // Opened inside the step, so the save below writes this file's
                                // recipes on top of the state read at this point.
                                RecipeMarketplace tmpMarketplace = marketplaceConfig.open(null);

                                // Ecosystem "yaml" plus the URI string identify the bundle, and
                                // Delete matches recipes by exactly these two values; the
                                // remaining three fields are left null.
                                RecipeBundle bundle = new RecipeBundle("yaml", uri.toString(), null, null, null);

                                try (YamlRecipeBundleResolver resolver = new YamlRecipeBundleResolver(
                                        System.getProperties(),
                                        tmpMarketplace,
                                        List.of())
                                ) {
                                    // The resolver gets the JVM system properties and the open
                                    // marketplace, and try-with-resources closes it once the
                                    // recipes have been read.
                                    RecipeBundleReader reader = resolver.resolve(bundle);
                                    RecipeMarketplace resolvedRecipes = reader.read();

                                    if (categoryNames == null || categoryNames.isEmpty()) {
                                        tmpMarketplace.merge(resolvedRecipes);
                                    } else {
                                        // Each name becomes a descriptor with an empty display
                                        // name and description; the list keeps the order given, so
                                        // --category A/B gives [A, B], and the same list is passed
                                        // to install for every recipe.
                                        List<CategoryDescriptor> categoryDescriptors = new ArrayList<>();
                                        for (String categoryName : categoryNames) {
                                            categoryDescriptors.add(new CategoryDescriptor(categoryName, "", "", Set.of(), false, 0, false));
                                        }
                                        for (RecipeListing recipe : resolvedRecipes.getAllRecipes()) {
                                            tmpMarketplace.install(recipe, categoryDescriptors);
                                        }
                                    }

                                    // Reports how many recipes the file defined, counted from the
                                    // resolved marketplace whichever category branch ran.
                                    progressBar.intermediateResult("Found %d recipes".formatted(resolvedRecipes.getAllRecipes().size()));

                                    // Any exception thrown above skips this save, so nothing from
                                    // a failed file is written by this step.
                                    marketplaceConfig.save(tmpMarketplace);

                                    installedCount.incrementAndGet();
                                    return progressBar.recordSuccess("Installed YAML");
                                }

                            } catch (Throwable throwable) {
                                // Any Throwable, including failures to resolve or read the YAML,
                                // is logged with its stack trace and returned as a failed task
                                // result that points at the log, instead of propagating.
                                LogUtils.logStackTrace(recipesLog, "Recipe artifact install failed with exception", throwable);
                                return progressBar.recordFailed(CommandException.builder("Failed to install artifact").cause(throwable), recipesLog);
                            }
                        }

                        @Override
                        public final String getName() {
                            // The task label is the normalized URI, so a path with . or ..
                            // segments is shown in its simplified form.
                            return ModerneColors.Purple.boldHighlight(uri.normalize().toString());
                        }
                    })
            );
        }


        @Override
        public final Completion complete() {
            // Stays null when nothing failed, so the completion then carries no exception.
            CommandException.Builder error = null;
            if (countFailures() > 0) {
                // The choice format picks the wording by count: 0 gives "0 YAML files", 1 gives "1
                // YAML file", 3 gives "3 YAML files"; findErroredTask() names the failed task
                // whose exception appears above.
                error = CommandException.builder(
                        // spotless:off
                        MessageFormat.format(
                                "{0,choice,0#0 YAML files|1#1 YAML file|1<{0} YAML files} failed to install. The exception for the failure on {1} is shown above.",
                                countFailures(),
                                findErroredTask()
                        )
                        // spotless:on
                );
            }
            // Counts only successes, so 3 paths with 1 failure give "Installed 2 YAML files."
            return Completion.builder().finishMessage(
                    // spotless:off
                    MessageFormat.format(
                            "Installed {0,choice,0#0 YAML files|1#1 YAML file|1<{0} YAML files}.",
                            installedCount.get()
                    )
                    // spotless:on
            ).exception(error).build();
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes an artifact supplying recipes to the marketplace.",
            description = "The recipes defined by this artifact will then no longer be available to run."
    )
    public static class Delete extends StandardCommand {
        /**
         * Converted to a URI by the same converter as Install's paths, so the path given here
         * compares equal to the package name stored at install.
         */
        @CommandLine.Parameters(description = "The path to the YAML file to uninstall.", converter = PathToUriConverter.class)
        URI path;

        @VisibleForTesting
        private RecipeMarketplaceConfiguration marketplaceConfig = new RecipeMarketplaceConfiguration();

        @Override
        public void run() {
            // Opens the marketplace once, prunes it recursively from the root category, then saves
            // once.
            printAction("Removing recipes from the marketplace");
            RecipeMarketplace tmpMarketplace = marketplaceConfig.open(null);
            removeListings(tmpMarketplace, tmpMarketplace.getRoot());
            marketplaceConfig.save(tmpMarketplace);
        }

        /**
         * Walks the category tree depth-first: matching recipes in this category are uninstalled
         * first, then every subcategory is visited with the same marketplace.
         */
        private void removeListings(RecipeMarketplace marketplace, RecipeMarketplace.Category category) {
            String pathStr = path.toString();
            // the category lists are read-only, so matches are uninstalled from the marketplace
            category.getRecipes().stream().filter(r -> {
                // Recipes from any other ecosystem are never removed, even when their package name
                // equals the path.
                if (!r.getBundle().getPackageEcosystem().equals("yaml")) {
                    return false;
                }
                String loc = r.getBundle().getPackageName();
                // A package name without a scheme is converted like the command argument so that a
                // stored plain path still matches; if conversion throws, the raw string is
                // compared instead.
                if (!loc.contains("://")) {
                    try {
                        loc = new PathToUriConverter().parseUri(loc).toString();
                    } catch (Exception ignore) {
                    }
                }
                return pathStr.equals(loc);
            }).toList().forEach(r -> marketplace.uninstall(r.getBundle().getPackageEcosystem(), r.getBundle().getPackageName()));
            for (RecipeMarketplace.Category subCategory : category.getCategories()) {
                removeListings(marketplace, subCategory);
            }
        }
    }
}
