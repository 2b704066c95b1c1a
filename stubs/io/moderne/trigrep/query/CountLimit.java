/*
 * Stand-in for the trigrep library: the count: filter of a query.
 */
package io.moderne.trigrep.query;

/**
 * Wraps a query with its {@code count:} filter. The searcher evaluates the inner query;
 * the limit is for the caller to apply ({@code count:all} is {@link #isExhaustive()}).
 */
public final class CountLimit implements Query {
    private final Query inner;
    private final int limit;
    private final boolean exhaustive;

    public CountLimit(Query inner, int limit, boolean exhaustive) {
        this.inner = inner;
        this.limit = limit;
        this.exhaustive = exhaustive;
    }

    public Query getInner() {
        return inner;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isExhaustive() {
        return exhaustive;
    }

    @Override
    public String toString() {
        return "CountLimit(" + inner + ", " + (exhaustive ? "all" : limit) + ")";
    }
}
