/*
 * Stand-in for the trigrep library: negation of a query.
 */
package io.moderne.trigrep.query;

public record Not(Query inner) implements Query {
}
