/*
 * Manages Maven-format LST artifact repositories. Add inserts or replaces one entry in the shared
 * LstArtifacts.artifactStore, keeping repositories of other kinds and the volume path. Edit is a
 * deprecated alias of add, and show prints stored URLs. Delete clears or filters the
 * "lsts.artifacts.maven" property. Unlike the Artifactory, Azure Blob and S3 commands, these
 * extend ConfigCommand rather than GlobalConfigCommand.
 */
package io.moderne.cli.commands.config.lsts.artifacts;

import io.moderne.cli.CommandName;
import io.moderne.cli.LstArtifacts;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.URLURIConverter;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.commands.config.UsernamePassword;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.MavenRepositoriesProperty;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(
        name = "maven",
        header = "Configures a Maven-formatted artifact repository that LSTs will be published to and downloaded from.",
        description = "All subsequent publish and download commands will use this Maven repository.",
        subcommands = {
                Maven.Add.class,
                Maven.Edit.class,
                Maven.Delete.class,
                Maven.Show.class
        }
)
public class Maven extends StandardCommand {
    // The same auth choice as Artifactory but without a JFrog token. Because the group is
    // exclusive, either username/password or a raw header value is accepted, never both.
    static class Authorization {
        @CommandLine.ArgGroup(exclusive = false, multiplicity = "1")
        UsernamePassword usernamePassword;

        @CommandLine.Option(names = {"--authorization"}, description = "The authorization header value to use.")
        String authorization;
    }

    @CommandLine.Command(
            name = "add",
            header = "Configures the repository that LSTs will be published to and downloaded from. " +
                     "Must be configured before you can run the publish command.",
            description = "All subsequent publish and download commands will use this artifact repository."
    )
    public static class Add extends ConfigCommand {
        @CommandLine.Parameters(
                index = "0",
                description = "The URL of the artifact repository that LSTs will be published to.",
                converter = URLURIConverter.class
        )
        URI url;

        @CommandLine.ArgGroup
        Authorization authorization;

        @CommandLine.Option(
                names = {"--skip-ssl"},
                defaultValue = "false",
                description = "If this parameter is included, SSL verification will be skipped."
        )
        boolean skipSsl;

        @Override
        public void run() {
            printAction("Configuring Maven artifact repository LST source %s".formatted(url));
            String authHeader = null;
            // With username/password given, its header form wins; otherwise the raw
            // --authorization value is used. With no auth group at all, the header stays null.
            if (authorization != null) {
                authHeader = authorization.usernamePassword == null
                        ? authorization.authorization
                        : authorization.usernamePassword.toHeaderValue();
            }
            ArtifactStore.Maven newRepo = new ArtifactStore.Maven(url, authHeader, skipSsl);
            updateStore(LstArtifacts.artifactStore, existingStore -> {
                List<ArtifactStore.ArtifactRepository> repos = new ArrayList<>();
                Path volume = null;
                if (existingStore != null) {
                    // Copies into a fresh ArrayList so the list can be changed with set and add
                    // without touching the list held by the existing store.
                    repos.addAll(existingStore.getRepositories());
                    volume = existingStore.getVolume();
                }
                boolean replaced = false;
                // Replaces the first Maven entry with the same URL in place and stops, so its
                // position is kept. [Maven(m1), S3(s), Maven(m2)] plus m1 keeps that order with m1
                // updated, while a new m3 is appended at the end.
                for (int i = 0; i < repos.size(); i++) {
                    if (repos.get(i) instanceof ArtifactStore.Maven maven) {
                        if (maven.getUrl().equals(url)) {
                            repos.set(i, newRepo);
                            replaced = true;
                            break;
                        }
                    }
                }
                if (!replaced) {
                    repos.add(newRepo);
                }
                return new ArtifactStore(repos, volume);
            });
        }
    }

    @CommandLine.Command(
            name = "edit",
            header = "(DEPRECATED) Use ${ROOT-COMMAND-NAME} config lsts artifacts maven add instead.",
            description = "This command is deprecated. Use @|bold ${ROOT-COMMAND-NAME} config lsts artifacts maven add|@ instead."
    )
    @Deprecated
    static class Edit extends Add {
    }

    @CommandLine.Command(
            name = "show",
            header = "Displays the Maven artifact repository repository configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured Maven artifact repository LST source");

            // The first line uses getRepository(), and the loop from index 1 adds the URLs of the
            // remaining entries. The entries are not filtered to Maven repositories.
            printStore(LstArtifacts.artifactStore, LstArtifacts.artifactStore.getNotConfiguredMessage(), store -> {
                if (store.getRepository() == null) {
                    return Ansi.ansi().render("There is no currently configured Maven artifact repository LST source. @|bold " + CommandName.get() + " publish|@ will not work until one is configured.").toString();
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Artifacts are published to:\n");
                    sb.append("  ").append(store.getRepository().getUrl());
                    for (int i = 1; i < store.getRepositories().size(); i++) {
                        sb.append("\n  ").append(store.getRepositories().get(i).getUrl());
                    }
                    return sb.toString();
                }
            });

        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes the Maven artifact repository repository configuration. " +
                    "The publish command will no longer function until another artifact source is configured.",
            description = "If a URL is provided, only that repository is removed. Otherwise, all Maven repositories are removed.",
            descriptionHeading = " "
    )
    static class Delete extends ConfigCommand {
        @CommandLine.Parameters(
                index = "0",
                arity = "0..1",
                description = "The URL of the Maven repository to remove. If not provided, all Maven repositories are removed.",
                converter = URLURIConverter.class
        )
        URI url;

        @Override
        public void run() {
            // Without a URL, every stored Maven repository is removed by dropping the
            // "lsts.artifacts.maven" property.
            if (url == null) {
                printAction("Removing all configured Maven artifact repository LST sources");
                removeProperty(new MavenRepositoriesProperty("lsts.artifacts.maven"));
            } else {
                printAction("Removing Maven artifact repository LST source %s".formatted(url));
                MavenRepositoriesProperty property = new MavenRepositoriesProperty("lsts.artifacts.maven");
                // Reads the list stored under "lsts.artifacts.maven". A null or empty result only
                // prints a message and changes nothing.
                List<ArtifactStore.Maven> existing = property.get();
                if (existing == null || existing.isEmpty()) {
                    spec.commandLine().getOut().println("No Maven repositories configured.");
                } else {
                    // Every entry whose URI equals the argument is dropped. An unchanged size
                    // means no match, so nothing is written.
                    List<ArtifactStore.Maven> remaining = existing.stream()
                            .filter(repo -> !repo.getUrl().equals(url))
                            .toList();
                    if (remaining.size() == existing.size()) {
                        spec.commandLine().getOut().println("No repository found with URL " + url);
                    } else if (remaining.isEmpty()) {
                        // A fresh property on the same key is used for removal, so the stored key
                        // is dropped instead of being set to an empty list.
                        removeProperty(new MavenRepositoriesProperty("lsts.artifacts.maven"));
                    } else {
                        property.set(remaining);
                    }
                }
            }
        }
    }
}
