/*
 * Wraps the repositoriesPages result that OrganizationMapper reads page by page.
 */
package io.moderne.cli.graphql.types;

import lombok.Value;

@Value
public class OrganizationResponse {
    RepositoriesPages repositoriesPages;
}
