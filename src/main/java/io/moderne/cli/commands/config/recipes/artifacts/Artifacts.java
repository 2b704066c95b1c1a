/*
 * Groups the recipe artifact commands for each repository type and adds a show command that lists
 * every configured recipe source of any type. show reads the shared recipe artifacts store and
 * prints each repository's URL on its own indented line.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ArtifactStore;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "artifacts",
        header = """
                Configures artifact repositories to resolve recipes from.""",
        description = "Defaults to resolving recipes from Maven Central and Nexus Snapshots.",
        subcommands = {
                Artifactory.class,
                Artifacts.Show.class,
                Maven.class,
                Npm.class,
                Pip.class,
                NuGet.class,
                Go.class
        })
public class Artifacts extends StandardCommand {

    @CommandLine.Command(name = "show",
            header = "Displays the recipe artifacts repository configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured recipe source");
            // The not-configured message is empty because the lambda handles a null store itself
            // and prints the same notice as for an empty one.
            showProperty(ArtifactStore.RECIPE_ARTIFACTS, "", orm -> {
                if (orm == null || orm.getRepositories().isEmpty()) {
                    return Ansi.ansi().render("There is no currently configured recipe source.").toString();
                }
                // spotless:off
                var ret = new StringBuilder();
                ret.append("Recipes are resolved from:");
                for (ArtifactStore.ArtifactRepository artifactoryRepo : orm.getRepositories()) {
                    ret.append("\n  ").append(artifactoryRepo.getUrl());
                }
                return ret.toString();
                // spotless:on
            });
        }
    }

}
