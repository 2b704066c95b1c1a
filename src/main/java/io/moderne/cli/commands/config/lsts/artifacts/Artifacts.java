/*
 * Groups the artifact-store configuration subcommands (Artifactory, Azure Blob, Maven, S3, volume)
 * and provides a show command. Show lists every configured repository URL in store order, whatever
 * the repository type.
 */
package io.moderne.cli.commands.config.lsts.artifacts;

import io.moderne.cli.LstArtifacts;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ArtifactStore;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(
        name = "artifacts",
        header = "Configures the storage layer for LSTs to be published to and downloaded from. ",
        description = "Must be configured before you can run the publish command.",
        subcommands = {
                Artifactory.class,
                Artifacts.Show.class,
                AzureBlob.class,
                Maven.class,
                S3.class,
                Volume.class
        }
)
public class Artifacts extends StandardCommand {
    @CommandLine.Command(
            name = "show",
            header = "Displays the LST artifacts repository configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured LST source");

            // An empty not-configured message is passed here. The lambda handles a null or empty
            // store itself and prints its own text for those cases.
            printStore(LstArtifacts.artifactStore, "", store -> {
                if (store == null || store.getRepositories().isEmpty()) {
                    return Ansi.ansi().render("There is no currently configured LST source.").toString();
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("LSTs are resolved from:");
                    for (ArtifactStore.ArtifactRepository repo : store.getRepositories()) {
                        sb.append("\n  ").append(repo.getUrl());
                    }
                    return sb.toString();
                }
            });
        }
    }
}
