/*
 * Stand-in for the trigrep library: all of several queries must match.
 */
package io.moderne.trigrep.query;

import java.util.List;

/** Matches when every child matches; with no children it matches every file. */
public record And(List<Query> children) implements Query {
}
