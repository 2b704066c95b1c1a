/*
 * Receives callbacks from Organization.diff for deleted, changed and added organizations and
 * repositories. Every method is an empty default, so an implementation overrides only the events
 * it needs.
 */
package io.moderne.organizations;

public interface OrganizationDiffHandler<M> {
    default void organizationDeleted(Organization<M> before) {}
    default void organizationChanged(Organization<M> before, Organization<M> after) {}
    default void organizationAdded(Organization<M> after) {}

    default void repositoryDeleted(Organization<M> before, Organization<M> after, RepositorySpec<M> beforeRepo) {}
    default void repositoryAdded(Organization<M> before, Organization<M> after, RepositorySpec<M> afterRepo) {}
    default void repositoryChanged(Organization<M> before, Organization<M> after, RepositorySpec<M> beforeRepo, RepositorySpec<M> afterRepo) {}
}
