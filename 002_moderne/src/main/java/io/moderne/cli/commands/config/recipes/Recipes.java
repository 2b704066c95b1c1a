/*
 * Groups the picocli subcommands that manage the recipe marketplace, and implements two of them
 * here: list and delete. Each nested command builds a new RecipeMarketplace on every run, so
 * nothing is held between invocations. list reads per-artifact recipe counts and prints them in an
 * aligned column, while delete clears the marketplace. The parent class declares no members of its
 * own and only names its subcommands.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.recipes.artifacts.Artifacts;
import io.moderne.cli.commands.config.recipes.moderne.Moderne;
import io.moderne.commons.recipe.RecipeMarketplace;

import java.util.Comparator;
import java.util.Map;

import org.fusesource.jansi.Ansi;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine;

@CommandLine.Command(name = "recipes", header =
        "Configures the recipe marketplace available to the CLI. Must be configured before you can run recipes.",
        description = "You must run the @|italic mod config moderne|@ command before running this command so that " +
                "the CLI knows where to download recipes from.",
        subcommands = {
                Artifacts.class,
                Export.class,
                Jar.class,
                Moderne.class,
                Recipes.Delete.class,
                Recipes.List.class,
                Search.class,
                Yaml.class
        })
public class Recipes extends StandardCommand {

    // Prints one line per contributing artifact with its recipe count, or a single notice when
    // countByArtifact returns an empty map.
    @CommandLine.Command(name = "list", header =
            "List the artifacts that are contributing recipes to the marketplace.", description = "",
            descriptionHeading = " ")
    public static class List extends StandardCommand {
        @Override
        public void run() {
            printAction("Listing the artifacts currently contributing to the marketplace");

            RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
            Map<ResolvedGroupArtifactVersion, Integer> artifactCounts = recipeMarketplace.countByArtifact();
            if (artifactCounts.isEmpty()) {
                spec.commandLine().getOut().println(Ansi.ansi().render("No recipes are currently installed in the marketplace."));
                return;
            }

            // Finds the width of the longest label so the counts line up. A label is the artifact
            // ID alone when the group ID is null, otherwise the full coordinate string; for
            // example, labels of length 10 and 25 give padTo 25, and an empty map never reaches
            // this point.
            int padTo = artifactCounts.keySet().stream()
                    .map(gav -> (gav.getGroupId() == null ? gav.getArtifactId() : gav.toString()).length())
                    .max(Comparator.naturalOrder()).orElse(0);

            for (Map.Entry<ResolvedGroupArtifactVersion, Integer> entry : artifactCounts.entrySet()) {
                ResolvedGroupArtifactVersion gav = entry.getKey();
                String gaString = gav.toString();
                if (StringUtils.isBlank(gav.getGroupId())) {
                    gaString = gav.getArtifactId();
                }
                // Pads every label to padTo plus four spaces: with padTo 25, a 10-character label
                // gets (25 - 10) + 4 = 19 spaces before its count, and the longest label gets
                // exactly 4.
                spec.commandLine().getOut().println(Ansi.ansi().render(String.format("%s%s",
                        // no group ID? Let's not print a silly ":".
                        gaString,
                        StringUtils.repeat(" ", (padTo - gaString.length()) + 4) + entry.getValue() + " recipes"
                )));
            }
        }
    }

    // Clears the marketplace in a single call, with no confirmation prompt.
    @CommandLine.Command(name = "delete", header = "Clear the whole recipe marketplace.",
            description = "No recipes will be available to run until they are installed again.")
    public static class Delete extends StandardCommand {
        @Override
        public void run() {
            printAction("Clearing the recipe marketplace");
            new RecipeMarketplace().clear();
        }
    }
}
