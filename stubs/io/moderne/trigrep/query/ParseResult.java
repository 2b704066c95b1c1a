/*
 * Stand-in for the trigrep library: a parsed query with the parser's warnings.
 */
package io.moderne.trigrep.query;

import java.util.List;

public final class ParseResult {
    private final Query query;
    private final List<String> warnings;

    public ParseResult(Query query, List<String> warnings) {
        this.query = query;
        this.warnings = List.copyOf(warnings);
    }

    public Query getQuery() {
        return query;
    }

    /** Parts of the query that were understood but left out, e.g. filters this index can't apply. */
    public List<String> getWarnings() {
        return warnings;
    }
}
