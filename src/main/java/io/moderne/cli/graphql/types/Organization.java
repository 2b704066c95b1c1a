/*
 * Immutable organization node carrying its parent link and statistics.
 */
package io.moderne.cli.graphql.types;

import lombok.Value;

@Value
public class Organization {
    String id;
    String name;
    Organization parent;
    Statistics statistics;
}
