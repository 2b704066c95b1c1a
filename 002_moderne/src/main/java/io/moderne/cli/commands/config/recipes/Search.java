/*
 * Finds recipes from free-form text and lets the user pick one to view and optionally make active.
 * run first passes a one-word query to findRecipe, falls back to a limited text search, and then
 * either shows the sole result or prints a numbered menu and reads a choice. printRecipe shows the
 * recipe's description and options, asks whether to make it active, and ends by printing next-step
 * commands. saveActiveRecipe stores that choice as a properties file in the directory returned by
 * ConfigurationDirectory.dotModerne().
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.commons.recipe.RecipeMarketplace;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.fusesource.jansi.Ansi;
import org.openrewrite.config.OptionDescriptor;
import org.openrewrite.config.RecipeDescriptor;

import picocli.CommandLine;

@CommandLine.Command(name = "search", header = "Finds recipes based on free form text search.",
        description = "The found recipes may then be set as the active recipe. Multiple word searches may, but don't " +
                "need to surrounded by quotes on the command line.",
        optionListHeading = "%n@|bold,underline Options|@:%n%n")
public class Search extends StandardCommand {
    /**
     * One or more words, since arity 1..* makes picocli reject an empty query; several words are
     * joined with single spaces for the text search.
     */
    @CommandLine.Parameters(arity = "1..*")
    List<String> query;

    /**
     * Caps only the text search; a single-word match from findRecipe yields exactly one result
     * whatever the limit.
     */
    @CommandLine.Option(names = "--limit", defaultValue = "20",
            description = "The maximum total number of results that will be returned.")
    int limit;

    @Override
    public void run() {
        RecipeMarketplace marketplace = new RecipeMarketplace();
        marketplace.assertInstalled();

        List<RecipeDescriptor> results = new ArrayList<>();
        RecipeDescriptor foundRecipe;
        // Only a one-word query tries findRecipe; when that returns null, results stays empty and
        // the text search below runs instead.
        if (query.size() == 1 && (foundRecipe = marketplace.findRecipe(query.get(0))) != null) {
            results.add(foundRecipe);
        }

        if (results.isEmpty()) {
            results.addAll(marketplace.findRecipes(String.join(" ", query), limit));
        }

        PrintWriter out = spec.commandLine().getOut();

        if (results.isEmpty()) {
            out.println("Could not find any recipes that matched the provided query");
        } else {
            // Maps each result to its menu label in result order. A label starts as the display
            // name, and when two results share a display name both are relabelled as "display name
            // (name)" so the menu entries can be told apart.
            Map<RecipeDescriptor, String> optionMap = new LinkedHashMap<>();
            for (RecipeDescriptor result : results) {
                boolean repeat = false;
                // Putting an existing key while iterating only replaces its value, which an
                // insertion-ordered LinkedHashMap allows without a
                // ConcurrentModificationException.
                for (Map.Entry<RecipeDescriptor, String> entry : optionMap.entrySet()) {
                    if (entry.getKey().getDisplayName().equals(result.getDisplayName())) {
                        optionMap.put(entry.getKey(), String.format("%s (%s)", entry.getKey().getDisplayName(),
                                entry.getKey().getName()));
                        repeat = true;
                    }
                }
                if (repeat) {
                    optionMap.put(result, String.format("%s (%s)", result.getDisplayName(), result.getName()));
                } else {
                    optionMap.put(result, result.getDisplayName());
                }
            }
            // Print the options without explicitly user-select
            if (optionMap.size() == 1) {
                printRecipe(results.get(0));
            } else {
                // The menu is numbered from 1 in insertion order, which follows results, so menu
                // entry n is results index n - 1.
                int i = 0;
                for (String displayName : optionMap.values()) {
                    out.println(Ansi.ansi().render(String.format("@|bold [%d]|@ %s", ++i, displayName)));
                }

                // When readInput yields no value, ifPresent does nothing and no recipe is shown.
                readInput("Select a recipe [1-" + results.size() + "]:")
                        .ifPresent(selection -> {
                            // Converts the 1-based choice to an index: with 3 results, input 3
                            // gives index 2, while 0 or 4 fails the range check; non-numeric input
                            // makes parseInt throw NumberFormatException.
                            int selectedEnvIndex = Integer.parseInt(selection) - 1;
                            if (results.size() <= selectedEnvIndex || selectedEnvIndex < 0) {
                                throw new CommandException("Select a recipe in the range [1-" + results.size() + "]");
                            }
                            printRecipe(results.get(selectedEnvIndex));
                        });
            }
        }
    }

    private void printRecipe(RecipeDescriptor recipe) {
        PrintWriter out = spec.commandLine().getOut();
        out.println();
        out.println(Ansi.ansi().render("@|underline " + recipe.getDisplayName() + "|@").toString());
        out.println(recipe.getDescription());
        out.println();
        if (!recipe.getOptions().isEmpty()) {
            out.println(Ansi.ansi().render("@|underline Options|@").toString());
            for (OptionDescriptor option : recipe.getOptions()) {
                // Required options get "(required) " before the dash; optional ones show only the
                // name and display name.
                out.println(Ansi.ansi().render(String.format("@|bold %s|@ %s- %s", option.getName(),
                        option.isRequired() ? "(required) " : "", option.getDisplayName())).toString());
            }
            out.println();
        }

        // Collects the rendered lines that printNextSteps prints at the end. The run-by-name hint
        // is added whether or not the recipe was made active.
        List nextSteps = new ArrayList<>();

        // An empty answer from readInput counts as yes through orElse("Y"); any answer other than
        // y or Y, case-insensitively, declines.
        boolean makeActiveRecipe = readInput("Set as active recipe [Yn]?").orElse("Y").equalsIgnoreCase("y");
        if (makeActiveRecipe) {
            // Only used to point the user at recipes.log when saving the active recipe throws a
            // CommandException.
            Path logFile = ConfigurationDirectory.dotModerne().resolve("recipes.log");
            try {
                saveActiveRecipe(recipe.getName());
                nextSteps.add(Ansi.ansi().render("Run @|bold mod run . --active-recipe|@ to run the recipe you just set as active"));
            } catch (CommandException e) {
                throw new CommandException("Could not set the active recipe",
                        "Please have a look at the log file for details: " + logFile.toUri());
            }
        }

        nextSteps.add(Ansi.ansi().render("Run @|bold mod run . --recipe=%s|@ to run the recipe without " +
                "first setting it as the active recipe", recipe.getName()));

        printNextSteps(nextSteps);
    }

    /**
     * Writes the recipe ID as the "recipe" property of active.recipe, and Files.newOutputStream
     * truncates any earlier contents. With a null comment, Properties.store still writes its date
     * line before the property.
     */
    private static void saveActiveRecipe(String recipeId) {
        Path refreshDetails = ConfigurationDirectory.dotModerne().resolve("active.recipe");
        try (OutputStream os = Files.newOutputStream(refreshDetails)) {
            Properties p = new Properties();
            p.setProperty("recipe", recipeId);
            p.store(os, null);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write active recipe configuration", e);
        }
    }
}
