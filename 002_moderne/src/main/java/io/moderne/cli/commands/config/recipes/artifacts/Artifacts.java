/*
 * Groups the recipe artifact commands for Artifactory, Maven and the default repositories, and
 * adds a show command that reports which repository recipes are resolved from. Show reads the same
 * stored recipe artifacts setting that the Artifactory and Maven edit commands write.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "artifacts",
        header = "Configures artifact repositories to resolve recipes from.",
        subcommands = {
                Artifactory.class,
                Artifacts.Show.class,
                DefaultRepositories.class,
                Maven.class
        },
        description = "Defaults to resolving recipes from Maven Central and Nexus Snapshots."
)
public class Artifacts extends StandardCommand {

    @CommandLine.Command(name = "show",
            header = "Displays the recipe artifacts repository configuration.",
            description = "",
            descriptionHeading = " ")
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured recipe source");
            //noinspection ConstantConditions
            var artifacts = defaultConfig.recipeArtifacts();
            // An empty string is passed as the default; the formatter prints the repository URL,
            // or a notice when the stored config has no repository.
            showValue(artifacts, "", it ->
                    it.repository() == null ?
                            Ansi.ansi().render("There is no currently configured recipe source.").toString() :
                            "Recipes are resolved from " + it.repository().url());
        }
    }

}
