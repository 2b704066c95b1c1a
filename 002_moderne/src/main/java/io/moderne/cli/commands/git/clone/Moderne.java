/*
 * Clones the repositories of one Moderne organization at the branch and changeset recorded for
 * each. It sends a GraphQL query through GraphqlRequest for the current tenant and writes the
 * request, as a curl command, to clone.log in the clone directory. It turns each returned
 * repository node into a CloneRepositoryRequest with an SSH URL, an HTTPS URL, the branch and the
 * changeset. The list, cut to the optional limit, goes to CloneRepositoryRequest.cloneAll, which
 * does the cloning.
 */
package io.moderne.cli.commands.git.clone;

import com.fasterxml.jackson.databind.JsonNode;

import io.moderne.cli.UserUtils;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.SneakyThrows;

import org.openrewrite.internal.lang.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "moderne",
        headerHeading = "@|bold,underline Usage|@:%n%n",
        header = "Clones the repositories in an organization on Moderne.",
        description = "The repositories are cloned at the same branch and changeset of the LST that represents " +
                      "that repository in the organization in Moderne so that a subsequent @|bold mod build|@ will " +
                      "trivially match and download the LST from Moderne. By default a maximum of 20 repositories " +
                      "will be cloned. Use --limit to change this.")
@SuppressWarnings("NotNullFieldNotInitialized")
class Moderne extends CloneCommand {

    /**
     * Shared clone options: the target directory (cloneInto) and the optional repository limit
     * come from here.
     */
    @CommandLine.Mixin
    CloneOptions cloneOptions;

    /**
     * Index 1 is this command's positional argument; the GraphQL query sends it as the
     * organization id.
     */
    @CommandLine.Parameters(index = "1", description = "The name of an organization in Moderne. " +
                                                       "All repositories in that organization will be cloned at the branch and commit of their current LSTs.")
    private String organization;

    @Override
    @SneakyThrows
    public void run() {
        printAction("Listing repositories from Moderne ");
        String findRepositories = "query ($organization: ID!, $first: Int) {\n" +
                "  organization(id: $organization) {\n" +
                "    repositoriesPages(first: $first) {\n" +
                "      count\n" +
                "      edges {\n" +
                "        node {\n" +
                "          scmType:__typename\n" +
                "          origin\n" +
                "          path\n" +
                "          branch\n" +
                "          ... on GitHubRepository {\n" +
                "            changeset\n" +
                "          }\n" +
                "          ... on GitLabRepository {\n" +
                "            changeset\n" +
                "          }\n" +
                "          ... on BitbucketRepository {\n" +
                "            changeset\n" +
                "          }\n" +
                "          ... on BitbucketCloudRepository {\n" +
                "            changeset\n" +
                "          }\n" +
                "        }\n" +
                "      }\n" +
                "    }\n" +
                "  }\n" +
                "}";
        // With no limit, String.format renders the null argument for %d as the text null, so the
        // query gets "first": null.
        String variables = String.format("{\"organization\": \"%s\", \"first\": %d}", organization, cloneOptions.limit == null ? null : cloneOptions.limit);

        String gitEmail = UserUtils.findGitEmail();
        Tenant tenant = (Tenant) TenantSources.current().get();

        GraphqlRequest request = new GraphqlRequest(findRepositories, variables, tenant, gitEmail);

        // A failure to write clone.log is swallowed, so a missing or read-only clone directory
        // does not stop the listing.
        try (FileWriter writer = new FileWriter(cloneOptions.cloneInto.resolve("clone.log").toFile())) {
            writer.write("------------------------------------\n");
            writer.write("Requesting repositories from Moderne\n");
            writer.write("Command: " + request.toCurlString(false) + "\n");
            writer.write("------------------------------------\n\n");
        } catch (IOException ignored) {
        }

        // The response is read as the node that holds repositoriesPages directly, and a null
        // response leaves the list empty and the count at zero.
        JsonNode response = request.responseAs(JsonNode.class);

        List<CloneRepositoryRequest> repositories = new ArrayList<>();
        int repositoriesCount = 0;

        if (response != null) {
            // count is the organization's total, which can be larger than the number of edges
            // returned for the first argument.
            repositoriesCount += response.get("repositoriesPages").get("count").asInt();
            JsonNode repoEdges = response.get("repositoriesPages").get("edges");
            // Each node yields two URLs from the same scmType, origin and path: the first with ssh
            // set to true and the second with ssh set to false. The five trailing nulls are
            // per-repository build settings, which this query does not supply. A node without
            // __typename fails requireNonNull.
            for (CloneRepositoryRequest repository : StreamSupport.stream(repoEdges.spliterator(), false)
                    .map(edge -> edge.get("node"))
                    .map(repoNode -> new CloneRepositoryRequest(
                            buildRepositoryUrl(Objects.requireNonNull(textOrNull(repoNode, "scmType")),
                                    textOrNull(repoNode, "origin"),
                                    textOrNull(repoNode, "path"),
                                    true),
                            buildRepositoryUrl(Objects.requireNonNull(textOrNull(repoNode, "scmType")),
                                    textOrNull(repoNode, "origin"),
                                    textOrNull(repoNode, "path"),
                                    false),
                            textOrNull(repoNode, "branch"),
                            textOrNull(repoNode, "changeset"),
                                null,
                                null,
                                null,
                                null,
                                null))
                    .collect(Collectors.toList())) {
                // The limit is applied again on the client side, so at most limit requests are
                // kept even if the server returns more edges; with no limit every edge is kept.
                if(cloneOptions.limit != null && repositories.size() >= cloneOptions.limit) {
                    break;
                }
                repositories.add(repository);
            }
        }

        // Shows the organization total next to the number actually queued, which lets a user see
        // how much the limit cut.
        spec.commandLine().getOut().printf("Moderne contains %d repositories in %s. Cloning the first %s.%n",
                repositoriesCount,
                organization, repositories.size());

        CloneRepositoryRequest.cloneAll(repositories, this, cloneOptions, false, metadataOnly);
    }

    @Nullable
    private static String textOrNull(JsonNode node, String field) {
        // A field that is absent or explicitly JSON null both give null; other values are turned
        // into text by asText.
        if (node.hasNonNull(field)) {
            return node.get(field).asText();
        }
        return null;
    }

    private static String buildRepositoryUrl(String scmType, String origin, String path, boolean ssh) {
        boolean isBitbucketRepository = scmType.equals("BitbucketRepository");
        String bitbucketSpecificPathSegment = isBitbucketRepository && !ssh ? "scm/" : "";
        String trailing = scmType.equals("GitlabRepository") || ssh ? ".git" : "";
        String realPath = bitbucketSpecificPathSegment + path + trailing;

        String protocol = ssh ? "ssh://git@" : "https://";
        return protocol + origin + (isBitbucketRepository && ssh ? ":7999" : "") + "/" + realPath;
    }
}
