/*
 * Checks four recipe settings. An installed YAML recipe file is listed and found by search, and
 * deleting that file removes its recipes. Deleting one jar removes only that artifact's imported
 * recipes. Installing a jar by coordinates works with no repository configured. yamlRecipe writes
 * one declarative recipe, com.example.SayGoodbye, into the temporary home.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.commands.config.ConfigTestSupport;
import io.moderne.cli.recipe.RecipeSearch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openrewrite.marketplace.RecipeListing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecipesConfigTest extends ConfigTestSupport {

    /**
     * The display name and the replace value carry the word goodbye, which the search in the first
     * test looks for.
     */
    private Path yamlRecipe() throws Exception {
        return Files.writeString(home.resolve("hello.yml"), """
                type: specs.openrewrite.org/v1beta/recipe
                name: com.example.SayGoodbye
                displayName: Say goodbye
                description: Replaces the greeting in text files.
                recipeList:
                  - org.openrewrite.text.FindAndReplace:
                      find: hello
                      replace: goodbye
                """);
    }

    @Test
    void installedYamlRecipeIsListedAndFoundBySearch() throws Exception {
        Path yaml = yamlRecipe();

        run(new Recipes(), "yaml", "install", yaml.toString());
        assertEquals(0, exitCode);

        String list = run(new Recipes(), "list");
        // The list shows the file's URI as the source and a count of 1 for its single recipe.
        assertTrue(list.contains(yaml.toUri().toString()), list);
        assertTrue(list.contains("1 recipes"), list);

        // The search for goodbye, limited to 10 results, is expected to return only the installed
        // recipe's name.
        assertEquals(List.of("com.example.SayGoodbye"), new RecipeSearch(null).search(List.of("goodbye"), 10)
                .recipes().stream().map(RecipeListing::getName).toList());
    }

    @Test
    void yamlDeleteRemovesItsRecipes() throws Exception {
        Path yaml = yamlRecipe();
        run(new Recipes(), "yaml", "install", yaml.toString());

        run(new Recipes(), "yaml", "delete", yaml.toString());
        assertEquals(0, exitCode);

        assertTrue(run(new Recipes(), "list").contains("No recipes are currently installed"));
    }

    @Test
    void jarDeleteRemovesOnlyThatArtifactOfImportedRecipes() throws Exception {
        // There are two rows with different Maven package names and one recipe each, so deleting
        // one still leaves the other to show.
        Path csv = Files.writeString(home.resolve("recipes.csv"), """
                ecosystem,packageName,name,displayName,description,recipeCount,category1
                maven,com.example:greetings,com.example.Greet,Greet,Greets.,1,Example
                maven,com.example:farewells,com.example.Leave,Leave,Leaves.,1,Example
                """);
        run(new Recipes(), "import", "csv", csv.toString());
        assertEquals(0, exitCode);

        // The short name greetings selects the artifact to delete; com.example:farewells must
        // still be listed afterwards.
        run(new Recipes(), "jar", "delete", "greetings");
        assertEquals(0, exitCode);

        String list = run(new Recipes(), "list");
        assertTrue(list.contains("com.example:farewells"), list);
        assertTrue(!list.contains("com.example:greetings"), list);
    }

    @Test
    void jarInstallWithNoRepositoryConfiguredResolvesFromMavenCentral() {
        // With no repository configured the artifact is resolved from Maven Central, so this test
        // needs to reach it.
        String output = run(new Recipes(), "jar", "install", "org.openrewrite:rewrite-properties:8.89.0");
        assertEquals(0, exitCode, output);

        String list = run(new Recipes(), "list");
        assertTrue(list.contains("org.openrewrite:rewrite-properties"), list);
    }
}
