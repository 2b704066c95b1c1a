package io.moderne.cli.config;

/**
 * A short name that callers import; it has no members they use.
 */
public final class r {
    private r() {
    }
}
