/*
 * Resolves which organization a command works on. It first asks the REST organizations endpoint
 * for a CSV tree and, when that yields null, queries the legacy GraphQL API. selectOrganization
 * drives this. The REST path handles success, 304, 300 with Link-header choices, and access-denied
 * codes. The GraphQL path fetches the whole tree (paged when the schema offers
 * organizationsPages), flattens it and matches by id or name. When several candidates remain,
 * selectFromCandidates prints a numbered list and prompts the user. Each instance builds its
 * tenant and HTTP sender once, and the repository flag is read whenever GraphQL nodes are mapped.
 */
package io.moderne.cli.graphql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.types.OrganizationConnection;
import io.moderne.cli.graphql.types.OrganizationEdge;
import io.moderne.cli.UserUtils;
import io.moderne.cli.utils.HttpUtils;
import io.moderne.organizations.OrganizationReader;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.Stack;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.fusesource.jansi.Ansi;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;
import org.openrewrite.ipc.http.HttpSender;

public class OrganizationClient {
    /**
     * Returned as-is for an HTTP 304 reply, so this one root instance stands for "not modified"
     * rather than for a fetched tree.
     */
    public static final io.moderne.organizations.Organization<Void> NOT_MODIFIED_ORG = io.moderne.organizations.Organization.root();

    /**
     * Resolved once when the client is created; every REST and GraphQL request in this class
     * targets this tenant, and the sender is derived from it.
     */
    private final Tenant tenant = Tenant.CONFIGURED.get();
    private final HttpSender httpSender = HttpUtils.tenantHttpSender(tenant);
    /**
     * Set only by dontFetchRepositoriesInGraphql and handed to every OrganizationMapper created in
     * the GraphQL path.
     */
    private boolean noGraphqlRepositories;

    public OrganizationClient() {}

    /**
     * Fluent setter that returns this same instance, so it can be chained right after construction
     * and before a selection call.
     */
    public OrganizationClient dontFetchRepositoriesInGraphql() {
        this.noGraphqlRepositories = true;
        return this;
    }

    /**
     * The GraphQL fallback runs only when the REST path returns null. A 304 returns
     * NOT_MODIFIED_ORG, which is not null, so it never falls back. Exceptions from the REST path
     * propagate unchanged.
     */
    public io.moderne.organizations.@Nullable Organization<Void> selectOrganization(StandardCommand command, @Nullable String organizationNameOrId, @Nullable String etag, Map<String, String> metadata) {
        return Optional.ofNullable(selectFromReposCsvRestEndpoint(command, organizationNameOrId, tenant, etag, metadata))
                .orElseGet(() -> selectFromOrganizationsGraphql(command, organizationNameOrId));
    }

    /**
     * Shared pick-one logic for REST choices and GraphQL nodes. It returns null for an empty list
     * and converts a single candidate without prompting. Otherwise it prompts and converts the
     * chosen entry through toOrganization.
     */
    private static <T, M> io.moderne.organizations.@Nullable Organization<M> selectFromCandidates(
            StandardCommand command,
            List<T> candidates,
            java.util.function.Function<T, String> candidateToString,
            java.util.function.Function<T, io.moderne.organizations.Organization<M>> toOrganization
    ) {
        if (candidates.isEmpty()) {
            return null;
        }

        T candidate;
        if (candidates.size() == 1) {
            candidate = candidates.getFirst();
        } else {
            PrintWriter out = command.spec.commandLine().getOut();
            // Numbers are 1-based in the printed list, so three candidates print as [1], [2] and
            // [3] with the number in bold.
            for (int i = 0; i < candidates.size(); i++) {
                T organization = candidates.get(i);
                out.println(
                        Ansi.ansi().render("@|bold [%d]|@ %s".formatted(i + 1, candidateToString.apply(organization)))
                );
            }
            // An empty answer from the prompt ends in the "No organization selected" exception.
            candidate = command.promptUser("Select an organization [1-" + candidates.size() + "]:")
                    .map(input -> {
                        // Converts the 1-based answer to an index. With three candidates, input 2
                        // gives index 1, while 0 or 4 give -1 or 3 and fail the range check.
                        // Non-numeric input makes parseInt throw NumberFormatException.
                        int i = Integer.parseInt(input) - 1;
                        if (candidates.size() > i && i >= 0) {
                            out.println();
                            return candidates.get(i);
                        } else {
                            throw new CommandException("Select an organization in the range [1-" + candidates.size() + "]");
                        }
                    })
                    .orElseThrow(() -> new CommandException("No organization selected"));
        }
        return toOrganization.apply(candidate);
    }

    /**
     * Asks for the whole tree, or for one id when given. The caller's etag goes out as
     * If-None-Match so the server can answer 304. CSV metadata and the reply's ETag are written
     * into the caller's map.
     */
    private io.moderne.organizations.@Nullable Organization<Void> selectFromReposCsvRestEndpoint(StandardCommand command, @Nullable String organizationNameOrId, Tenant tenant,
                                                                        @Nullable String etag, Map<String, String> metadata) {
        // Declared outside the try so the catch block can name the URL in its message; it is still
        // null only if building it failed.
        String url = null;
        try {
            if (organizationNameOrId == null) {
                url = tenant.getApiHost() + "/organizations";
            } else {
                // The name or id is URL-encoded so spaces and reserved characters stay inside the
                // single id query value.
                url = tenant.getApiHost() + "/organizations?id=" + URLEncoder.encode(organizationNameOrId, StandardCharsets.UTF_8.toString());
            }
            HttpSender.Request.Builder builder = httpSender.get(url).withHeader("If-None-Match", etag);
            try (HttpSender.Response response = httpSender.send(builder.build())) {
                if (response.isSuccessful()) {
                    OrganizationReader.WithMetadata reader = new OrganizationReader().withMetadata();
                    io.moderne.organizations.Organization<Void> organization = reader.fromCsv(response.getBody());
                    metadata.putAll(reader.getMetadata());

                    // Renames the reader's id entry, so {id=abc} becomes {selected=abc}; the tree
                    // search below looks for that value.
                    if (metadata.containsKey("id")) {
                        metadata.put("selected", metadata.get("id"));
                        metadata.remove("id");
                    }

                    if (response.getHeaders().containsKey("ETag")) {
                        // Keeps only the first ETag value and strips one leading and one trailing
                        // quote, so "abc" in the header is stored as abc.
                        metadata.put("etag", response.getHeaders().get("ETag").getFirst().replaceAll("^\"", "").replaceAll("\"$", ""));
                    }

                    if (metadata.containsKey("selected")) {
                        // Depth-first search with an explicit stack for the node whose id equals
                        // the selected value. If no node matches, the whole parsed tree is
                        // returned instead.
                        Stack<io.moderne.organizations.Organization<Void>> orgStack = new Stack<>();
                        orgStack.add(organization);
                        while (!orgStack.isEmpty()) {
                            io.moderne.organizations.Organization<Void> next = orgStack.pop();
                            if (next.getId().equals(metadata.get("selected"))) {
                                return next;
                            }
                            orgStack.addAll(next.getChildren());
                        }
                    }
                    return organization;
                } else if (response.getCode() == 304) {
                    return NOT_MODIFIED_ORG;
                } else if (response.getCode() == 300) {
                    // A 300 reply lists the possible organizations in Link headers; when none can
                    // be parsed, null leads selectOrganization to the GraphQL fallback.
                    List<OrganizationChoice> organizations = parseCandidateOrganizations(response);
                    if (organizations.isEmpty()) {
                        return null;
                    }

                    // The chosen id goes back through this same method, so a second request is
                    // sent with that id and the same etag and metadata map.
                    return selectFromCandidates(
                            command,
                            organizations,
                            choice -> choice.id + " - " + choice.name,
                            organization -> selectFromReposCsvRestEndpoint(command, organization.id, tenant, etag, metadata)
                    );
                } else if (response.getCode() == 404 || response.getCode() == 401 || response.getCode() == 403) {
                    // Not found and access-denied replies return null, which lets
                    // selectOrganization try the GraphQL API.
                    return null;
                } else {
                    throw new CommandException("Request to " + url + " failed with status code " + response.getCode());
                }
            }
        } catch (Exception e) {
            // CommandExceptions, including those from the prompt and from nested calls, pass
            // through unwrapped. Any other failure, such as a CSV parse error, is wrapped, with
            // the URL added when it was built.
            if (e instanceof CommandException) {
                throw (CommandException) e;
            }
            throw new CommandException("Failed to fetch organizations" + (url == null ? "" : " from " + url), e);
        }
    }

    /**
     * Parse a response from the /organizations to get a list of required arguments for the next call, which is Id and Name.
     */
    private static List<OrganizationChoice> parseCandidateOrganizations(HttpSender.Response response) {
        // With no Link header at all, an empty list is returned, and the caller then returns null.
        List<OrganizationChoice> organizationChoices = new ArrayList<>();
        Collection<String> linkHeaders = response.getHeaders().get("Link");
        if (linkHeaders == null) {
            return organizationChoices;
        }
        for (String linkHeader : linkHeaders) {
            // Each header is cut by character positions: the URL lies between the first < and the
            // first >, and the title between title=" and the last quote. For example,
            // </organizations?id=a%2Fb>; title="Team B" gives the URL /organizations?id=a%2Fb and
            // the title Team B.
            int urlStart = linkHeader.indexOf('<');
            int urlEnd = linkHeader.indexOf('>');
            int titleStart = linkHeader.indexOf("title=\"");
            int titleEnd = linkHeader.lastIndexOf('"');
            // A header that lacks any of these markers, or has them out of order, is skipped
            // without error.
            if (urlStart < 0 || urlEnd <= urlStart || titleStart < 0 || titleEnd <= titleStart) {
                // invalid link header; skip
                continue;
            }

            String url = linkHeader.substring(urlStart + 1, urlEnd);
            String title = linkHeader.substring(titleStart + "title=\"".length(), titleEnd);
            // extract id
            int idStart = url.indexOf("id=");
            // The id runs from just after the first id= to the end of the URL, and a URL without
            // id= adds no choice. In the example above, a%2Fb decodes to a/b.
            if (idStart >= 0) {
                String id = url.substring(idStart + 3);
                // decode id if needed
                try {
                    // If decoding fails, the undecoded text is kept as the id.
                    id = URLDecoder.decode(id, StandardCharsets.UTF_8.toString());
                } catch (Exception ignored) { }
                organizationChoices.add(new OrganizationChoice(id, title));
            }
        }

        return organizationChoices;
    }

    /**
     * Queries Organizations over the legacy GraphQL API.
     */
    @Deprecated
    private io.moderne.organizations.@Nullable Organization<Void> selectFromOrganizationsGraphql(StandardCommand command, @Nullable String organizationNameOrId) {
        // A null query has nothing to match, so it returns null. An empty string is different: it
        // selects all top-level organizations below.
        if (organizationNameOrId == null) {
            return null;
        }

        @SuppressWarnings("deprecation")
        List<io.moderne.cli.graphql.Organization> candidates = findByNameOrIdWithLegacyGraphqlApis(organizationNameOrId);

        // For an empty query, every match becomes a child of a fresh root, and that root is
        // returned without prompting.
        if (organizationNameOrId.isEmpty()) {
            io.moderne.organizations.Organization<Void> owner = io.moderne.organizations.Organization.root();
            owner.getChildren().addAll(candidates.stream()
                    .map(org -> new OrganizationMapper(noGraphqlRepositories).toOrganization(org))
                    .collect(Collectors.toCollection(TreeSet::new)));
            return owner;
        }

        // Otherwise the user chooses among the matches, each shown by its id.
        return selectFromCandidates(
                command,
                candidates,
                io.moderne.cli.graphql.Organization::getId,
                org -> new OrganizationMapper(noGraphqlRepositories).toOrganization(org)
        );
    }


    /**
     * @deprecated This method uses deprecated graphql mechanisms. See {@link io.moderne.organizations.OrganizationReader}
     */
    @Deprecated
    List<io.moderne.cli.graphql.Organization> findByNameOrIdWithLegacyGraphqlApis(String nameOrId) {
        // Flattening the full tree from all() lets matching ignore depth.
        List<io.moderne.cli.graphql.Organization> flat = flatten(all());
        if (nameOrId.isEmpty()) {
            // An empty query keeps only organizations whose id is non-null and contains no slash.
            return flat.stream()
                    .filter(org -> org.getId() != null && !org.getId().contains("/"))
                    .toList();
        }

        io.moderne.cli.graphql.Organization match = null;
        // The first exact, case-sensitive id match in flatten order wins and is returned on its
        // own.
        for (io.moderne.cli.graphql.Organization organization : flat) {
            if (nameOrId.equals(organization.getId())) {
                match = organization;
                break;
            }
        }

        if (match != null) {
            return List.of(match);
        }

        // Without an id match, every organization whose name equals the query, ignoring case, is
        // returned; several ties lead to a prompt.
        return flat.stream()
                .filter(org -> org.getName().equalsIgnoreCase(nameOrId))
                .toList();
    }
    /**
     * Flatten the organization tree.
     * @deprecated This method uses deprecated graphql mechanisms. See {@link io.moderne.organizations.OrganizationReader}
     */
    @Deprecated
    private static List<io.moderne.cli.graphql.Organization> flatten(NavigableSet<io.moderne.cli.graphql.Organization> organizations) {
        // Pre-order walk: each parent comes before its descendants, and siblings follow the name
        // order of their set.
        List<io.moderne.cli.graphql.Organization> result = new ArrayList<>();
        for (io.moderne.cli.graphql.Organization organization : organizations) {
            result.add(organization);
            result.addAll(flatten(organization.getChildren()));
        }
        return result;
    }

    /**
     * Returns all accessible organizations as a tree.
     * @deprecated This method uses deprecated graphql mechanisms. See {@link io.moderne.organizations.OrganizationReader}
     */
    @Deprecated
    public NavigableSet<io.moderne.cli.graphql.Organization> all() {
        // Checks which query the schema supports through an introspection request, which adds one
        // round trip to every call.
        if (supportsOrganizationsPages(tenant)) {
            return fetchOrganizationsPaged(tenant);
        } else {
            return fetchAllOrganizations(tenant);
        }
    }

    /**
     * Single-shot query returning every organization with its parent id and name and its
     * repository count; fetchAllOrganizations links the results into a tree.
     */
    @Language("graphql")
    @Deprecated
    static String QUERY_ALL_ORGANIZATIONS = """
            query allOrganizations {
              organizations {
                id
                name
                parent {
                  id
                  name
                }
                statistics {
                  repositories
                }
              }
            }""";

    @Deprecated
    @SuppressWarnings("deprecation")
    private static NavigableSet<Organization> fetchAllOrganizations(Tenant tenant) {
        GraphqlRequest request = new GraphqlRequest(QUERY_ALL_ORGANIZATIONS, "", tenant, UserUtils.findGitEmail());
        JsonNode orgsJson = request.responseAs(JsonNode.class);

        // Maps each id to exactly one node, so a node first created from a parent reference is
        // reused when its own entry arrives. The null key holds the synthetic root that gathers
        // parentless organizations.
        Map<String, Organization> id2org = new HashMap<>();
        Organization dummyRoot = new Organization("", "");
        id2org.put(null, dummyRoot);

        // Records ids that arrived as entries, as distinct from ids known only from a parent
        // reference.
        Map<String, String> seen = new HashMap<>();
        if (orgsJson != null) {
            for (JsonNode it : orgsJson) {
                JsonNode orgNode = it;
                // Name, id and statistics.repositories are read without null checks; only parent
                // is allowed to be missing or JSON null.
                String orgName = orgNode.get("name").asText();
                String orgId = orgNode.get("id").asText();
                seen.put(orgId, orgId);

                String parentId = null;
                String parentName;

                if (orgNode.get("parent") != null && !orgNode.get("parent").isNull()) {
                    parentId = orgNode.get("parent").get("id").asText();
                    parentName = orgNode.get("parent").get("name").asText();
                } else {
                    parentName = null;
                }

                // If this id was already created as another entry's parent, computeIfAbsent keeps
                // that node, so its name stays the parent name seen earlier.
                Organization child = id2org.computeIfAbsent(orgId, id -> new Organization(id, orgName));
                child.setRepositoryCount(orgNode.get("statistics").get("repositories").asInt());
                // A null parentId looks up dummyRoot, so parentless organizations become
                // top-level.
                Organization parent = id2org.computeIfAbsent(parentId, id -> new Organization(id, parentName));
                parent.getChildren().add(child);
            }
        }
        // Parents never listed as entries have their children lifted to the root, while the parent
        // node itself stays out. For example, if B's parent A never appears as an entry, B shows
        // at the top level. dummyRoot's id is the empty string, so unless an entry had that id it
        // also passes the check, re-adding its own children, which leaves its set unchanged.
        for (Organization value : id2org.values()) {
            if (value.getId() != null && seen.get(value.getId()) == null) {
                id2org.get(null)
                        .getChildren()
                        .addAll(value.getChildren());
            }
        }
        // The root's children come back ordered by name, with the synthetic root itself left out.
        return dummyRoot.getChildren();
    }

    /**
     * Cursor-paged form of the query; first and after come from the variables JSON built in
     * fetchOrganizationsPaged.
     */
    @Language("graphql")
    @Deprecated
    static String QUERY_PAGED_ORGANIZATIONS = """
            query organizationsPages($first:Int, $after:String) {
                organizationsPages(first:$first, after:$after) {
                    pageInfo{
                        hasNextPage
                        endCursor
                    }
                    edges{
                        node{
                            id
                            name
                            parent{
                                id,
                                name
                            }
                           statistics{
                                repositories,
                            }
                        }
                    }
                }
            }""";

    @Deprecated
    @SuppressWarnings("deprecation")
    private static NavigableSet<Organization> fetchOrganizationsPaged(Tenant tenant) {
        Map<String, Organization> id2org = new HashMap<>();
        Organization dummyRoot = new Organization("", "");
        id2org.put(null, dummyRoot);
        // An empty cursor requests the first page.
        String endCursor = "";
        boolean hasMore = true;
        int pageSize = 1000;
        Map<String, String> seen = new HashMap<>();
        while (hasMore) {
            // Variables are built by concatenation, so the first request sends
            // {"first":1000,"after":""}.
            String variables = "{\"first\":" + pageSize + ",\"after\":\"" + endCursor + "\"}";
            GraphqlRequest request = new GraphqlRequest(QUERY_PAGED_ORGANIZATIONS, variables, tenant, UserUtils.findGitEmail());
            OrganizationConnection organizationsPages = request.responseAs(OrganizationConnection.class);
            if (organizationsPages != null) {
                endCursor = organizationsPages.getPageInfo().getEndCursor();
                // Paging continues only while the server reports a next page and supplies a
                // non-null cursor for it.
                hasMore = organizationsPages.getPageInfo().getHasNextPage() && endCursor != null;
                for (OrganizationEdge it : organizationsPages.getEdges()) {
                    io.moderne.cli.graphql.types.Organization orgNode = it.getNode();
                    String orgId = orgNode.getId();
                    seen.put(orgId, orgId);
                    String parentId = null;
                    String parentName;
                    // Top-level organizations have no parent object, so they end up with a null
                    // parentId and land under dummyRoot.
                    if (orgNode.getParent() != null) {
                        parentId = orgNode.getParent().getId();
                        parentName = orgNode.getParent().getName();
                    } else {
                        parentName = null;
                    }
                    // As in the single-shot fetch, a node created earlier as a parent keeps its
                    // node and name.
                    Organization child = id2org.computeIfAbsent(orgId, id -> new Organization(id, orgNode.getName()));
                    child.setRepositoryCount(orgNode.getStatistics().getRepositories());
                    Organization parent = id2org.computeIfAbsent(parentId, id -> new Organization(id, parentName));
                    parent.getChildren().add(child);
                }
            } else {
                // no page returned; stop instead of requesting the same page forever
                hasMore = false;
            }
        }
        // Same lifting of children from never-listed parents as in fetchAllOrganizations, applied
        // after all pages have been read.
        for (Organization value : id2org.values()) {
            if (value.getId() != null && seen.get(value.getId()) == null) {
                id2org.get(null)
                        .getChildren()
                        .addAll(value.getChildren());
            }
        }
        return dummyRoot.getChildren();
    }

    @Deprecated
    public static boolean supportsOrganizationsPages(Tenant tenant) {
        String fieldName = "organizationsPages";
        // Returns true only when organizationsPages is among the query field names; a null
        // response means false.
        GraphqlRequest request = new GraphqlRequest(INTROSPECTION_QUERY_EXISTS_QUERY, "", tenant, UserUtils.findGitEmail());
        JsonNode responseJson = request.responseAs(JsonNode.class);
        if (responseJson != null) {
            ArrayNode fields = (ArrayNode) responseJson.get("queryType").get("fields");
            for (JsonNode it : fields) {
                JsonNode field = it;
                if (field.get("name").asText().equals(fieldName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Deprecated
    @Language("graphql")
    private static final String INTROSPECTION_QUERY_EXISTS_QUERY = """
            query QueryIntrospection {
                __schema {
                    queryType {
                        fields {
                            name
                        }
                    }
                }
            }
            """;

    /**
     * One id and title pair parsed from a Link header. The id feeds the follow-up request, and
     * both parts are shown in the prompt as "id - name".
     */
    private static class OrganizationChoice {
        final String id;
        final String name;

        OrganizationChoice(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

}
