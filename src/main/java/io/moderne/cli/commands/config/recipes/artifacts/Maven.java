/*
 * Configures Maven-format repositories as recipe sources by filling in the type-specific hooks of
 * the shared add, delete and show commands. Each command supplies the label "Maven", and add and
 * show also supply the ArtifactStore.Maven class. add also builds an entry from a URL, an optional
 * authorization value and an SSL flag, and delete supplies the property stored under
 * recipes.artifacts.maven. edit remains as a deprecated alias of add.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.MavenRepositoriesProperty;
import io.moderne.cli.config.RepositoriesProperty;

import java.net.URI;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "maven",
        header = "Configures a Maven-formatted artifact repository that recipes will be resolved from.",
        description = "All subsequent recipe installation commands will use this Maven repository.",
        subcommands = {
                Maven.Add.class,
                Maven.Edit.class,
                Maven.Delete.class,
                Maven.Show.class
        })
public class Maven extends StandardCommand {

    @CommandLine.Command(name = "add",
            header = "Configures a repository that recipes will be resolved from.",
            description = "If a repository with the same URL already exists, it will be updated. Otherwise, the repository will be added to the list of Maven repositories."
    )
    static class Add extends TypedArtifactAdd {

        @Override
        protected final String repositoryType() {
            return "Maven";
        }

        @Override
        protected final Class<ArtifactStore.Maven> repositoryClass() {
            return ArtifactStore.Maven.class;
        }

        @Override
        protected final ArtifactStore.ArtifactRepository createRepository(URI url, @Nullable String authorization, boolean skipSsl) {
            return new ArtifactStore.Maven(url, authorization, skipSsl);
        }
    }

    @CommandLine.Command(
            name = "edit",
            header = "(DEPRECATED) Use ${ROOT-COMMAND-NAME} config recipes artifacts maven add instead.",
            description = "This command is deprecated. Use @|bold ${ROOT-COMMAND-NAME} config recipes artifacts maven add|@ instead."
    )
    @Deprecated
    static class Edit extends Add {
    }

    @CommandLine.Command(name = "delete",
            header = "Removes the Maven artifact repository repository configuration.",
            description = "If a URL is provided, only that repository is removed. Otherwise, all Maven repositories are removed.",
            descriptionHeading = " ")
    static class Delete extends TypedArtifactDelete<ArtifactStore.Maven> {

        @Override
        protected final String repositoryType() {
            return "Maven";
        }

        @Override
        protected final RepositoriesProperty<ArtifactStore.Maven> repositoriesProperty() {
            return new MavenRepositoriesProperty("recipes.artifacts.maven");
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the Maven artifact repository repository configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends TypedArtifactShow<ArtifactStore.Maven> {

        @Override
        protected final String repositoryType() {
            return "Maven";
        }

        @Override
        protected final Class<ArtifactStore.Maven> repositoryClass() {
            return ArtifactStore.Maven.class;
        }
    }
}
