package io.moderne.cli.recipe;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Recipe;
import org.openrewrite.marketplace.RecipeClassLoader;

/**
 * A recipe ready to run, with the class loader it was loaded by when it came from a classpath of
 * its own rather than from the marketplace.
 */
@Value
public class RunnableRecipe {
    Recipe recipe;

    /**
     * Null when the recipe came from the marketplace rather than from a classpath of its own.
     */
    @Nullable
    RecipeClassLoader classLoader;
}
