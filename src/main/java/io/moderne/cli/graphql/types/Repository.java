/*
 * Immutable repository record in which only changeset and ingested are marked as possibly null.
 */
package io.moderne.cli.graphql.types;

import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
public class Repository {
    RepositoryScmType scmType;
    String origin, path, branch;
    @Nullable String changeset;
    @Nullable String ingested;
}
