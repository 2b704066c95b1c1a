/*
 * Represents one node of the tenant's organization tree and builds that tree from a single GraphQL
 * query. The query returns a flat list of names, parent names and repository counts. Nodes are
 * linked by name into parent-child lists under a nameless root. Children of any parent absent from
 * the response are also added to the root. Lombok `@Data` supplies the accessors, the
 * `repositoryCount` setter and a constructor taking the two final fields.
 */
package io.moderne.cli.commands.config.moderne;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import io.moderne.cli.UserUtils;
import io.moderne.cli.config.ModerneConfig;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * An organization of the configured Moderne tenant, with its child organizations and the number of repositories it
 * contains.
 */
@Data
public class Organization {
    private final String name;

    /**
     * NON_EMPTY leaves the children key out of the JSON for leaf organizations.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final List<Organization> children;

    /**
     * Not final, because a node may first be created as another organization's parent and only
     * later receive its own count.
     */
    int repositoryCount;

    public static List<Organization> all() {
        //language=GraphQL
        String query = "query allOrganizations {\n" +
                "  organizations {\n" +
                "    name\n" +
                "    parent {\n" +
                "      name\n" +
                "    }\n" +
                "    repositoriesPages {\n" +
                "      count\n" +
                "    }\n" +
                "  }\n" +
                "}";

        // The configuration is loaded from disk on every call rather than taken from the calling
        // command.
        Tenant tenant = ModerneConfig.load().tenant().get();
        // The response is read as a JsonNode and iterated below as a list of organization objects.
        JsonNode orgNodes = new GraphqlRequest(query, "", tenant, UserUtils.findGitEmail()).responseAs(JsonNode.class);

        Map<String, Organization> nameToOrg = new HashMap<>();
        // HashMap allows a null key, so the root is stored under null. Organizations with no
        // parent later resolve to it by that same null key.
        Organization root = new Organization(null, new ArrayList<>());
        nameToOrg.put(null, root);

        // keep a record of all known names to filter out those that do not show up in response
        Map<String, String> knownNames = new HashMap<>();

        if (orgNodes != null) {
            for (JsonNode orgNode : orgNodes) {
                String name = orgNode.get("name").asText();
                knownNames.put(name, name);

                String parentName = null;
                // A missing or JSON-null parent leaves `parentName` null, which attaches the
                // organization to the root.
                if (orgNode.get("parent") != null && !orgNode.get("parent").isNull()) {
                    parentName = orgNode.get("parent").get("name").asText();
                }

                int repositoryCount = orgNode.get("repositoriesPages").get("count").asInt();

                // `computeIfAbsent` reuses a placeholder made earlier as someone's parent. So if
                // "B" with parent "A" arrives before "A", the same A node later receives A's
                // count.
                Organization org = nameToOrg.computeIfAbsent(name, n -> new Organization(n, new ArrayList<>()));
                org.setRepositoryCount(repositoryCount);

                // A parent name never seen as an organization gets a placeholder here, which is
                // kept out of `knownNames`.
                Organization parent = nameToOrg.computeIfAbsent(parentName, p -> new Organization(p, new ArrayList<>()));
                parent.getChildren().add(org);
            }
        }

        // handle missing hierarchy by moving the children of organizations absent from the response under root
        for (Organization org : nameToOrg.values()) {
            // Only placeholders fail this check. If B's parent X never appears in the response, B
            // is added to the root's children, and X itself stays unreachable.
            if (org.getName() != null && knownNames.get(org.getName()) == null) {
                Organization rootNode = nameToOrg.get(null);
                rootNode.getChildren().addAll(org.getChildren());
            }
        }

        // The nameless root itself is not returned, only its children, which become the top level.
        return root.getChildren();
    }
}
