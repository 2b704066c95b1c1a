/*
 * Searches the Moderne API for recipes that match a term and lets the user pick one. It shows the
 * chosen recipe's name and description and, after a yes/no prompt, installs the recipe artifact
 * that contains it. The GraphQL search asks for 50 nodes. An exact ID match skips the menu, a
 * single result is shown directly, and otherwise a numbered menu is printed. Recipes that share a
 * display name are labeled with their IDs so menu entries can be told apart. Installation logs to
 * a per-session file under the recipes configuration directory.
 */
package io.moderne.cli.commands.config.recipes.moderne;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.maven.MavenPomCacheUsageStatistics;
import io.moderne.cli.recipe.RecipeBundleInstaller;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.fusesource.jansi.Ansi;
import org.openrewrite.maven.tree.GroupArtifactVersion;

import picocli.CommandLine;

@SuppressWarnings("NotNullFieldNotInitialized")
@CommandLine.Command(name = "install",
        header = "Allows you to find and install recipes from Moderne.",
        description = "After providing a search term, the Moderne API will be queried to find recipes that match it. " +
                      "You will be provided with up to 10 possible matches and the option to select one to install. " +
                      "If you select to install one, the appropriate JAR will be downloaded and added to your local CLI marketplace. " +
                      "The recipes defined by this artifact will then be available to run."
)
public class Install extends StandardCommand {

    @CommandLine.Parameters(description = "The search term to use to find recipes to install.")
    String searchTerm;

    @SuppressWarnings("NotNullFieldNotInitialized")
    private Path logFile;

    @Override
    public void run() {
        // Set before any install so installArtifact can pass it to the installer; the session ID
        // gives each run its own log file.
        logFile = ConfigurationDirectory.dotModerne("recipes").resolve("recipes-" + sessionId + ".log");

        String query = "query($query: String!) {\n" +
                       "  searchRecipes(query: $query, first: 50){\n" +
                       "    edges {\n" +
                       "      node {\n" +
                       "        id\n" +
                       "        name\n" +
                       "        description\n" +
                       "        recipeArtifact {\n" +
                       "          groupId\n" +
                       "          artifactId\n" +
                       "          version\n" +
                       "          requestedVersion\n" +
                       "          datedSnapshotVersion\n" +
                       "        }\n" +
                       "      }\n" +
                       "    }\n" +
                       "  }\n" +
                       "}";

        List<Map<String, Object>> recipes;
        try {
            // Escape the search term so it stays a single JSON string value
            String escapedSearchTerm = searchTerm.replace("\\", "\\\\").replace("\"", "\\\"");
            // Backslashes are doubled before quotes are escaped, so the backslash added in front
            // of a quote is not doubled again. A term of a, quote, b becomes a, backslash, quote,
            // b inside the variables JSON.
            Map<String, Object> searchResults = new GraphqlRequest(query, "{\"query\":\"%s\"}".formatted(escapedSearchTerm), Tenant.CONFIGURED.get())
                    .firstResponse();
            //noinspection unchecked
            recipes = ((List<Map<String, Object>>) Objects.requireNonNull(searchResults).get("edges"))
                    .stream()
                    .map(examinedNode -> (Map<String, Object>) examinedNode.get("node"))
                    .toList();
        } catch (Exception e) {
            // Any failure here lands in this catch: the request itself, a null response, or
            // reading edges and nodes. It is reported with its cause but without a stack trace.
            throw CommandException.builder("Failed to search for recipes in Moderne")
                    .cause(e)
                    .showStack(false)
                    .showCause(true)
                    .build();
        }

        if (recipes.isEmpty()) {
            throw new CommandException("No recipes found matching that search term");
        }

        // Find duplicate recipe names and advertise their unique IDs
        Map<Map<String, Object>, String> recipeConfirmation = new LinkedHashMap<>();
        // The LinkedHashMap keeps search order, and both the menu numbering and the later
        // selection walk rely on it. Keys are the result maps themselves, so two results with
        // equal content share one entry.
        for (Map<String, Object> r : recipes) {
            // If we found the exact right matching ID, print the details and prompt
            if (r.get("id").equals(searchTerm)) {
                showRecipe(r);
                return;
            }

            boolean required = false;
            for (Map.Entry<Map<String, Object>, String> kv : recipeConfirmation.entrySet()) {
                // Every earlier entry with the same name is relabeled as name (id). Example:
                // results A with id a1, then A with id a2. The first pass stores "A"; the second
                // changes it to "A (a1)" and adds "A (a2)".
                if (kv.getKey().get("name").equals(r.get("name"))) {
                    // Relabel the earlier recipe with the same name using its ID
                    recipeConfirmation.put(kv.getKey(), String.format("%s (%s)", kv.getKey().get("name"), kv.getKey().get("id")));
                    required = true;
                }
            }
            if (required) {
                // Add our current one too
                recipeConfirmation.put(r, String.format("%s (%s)", r.get("name"), r.get("id")));
            } else {
                recipeConfirmation.put(r, r.get("name").toString());
            }
        }

        // Show all the options
        if (recipeConfirmation.size() == 1) {
            // Reached when the search gave one result, or only results whose maps are equal.
            showRecipe(recipeConfirmation.keySet().iterator().next());
            return;
        } else {
            int i = 0;
            for (String option : recipeConfirmation.values()) {
                spec.commandLine()
                        .getOut()
                        .println(Ansi.ansi().render(String.format("@|bold [%d]|@ %s", ++i, option)));
            }
        }

        // Prompt for selection
        promptUser("Select a recipe [1-" + recipeConfirmation.size() + "]:")
                .ifPresent(o -> {
                    // Menu numbers are 1-based: with 3 options, input 3 selects index 2, while 4
                    // (index 3) and 0 (index -1) fail the range check. If the prompt yields
                    // nothing, ifPresent skips this and the command ends without installing.
                    int selectedIndex = Integer.parseInt(o) - 1;
                    if (recipeConfirmation.size() <= selectedIndex || selectedIndex < 0) {
                        throw new CommandException("Select a recipe in the range " + "[1-" + recipeConfirmation.size() + "]");
                    }

                    int x = 0;
                    // Walks the keys in the same insertion order used to print the menu, so the
                    // chosen number maps to the option that was shown.
                    for (Map<String, Object> k : recipeConfirmation.keySet()) {
                        if (x++ == selectedIndex) {
                            showRecipe(k);
                        }
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private void showRecipe(Map<String, Object> recipeAndArtifact) {
        PrintWriter out = spec.commandLine().getOut();
        out.println();
        out.println(Ansi.ansi().render("@|underline " + recipeAndArtifact.get("name") + "|@").toString());
        out.println(recipeAndArtifact.get("description"));
        out.println();

        // A dated snapshot version, when present, is used instead of the plain version in the
        // coordinates to install. The requested version goes to the installer separately.
        Map<String, String> recipeArtifact = (Map<String, String>) recipeAndArtifact.get("recipeArtifact");
        GroupArtifactVersion gav = new GroupArtifactVersion(
                recipeArtifact.get("groupId"),
                recipeArtifact.get("artifactId"),
                recipeArtifact.get("datedSnapshotVersion") != null ? recipeArtifact.get("datedSnapshotVersion") : recipeArtifact.get("version"));

        // Ask if we should install
        String resp = promptUser("Install " + gav + " which contains this recipe [Yn]?").orElse("Y");
        // When the prompt yields no answer it counts as Y; any answer other than y or Y skips the
        // install.
        if (resp.equalsIgnoreCase("y")) {
            installArtifact(gav, recipeArtifact.get("requestedVersion"));
        }
    }


    private void installArtifact(GroupArtifactVersion gav, String requestedVersion) {
        // The try-with-resources closes the pom cache statistics after the install, including when
        // it fails. The installer receives the session log file, the group:artifact key, and the
        // requested and resolved versions.
        try (MavenPomCacheUsageStatistics pomCacheUsageStatistics = MavenPomCacheUsageStatistics.global()) {
            new RecipeBundleInstaller(
                    logFile,
                    null,
                    gav.getGroupId() + ":" + gav.getArtifactId(),
                    requestedVersion,
                    gav.getVersion(),
                    pomCacheUsageStatistics
            ).install(createProgressBar());
        } catch (RuntimeException copy) {
            // Unchecked exceptions, including CommandException, pass through unchanged; only
            // checked ones are wrapped.
            throw copy;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
