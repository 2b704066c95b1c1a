package io.moderne.cli.factory;

/**
 * How a {@link Gap} is judged: whether a recipe can be improved to close it, or not.
 */
public enum GapClassification {
    /**
     * A recipe can be improved to close the gap. Every other gap is NOT_ACTIONABLE.
     */
    RECIPE_IMPROVEMENT,
    NOT_ACTIONABLE
}
