/*
 * Pairs one organization node with its pagination cursor.
 */
package io.moderne.cli.graphql.types;

import lombok.Value;

@Value
public class OrganizationEdge {
    Organization node;
    String cursor;
}
