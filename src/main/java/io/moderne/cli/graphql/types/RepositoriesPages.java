/*
 * Immutable Lombok value type bundling page info, a count and a list of repository edges.
 */
package io.moderne.cli.graphql.types;

import java.util.List;

import lombok.Value;

@Value
public class RepositoriesPages {
    PageInfo pageInfo;
    int count;
    List<RepositoryEdge> edges;
}
