/*
 * Implements the hidden "volume" config command group, which writes the volume path in the shared
 * ConfigKeys.artifactStore() value. Edit stores a path with the repository set to null, Show
 * reports the stored path, and Delete removes the path while keeping any stored repository. Paths
 * are printed through Links.link.
 */
package io.moderne.cli.commands.config.lsts.artifacts;

import io.moderne.cli.ui.Links;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ArtifactConfig;
import io.moderne.cli.config.ConfigKeys;

import java.nio.file.Path;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

/**
 * Hidden from help listings, but still runnable by name.
 */
@CommandLine.Command(name = "volume",
        header = "Configures the volume that LSTs will be published to and downloaded from.",
        description = "All subsequent publish and download commands will use this volume mount.",
        parameterListHeading = "%n",
        hidden = true,
        subcommands = {
                Volume.Edit.class,
                Volume.Delete.class,
                Volume.Show.class
        }
)
public class Volume extends StandardCommand {

    @CommandLine.Command(name = "edit",
            header = "Configures the repository that LSTs will be published to and downloaded from. Must be " +
                    "configured before you can run the publish command.",
            description = "All subsequent publish and download commands will use this artifact repository."
    )
    static class Edit extends GlobalConfigCommand {
        /**
         * Positional path, stored as given without any check that it exists.
         */
        @CommandLine.Parameters(index = "0", description = "The location on disk that LSTs will be published to.")
        Path location;

        @Override
        public void run() {
            printAction(String.format("Configuring volume LST source %s", Links.link(location)));
            // Repository is null here, so configuring a volume replaces any stored Artifactory or
            // Maven repository.
            setValue(ConfigKeys.artifactStore(), new ArtifactConfig(null, location));
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the volume LST configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the volume LST source");
            // Reports only the volume; a config that holds just a repository is shown as having no
            // volume.
            showValue(ConfigKeys.artifactStore(), "", a ->
                                    (a.getVolume() == null) ? Ansi.ansi().render("There is no currently configured volume for LSTs. @|bold mod publish|@ " +
                                            "will not work until one is configured.").toString() :
                                            "Artifacts are published to " + Links.link(a.getVolume())
            );
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes the volume LST configuration. The publish command will no " +
                    "longer function until another artifact source is configured.",
            description = "",
            descriptionHeading = " "
    )
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured volume LST source");
            // Clears the volume and carries over the stored repository.
            updateValue(ConfigKeys.artifactStore(), a -> new ArtifactConfig(a.getRepository(), null));
        }
    }
}
