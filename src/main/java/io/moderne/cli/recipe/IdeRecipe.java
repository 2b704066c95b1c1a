package io.moderne.cli.recipe;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Recipe;
import org.openrewrite.config.CompositeRecipe;
import org.openrewrite.config.Environment;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeListing;
import org.openrewrite.marketplace.RecipeMarketplace;

/**
 * The active recipe when it is under development: it is loaded from the classpath of its own
 * project (as {@code config recipes active set} or an IDE wrote it), not from the marketplace,
 * so no resolver is needed to prepare it.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class IdeRecipe extends RecipeListing {
    /**
     * Ecosystem of the bundle that every IdeRecipe listing carries; the bundle's package name is
     * the first classpath entry.
     */
    public static final String ECOSYSTEM = "ide";

    /**
     * Options the recipe cannot run without, asked for when they are not given.
     */
    private final List<String> requiredOptions;

    /**
     * The project's compiled classes first, then its runtime dependencies.
     */
    private final List<Path> classpath;

    private final @Nullable Path javaHome;

    public IdeRecipe(String recipeId, List<String> requiredOptions, List<Path> classpath, @Nullable Path javaHome) {
        // The recipe id serves as both name and display name, and the listing sits in a
        // marketplace of its own. An empty classpath makes getFirst() throw NoSuchElementException
        // here.
        super(new RecipeMarketplace(), recipeId, recipeId, "", null, List.of(), List.of(), 1,
                new RecipeBundle(ECOSYSTEM, classpath.getFirst().toString(), null, null, null));
        this.requiredOptions = requiredOptions;
        this.classpath = classpath;
        this.javaHome = javaHome;
    }

    /**
     * Scans the first classpath entry for the recipe, with the whole classpath to load it from.
     */
    @Override
    public Recipe prepare(Collection<RecipeBundleResolver> resolvers, Map<String, Object> options) {
        // Each call builds a new environment and class loader over the whole classpath.
        Environment environment = Environment.builder()
                .scanJar(classpath.getFirst(), classpath, new CliRecipeClassLoader(classpath))
                .build();
        Recipe recipe = environment.activateRecipes(getName());
        // a composite of a single recipe stands for that recipe
        if (recipe instanceof CompositeRecipe && recipe.getRecipeList().size() == 1) {
            recipe = recipe.getRecipeList().getFirst();
        }
        // With null or empty options the recipe is returned as activated, keeping its defaults.
        return options == null || options.isEmpty() ? recipe : recipe.withOptions(options);
    }
}
