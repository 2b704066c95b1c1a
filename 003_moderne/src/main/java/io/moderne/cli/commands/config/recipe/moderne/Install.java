/*
 * Searches the tenant's recipe catalog through a GraphQL query and lets the user pick one result
 * to install. Results are labelled by name, and the recipe's id is appended when two results share
 * a name. An exact id match skips the menu, and so does a single result. The chosen recipe is
 * printed by showRecipe, which can hand its coordinates and repository to the jar Install command.
 */
package io.moderne.cli.commands.config.recipe.moderne;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import java.io.PrintWriter;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.openrewrite.internal.lang.Nullable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import static java.util.Objects.requireNonNull;
import static org.fusesource.jansi.Ansi.ansi;

@Command(name = "install", header = "Allows you to find and install recipes from Moderne.", description =
        "After providing a search term, the Moderne API will be queried to find recipes that match it. " +
        "You will be provided with up to 10 possible matches and the option to select one to install. " +
        "If you select to install one, the appropriate JAR will be downloaded and added to your local CLI marketplace. " +
        "The recipes defined by this artifact will then be available to run.")
@SuperBuilder
@NoArgsConstructor
public class Install extends StandardCommand {

    /**
     * Sent as the $query variable, and also compared with each result's id to detect an exact
     * match.
     */
    @Parameters(description = "The search term to use to find recipes to install.")
    String searchTerm;

    /**
     * The special picocli default "null" leaves this field null when the flag is omitted, so the
     * tenant's own SSL setting stays in force.
     */
    @Option(names = "--skip-ssl", defaultValue = "null", description = "If this parameter is included, SSL verification will be skipped. When omitted the ssl verification is based on the tenant configuration.")
    @Nullable
    Boolean skipSsl;

    @Override
    public void run() {
        // The %s is filled with the escaped search term to build the variables JSON; for example,
        // the term a"b becomes {"query":"a\"b"}.
        final String body = "{\"query\":\"%s\"}";
        final String query = "query($query: String!) {\n" +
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

        Tenant tenant = a.b().a();
        // Only an explicit --skip-ssl true or false replaces the tenant's setting, through the
        // copy that withSkipSsl returns.
        if (skipSsl != null) {
            tenant = tenant.withSkipSsl(skipSsl);
        }
        // Escape the search term so it stays a single JSON string value
        String escapedSearchTerm = searchTerm == null ? null : searchTerm.replace("\\", "\\\\").replace("\"", "\\\"");
        // requireNonNull throws NullPointerException if response() yields null; the list of
        // results is then read from the top-level "edges" key of that map.
        Map<String, Object> response = requireNonNull(new GraphqlRequest(query, String.format(body, escapedSearchTerm), tenant).response());

        //noinspection unchecked
        List<Map<String, Object>> recipes = ((List<Map<String, Map<String, Object>>>) response.get("edges")).stream()
                .map(edge -> edge.get("node"))
                .collect(Collectors.toList());

        if(recipes.isEmpty()) {
            a(new CommandException("No recipes found matching that search term"));
        }

        // LinkedHashMap keeps the order of the results, so the numbers printed later line up with
        // the key order walked when a choice is resolved.
        Map<Map<String, Object>, String> choices = new LinkedHashMap<>();

        for (Map<String, Object> recipe : recipes) {
            // The first node whose id equals the search term is shown at once, even if earlier
            // nodes were already added to choices.
            if(recipe.get("id").equals(searchTerm)) {
                // No need to create a menu, just show the result of the exact match
                showRecipe(recipe);
                return; // short circuit
            }

            boolean found = false;

            // Example: node x is named Foo, and then node y is also named Foo; x's label becomes
            // "Foo (x)", and y is added as "Foo (y)".
            for(Map.Entry<Map<String, Object>, String> entry : choices.entrySet()) {
                // Two using the same name
                if(entry.getKey().get("name").equals(recipe.get("name"))) {
                    // put on an existing key only replaces the label, and LinkedHashMap keeps the
                    // key's original position.
                    choices.put(entry.getKey(), String.format("%s (%s)", entry.getKey().get("name"), entry.getKey().get("id")));
                    found = true;
                }
            }

            if(found) {
                choices.put(recipe, String.format("%s (%s)", recipe.get("name"), recipe.get("id")));
            } else {
                choices.put(recipe, recipe.get("name").toString());
            }
        }

        // A single remaining entry is shown directly, with no numbered menu.
        if (choices.size() == 1) {
            // Just show the one
            showRecipe(choices.keySet().iterator().next());
            return; // short circuit
        }

        if (!choices.isEmpty()) {
            int choice = 0;
            // The labels are numbered from 1 in insertion order.
            for (String recipe : choices.values()) {
                spec.commandLine().getOut().println(
                        ansi().render(String.format("@|bold [%d]|@ %s", ++choice, recipe))
                );
            }
            b("Select a recipe [1-" + choices.size() + "]:").ifPresent(result -> {
                // The reply is 1-based; a non-numeric reply makes Integer.parseInt throw
                // NumberFormatException, which is not caught here.
                int index = Integer.parseInt(result) - 1;
                // With 3 choices, input 3 gives index 2 and passes, while input 4 gives index 3
                // and hits the exception below.
                if (choices.size() > index && index >= 0) {
                    int i = 0;
                    // A map has no positional access, so the keys are walked in order until the
                    // counter reaches the chosen index.
                    for (Map<String, Object> key : choices.keySet()) {
                        if(i++ == index) {
                            showRecipe(key);
                        }
                    }
                } else {
                    throw new CommandException("Select a recipe in the range [1-" + choices.size() + "]");
                }
            });
        }
    }

    /**
     * Prints the recipe's name underlined and its description, then builds a
     * groupId:artifactId:version coordinate from the recipeArtifact sub-map.
     */
    private void showRecipe(Map<String, Object> recipeAndArtifact) {
        PrintWriter out = spec.commandLine().getOut();
        out.println();
        out.println(ansi().render("@|underline " + recipeAndArtifact.get("name") + "|@").toString());
        out.println(recipeAndArtifact.get("description"));
        out.println();
        @SuppressWarnings("unchecked") Map<String, String> artifact = (Map<String, String>) recipeAndArtifact.get("recipeArtifact");
        // A dated snapshot version takes precedence over the plain version when its value is
        // not null.
        String gav = artifact.get("groupId") + ":" + artifact.get("artifactId") + ":" + (artifact.get("datedSnapshotVersion") != null ? artifact.get("datedSnapshotVersion") : artifact.get("version"));
        // If b returns no value, the default "Y" applies; any answer other than y or Y (ignoring
        // case) skips the install.
        if (b("Install " + gav + " which contains this recipe [Yn]?").orElse("Y").equalsIgnoreCase("y")) {
            // The nested command shares this command's spec, so it writes to the same output; a
            // null skipSsl becomes false here.
            io.moderne.cli.commands.config.recipe.Jar.Install.builder().spec(spec).gav(gav)
                    .repository(URI.create(artifact.get("repositoryUrl")))
                    .skipSsl(Boolean.TRUE.equals(skipSsl))
                    .build().run();
        }
    }

}
