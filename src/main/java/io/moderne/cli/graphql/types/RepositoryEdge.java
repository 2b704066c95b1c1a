/*
 * Immutable Lombok wrapper that holds a single Repository node, the element type of
 * RepositoriesPages edges.
 */
package io.moderne.cli.graphql.types;

import lombok.Value;

@Value
public class RepositoryEdge {
    Repository node;
}
