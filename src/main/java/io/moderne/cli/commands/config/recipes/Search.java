package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.recipe.RecipeSearch;
import io.moderne.cli.ui.Links;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.fusesource.jansi.Ansi;
import org.openrewrite.config.OptionDescriptor;
import org.openrewrite.marketplace.RecipeListing;
import org.openrewrite.marketplace.RecipeMarketplace;

import picocli.CommandLine;

@CommandLine.Command(name = "search",
        header = "Finds recipes based on free form text search.",
        description = "The found recipes may then be set as the active recipe. Multiple word searches may, but don't need to surrounded by quotes on the command line.",
        optionListHeading = "%n@|bold,underline Options|@:%n%n")
public class Search extends StandardCommand {

    /**
     * Arity 1..* guarantees at least one word, so query.getFirst() below cannot fail on an empty
     * list.
     */
    @CommandLine.Parameters(arity = "1..*")
    List<String> query;

    /**
     * Passed to the full-text search as its result cap. totalHits can exceed it, which triggers
     * the "Showing X of Y" message.
     */
    @CommandLine.Option(names = "--limit", defaultValue = "20",
            description = "The maximum total number of results that will be returned.")
    int limit;

    @Override
    public void run() {
        RecipeMarketplaceConfiguration config = new RecipeMarketplaceConfiguration();
        RecipeMarketplace marketplace = config.open(null);
        List<RecipeListing> recipes = new ArrayList<>();

        long totalHits = 0L;

        // A single-term query may name a recipe exactly
        RecipeListing maybeExact;
        // The assignment inside the condition runs only for single-word queries, thanks to &&
        // short-circuiting.
        if (query.size() == 1 && (maybeExact = marketplace.findRecipe(query.getFirst())) != null) {
            recipes.add(maybeExact);
            totalHits = 1;
        }

        // Otherwise, use full-text search
        if (recipes.isEmpty()) {
            // The search returns at most limit recipes plus the total number of matches found.
            RecipeSearch.SearchResult result = new RecipeSearch(null).search(query, limit);
            recipes.addAll(result.recipes());
            totalHits = result.totalHits();
        }

        PrintWriter out = spec.commandLine().getOut();
        if (recipes.isEmpty()) {
            out.println("Could not find any recipes that matched the provided query");
            return;
        }

        // For duplicate display names, show the display name
        // and the recipe name in parentheses
        var recipeDisplays = new LinkedHashMap<RecipeListing, String>();
        // Each new recipe is checked against every entry already added. On a display-name clash,
        // the earlier entries and the new one are all relabelled "display (name)". For example,
        // two "Format" recipes a.Format and b.Format become "Format (a.Format)" and "Format
        // (b.Format)". Overwriting an existing key keeps its position, so list order still matches
        // recipes.
        for (RecipeListing recipe : recipes) {
            boolean hasDuplicate = false;
            for (var entry : recipeDisplays.entrySet()) {
                var dupKey = entry.getKey();
                if (dupKey.getDisplayName().equals(recipe.getDisplayName())) {
                    recipeDisplays.put(entry.getKey(), String.format("%s (%s)", dupKey.getDisplayName(), dupKey.getName()));
                    hasDuplicate = true;
                }
            }
            if (hasDuplicate) {
                recipeDisplays.put(recipe, String.format("%s (%s)", recipe.getDisplayName(), recipe.getName()));
            } else {
                recipeDisplays.put(recipe, recipe.getDisplayName());
            }
        }

        if (recipeDisplays.size() == 1) {
            // If there is a single recipe, print it
            showRecipe(recipes.getFirst());
            return;
        }

        // More hits than shown means the limit truncated the results, so the user is told how to
        // raise it.
        if (totalHits > recipes.size()) {
            out.println(Ansi.ansi().render(String.format("Showing @|bold %d|@ of @|bold %d|@ results. Use @|bold " + CommandName.get() + " config recipes search --limit <limit>|@ to see more.",
                    recipes.size(), totalHits)));
        } else {
            out.println(Ansi.ansi().render(String.format("Found @|bold %d|@ results.", recipes.size())));
        }
        out.println();

        int index = 0;
        for (String displayName : recipeDisplays.values()) {
            // Labels are numbered from 1 in insertion order. That order is the same as recipes, so
            // choice n maps to recipes.get(n - 1).
            out.println(Ansi.ansi().render(String.format("@|bold [%d]|@ %s", ++index, displayName)));
        }
        // If the prompt yields no answer, the Optional is empty and nothing is shown.
        promptUser("Select a recipe [1-" + recipes.size() + "]:").ifPresent(choice -> {
            // Converts the 1-based answer to an index. Zero, negative and too-large choices fall
            // to the exception branch.
            int i = Integer.parseInt(choice) - 1;
            if (recipes.size() > i && i >= 0) {
                showRecipe(recipes.get(i));
            } else {
                throw new CommandException("Select a recipe in the range [1-" + recipes.size() + "]");
            }
        });
    }

    private void showRecipe(RecipeListing recipe) {
        PrintWriter out = spec.commandLine().getOut();
        out.println();
        out.println(Ansi.ansi().render("@|underline " + recipe.getDisplayName() + "|@").toString());
        out.println(recipe.getDescription());
        out.println();
        if (!recipe.getOptions().isEmpty()) {
            out.println(Ansi.ansi().render("@|underline Options|@").toString());
            for (OptionDescriptor option : recipe.getOptions()) {
                out.println(Ansi.ansi().render("@|bold %s|@ - %s".formatted(option.getName(), option.getDisplayName())).toString());
            }
            out.println();
        }
        Collection<Ansi> nextSteps = new ArrayList<>();
        // An empty answer defaults to "Y". Any answer other than y or Y skips setting the recipe
        // active, but the --recipe hint is still printed.
        String setActive = promptUser("Set as active recipe [Yn]?").orElse("Y");
        if (setActive.equalsIgnoreCase("y")) {
            // This log path is used only in the failure message below.
            Path logFile = ConfigurationDirectory.dotModerne().resolve("recipes.log");
            try {
                setActiveRecipe(recipe.getName());
                nextSteps.add(Ansi.ansi().render("Run @|bold " + CommandName.get() + " run . --active-recipe|@ to run the recipe you just set as active"));
            } catch (CommandException e) {
                throw new CommandException("Could not set the active recipe",
                        "Please have a look at the log file for details: " + Links.link(logFile));
            }
        }
        nextSteps.add(Ansi.ansi().render("Run @|bold %s run . --recipe=%s|@ to run the recipe without first setting it as the active recipe", CommandName.get(), recipe.getName()));
        printNextStepsList(nextSteps);
    }

    private static void setActiveRecipe(String recipeId) {
        Path activeRecipeFile = ConfigurationDirectory.dotModerne().resolve("active.recipe");
        // newOutputStream creates or truncates the file, so the previously active recipe is
        // replaced. Properties.store writes a date comment line and then recipe=<name>.
        try (OutputStream out = Files.newOutputStream(activeRecipeFile)) {
            Properties p = new Properties();
            p.setProperty("recipe", recipeId);
            p.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write active recipe configuration", e);
        }
    }

}
