package io.moderne.cli.factory;

/**
 * A gap with its classification result.
 */
public record ClassifiedGap(
        Gap gap,
        GapClassification classification,
        String reasoning
) {
}
