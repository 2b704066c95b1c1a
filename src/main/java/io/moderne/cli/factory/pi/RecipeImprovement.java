/*
 * Carries one result of a recipe change attempt: its success, the optional test and visitor code,
 * and the reasoning behind it.
 */
package io.moderne.cli.factory.pi;

import org.jspecify.annotations.Nullable;

public record RecipeImprovement(
        boolean success,
        @Nullable String testCode,
        @Nullable String visitorCode,
        String reasoning
) {
}
