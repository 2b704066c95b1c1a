/*
 * Holds a recipe's name, display name, description and child recipes, all fixed at construction,
 * and returns them through the overridden Recipe getters; equality compares these four fields
 * only, not any state inherited from Recipe.
 */
package io.moderne.commons.recipe;

import java.util.List;

import lombok.EqualsAndHashCode;

import org.openrewrite.Recipe;

/**
 * A declarative recipe installed from a standalone YAML file: runs its recipe list in order.
 */
@EqualsAndHashCode(callSuper = false)
public class YamlRecipe extends Recipe {
    private final String name;
    private final String displayName;
    private final String description;
    private final List<Recipe> recipeList;

    public YamlRecipe(String name, String displayName, String description, List<Recipe> recipeList) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        // The list is kept as passed, not copied, so later changes the caller makes to it show
        // through getRecipeList.
        this.recipeList = recipeList;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public List<Recipe> getRecipeList() {
        return recipeList;
    }
}
