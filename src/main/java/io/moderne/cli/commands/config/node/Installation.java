/*
 * Defines the Node "installation" command group, with edit, list and delete subcommands that
 * manage the global list of extra Node locations held in NodeInstallation.LOCATIONS. Edit stores
 * the given paths and delete removes the property; both then call NodeInstallation.clearInstalled.
 * List wraps NodeInstallation.installed in a read-only Property, so that showProperty can display
 * the installations, optionally for one repository, as aligned columns filtered by --named.
 */
package io.moderne.cli.commands.config.node;

import io.moderne.cli.build.NodeInstallation;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.Property;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;

import picocli.CommandLine;

@CommandLine.Command(
        name = "installation",
        header = "Configures locations of Node that can be used by build tools.",
        description = "Must be configured before you can run the build command if Node is installed in non-standard locations.",
        subcommands = {
                Installation.Edit.class,
                Installation.Delete.class,
                Installation.ListNode.class
        }
)
public class Installation extends StandardCommand {

    @CommandLine.Command(name = "edit",
            header = "Configures locations of Node that can be used by build tools.",
            description = "Must be configured before you can run the build command if Node is installed in non-standard locations.")
    static class Edit extends GlobalConfigCommand {
        /**
         * index 0..* collects every positional argument in order, and arity 1..* makes picocli
         * reject the command when no path is given, so the list is never empty in run().
         */
        @CommandLine.Parameters(index = "0..*", arity = "1..*", description = "Paths to Node installations, given as either the installation directory (e.g. \"C:\\Program Files\\nodejs\") or the node executable itself (e.g. /usr/local/bin/node). Quote any path that contains spaces.")
        List<Path> nodeInstallations;

        @Override
        public void run() {
            printAction("Configuring extra Node installations");
            // The whole list is handed over as one value for the LOCATIONS property.
            printNextSteps(NodeInstallation.LOCATIONS, nodeInstallations);
            // This runs only after printNextSteps returns normally, so an exception while storing
            // the paths skips clearInstalled.
            NodeInstallation.clearInstalled();
        }
    }

    @CommandLine.Command(name = "list",
            header = "Displays the detected and configured Node installations in the order in which they will be selected, " +
                    "constrained by versions detected from a particular repository.",
            descriptionHeading = "%n")
    static class ListNode extends GlobalConfigCommand {
        /**
         * A null value means no filtering; otherwise the match is exact against any entry in an
         * installation's names list.
         */
        @CommandLine.Option(names = "--named", description = "Filter the list of Node installations to .")
        private @Nullable String named;

        @Override
        public void run() {
            printAction("Listing available Node installations");

            // An anonymous Property: save and load both throw, so this property is never
            // persisted, and its values come only from the get overloads, which compute the
            // installations on demand.
            showProperty(new Property<List<NodeInstallation>>() {
                        @Override
                        protected void save(@Nullable Object values, Path configFile) {
                            throw new UnsupportedOperationException("This property is read-only");
                        }

                        @Override
                        protected @Nullable Object load(Path configFile) {
                            throw new UnsupportedOperationException("Should not be called");
                        }

                        @Override
                        public @Nullable List<NodeInstallation> get() {
                            // Passing null gives a list that is not constrained by any repository
                            // spec.
                            return NodeInstallation.installed(null);
                        }

                        @Override
                        public List<NodeInstallation> get(@Nullable RepositorySpec repositorySpec) {
                            // A repository spec, when supplied, is passed straight through, so the
                            // listed installations and their order come from
                            // NodeInstallation.installed for that repository.
                            return NodeInstallation.installed(repositorySpec);
                        }
                    },
                    "No Node installations were found.",
                    nodes -> {
                        // Column widths are computed over the filtered list only, so hidden
                        // installations do not widen the columns. orElse(0) covers a filter that
                        // matches nothing, and in that case the joined result below is an empty
                        // string.
                        int longestName = filterInstallations(nodes)
                                .map(n -> n.getNames().getFirst().length())
                                .max(Integer::compareTo)
                                .orElse(0);

                        int longestDescription = filterInstallations(nodes)
                                .map(n -> n.getTool().getDescription().length())
                                .max(Integer::compareTo)
                                .orElse(0);

                        // A fresh filtered stream is needed for each pass because a stream can be
                        // consumed only once. Example: with first names "18" and "20.1",
                        // longestName is 4, so "18" is padded with 2 extra spaces and both
                        // descriptions start in the same column. getFirst throws if an
                        // installation has an empty names list.
                        return filterInstallations(nodes)
                                .map(n -> ("%s %s %s %s %s").formatted(
                                        n.getNames().getFirst(),
                                        StringUtils.repeat(" ", longestName - n.getNames().getFirst().length()),
                                        n.getTool().getDescription(),
                                        StringUtils.repeat(" ", longestDescription - n.getTool().getDescription().length()),
                                        n.getNodeExecutable()))
                                .collect(Collectors.joining("\n"));
                    }
            );
        }

        /**
         * Each call returns a new lazy stream over the same list; named is read when the stream is
         * consumed.
         */
        private Stream<NodeInstallation> filterInstallations(List<NodeInstallation> nodes) {
            return nodes.stream().filter(installation -> {
                if (named != null && !installation.getNames().contains(named)) {
                    return false;
                }
                return true;
            });
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes the configured Node installations. The CLI will revert to using only detectable Node installations.",
            descriptionHeading = "%n")
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured Node installations.");
            // Removes the stored locations, after which only detected installations remain to be
            // listed.
            deleteProperty(NodeInstallation.LOCATIONS);
            NodeInstallation.clearInstalled();
        }
    }
}
