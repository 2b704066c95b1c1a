/*
 * Defines the Artifactory branch of the LST artifact configuration commands: add, a deprecated
 * edit alias, show and delete. Add builds one ArtifactStore.Artifactory from the URL, the optional
 * auth choice and the SSL flag. It then rebuilds the shared LstArtifacts.artifactStore through
 * updateStore, so repositories of other kinds and the volume path are carried over. Show renders
 * the stored repository URLs. Delete works on the "lsts.artifacts.artifactory" property, either
 * clearing it or rewriting it without one URL.
 */
package io.moderne.cli.commands.config.lsts.artifacts;

import io.moderne.cli.CommandName;
import io.moderne.cli.LstArtifacts;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.URLURIConverter;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.commands.config.UsernamePassword;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ArtifactoryRepositoriesProperty;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(
        name = "artifactory",
        header = "Configures the Artifactory repository that LSTs will be published to and downloaded from.",
        description = "All subsequent publish and download commands will use this Artifactory repository.",
        subcommands = {
                Artifactory.Add.class,
                Artifactory.Edit.class,
                Artifactory.Delete.class,
                Artifactory.Show.class
        }
)
public class Artifactory extends StandardCommand {
    // Auth choices for add. The group is declared without exclusive = false, so picocli treats it
    // as exclusive: at most one of username/password, --authorization or --jfrog-api-token is
    // accepted.
    static class Authorization {
        /**
         * The username/password options form a non-exclusive subgroup with multiplicity 1, so
         * within this choice they are parsed together as one unit.
         */
        @CommandLine.ArgGroup(exclusive = false, multiplicity = "1")
        UsernamePassword usernamePassword;

        @CommandLine.Option(names = {"--authorization"}, description = "The authorization header value to use.")
        String authorization;

        @CommandLine.Option(names = {"--jfrog-api-token"}, description = "The JFrog API token to use.")
        String jfrogApiToken;
    }

    @CommandLine.Command(
            name = "add",
            header = "Configures the repository that LSTs will be published to and downloaded from. " +
                     "Must be configured before you can run the publish command.",
            description = "All subsequent publish and download commands will use this artifact repository."
    )
    static class Add extends GlobalConfigCommand {
        @CommandLine.Parameters(
                index = "0",
                description = "The URL of the artifact repository that LSTs will be published to.",
                converter = URLURIConverter.class
        )
        URI url;

        /**
         * The group has picocli's default multiplicity of 0..1, so this field stays null when no
         * auth option is passed.
         */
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
            printAction("Configuring Artifactory LST source %s".formatted(url));
            // Only one header source can be set. Username/password is turned into a header value,
            // otherwise the raw --authorization string is used. For example, --authorization
            // "Bearer x" leaves usernamePassword null and yields "Bearer x"; --jfrog-api-token
            // alone yields a null header.
            String authHeader = null;
            if (authorization != null) {
                authHeader = authorization.usernamePassword == null
                        ? authorization.authorization
                        : authorization.usernamePassword.toHeaderValue();
            }
            // The JFrog token is kept apart from the header and stays null when no auth group was
            // given.
            ArtifactStore.Artifactory newRepo = new ArtifactStore.Artifactory(url, authHeader, authorization == null ? null : authorization.jfrogApiToken, skipSsl);
            // The lambda receives the current store, which may be null when nothing is configured
            // yet, and returns the replacement store.
            updateStore(LstArtifacts.artifactStore, existingStore -> {
                List<ArtifactStore.ArtifactRepository> repos = new ArrayList<>();
                Path volume = null;
                if (existingStore != null) {
                    for (ArtifactStore.ArtifactRepository repo : existingStore.getRepositories()) {
                        // Remove any existing Artifactory repository with the same URL (replace-by-URL for deduplication)
                        if (!(repo instanceof ArtifactStore.Artifactory ar && ar.getUrl().equals(url))) {
                            repos.add(repo);
                        }
                    }
                    // The volume path is carried over unchanged; with no existing store it stays
                    // null.
                    volume = existingStore.getVolume();
                }
                repos.add(newRepo);
                return new ArtifactStore(repos, volume);
            });
        }
    }

    // Inherits Add's options and run unchanged, so it behaves exactly like add.
    @CommandLine.Command(
            name = "edit",
            header = "(DEPRECATED) Use ${ROOT-COMMAND-NAME} config lsts artifacts artifactory add instead.",
            description = "This command is deprecated. Use @|bold ${ROOT-COMMAND-NAME} config lsts artifacts artifactory add|@ instead."
    )
    @Deprecated
    static class Edit extends Add {
    }

    @CommandLine.Command(
            name = "show",
            header = "Displays the Artifactory repository configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured Artifactory LST source");
            printStore(LstArtifacts.artifactStore, LstArtifacts.artifactStore.getNotConfiguredMessage(), store -> {
                // The header line shows getRepository(). The loop starts at index 1, so entry 0 of
                // getRepositories() is skipped there. URLs are printed for every remaining entry
                // without checking the repository type.
                if (store.getRepository() == null) {
                    return Ansi.ansi().render("There is no currently configured Artifactory LST source. @|bold " + CommandName.get() + " publish|@ will not work until one is configured.").toString();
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
            header = "Removes the Artifactory repository configuration. The publish command will no longer function until another artifact source is configured.",
            description = "If a URL is provided, only that repository is removed. Otherwise, all Artifactory repositories are removed.",
            descriptionHeading = " "
    )
    static class Delete extends GlobalConfigCommand {
        @CommandLine.Parameters(
                index = "0",
                arity = "0..1",
                description = "The URL of the Artifactory repository to remove. If not provided, all Artifactory repositories are removed.",
                converter = URLURIConverter.class
        )
        URI url;

        @Override
        public void run() {
            // With no URL argument, the whole "lsts.artifacts.artifactory" property is removed in
            // one step.
            if (url == null) {
                printAction("Removing all configured Artifactory LST sources");
                removeProperty(new ArtifactoryRepositoriesProperty("lsts.artifacts.artifactory"));
            } else {
                printAction("Removing Artifactory LST source %s".formatted(url));
                ArtifactoryRepositoriesProperty property = new ArtifactoryRepositoriesProperty("lsts.artifacts.artifactory");
                List<ArtifactStore.Artifactory> existing = property.get();
                if (existing == null || existing.isEmpty()) {
                    spec.commandLine().getOut().println("No Artifactory repositories configured.");
                } else {
                    // Matches by exact URI equality, so every entry with that URL is dropped.
                    List<ArtifactStore.Artifactory> remaining = existing.stream()
                            .filter(repo -> !repo.getUrl().equals(url))
                            .toList();
                    // Equal sizes mean nothing matched; a message is printed and the stored
                    // property is left untouched.
                    if (remaining.size() == existing.size()) {
                        spec.commandLine().getOut().println("No repository found with URL " + url);
                    } else if (remaining.isEmpty()) {
                        removeProperty(property);
                    } else {
                        property.set(remaining);
                    }
                }
            }
        }
    }
}
