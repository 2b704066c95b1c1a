/*
 * Stand-in for the trigrep library: a parsed search query (the nodes are in this package).
 */
package io.moderne.trigrep.query;

/**
 * A node of a parsed search query. Produced by {@link QueryParser} and
 * {@link SourcegraphQueryParser}, evaluated by the shard searcher.
 */
public interface Query {
}
