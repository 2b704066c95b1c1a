/*
 * Checks that resolveRecipeName will not guess when a YAML file holds more than one recipe,
 * listing the candidates in its fix suggestions instead, and that it returns the name it was given
 * when that name is one of them.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.CommandException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class YamlRecipeSourceTest {
    @TempDir
    Path dir;

    @Test
    void fileWithSeveralRecipesNeedsOneChosen() throws Exception {
        // Three documents, but the middle one is a style, so only two candidate recipes remain.
        Path yaml = Files.writeString(dir.resolve("rewrite.yml"), """
                type: specs.openrewrite.org/v1beta/recipe
                name: com.example.First
                displayName: First
                ---
                type: specs.openrewrite.org/v1beta/style
                name: com.example.Style
                ---
                type: specs.openrewrite.org/v1beta/recipe
                name: com.example.Second
                displayName: Second
                """);

        CommandException e = assertThrows(CommandException.class, () -> YamlRecipeSource.resolveRecipeName(yaml, null));
        // Checking the last recipe shows that suggestions come from every document, not just the
        // first.
        assertTrue(e.getFixSuggestions().toString().contains("com.example.Second"), e.getFixSuggestions().toString());
        assertEquals("com.example.Second", YamlRecipeSource.resolveRecipeName(yaml, "com.example.Second"));
    }
}
