/*
 * Immutable Lombok value type that carries a single repository count.
 */
package io.moderne.cli.graphql.types;

import lombok.Value;

@Value
public class Statistics {
    int repositories;
}
