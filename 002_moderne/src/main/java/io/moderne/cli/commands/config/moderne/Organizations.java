/*
 * Provides `organizations show`, which prints the tenant's organization tree from
 * `Organization.all()`. The default output is indented text with repository counts; with `--json`
 * it is pretty-printed Jackson JSON. In JSON mode, `shouldShowOutput` reports false and the action
 * banner is not printed.
 */
package io.moderne.cli.commands.config.moderne;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;

import java.io.IOException;
import java.util.List;

import org.openrewrite.internal.StringUtils;

import picocli.CommandLine;

@CommandLine.Command(name = "organizations",
        header = "The organizational hierarchy of repository ownership.",
        description = "Each of these organizations are cloneable.",
        subcommands = {Organizations.Show.class},
        parameterListHeading = "%n",
        optionListHeading = "@|bold,underline Options|@:%n%n")
public class Organizations extends StandardCommand {

    @CommandLine.Command(
            name = "show",
            header = "Displays the Moderne view of organizational hierarchy.",
            description = "",
            descriptionHeading = " ")
    static class Show extends GlobalConfigCommand {
        @CommandLine.Option(names = "--json")
        boolean json;

        @Override
        public final boolean shouldShowOutput() {
            // Returns false only when `--json` is given.
            return !json;
        }

        @Override
        public void run() {
            if (json) {
                try {
                    // Writes the whole top-level list, including nested children, as one
                    // pretty-printed JSON value to picocli's output writer.
                    new ObjectMapper().writerWithDefaultPrettyPrinter().writeValues(spec.commandLine().getOut())
                            .write(Organization.all());
                } catch (IOException e) {
                    throw new CommandException("Unable to create JSON output of organizations", e);
                }
            } else {
                printAction("Retrieving the configured organizations");

                printOrganizations(Organization.all(), 0);
            }
        }

        /**
         * Walks the tree depth-first, indenting two spaces per level. For example, depth 2 shifts
         * left by 1 to give 4 spaces, so a line reads "    payments (12)".
         */
        private void printOrganizations(List<Organization> orgs, int depth) {
            for (Organization org : orgs) {
                spec.commandLine().getOut().println(StringUtils.repeat(" ", depth << 1) + org.getName() + " (" +
                        org.getRepositoryCount() + ")");
                // Children print right after their parent, one level deeper; an empty list ends
                // the recursion.
                printOrganizations(org.getChildren(), depth + 1);
            }
        }
    }


}
