/*
 * One page of organization edges with page info and total count.
 */
package io.moderne.cli.graphql.types;

import java.util.List;

import lombok.Value;

@Value
public class OrganizationConnection {
    List<OrganizationEdge> edges;
    PageInfo pageInfo;
    int count;
}
