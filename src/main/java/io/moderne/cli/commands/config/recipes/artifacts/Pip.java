/*
 * Defines the pip command group, whose add, delete and show subcommands edit and list pip indices
 * in the global recipe artifact configuration. Each subcommand supplies only the pip label,
 * repository class or config key, and the shared base classes do the work. Unlike NuGet, an index
 * stores a single authorization header, and show uses the base's URL-only description.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.PipRepositoriesProperty;
import io.moderne.cli.config.RepositoriesProperty;

import java.net.URI;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@SuppressWarnings("NotNullFieldNotInitialized")
@CommandLine.Command(name = "pip",
        header = "Configures a pip index that recipes will be resolved from.",
        description = "All subsequent `recipes pip install` commands will use the configured indices.",
        subcommands = { Pip.Add.class, Pip.Delete.class, Pip.Show.class }
)
public class Pip extends StandardCommand {

    @CommandLine.Command(name = "add",
            header = "Configures a pip index that recipes will be resolved from.",
            description = "If an index with the same URL already exists, it will be updated. Otherwise, the index will be appended to the list of pip indices."
    )
    static class Add extends TypedArtifactAdd {
        @Override
        protected final String repositoryType() {
            return "pip";
        }

        @Override
        protected final Class<ArtifactStore.Pip> repositoryClass() {
            return ArtifactStore.Pip.class;
        }

        @Override
        protected final ArtifactStore.ArtifactRepository createRepository(
                java.net.URI url,
                @Nullable String authorizationHeader,
                boolean skipSsl) {
            // The header arrives already combined by the base. It is either the --authorization
            // value, or one built from a username and password, or null when neither was given. A
            // pip index therefore keeps no separate user or password.
            return new ArtifactStore.Pip(url, authorizationHeader, skipSsl);
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes a pip index from the recipe artifact repository configuration.",
            description = "If a URL is provided, only that index is removed. Otherwise, all pip indices are removed.",
            descriptionHeading = " "
    )
    static class Delete extends TypedArtifactDelete<ArtifactStore.Pip> {
        @Override
        protected final String repositoryType() {
            return "pip";
        }

        @Override
        protected final RepositoriesProperty<ArtifactStore.Pip> repositoriesProperty() {
            // Delete reads and writes the pip index list through this key, leaving entries under
            // other keys alone.
            return new PipRepositoriesProperty("recipes.artifacts.pip");
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the configured pip recipe artifact indices.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends TypedArtifactShow<ArtifactStore.Pip> {
        @Override
        protected final String repositoryType() {
            return "pip";
        }

        @Override
        protected final Class<ArtifactStore.Pip> repositoryClass() {
            return ArtifactStore.Pip.class;
        }
    }
}
