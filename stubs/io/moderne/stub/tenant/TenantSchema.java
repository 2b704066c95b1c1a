/*
 * Stand-in for the tenant API server: the GraphQL schema the local stand-in offers and the
 * resolvers that answer it from TenantData (organizations, repositories, latest builds, SCM
 * configurations) and TenantStore (recipe deployments and their recipes, build results). The
 * license query always refuses: this server issues no license keys.
 */
package io.moderne.stub.tenant;

import io.moderne.stub.tenant.Graphql.GraphqlException;
import io.moderne.stub.tenant.TenantData.Org;
import io.moderne.stub.tenant.TenantData.Repo;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.openrewrite.marketplace.RecipeListing;

/**
 * Answers each GraphQL field through resolve, which takes the parent type name, the parent value,
 * the field and its arguments. Query and Mutation fields read TenantData or read and write
 * TenantStore, Organization fields come from the Org, a Repo answers the Repository fields, and
 * any other parent is a map whose entry under the field name is the answer. concreteType picks the
 * object type of an interface value from a Repo's scmType or from a map's "__typename" entry, so a
 * map without that entry gives null. The constructor checks that each repository's scmType names
 * an SDL type implementing Repository, and throws IllegalArgumentException otherwise. Lists served
 * as connections go through page, whose cursors hold indexes into the whole list, so a cursor
 * keeps its meaning only while that list keeps its order.
 */
final class TenantSchema implements Graphql.Resolver {

    static final String SDL = """
            type Query {
              organizations: [Organization!]!
              organizationsPages(first: Int, after: String): OrganizationConnection!
              organization(id: ID!): Organization
              latestBuild(repositoryInput: RepositoryInput!): Build
              recipeDeployments(state: RecipeDeploymentState): [RecipeDeployment!]!
              accessTokens: [AccessToken!]!
              license: License
              scmConfigurations: [ScmConfiguration!]!
              searchRecipes(query: String!, first: Int, after: String): RecipeConnection!
            }
            type Mutation {
              loadRecipes(groupId: String!, artifactId: String!, version: String!, datedSnapshotVersion: String): RecipeDeployment!
              reportModerneCliBuildResult(input: CliBuildResultInput!): Boolean!
            }
            type Organization {
              id: ID!
              name: String!
              parent: Organization
              statistics: OrganizationStatistics!
              repositoriesPages(first: Int, after: String, filter: RepositoryFilter): RepositoryConnection!
            }
            type OrganizationStatistics { repositories: Int! }
            type PageInfo { hasNextPage: Boolean! endCursor: String }
            type OrganizationConnection { pageInfo: PageInfo! count: Int! edges: [OrganizationEdge!]! }
            type OrganizationEdge { cursor: String! node: Organization! }
            type RepositoryConnection { pageInfo: PageInfo! count: Int! edges: [RepositoryEdge!]! }
            type RepositoryEdge { cursor: String! node: Repository! }
            input RepositoryFilter { showMissing: Boolean }
            input RepositoryInput { origin: String! path: String! branch: String }
            interface Repository { origin: String! path: String! branch: String ingested: DateTime }
            type GitHubRepository implements Repository { origin: String! path: String! branch: String ingested: DateTime changeset: String }
            type GitLabRepository implements Repository { origin: String! path: String! branch: String ingested: DateTime changeset: String }
            type BitbucketRepository implements Repository { origin: String! path: String! branch: String ingested: DateTime changeset: String }
            type BitbucketCloudRepository implements Repository { origin: String! path: String! branch: String ingested: DateTime changeset: String }
            type AzureDevOpsRepository implements Repository { origin: String! path: String! branch: String ingested: DateTime changeset: String }
            type Build { changeset: String! ingested: DateTime asts: [Ast!]! }
            type Ast { url: String! location: String! }
            enum RecipeDeploymentState { QUEUED LOADING FINISHED ERROR }
            type RecipeDeployment { id: ID! state: RecipeDeploymentState! stateMessage: String artifact: RecipeArtifact }
            type RecipeArtifact {
              groupId: String! artifactId: String! version: String! requestedVersion: String
              datedSnapshotVersion: String repositoryUrl: String
            }
            type RecipeConnection { pageInfo: PageInfo! count: Int! edges: [RecipeEdge!]! }
            type RecipeEdge { cursor: String! node: Recipe! }
            type Recipe { id: ID! name: String! description: String! recipeArtifact: RecipeArtifact! }
            type AccessToken { id: ID! description: String created: DateTime! }
            type License { key: String! }
            interface ScmConfiguration { resourceId: String! alternateUrls: [String!]! }
            type GitHubConfiguration implements ScmConfiguration { resourceId: String! alternateUrls: [String!]! }
            type GitLabConfiguration implements ScmConfiguration { resourceId: String! alternateUrls: [String!]! }
            type BitbucketConfiguration implements ScmConfiguration { resourceId: String! alternateUrls: [String!]! }
            type BitbucketCloudConfiguration implements ScmConfiguration { resourceId: String! alternateUrls: [String!]! }
            type AzureDevOpsConfiguration implements ScmConfiguration { resourceId: String! alternateUrls: [String!]! }
            input CliBuildResultInput {
              repository: RepositoryInput! success: Boolean! buildTimeMs: Int! sourceFiles: Int! operatingSystem: String
              cliVersion: String buildJobLink: String buildTools: [CliBuildToolInput!]
            }
            input CliBuildToolInput { step: String success: Boolean buildTimeMs: Int version: String sourceFiles: Int }
            scalar DateTime
            """;

    static final Graphql.Schema SCHEMA = Graphql.Schema.parse(SDL);

    private final TenantData data;
    private final TenantStore store;
    private final Instant started = Instant.now();

    TenantSchema(TenantData data, TenantStore store) {
        this.data = data;
        this.store = store;
        for (Repo repo : data.allRepositories()) {
            if (!SCHEMA.types.containsKey(repo.scmType()) || !SCHEMA.type(repo.scmType()).interfaces().contains("Repository")) {
                throw new IllegalArgumentException("Unknown scmType " + repo.scmType() + " for " + repo.cloneUrl());
            }
        }
    }

    @Override
    public Object resolve(String typeName, Object source, String field, Map<String, Object> args) {
        return switch (typeName) {
            case "Query" -> query(field, args);
            case "Mutation" -> mutation(field, args);
            case "Organization" -> organization((Org) source, field, args);
            default -> {
                if (source instanceof Repo repo) {
                    yield switch (field) {
                        case "origin" -> repo.origin();
                        case "path" -> repo.path();
                        case "branch" -> repo.branch();
                        case "changeset" -> repo.changeset();
                        case "ingested" -> repo.published();
                        default -> null;
                    };
                }
                yield ((Map<?, ?>) source).get(field);
            }
        };
    }

    @Override
    public String concreteType(String abstractType, Object value) {
        return value instanceof Repo repo ? repo.scmType() : (String) ((Map<?, ?>) value).get("__typename");
    }

    private Object query(String field, Map<String, Object> args) {
        switch (field) {
            case "organizations":
                return data.organizations();
            case "organizationsPages":
                return page(data.organizations(), args.get("first"), args.get("after"));
            case "organization":
                return data.organization(String.valueOf(args.get("id")));
            case "latestBuild":
                return latestBuild((Map<?, ?>) args.get("repositoryInput"));
            case "recipeDeployments":
                Object state = args.get("state");
                return store.deployments().stream().filter(d -> state == null || state.equals(d.get("state"))).toList();
            case "accessTokens":
                Map<String, Object> token = new LinkedHashMap<>();
                token.put("id", "start-token");
                token.put("description", "The token the tenant stand-in was started with");
                token.put("created", started.toString());
                return List.of(token);
            case "license":
                throw new GraphqlException("No license key is available from this server.");
            case "scmConfigurations":
                Map<String, Map<String, Object>> byOrigin = new LinkedHashMap<>();
                for (Repo repo : data.allRepositories()) {
                    byOrigin.computeIfAbsent(repo.origin(), origin -> {
                        Map<String, Object> config = new LinkedHashMap<>();
                        config.put("__typename", repo.scmType().replaceFirst("Repository$", "Configuration"));
                        config.put("resourceId", "https://" + origin);
                        config.put("alternateUrls", List.of());
                        return config;
                    });
                }
                return List.copyOf(byOrigin.values());
            case "searchRecipes":
                // A recipe matches when each word of the query is in its id, name or description.
                String[] words = String.valueOf(args.get("query")).toLowerCase(Locale.ROOT).split("\\s+");
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> deployment : store.deployments()) {
                    for (RecipeListing listing : store.recipes((Map<?, ?>) deployment.get("artifact"))) {
                        String text = (listing.getName() + " " + listing.getDisplayName() + " " + listing.getDescription()).toLowerCase(Locale.ROOT);
                        if (Arrays.stream(words).allMatch(text::contains)) {
                            Map<String, Object> recipe = new LinkedHashMap<>();
                            recipe.put("id", listing.getName());
                            recipe.put("name", listing.getDisplayName());
                            recipe.put("description", listing.getDescription());
                            recipe.put("recipeArtifact", deployment.get("artifact"));
                            found.add(recipe);
                        }
                    }
                }
                return page(found, args.get("first"), args.get("after"));
            default:
                throw new GraphqlException("Field \"" + field + "\" is not served.");
        }
    }

    private Object mutation(String field, Map<String, Object> args) {
        if (field.equals("loadRecipes")) {
            Object dated = args.get("datedSnapshotVersion");
            // The program writes a missing dated snapshot version into the mutation as "null".
            return store.deploy((String) args.get("groupId"), (String) args.get("artifactId"), (String) args.get("version"),
                    dated == null || "null".equals(dated) ? null : dated.toString());
        }
        store.buildResult(args.get("input"));
        return true;
    }

    private Object organization(Org org, String field, Map<String, Object> args) {
        return switch (field) {
            case "id" -> org.id;
            case "name" -> org.name;
            case "parent" -> org.parent == null || org.parent.isRoot() ? null : org.parent;
            case "statistics" -> Map.of("repositories", data.repositories(org).size());
            case "repositoriesPages" -> {
                Map<?, ?> filter = (Map<?, ?>) args.get("filter");
                boolean showMissing = filter != null && Boolean.TRUE.equals(filter.get("showMissing"));
                // Without showMissing, repositories that have no LST yet (no published time) are left out.
                List<Repo> repos = data.repositories(org).stream().filter(r -> showMissing || r.published() != null).toList();
                yield page(repos, args.get("first"), args.get("after"));
            }
            default -> null;
        };
    }

    private Map<String, Object> latestBuild(Map<?, ?> input) {
        Repo repo = input == null ? null : data.repository(
                strip((String) input.get("origin")), (String) input.get("path"), (String) input.get("branch"));
        if (repo == null || repo.changeset() == null) {
            return null;
        }
        List<Map<String, Object>> asts = new ArrayList<>();
        if (repo.publishUri() != null) {
            int slash = repo.publishUri().lastIndexOf('/');
            Map<String, Object> ast = new LinkedHashMap<>();
            ast.put("url", repo.publishUri().substring(0, slash + 1));
            ast.put("location", repo.publishUri().substring(slash + 1));
            asts.add(ast);
        }
        Map<String, Object> build = new LinkedHashMap<>();
        build.put("changeset", repo.changeset());
        build.put("ingested", repo.published());
        build.put("asts", asts);
        return build;
    }

    /**
     * An origin given with a scheme or user ("https://github.com", "git@github.com") names the same
     * host as the bare origin.
     */
    private static String strip(String origin) {
        return origin == null ? null : origin.replaceFirst("^[a-zA-Z+]+://", "").replaceFirst("^[^@/]+@", "").replaceFirst("/$", "");
    }

    /**
     * One page of a list: edges after the "after" cursor, at most "first" of them (all when
     * absent). A cursor is the Base64 form of "cursor:INDEX"; an empty one starts at the beginning.
     */
    static Map<String, Object> page(List<?> items, Object first, Object after) {
        int start = 0;
        if (after != null && !after.toString().isEmpty()) {
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(after.toString()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                decoded = "";
            }
            if (!decoded.matches("cursor:\\d+")) {
                throw new GraphqlException("Invalid cursor \"" + after + "\".");
            }
            start = Math.min(items.size(), Integer.parseInt(decoded.substring("cursor:".length())) + 1);
        }
        int size = first == null ? items.size() : ((Number) first).intValue();
        if (size < 0) {
            throw new GraphqlException("Argument \"first\" must not be negative.");
        }
        int end = (int) Math.min(items.size(), (long) start + size);
        List<Map<String, Object>> edges = new ArrayList<>();
        for (int i = start; i < end; i++) {
            Map<String, Object> edge = new LinkedHashMap<>();
            edge.put("cursor", cursor(i));
            edge.put("node", items.get(i));
            edges.add(edge);
        }
        Map<String, Object> pageInfo = new LinkedHashMap<>();
        pageInfo.put("hasNextPage", end < items.size());
        pageInfo.put("endCursor", edges.isEmpty() ? null : cursor(end - 1));
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("pageInfo", pageInfo);
        page.put("count", items.size());
        page.put("edges", edges);
        return page;
    }

    private static String cursor(int index) {
        return Base64.getEncoder().encodeToString(("cursor:" + index).getBytes(StandardCharsets.UTF_8));
    }
}
