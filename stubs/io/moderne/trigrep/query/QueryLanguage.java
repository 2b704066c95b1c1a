/*
 * Stand-in for the trigrep library: the query syntaxes that can be parsed.
 */
package io.moderne.trigrep.query;

public enum QueryLanguage {
    /** Read by {@link SourcegraphQueryParser}. */
    SOURCEGRAPH,
    /** Read by {@link QueryParser}. */
    ZOEKT
}
