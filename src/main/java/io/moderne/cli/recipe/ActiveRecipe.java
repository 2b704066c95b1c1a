/*
 * Reads the active recipe selection from the properties file active.recipe, in the directory given
 * by ConfigurationDirectory.dotModerne(), and turns it into something that can be run. load()
 * parses a recipe id, comma-separated required options, a comma-separated classpath and a Java
 * home, and any blank value becomes null. load(Path) uses the classpath to choose between a
 * marketplace listing and an IdeRecipe. configure either resolves the recipe through
 * RecipeMarketplace or scans the first classpath jar with its own class loader, then applies the
 * given options.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.commons.recipe.RecipeMarketplace;
import org.openrewrite.marketplace.RecipeClassLoader;
import org.openrewrite.marketplace.RecipeListing;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.Data;
import org.openrewrite.Recipe;
import org.openrewrite.config.CompositeRecipe;
import org.openrewrite.config.Environment;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.internal.lang.Nullable;

@Data
public final class ActiveRecipe {
    private final String recipeId;

    @Nullable
    private final List<String> requiredOptions;

    @Nullable
    private final List<Path> classpath;

    @Nullable
    private final Path javaHome;

    public static ActiveRecipe load() {
        Path activeRecipe = ConfigurationDirectory
                .dotModerne()
                .resolve("active.recipe");

        // isFile is false both for a missing path and for a directory, so both give a user-facing
        // CommandException rather than an IOException from the open below.
        if (!activeRecipe.toFile().isFile()) {
            throw new CommandException("No active recipe found. Select an active recipe from the IDE.");
        }

        try (InputStream is = Files.newInputStream(activeRecipe)) {
            Properties props = new Properties();
            props.load(is);

            // Splitting does not trim, so "a,b" yields [a, b] but "a, b" yields [a, " b"]; the
            // same applies to classpath entries.
            String requiredOptionsStr = props.getProperty("required.options");

            return new ActiveRecipe(
                    props.getProperty("recipe"),
                    StringUtils.isBlank(requiredOptionsStr) ? null : Arrays.asList(requiredOptionsStr.split(",")),
                    StringUtils.isBlank(props.getProperty("classpath")) ? null : Arrays.stream(props.getProperty("classpath").split(","))
                            .map(Paths::get)
                            .collect(Collectors.toList()),
                    StringUtils.isBlank(props.getProperty("java.home")) ? null : Paths.get(props.getProperty("java.home"))
            );
        } catch (IOException e) {
            throw new CommandException("Failed to load active recipe configuration", e);
        }
    }

    /**
     * The active recipe as a listing to run: one of the marketplace when active.recipe names only
     * the recipe (as {@code config recipes search} writes it), else an {@link IdeRecipe} loaded
     * from the classpath written with it.
     *
     * @param repository The repository the recipe runs on, whose own marketplace entries count too.
     */
    public static RecipeListing load(@Nullable Path repository) {
        ActiveRecipe active = load();
        // With no classpath the recipe was picked by name only, so it must be found among the
        // marketplace entries that open(repository) exposes.
        if (active.getClasspath() == null) {
            RecipeListing listing = new RecipeMarketplaceConfiguration().open(repository).findRecipe(active.getRecipeId());
            if (listing == null) {
                throw new CommandException("The active recipe " + active.getRecipeId() + " is not installed in the marketplace.");
            }
            return listing;
        }
        // IdeRecipe always gets a list, so absent required options become an empty list rather
        // than null.
        return new IdeRecipe(active.getRecipeId(),
                active.getRequiredOptions() == null ? List.of() : active.getRequiredOptions(),
                active.getClasspath(),
                active.getJavaHome());
    }

    public RunnableRecipe configure(Map<String, Object> recipeOptions) {
        RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
        // Without a classpath the marketplace resolves the id, and no class loader is handed on.
        if (classpath == null) {
            return new RunnableRecipe(recipeMarketplace.load(recipeId, recipeOptions), null);
        }

        // The loader is kept in the RunnableRecipe so the recipe's classes stay loadable while it
        // runs; only the first classpath entry is scanned for recipes, and the full list serves as
        // its dependencies.
        RecipeClassLoader classLoader = new CliRecipeClassLoader(classpath);
        Environment environment = Environment.builder()
                .scanJar(classpath.get(0), classpath, classLoader)
                .build();

        Recipe recipe = environment.activateRecipes(recipeId);

        // unwrap a composite that holds only a single recipe
        if (recipe instanceof CompositeRecipe && recipe.getRecipeList().size() == 1) {
            recipe = recipe.getRecipeList().get(0);
        }

        // Options are applied after unwrapping, so they reach the single inner recipe rather than
        // its wrapper.
        return new RunnableRecipe(RecipeMarketplace.applyOptions(recipe, recipeOptions), classLoader);
    }
}
