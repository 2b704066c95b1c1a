/*
 * Stand-in for the trigrep library: the select:file filter of a query.
 */
package io.moderne.trigrep.query;

/**
 * Wraps a query with {@code select:file}: matching files are reported without line matches.
 */
public final class SelectFile implements Query {
    private final Query inner;

    public SelectFile(Query inner) {
        this.inner = inner;
    }

    public Query getInner() {
        return inner;
    }

    @Override
    public String toString() {
        return "SelectFile(" + inner + ")";
    }
}
