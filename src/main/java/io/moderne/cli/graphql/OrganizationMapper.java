/*
 * Converts an organization tree reported by the Moderne GraphQL API into the
 * io.moderne.organizations model and attaches a RepositorySpec with clone URIs to each
 * organization. When an instance is built, it creates its repository query once; first it asks the
 * schema whether Azure DevOps repositories exist, and it caches that answer in a static field
 * shared by all instances. toOrganization turns the slash-separated id into ancestor nodes and
 * then recurses depth first. At each level it pages through the repositories, derives clone URIs
 * from the configured protocols and, for ingested repositories, looks up the published LST
 * location.
 */
package io.moderne.cli.graphql;

import io.moderne.cli.CommandException;
import io.moderne.cli.LstArtifacts;
import io.moderne.cli.commands.config.clone.Protocol;
import io.moderne.cli.commands.git.GitRemoteParseService;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.types.IntrospectionResponse;
import io.moderne.cli.graphql.types.OrganizationResponse;
import io.moderne.cli.graphql.types.RepositoryEdge;
import io.moderne.cli.graphql.types.RepositoryScmType;
import io.moderne.cli.UserUtils;
import io.moderne.cli.utils.LogUtils;
import io.moderne.organizations.IngestSpec;
import io.moderne.organizations.Organization;
import io.moderne.organizations.Publication;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;
import org.openrewrite.GitRemote;

@Deprecated
@RequiredArgsConstructor
public class OrganizationMapper {
    private static final int PAGE_SIZE = 100;

    // Static cache for ADO repository support check
    private static @Nullable Boolean ADO_REPOS_SUPPORTED = null;

    @Language("graphql")
    private final String orgQuery = buildOrganizationQuery(hasAzureDevOpsSupport(Tenant.CONFIGURED.get()));

    /**
     * When true, no repositories are fetched. Each organization instead gets as many placeholder
     * specs as its reported repository count.
     */
    private final boolean noGraphqlRepositories;

    /**
     * Removes the Azure DevOps inline fragment when the schema lacks that type, because GraphQL
     * validation rejects a fragment on an unknown type.
     */
    static String buildOrganizationQuery(boolean hasAzureDevOpsSupport) {
        String query = ORGANIZATION_REPOSITORIES_QUERY;
        if (!hasAzureDevOpsSupport) {
            // This text must match the fragment's indentation in ORGANIZATION_REPOSITORIES_QUERY
            // character for character. The \s escapes stop the leading spaces from being stripped
            // as incidental whitespace, and any mismatch turns replace into a silent no-op.
            query = query.replace("""
                    \s         ... on AzureDevOpsRepository {
                    \s           changeset
                    \s         }
                    """, "");
        }
        return query;
    }

    private static boolean hasAzureDevOpsSupport(Tenant tenant) {
        if (ADO_REPOS_SUPPORTED != null) {
            return ADO_REPOS_SUPPORTED;
        }

        String query = """
                query {
                  __schema {
                    types {
                      name
                    }
                  }
                }""";

        try {
            // The returned map is expected to carry a "types" list. A null response or a missing
            // key gives an empty list, which is then cached as false.
            Map<String, Object> response = new GraphqlRequest(query, "", tenant).firstResponse();
            //noinspection unchecked
            List<Map<String, Object>> types = Optional.ofNullable(response)
                    .map(r -> r.get("types"))
                    .map(List.class::cast)
                    .orElse(List.of());

            // The assignment caches the result. Only a request that returns reaches this line, so
            // a failure is never cached and the next call tries again.
            return ADO_REPOS_SUPPORTED = types.stream()
                    .anyMatch(t -> "AzureDevOpsRepository".equals(t.get("name")));
        } catch (CommandException e) {
            throw e;
        } catch (Throwable t) {
            throw new CommandException("Unable to fetch API type information because the Moderne instance is unreachable", t);
        }
    }

    /**
     * Builds id-less ancestor nodes from the id path. For "a/b/c" it creates nodes named "a" and
     * "b", with b's parent a. The organization itself then gets id "a/b/c" with parent b. An id
     * without a slash, or a null id, leaves the parent null.
     */
    public Organization<Void> toOrganization(io.moderne.cli.graphql.Organization organization) {
        Organization<Void> rootOrg = null;
        if (organization.getId() != null) {
            String[] ids = organization.getId().split("/");
            for (int i = 0; i < ids.length - 1; i++) {
                String id = ids[i];
                rootOrg = new Organization<>(null, id, false, rootOrg, new TreeSet<>(), new TreeSet<>());
            }
        }
        // This fresh set collects every repository id placed anywhere in the resulting tree.
        return toOrganizationRecursive(organization, rootOrg, new HashSet<>());
    }

    /**
     * Children are converted before this organization's own repositories, and each child's ids are
     * merged into repositoryIds afterwards. A repository already listed under any descendant is
     * therefore not added again here. Siblings each start with an empty set, so the same
     * repository can appear under two siblings.
     */
    @SuppressWarnings("NullAway")
    private Organization<Void> toOrganizationRecursive(io.moderne.cli.graphql.Organization organization,
                                                       @Nullable Organization<Void> rootOrg,
                                                       Set<RepositoryId> repositoryIds) {
        Organization<Void> org = new Organization<>(organization.getId(), organization.getName(), false, rootOrg, new TreeSet<>(), new TreeSet<>());
        if (organization.getChildren() != null) {
            for (io.moderne.cli.graphql.Organization child : organization.getChildren()) {
                Set<RepositoryId> childSeen = new HashSet<>();
                org.getChildren().add(toOrganizationRecursive(child, org, childSeen));
                repositoryIds.addAll(childSeen);
            }
        }

        // placeholder repositories, one per reported repository, without querying GraphQL
        if (noGraphqlRepositories) {
            for (int i = 0; i < organization.getRepositoryCount(); i++) {
                // Each placeholder gets a random UUID as its path, so the placeholder ids differ
                // from one another.
                org.getRepositories().add(new RepositorySpec("doesnotmatter",
                        List.of(),
                        new RepositoryId("doesnotmatter", UUID.randomUUID().toString(), null),
                        null,
                        new IngestSpec(null, null, null, null, null, null),
                        new Publication(null, null, null), null));
            }
        } else {
            // All pages are fetched, one request per page, before any duplicate is filtered out.
            for (RepositoryEdge edge : getRepositories(organization)) {
                RepositoryId repoId = new RepositoryId(
                        edge.getNode().getOrigin(),
                        edge.getNode().getPath(),
                        edge.getNode().getBranch());
                // add returns false for an id already seen in this organization or its
                // descendants, which skips the duplicate.
                if (repositoryIds.add(repoId)) {
                    List<String> cloneUris = cloneUris(edge.getNode().getScmType(), edge.getNode().getOrigin(), edge.getNode().getPath());
                    // An empty list means no clone protocol yields a URI. This fails the whole
                    // conversion instead of building a spec without one.
                    if (cloneUris.isEmpty()) {
                        throw new CommandException("No clone protocol configured.", "Use @|bold mod config clone protocol edit <https|ssh>|@ to add a protocol.");
                    }

                    // The first URI, in configured protocol order, becomes the primary clone URI
                    // and the rest become alternates. With protocols [HTTPS, SSH], the HTTPS URI
                    // is primary.
                    RepositorySpec repositorySpec = new RepositorySpec(cloneUris.get(0),
                            cloneUris.size() > 1 ? cloneUris.subList(1, cloneUris.size()) : List.of(),
                            repoId,
                            edge.getNode().getChangeset(),
                            new IngestSpec(null, null, null, null, null, null),
                            new Publication(null, null, null), null);

                    if (edge.getNode().getIngested() != null) {
                        // resolve the remote URI of ingested repositories
                        @Nullable URI uri = LstArtifacts.findLstUri(repositorySpec, Tenant.CONFIGURED.get(), LogUtils.NULL_PRINT_WRITER);
                        if (uri != null) {
                            repositorySpec.getPublication().setRemoteUri(uri);
                        }
                    }
                    org.getRepositories().add(repositorySpec);
                }
            }
        }
        return org;
    }

    /**
     * Uses cursor pagination with PAGE_SIZE items per page. With 250 repositories, the requests
     * pass after as null, then page one's endCursor, then page two's, and the third reply reports
     * no next page. Each iteration also repeats the showMissing introspection request.
     */
    private List<RepositoryEdge> getRepositories(io.moderne.cli.graphql.Organization organization) {
        List<RepositoryEdge> repositories = new ArrayList<>();
        String cursor = null;
        boolean hasNextPage = false;
        String authEmail = UserUtils.findGitEmail();
        do {
            Tenant tenant = Tenant.CONFIGURED.get();
            // Builds the JSON variables by string formatting. A null cursor is written as the JSON
            // literal null and any other cursor is quoted. The filter is an empty object unless
            // the server's filter type accepts showMissing.
            String variables = "{\"organization\": \"%s\", \"first\": %d, \"after\": %s, \"filter\": %s}".formatted(
                    organization.getId(), PAGE_SIZE, cursor == null ? null : "\"" + cursor + "\"",
                    showMissingExists(tenant, authEmail) ? "{\"showMissing\": true}" : "{}"
            );
            OrganizationResponse response = new GraphqlRequest(orgQuery, variables, tenant, authEmail).responseAs(OrganizationResponse.class);

            if (response != null) {
                hasNextPage = response.getRepositoriesPages().getPageInfo().getHasNextPage();
                String endCursor = response.getRepositoriesPages().getPageInfo().getEndCursor();
                if (hasNextPage && endCursor != null) {
                    cursor = endCursor;
                }
                repositories.addAll(response.getRepositoriesPages().getEdges());
            }
        } while (hasNextPage);
        return repositories;
    }

    /**
     * Asks the schema for the RepositoryFilter input type and reports whether it has a field named
     * showMissing. A null response or a null field list gives false.
     */
    private static boolean showMissingExists(Tenant tenant, @Nullable String authEmail) {
        IntrospectionResponse response = new GraphqlRequest(SHOW_MISSING_INTROSPECTION_QUERY, "{}", tenant, authEmail).responseAs(IntrospectionResponse.class);
        if (response != null && response.getInputFields() != null && response.getInputFields().stream().anyMatch(field -> "showMissing".equals(field.getName()))) {
            return true;
        }
        return false;
    }

    /**
     * Produces one URI per configured protocol, in configured order, by mapping the SCM type to a
     * GitRemote service. The protocol name is lowercased, so HTTPS is passed as "https".
     */
    private static List<String> cloneUris(RepositoryScmType scmType, String origin, String path) {
        return Objects.requireNonNull(Protocol.CONFIGURED.get()).stream()
                .map(protocol -> {
                    GitRemote.Service service = switch (scmType) {
                        case AzureDevOpsRepository -> GitRemote.Service.AzureDevOps;
                        case BitbucketCloudRepository -> GitRemote.Service.BitbucketCloud;
                        case BitbucketRepository -> GitRemote.Service.Bitbucket;
                        case GitLabRepository -> GitRemote.Service.GitLab;
                        case GitHubRepository -> GitRemote.Service.GitHub;
                        // This is thrown outside the try below, so it propagates as
                        // IllegalArgumentException and is not turned into a CommandException.
                        case OrphanedRepository -> throw new IllegalArgumentException("OrphanedRepository has no SCM service");
                    };
                    try {
                        return GitRemoteParseService.getParser().buildUri(service, origin, path, protocol.name().toLowerCase()).toString();
                    } catch(IllegalArgumentException e) {
                        throw CommandException.builder("Unable to build clone URL with origin: " + origin + " and protocol: " + protocol.name() + ".")
                                .suggest("Use @|bold mod config clone protocol edit <https|ssh>|@ to configure the supported protocols.")
                                .cause(e)
                                .showStack(false)
                                .build();
                    }
                })
                .toList();
    }

    /**
     * Introspection query run by showMissingExists; its result is mapped onto
     * IntrospectionResponse.
     */
    @Language("graphql") private static final String SHOW_MISSING_INTROSPECTION_QUERY = """
        query {
          __type(name: "RepositoryFilter") {
            name
            kind
            inputFields {
              name
            }
          }
        }""";

    /**
     * __typename is aliased as scmType so it maps onto RepositoryScmType. changeset is requested
     * through per-type fragments, and buildOrganizationQuery removes the Azure DevOps fragment
     * when that type is unsupported.
     */
    @Language("graphql") private static final String ORGANIZATION_REPOSITORIES_QUERY = """
            query ($organization: ID!, $first: Int, $after: String, $filter: RepositoryFilter = {}) {
              organization(id: $organization) {
                repositoriesPages(first: $first, after: $after, filter: $filter) {
                  pageInfo{
                    endCursor
                    hasNextPage
                  }
                  count
                  edges {
                    node {
                      scmType:__typename
                      origin
                      path
                      branch
                      ingested
                      ... on GitHubRepository {
                        changeset
                      }
                      ... on GitLabRepository {
                        changeset
                      }
                      ... on BitbucketRepository {
                        changeset
                      }
                      ... on BitbucketCloudRepository {
                        changeset
                      }
                      ... on AzureDevOpsRepository {
                        changeset
                      }
                    }
                  }
                }
              }
            }""";
}
