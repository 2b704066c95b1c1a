/*
 * Stand-in for the trigrep library: one of several queries must match.
 */
package io.moderne.trigrep.query;

import java.util.List;

public record Or(List<Query> children) implements Query {
}
