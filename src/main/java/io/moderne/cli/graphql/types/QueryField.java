/*
 * One named field returned by a GraphQL introspection query.
 */
package io.moderne.cli.graphql.types;

import lombok.Value;

@Value
public class QueryField {
    String name;
}
