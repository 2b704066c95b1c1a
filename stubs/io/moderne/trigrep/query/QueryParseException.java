/*
 * Stand-in for the trigrep library: thrown when a query can't be parsed.
 */
package io.moderne.trigrep.query;

/**
 * A query that can't be parsed. The message names the position (0-based character
 * index into the query text) and a hint on the likely cause.
 */
public class QueryParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int position;

    public QueryParseException(String message, int position) {
        super(message);
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
