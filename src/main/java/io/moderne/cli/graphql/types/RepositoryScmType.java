/*
 * Lists the kinds of repository a Repository's scmType field can hold.
 */
package io.moderne.cli.graphql.types;

public enum RepositoryScmType {
    GitHubRepository,
    BitbucketRepository,
    GitLabRepository,
    BitbucketCloudRepository,
    AzureDevOpsRepository,
    OrphanedRepository
}
