/*
 * Turns recipe search results, or a chosen recipe, into an optional next-step map that names the
 * MCP tool to call and, when exactly one recipe is certain, its recipe argument; an empty Optional
 * means no hint.
 */
package io.moderne.cli.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.openrewrite.config.OptionDescriptor;
import org.openrewrite.marketplace.RecipeListing;

/**
 * Computes the "Next step" hint returned by the {@code edit_code} and
 * {@code learn_recipe} MCP tools.
 */
final class NextStepBuilder {
    private NextStepBuilder() {
    }

    /**
     * With totalCount of 1, the hint gives that recipe's name as the learn_recipe argument;
     * otherwise it gives a reason asking the caller to choose. totalCount is checked, not the list
     * size, so one listing with totalCount 3 still yields the reason.
     */
    static Optional<Map<String, Object>> forEditCode(@Nullable List<RecipeListing> recipes, int totalCount) {
        if (recipes == null || recipes.isEmpty() || totalCount <= 0) {
            return Optional.empty();
        }
        Map<String, Object> nextStep = new LinkedHashMap<>();
        nextStep.put("tool", "learn_recipe");
        if (totalCount == 1) {
            RecipeListing only = recipes.get(0);
            if (only == null || only.getName() == null) {
                return Optional.empty();
            }
            nextStep.put("args", Map.of("recipe", only.getName()));
        } else {
            nextStep.put("reason", "Pick a recipe from the recipes[] array above by matching the user's request, "
                    + "then call learn_recipe with that name.");
        }
        return Optional.of(nextStep);
    }

    static Optional<Map<String, Object>> forLearnRecipe(@Nullable RecipeListing chosen) {
        if (chosen == null || chosen.getName() == null) {
            return Optional.empty();
        }
        List<OptionDescriptor> options = chosen.getOptions();
        if (options != null) {
            for (OptionDescriptor opt : options) {
                // Any required option that still has no value suppresses the run_recipe hint.
                if (opt != null && opt.isRequired() && opt.getValue() == null) {
                    return Optional.empty();
                }
            }
        }
        Map<String, Object> nextStep = new LinkedHashMap<>();
        nextStep.put("tool", "run_recipe");
        nextStep.put("args", Map.of("recipe", chosen.getName()));
        return Optional.of(nextStep);
    }
}
