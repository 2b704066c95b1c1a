package io.moderne.cli.factory;

import org.jspecify.annotations.Nullable;

/**
 * Something the agent could not fix in a repository, as reported in its {@code complete} message.
 *
 * @param repositoryOrigin origin of the repository
 * @param repositoryPath   path of the repository
 * @param type             kind of gap
 * @param detail           what was left, in the agent's words
 * @param recipeId         the recipe the gap concerns, when known
 */
public record Gap(
        String repositoryOrigin,
        String repositoryPath,
        GapType type,
        String detail,
        @Nullable String recipeId
) {
    /**
     * GapType has a single value, so every Gap is an unfixed search result.
     */
    public enum GapType {
        /**
         * A search found something that no recipe changed.
         */
        UNFIXED_SEARCH_RESULT
    }
}
