/*
 * Searches the tenant's recipe catalog through a GraphQL query and lets the user pick one result
 * to install. run fetches up to 50 matching nodes and returns early on an exact id match. It
 * builds numbered labels that tell duplicate names apart by id, and prompts for a choice when more
 * than one remains. displayRecipe prints the chosen recipe and asks for confirmation. It then
 * hands the recipe's coordinates and repository URL to Jar.Install, which runs with this command's
 * spec.
 */
package io.moderne.cli.commands.config.recipes.moderne;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.recipes.Jar;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;

import java.io.PrintWriter;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "install",
        header = "Allows you to find and install recipes from Moderne.",
        description = "After providing a search term, the Moderne API will be queried to find recipes that match it. " +
                "You will be provided with up to 10 possible matches and the option to select one to install. If you " +
                "select to install one, the appropriate JAR will be downloaded and added to your local CLI marketplace." +
                " The recipes defined by this artifact will then be available to run.")
public class Install extends StandardCommand {

    @CommandLine.Parameters(description = "The search term to use to find recipes to install.")
    String searchTerm;

    @Override
    public void run() {
        //language=graphql
        String searchQuery =
                "query($query: String!) {\n" +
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
                "          datedSnapshotVersion\n" +
                "          repositoryUrl\n" +
                "        }\n" +
                "        options {\n" +
                "          name\n" +
                "          displayName\n" +
                "        }\n" +
                "      }\n" +
                "    }\n" +
                "  }\n" +
                "}";

        // Backslashes are escaped before quotes so the backslash added for each quote is not
        // doubled: a"b becomes {"query":"a\"b"}, and a null term is formatted as the text null.
        // requireNonNull throws NullPointerException if the response is null.
        Tenant t = defaultConfig.tenant().get();

        //noinspection ConstantConditions
        List<Map<String, Object>> nodes = ((List<Map<String, Object>>) Objects.requireNonNull(new GraphqlRequest(
                searchQuery,
                String.format("{\"query\":\"%s\"}", searchTerm == null ? null :
                        searchTerm.replace("\\", "\\\\").replace("\"", "\\\"")),
                t
        ).response()).get("edges")).stream()
                .map(it -> (Map<String, Object>) it.get("node"))
                .collect(Collectors.toList());

        // An empty result only records a warning; the empty map below then skips both the
        // single-result path and the menu.
        if (nodes.isEmpty()) {
            setWarning(new CommandException("No recipes found matching that search term"));
        }

        // Display name per recipe; recipes sharing a name are told apart by their id.
        Map<Map<String, Object>, Object> displayer = new LinkedHashMap<>();
        // Results keep the API order because the LinkedHashMap preserves insertion order, and
        // re-putting an existing key keeps its place.
        for (Map<String, Object> n : nodes) {
            // An id equal to the search term displays that recipe at once and skips the menu, even
            // if other results were already collected.
            if (n.get("id").equals(searchTerm)) {
                displayRecipe(n);
                return;
            }
            boolean hasName = false;
            // On a name clash the earlier entry's label is rewritten in place. For example, two
            // recipes named Upgrade with ids a.X and b.Y end up labelled Upgrade (a.X) and Upgrade
            // (b.Y).
            for (Map.Entry<Map<String, Object>, Object> entry : displayer.entrySet()) {
                if (entry.getKey().get("name").equals(n.get("name"))) {
                    displayer.put(
                            entry.getKey(),
                            String.format("%s (%s)", entry.getKey().get("name"), entry.getKey().get("id"))
                    );
                    hasName = true;
                }
            }
            // Keys are the node maps themselves, compared by content, so two identical nodes share
            // one entry.
            if (hasName) {
                displayer.put(
                        n,
                        String.format("%s (%s)", n.get("name"), n.get("id"))
                );
            } else {
                displayer.put(n, n.get("name").toString());
            }
        }

        // A single candidate is shown directly, without a prompt.
        if (displayer.size() == 1) {
            displayRecipe(displayer.keySet().iterator().next());
            return;
        }

        if (!displayer.isEmpty()) {
            int index = 0;
            for (Object name : displayer.values()) {
                PrintWriter out = spec.commandLine().getOut();
                out.println("" +
                        Ansi.ansi().render(String.format("@|bold [%d]|@ %s", ++index, name)));
            }
            // The reply is one-based and an empty reply does nothing. A non-number makes parseInt
            // throw NumberFormatException. Entering 3 with two entries gives selection 2, which
            // fails the range check.
            readInput("Select a recipe [1-" + displayer.size() + "]:")
                    .ifPresent(index2 -> {
                        int selection = Integer.parseInt(index2) - 1;
                        if (displayer.size() <= selection || selection < 0) {
                            throw new CommandException("Select a recipe in the range [1-" + displayer.size() + "]");
                        }
                        // Walks the keys in display order to find the entry at the chosen
                        // position.
                        int i = 0;
                        for (Map<String, Object> recipe : displayer.keySet()) {
                            if (i++ == selection) {
                                displayRecipe(recipe);
                            }
                        }
                    });
        }
    }

    private void displayRecipe(Map<String, Object> recipeAndArtifact) {
        PrintWriter out = spec.commandLine().getOut();
        out.println("");
        out.println(Ansi.ansi().render("@|underline " + recipeAndArtifact.get("name") + "|@").toString());
        out.println(recipeAndArtifact.get("description"));
        out.println("");

        Map<String, String> artifact = (Map<String, String>) recipeAndArtifact.get("recipeArtifact");
        // Coordinates group:artifact:version, preferring the dated snapshot version when it
        // is present.
        String artifactId = artifact.get("groupId") + ":" + artifact.get("artifactId") + ":" +
                (artifact.get("datedSnapshotVersion") != null ? artifact.get("datedSnapshotVersion") : artifact.get("version"));
        // An empty reply defaults to Y, so pressing enter installs; any answer other than y or Y
        // skips the install.
        String input = readInput(
                "Install " + artifactId + " which contains this recipe [Yn]?").orElse("Y");
        if (input.equalsIgnoreCase("y")) {
            // URI.create throws IllegalArgumentException for a malformed repository URL.
            StandardCommand command = new Jar.Install(
                    artifactId,
                    URI.create(artifact.get("repositoryUrl"))
            );
            // Sharing spec lets the nested command use this command's command line, for example
            // its output writer.
            command.spec = spec;
            command.run();
        }
    }
}
