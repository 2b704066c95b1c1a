/*
 * Implements `import csv`: it reads recipes from a CSV file into a separate marketplace, merges
 * that into the stored marketplace and saves it. The file is checked for existence before the
 * stored marketplace is opened, so a missing file leaves the stored marketplace untouched.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;

import java.nio.file.Files;
import java.nio.file.Path;

import org.fusesource.jansi.Ansi;
import org.jetbrains.annotations.VisibleForTesting;
import org.openrewrite.marketplace.RecipeMarketplace;
import org.openrewrite.marketplace.RecipeMarketplaceReader;

import picocli.CommandLine;

@CommandLine.Command(name = "import",
        header = "Import recipes into the marketplace from different formats.",
        descriptionHeading = " ",
        description = "",
        subcommands = {
                Import.Csv.class
        })
public class Import extends StandardCommand {

    @CommandLine.Command(name = "csv",
            header = "Import recipes from a CSV file into the marketplace.",
            description = "Reads recipes from the specified CSV file and merges them into the existing recipe marketplace. " +
                          "Recipes with the same name will be replaced by the imported version. " +
                          "See https://docs.example/user-documentation/cli/references/recipes-csv/#csv-format for the CSV format.")
    static class Csv extends StandardCommand {

        @CommandLine.Parameters(arity = "1", description = "The path to the CSV file to import.")
        Path input;

        @VisibleForTesting
        private RecipeMarketplaceConfiguration marketplaceConfig = new RecipeMarketplaceConfiguration();

        @Override
        public void run() {
            // Made absolute so the error link and the progress message show the full path.
            input = input.toAbsolutePath();

            // Fails before the marketplace is opened or saved, so a wrong path changes nothing.
            if (!Files.exists(input)) {
                throw new CommandException(Hyperlinks.linkOrText(
                        "CSV file " + new Hyperlinks.Link("not found", input),
                        "CSV file not found: " + Links.link(input)));
            }

            printAction("Importing recipes from " + input);

            RecipeMarketplace marketplace = marketplaceConfig.open(null);

            // The CSV is parsed into its own marketplace first, and merge() then folds it into the
            // stored one.
            RecipeMarketplace importedMarketplace = new RecipeMarketplaceReader().fromCsv(input);
            marketplace.merge(importedMarketplace);

            marketplaceConfig.save(marketplace);

            // Counts the recipes read from the CSV, not the net change to the stored marketplace;
            // for example, 1 prints "1 recipe" and 0 prints "0 recipes".
            int importedCount = importedMarketplace.getAllRecipes().size();
            printAction("Imported " + importedCount + " recipe" + (importedCount != 1 ? "s" : "") + ".");
            printNextSteps(Ansi.ansi().render("Run @|bold " + CommandName.get() + " config recipes list|@ to see the updated marketplace"));
        }
    }
}
