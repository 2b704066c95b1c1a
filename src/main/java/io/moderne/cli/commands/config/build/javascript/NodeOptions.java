/*
 * Stores extra Node.js options under the node.options property and turns them into the
 * NODE_OPTIONS environment value. The property falls back to the repository's ingest spec when
 * nothing is stored, and formatOptions always prepends a default heap limit. Edit, Show and Delete
 * save, print and remove the stored list.
 */
package io.moderne.cli.commands.config.build.javascript;

import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.organizations.RepositorySpec;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Unmatched;

@Command(name = "nodeoptions", header = "Configure Node.js options.", description = "Node options are set via the NODE_OPTIONS environment variable when building LSTs and running recipes.", subcommands = {
        NodeOptions.Delete.class,
        NodeOptions.Edit.class,
        NodeOptions.Show.class
})
public class NodeOptions extends StandardCommand {
    // Scoped per repository spec; with a null spec only the base lookup result is returned.
    public static final ObjectProperty<RepositorySpec<RepositoryDirectory.Partition>, List<String>> nodeOptionsProperty = new ObjectProperty<>("node.options") {
        @Override
        public @Nullable List<String> get(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
            List<String> results = super.get(repositorySpec);
            // A stored list always wins, even an empty one; only a null result with a known
            // repository triggers the fallback.
            if (repositorySpec != null && results == null) {
                // nothing configured: fall back to the ingest spec's node options
                String nodeOptions = repositorySpec.getIngestSpec().getNodeOptions();
                if (nodeOptions != null) {
                    // The ingest value becomes a one-element list, so a string holding several
                    // options is passed on as a single entry and joined back unchanged by
                    // formatOptions.
                    return List.of(nodeOptions);
                }
            }
            return results;
        }
    };

    /**
     * Other names for {@link #nodeOptionsProperty} and {@link #formatOptions(List)}, as the build
     * steps call them.
     */
    public static final ObjectProperty<RepositorySpec<RepositoryDirectory.Partition>, List<String>> NODE_OPTIONS = nodeOptionsProperty;

    // Delegates unchanged to formatOptions.
    public static String toEnvValue(@Nullable List<String> configuredOptions) {
        return formatOptions(configuredOptions);
    }

    public static String formatOptions(@Nullable List<String> configuredOptions) {
        // Prepended in every case: null gives just --max-old-space-size=4096, and [--inspect]
        // gives --max-old-space-size=4096 --inspect.
        String defaultOptions = "--max-old-space-size=4096";
        // An empty list still takes this branch and yields the default followed by a single
        // trailing space.
        if (configuredOptions != null) {
            return defaultOptions + " " + String.join(" ", configuredOptions);
        }
        return defaultOptions;
    }

    @Command(name = "edit", header = "Configure Node.js options.", description = "Node options are set via the NODE_OPTIONS environment variable when building LSTs and running recipes.")
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Edit extends ConfigCommand {
        @Unmatched
        @Nullable
        List<String> options;

        @Override
        public void run() {
            // Rejects a missing or empty capture so an empty list is never saved through this
            // command.
            if (options == null || options.isEmpty()) {
                throw new CommandException("No Node.js options provided.");
            }
            printAction("Configuring Node.js options");
            printNextStepsList(options);
            saveProperty(nodeOptionsProperty, options);
        }
    }

    @Command(name = "show", header = "Displays the configured Node.js options.")
    public static class Show extends ConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured Node.js options");
            showProperty(nodeOptionsProperty, "No Node.js options were found.", list -> String.join(" ", list));
        }
    }

    @Command(name = "delete", header = "Removes configured Node.js options.")
    public static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured Node.js options");
            removeProperty(nodeOptionsProperty);
        }
    }
}
