/*
 * Defines the nuget command group, whose add, delete and show subcommands edit and list the NuGet
 * feeds kept in the global recipe artifact configuration. Each subcommand supplies only the
 * NuGet-specific pieces: the type label, the repository class or config key, and how a feed is
 * built or printed. A shared base does the reading and writing. Unlike pip, a NuGet feed keeps an
 * optional name and a separate username and password, and show prints the name next to the URL
 * when one is set.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.NuGetRepositoriesProperty;
import io.moderne.cli.config.RepositoriesProperty;

import java.net.URI;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@SuppressWarnings("NotNullFieldNotInitialized")
@CommandLine.Command(name = "nuget",
        header = "Configures a NuGet feed that recipes will be resolved from.",
        description = "All subsequent `recipes nuget install` commands will use the configured feeds.",
        subcommands = { NuGet.Add.class, NuGet.Delete.class, NuGet.Show.class }
)
public class NuGet extends StandardCommand {

    @CommandLine.Command(name = "add",
            header = "Configures a NuGet feed that recipes will be resolved from.",
            description = "If a feed with the same URL already exists, it will be updated. Otherwise, the feed will be appended to the list of NuGet feeds. " +
                          "NuGet.config requires unique feed names; if --name is omitted, the URL host is used as a fallback at install time."
    )
    static class Add extends TypedArtifactAdd {
        /**
         * Optional; when it is null the stored feed has no name, and show prints only its URL.
         */
        @CommandLine.Option(names = "--name", description = "The feed name used in the generated NuGet.config. Defaults to the URL host.")
        @Nullable String name;

        @Override
        protected final String repositoryType() {
            return "NuGet";
        }

        @Override
        protected final Class<ArtifactStore.NuGet> repositoryClass() {
            return ArtifactStore.NuGet.class;
        }

        @Override
        protected final ArtifactStore.ArtifactRepository createRepository(
                java.net.URI url,
                @Nullable String authorizationHeader,
                boolean skipSsl) {
            // Credentials come from the authorization group itself rather than from the combined
            // header argument. A username/password pair is stored as two separate fields and the
            // legacy header stays null. A lone --authorization value is stored as the legacy
            // header with no user or password. With neither option the group is null and all three
            // values stay null.
            String username = null;
            String password = null;
            String legacyAuthorization = null;
            if (authorization != null) {
                if (authorization.usernamePassword != null) {
                    username = authorization.usernamePassword.user;
                    password = authorization.usernamePassword.password;
                } else {
                    legacyAuthorization = authorization.authorization;
                }
            }
            return new ArtifactStore.NuGet(url, legacyAuthorization, skipSsl, name, username, password);
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes a NuGet feed from the recipe artifact repository configuration.",
            description = "If a URL is provided, only that feed is removed. Otherwise, all NuGet feeds are removed.",
            descriptionHeading = " "
    )
    static class Delete extends TypedArtifactDelete<ArtifactStore.NuGet> {
        @Override
        protected final String repositoryType() {
            return "NuGet";
        }

        @Override
        protected final RepositoriesProperty<ArtifactStore.NuGet> repositoriesProperty() {
            // Delete reads and writes NuGet feeds through this key, so only the list behind it is
            // filtered or cleared.
            return new NuGetRepositoriesProperty("recipes.artifacts.nuget");
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the configured NuGet recipe artifact feeds.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends TypedArtifactShow {
        @Override
        protected final String repositoryType() {
            return "NuGet";
        }

        @Override
        protected final Class<ArtifactStore.NuGet> repositoryClass() {
            return ArtifactStore.NuGet.class;
        }

        @Override
        protected final String describeRepository(ArtifactStore.ArtifactRepository repo) {
            // The cast holds because the base passes only repositories that passed its isInstance
            // check against ArtifactStore.NuGet. Example: a feed named main prints as its URL
            // followed by " (name main)", and an unnamed feed prints as just its URL.
            ArtifactStore.NuGet nuget = (ArtifactStore.NuGet) repo;
            if (nuget.getName() == null) {
                return nuget.getUrl().toString();
            }
            return "%s (name %s)".formatted(nuget.getUrl(), nuget.getName());
        }
    }
}
