/*
 * Groups the recipe marketplace subcommands under one command and defines two of them inline. List
 * opens the marketplace, counts recipes per contributing bundle, prints an aligned table with a
 * bold total and then a next-step hint. Delete clears the stored marketplace configuration.
 * Neither command keeps state between runs; each builds a fresh RecipeMarketplaceConfiguration.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandName;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.recipes.artifacts.Artifacts;
import io.moderne.cli.commands.config.recipes.moderne.Moderne;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.fusesource.jansi.Ansi;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeListing;
import org.openrewrite.marketplace.RecipeMarketplace;

import picocli.CommandLine;

@CommandLine.Command(name = "recipes",
        header = "Configures the recipe marketplace available to the CLI. Must be configured before you can run recipes.",
        description = "You must run the @|bold ${ROOT-COMMAND-NAME} config moderne|@ command before running this command so that the CLI knows where to download recipes from.",
        subcommands = {
                Active.class,
                Artifacts.class,
                Csv.class,
                Export.class,
                Import.class,
                Go.class,
                Jar.class,
                Npm.class,
                NuGet.class,
                Pip.class,
                Moderne.class,
                Recipes.Delete.class,
                Recipes.List.class,
                Search.class,
                Upgrade.class,
                Yaml.class
        })
public class Recipes extends StandardCommand {

    @CommandLine.Command(name = "list", header = "List the artifacts that are contributing recipes to the marketplace.", description = "", descriptionHeading = " ")
    public static class List extends StandardCommand {

        @Override
        public void run() {
            printAction("Listing the artifacts currently contributing to the marketplace");

            RecipeMarketplaceConfiguration config = new RecipeMarketplaceConfiguration();
            RecipeMarketplace marketplace = config.open(null);

            // The comparator also decides key equality, so bundles that differ only in version
            // fall into one entry. The key kept is the first bundle seen. Rows come out sorted by
            // package name, then ecosystem.
            Map<RecipeBundle, Integer> recipesByBundle = new TreeMap<>(Comparator.comparing(RecipeBundle::getPackageName)
                    .thenComparing(RecipeBundle::getPackageEcosystem));
            for (RecipeListing recipeListing : marketplace.getAllRecipes()) {
                // Each listing adds one to its bundle's tally. The first listing stores 1, and
                // later ones replace the value with the old value plus one.
                recipesByBundle.merge(recipeListing.getBundle(), 1, (v, vi) -> v + 1);
            }

            if (recipesByBundle.isEmpty()) {
                spec.commandLine().getOut()
                        .println(Ansi.ansi().render("No recipes are currently installed in the marketplace."));
                return;
            }

            // The width is the longest printed artifact label. For example, package "a.b:c" (5
            // chars) with version "1.0" (3 chars) gives 5 + 3 + 1 = 9, matching the 9-char label
            // "a.b:c:1.0". The orElse(0) is never reached because an empty map returned above.
            int columnWidth = recipesByBundle.keySet().stream().map(it -> it.getPackageName().length() + (hasVersion(it) ? it.getVersion().length() + 1 : 0))
                    .max(Comparator.naturalOrder()).orElse(0);
            for (Map.Entry<RecipeBundle, Integer> entry : recipesByBundle.entrySet()) {
                RecipeBundle bundle = entry.getKey();
                String artifact = hasVersion(bundle) ? bundle.getPackageName() + ":" + bundle.getVersion() : bundle.getPackageName();
                spec.commandLine().getOut()
                        .println(Ansi.ansi().render(("%-" + columnWidth + "s   %5s recipes").formatted(artifact, entry.getValue())));
            }

            // The leading %n adds a blank line before the total. The total reuses the same layout
            // so its count sits under the per-bundle counts.
            spec.commandLine().getOut().println(Ansi.ansi().bold().render(("%n%-" + columnWidth + "s   %5s recipes")
                            .formatted("Total", recipesByBundle.values().stream().mapToInt(i -> i).sum()))
                    .boldOff());

            printNextSteps(Ansi.ansi().render("Run @|bold " + CommandName.get() + " config recipes export|@ to list the individual recipes"));
        }

        private static boolean hasVersion(RecipeBundle it) {
            // A version stored as the literal text "null" counts as missing, the same as a real
            // null.
            return it.getVersion() != null && !"null".equals(it.getVersion());
        }
    }

    @CommandLine.Command(name = "delete", header = "Clear the whole recipe marketplace.", description = "No recipes will be available to run until they are installed again.")
    public static class Delete extends StandardCommand {

        @Override
        public void run() {
            printAction("Clearing the recipe marketplace");
            RecipeMarketplaceConfiguration config = new RecipeMarketplaceConfiguration();
            config.clear();
        }
    }

}
