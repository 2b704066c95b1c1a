/*
 * Reads the names of declarative recipes from a YAML file that may hold several documents, and
 * picks the one to activate. resolveRecipeName calls recipeNames, then turns an empty result, an
 * undeclared request or a choice among several recipes into a CommandException that lists the
 * declared names.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.CommandException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * A YAML file of declarative recipes, as set for the active recipe.
 */
public final class YamlRecipeSource {
    /**
     * Only documents whose type equals this exact string count as recipes; other documents in the
     * file are passed over.
     */
    static final String RECIPE_TYPE = "specs.openrewrite.org/v1beta/recipe";

    private YamlRecipeSource() {
    }

    /**
     * The names of the recipes the file declares, in file order.
     */
    public static List<String> recipeNames(Path yamlFile) {
        List<String> names = new ArrayList<>();
        try (InputStream in = Files.newInputStream(yamlFile)) {
            // SafeConstructor builds only standard YAML types such as maps, lists and strings;
            // loadAll parses lazily, so syntax errors are thrown while iterating, inside the try.
            for (Object document : new Yaml(new SafeConstructor(new LoaderOptions())).loadAll(in)) {
                // A document that is not a mapping, has another type, or lacks a string name is
                // skipped without error.
                if (document instanceof Map<?, ?> map && RECIPE_TYPE.equals(map.get("type")) &&
                    map.get("name") instanceof String name) {
                    names.add(name);
                }
            }
        } catch (IOException e) {
            throw CommandException.builder("Failed to read recipe file " + yamlFile).cause(e).build();
        } catch (RuntimeException e) {
            // SnakeYAML parse errors are unchecked, so they land here and are shown as a message
            // without a stack.
            throw CommandException.builder("Recipe file " + yamlFile + " is not valid YAML").cause(e).showStack(false).build();
        }
        return names;
    }

    /**
     * The recipe to activate: the requested one, which the file must declare, or the file's only
     * recipe when none is requested.
     */
    public static String resolveRecipeName(Path yamlFile, @Nullable String requested) {
        List<String> names = recipeNames(yamlFile);
        if (names.isEmpty()) {
            throw CommandException.builder("No recipe of type " + RECIPE_TYPE + " is declared in " + yamlFile)
                    .showStack(false)
                    .build();
        }
        if (requested != null) {
            if (!names.contains(requested)) {
                throw CommandException.builder("Recipe " + requested + " is not declared in " + yamlFile)
                        .suggest("Choose one of: " + String.join(", ", names))
                        .showStack(false)
                        .build();
            }
            return requested;
        }
        // With no request and names A and B, this fails and suggests "A, B"; a single name falls
        // through to be returned.
        if (names.size() > 1) {
            throw CommandException.builder(yamlFile + " declares " + names.size() + " recipes")
                    .suggest("Select one with --recipe: " + String.join(", ", names))
                    .showStack(false)
                    .build();
        }
        return names.getFirst();
    }
}
