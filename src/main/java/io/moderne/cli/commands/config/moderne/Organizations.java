/*
 * Adds an "organizations" command group whose "show" subcommand fetches the organization tree
 * through OrganizationClient and prints it, either as indented text or as a pretty-printed JSON
 * array. Both output paths start from rootOrganization(), which fails with a CommandException when
 * no root comes back. Every printed organization carries a count of distinct repository ids across
 * the organizations that countRepositories visits from it. In JSON mode the root itself is left
 * out: only its children and their nested children are written.
 */
package io.moderne.cli.commands.config.moderne;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.graphql.OrganizationClient;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrewrite.internal.StringUtils;

import picocli.CommandLine;

@CommandLine.Command(
        name = "organizations",
        optionListHeading = "@|bold,underline Options|@:%n%n",
        header = "(INCUBATING) The organizational hierarchy of repository ownership.",
        description = {
                "Each of these organizations is cloneable."
        },
        subcommands = {
                Organizations.Show.class
        }
)
public class Organizations extends StandardCommand {

    @CommandLine.Command(name = "show",
            header = "Displays the Moderne view of organizational hierarchy.",
            description = {
                    ""
            },
            descriptionHeading = " ")
    public static class Show extends GlobalConfigCommand {
        // Picocli sets this flag when --json is given; isPlainOutput reports false while it is
        // set.
        @CommandLine.Option(names = "--json")
        boolean json;

        @Override
        public final boolean isPlainOutput() {
            return !json;
        }

        @Override
        public void run() {
            if (json) {
                try {
                    List<Map<String, Object>> orgs = new ArrayList<>();
                    // Each top-level organization is mapped with its full subtree of children, so
                    // nested organizations appear only inside their parent's "children" list.
                    for (Organization<Void> org : rootOrganization().getChildren()) {
                        orgs.add(organizationToMap(org));
                    }

                    // The list is written as one JSON array.
                    spec.commandLine().getOut().println(new ObjectMapper().writerWithDefaultPrettyPrinter()
                            .writeValueAsString(orgs));
                } catch (IOException e) {
                    // Jackson's JsonProcessingException from writeValueAsString is an IOException,
                    // so a serialization failure ends here and is rethrown with the original cause
                    // attached.
                    throw new CommandException("Unable to create JSON output of organizations", e);
                }
            } else {
                // printAction is called only in the text branch, so in JSON mode this method
                // prints nothing but the array.
                printAction("Retrieving the configured organizations");

                //noinspection unchecked
                rootOrganization().forEachOrganization(directChild -> {
                    // The visitor receives an untyped organization, so it is cast back to
                    // Organization<Void>; the suppression above silences the unchecked warning.
                    Organization<Void> org = (Organization<Void>) directChild;
                    // indent by the depth of the organization in the hierarchy
                    int depth = org.getId().split("/").length;
                    // The shift doubles the depth, so each id segment adds two spaces: an id with
                    // no slash gets two spaces, and "a/b" splits into two parts and gets four,
                    // followed by the name and the repository count in parentheses.
                    spec.commandLine().getOut().println(StringUtils.repeat(" ", depth << 1) + org.getName() +
                            " (" + countRepositories(org) + ")");
                });
            }
        }

        private Organization<Void> rootOrganization() {
            // A new client is built on every call, so each call to rootOrganization makes its own
            // request.
            OrganizationClient client = new OrganizationClient().dontFetchRepositoriesInGraphql();
            // The result may be null; the check below turns that into a CommandException instead
            // of a NullPointerException on the first getChildren or forEachOrganization call.
            Organization<Void> org = client.selectOrganization(this, "", null, new HashMap<>());
            if (org == null) {
                throw new CommandException("Unable to find root organization");
            }
            return org;
        }

        // The recursion goes as deep as the tree. A LinkedHashMap keeps the keys in insertion
        // order (id, name, children, repositoryCount), and Jackson writes each object's fields in
        // that order.
        private Map<String, Object> organizationToMap(Organization<Void> org) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", org.getId());
            out.put("name", org.getName());

            List<Map<String, Object>> children = new ArrayList<>();
            for (Organization<Void> child : org.getChildren()) {
                children.add(organizationToMap(child));
            }
            out.put("children", children);

            // The count is computed separately for each node, so a parent and its child may report
            // overlapping repositories. For example, a child listing r1 and r2 counts 2, and its
            // parent, which also lists r1, still counts 2, not 3.
            out.put("repositoryCount", countRepositories(org));

            return out;
        }

        // Walks every organization that forEachOrganization reaches from org and gathers
        // repository ids into a set. A repository that appears in several visited organizations is
        // counted once, and a subtree with no repositories yields 0.
        private static int countRepositories(Organization<Void> org) {
            Set<Object> uniqueRepos = new HashSet<>();
            org.forEachOrganization(recursiveChild -> {
                //noinspection unchecked
                Organization<Void> dto = (Organization<Void>) recursiveChild;
                for (RepositorySpec repo : dto.getRepositories()) {
                    // Duplicates are removed by getId() alone, not by RepositorySpec equality, so
                    // two specs with the same id count as one repository.
                    uniqueRepos.add(repo.getId());
                }
            });

            return uniqueRepos.size();
        }
    }
}
