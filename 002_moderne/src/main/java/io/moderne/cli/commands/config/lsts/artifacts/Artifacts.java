/*
 * Groups the LST storage-layer commands: Artifactory, Maven and Volume each write part of the
 * shared ConfigKeys.artifactStore() value. Show reports the repository URL from that value,
 * whichever repository type was stored.
 */
package io.moderne.cli.commands.config.lsts.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ConfigKeys;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "artifacts",
        header = "Configures the storage layer for LSTs to be published to and downloaded from. ",
        description = "Must be configured before you can run the publish command.",
        subcommands = {
            Artifactory.class,
            Artifacts.Show.class,
            Maven.class,
            Volume.class
        }
)
public class Artifacts extends StandardCommand {
    @CommandLine.Command(name = "show",
            header = "Displays the LST artifacts repository configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured LST source");
            // Only the repository is reported, so a config that holds just a volume is shown as
            // having no LST source.
            showValue(ConfigKeys.artifactStore(), "", a ->
                    (a.getRepository() == null) ? Ansi.ansi().render("There is no currently configured LST source.").toString() :
                            "LSTs are resolved from " + a.getRepository().getUrl());
        }
    }
}
