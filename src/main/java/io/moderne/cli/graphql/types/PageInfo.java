/*
 * Cursor state for paging; hasNextPage is a boxed Boolean.
 */
package io.moderne.cli.graphql.types;

import lombok.Value;

@Value
public class PageInfo {
    String endCursor;
    Boolean hasNextPage;
}
