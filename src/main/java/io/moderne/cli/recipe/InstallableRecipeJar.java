package io.moderne.cli.recipe;

import java.util.Collection;

import lombok.Value;

import org.openrewrite.Recipe;
import org.openrewrite.marketplace.RecipeClassLoader;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

/**
 * The recipes of a resolved recipe artifact, with the class loader over its dependencies, ready
 * to be indexed into the recipe index.
 */
@Value
public class InstallableRecipeJar {
    Collection<Recipe> recipes;
    RecipeClassLoader classLoader;

    /**
     * The version actually resolved, e.g. a release for a requested LATEST.
     */
    ResolvedGroupArtifactVersion recipeGav;

    /**
     * The version as asked for, which can differ from the one in recipeGav, e.g. LATEST.
     */
    String requestedVersion;
}
