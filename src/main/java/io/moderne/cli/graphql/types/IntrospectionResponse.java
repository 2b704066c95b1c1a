/*
 * Holds a type-introspection result; only inputFields is read by OrganizationMapper.
 */
package io.moderne.cli.graphql.types;

import java.util.List;

import lombok.Value;

@Value
public class IntrospectionResponse {
    String name;
    List<QueryField> fields;
    List<QueryField> inputFields;
}
