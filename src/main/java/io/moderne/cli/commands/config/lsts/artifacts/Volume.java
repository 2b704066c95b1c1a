/*
 * Groups the hidden volume subcommands that edit, show and delete the disk location held in the
 * LST artifact store setting. That setting is one ArtifactStore value, which holds both a list of
 * repositories and a volume path. Each subcommand reads or replaces the whole value through
 * helpers it inherits from GlobalConfigCommand.
 */
package io.moderne.cli.commands.config.lsts.artifacts;

import io.moderne.cli.CommandName;
import io.moderne.cli.LstArtifacts;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.ui.Links;

import java.nio.file.Path;
import java.util.List;

import static org.fusesource.jansi.Ansi.ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "volume", header = "Configures the volume that LSTs will be published to and downloaded from.", description = """
        All subsequent publish and download commands will use this volume mount.""",
        subcommands = {Volume.Edit.class, Volume.Delete.class,
          Volume.Show.class,
        },
        hidden = true)
public class Volume extends StandardCommand {
    @CommandLine.Command(name = "edit", header =
            "Configures the repository that LSTs will be published to and downloaded from. Must be configured before you can run the publish command.", description = """
            All subsequent publish and download commands will use this artifact repository.""")
    static class Edit extends GlobalConfigCommand {
        @CommandLine.Parameters(index = "0", description = "The location on disk that LSTs will be published to.")
        Path location;

        @Override
        public void run() {
            // The new store gets an empty repository list with the given location, so repositories
            // in the current store are not carried into it, unlike delete below, which copies
            // them.
            printAction("Configuring volume LST source " + Links.link(location));
            set(LstArtifacts.artifactStore, new ArtifactStore(List.of(), location));
        }
    }

    @CommandLine.Command(name = "show", header = "Displays the volume LST configuration.", description = "", descriptionHeading = " ")
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the volume LST source");
            show(LstArtifacts.artifactStore, "", artifactStore -> {
                // A store with no volume, such as one left by delete, yields a notice naming the
                // publish command instead of a path; ansi().render turns the @|bold ...|@ markup
                // into terminal styling.
                if (artifactStore.getVolume() == null) {
                    return ansi().render(
                            "There is no currently configured volume for LSTs. @|bold " + CommandName.get() + " publish|@ will not work until one is configured."
                    ).toString();
                }
                return "Artifacts are published to " + Links.link(artifactStore.getVolume());
            });
        }
    }

    @CommandLine.Command(name = "delete", header = "Removes the volume LST configuration. The publish command will no longer function until another artifact source is configured.", description = "", descriptionHeading = " ")
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured volume LST source");
            // Only the volume is dropped: the current store's repositories are passed unchanged
            // into the replacement store.
            update(LstArtifacts.artifactStore, artifactStore -> new ArtifactStore(artifactStore.getRepositories(), null));
        }
    }
}
