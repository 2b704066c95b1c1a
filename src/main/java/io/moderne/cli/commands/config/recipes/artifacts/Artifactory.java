/*
 * Manages the list of Artifactory repositories used to resolve recipes, kept in the global
 * configuration under the key recipes.artifacts.artifactory. add builds an Artifactory entry from
 * a URL, optional credentials and an SSL flag, and writes it into that list in place of any entry
 * with the same URL; edit is a deprecated alias of add. show prints the Artifactory entries found
 * among all configured recipe sources, and delete removes either one entry by URL or the whole
 * list.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.URLURIConverter;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.commands.config.UsernamePassword;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ArtifactoryRepositoriesProperty;
import io.moderne.cli.config.RequiredProperty;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "artifactory",
        header = "Configures the artifact repository to resolve recipes from.",
        description = "All subsequent recipe installation commands will use this Artifactory repository.",
        subcommands = {
                Artifactory.Add.class,
                Artifactory.Edit.class,
                Artifactory.Delete.class,
                Artifactory.Show.class
        })
public class Artifactory extends StandardCommand {

    // Used as picocli's default exclusive argument group, so the three credential forms are
    // alternatives: a username/password pair, a raw --authorization header value, or a JFrog API
    // token.
    static class Authorization {
        @CommandLine.ArgGroup(exclusive = false, multiplicity = "1")
        UsernamePassword usernamePassword;

        @CommandLine.Option(names = "--authorization", description = "The authorization header value to use.")
        String authorization;

        @CommandLine.Option(names = "--jfrog-api-token", description = "The JFrog API token to use.")
        String jfrogApiToken;
    }

    @CommandLine.Command(
            name = "add",
            header = "Configures the artifact repository to resolve recipes from.",
            description = "All subsequent recipe installation commands will use this artifact repository."
    )
    static class Add extends GlobalConfigCommand {

        @CommandLine.Parameters(index = "0", description = "The URL of the artifact repository that recipes will be resolved from.", converter = URLURIConverter.class)
        URI url;

        /**
         * Null when no credential option is given; the entry then has neither an authorization
         * value nor a JFrog token.
         */
        @CommandLine.ArgGroup
        @Nullable
        Authorization authorization;

        @CommandLine.Option(names = "--skip-ssl", defaultValue = "false", description = "If this parameter is included, SSL verification will be skipped.")
        boolean skipSsl;

        @Override
        public void run() {
            printAction("Configuring Artifactory recipe source %s".formatted(url));
            String repoAuthorization = null;
            if (authorization != null) {
                // A username/password pair is converted to an authorization value and takes
                // precedence over --authorization; the JFrog token is passed on separately.
                repoAuthorization = authorization.usernamePassword == null ? authorization.authorization : authorization.usernamePassword.toAuthorization();
            }
            ArtifactStore.Artifactory repository = new ArtifactStore.Artifactory(url, repoAuthorization, authorization == null ? null : authorization.jfrogApiToken, skipSsl);
            // Rebuilds the list by dropping entries with the same URL and appending the new one,
            // so re-adding A to [A, B] gives [B, A']; a null current list counts as empty. The key
            // must match the one Delete uses.
            updateProperty(new ArtifactoryRepositoriesProperty("recipes.artifacts.artifactory"), repos -> {
                List<ArtifactStore.Artifactory> result = new ArrayList<>();
                if (repos != null) {
                    for (ArtifactStore.Artifactory r : repos) {
                        if (!r.getUrl().equals(url)) {
                            result.add(r);
                        }
                    }
                }
                result.add(repository);
                return result;
            });
        }
    }

    // Subclasses Add without changes, so it takes the same arguments and performs the same update.
    @CommandLine.Command(
            name = "edit",
            header = "(DEPRECATED) Use ${ROOT-COMMAND-NAME} config recipes artifacts artifactory add instead.",
            description = "This command is deprecated. Use @|bold ${ROOT-COMMAND-NAME} config recipes artifacts artifactory add|@ instead."
    )
    @Deprecated
    static class Edit extends Add {
    }

    @CommandLine.Command(name = "show",
            header = "Displays the Artifactory repository configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured Artifactory recipe source");
            // Reads the store of all recipe artifact repositories; the lambda keeps only the
            // Artifactory entries, so other repository types configured alongside them are not
            // listed.
            RequiredProperty<ArtifactStore> rep = ArtifactStore.RECIPE_ARTIFACTS;
            showProperty(rep, rep.getNotConfiguredMessage(), orm -> {
                List<ArtifactStore.Artifactory> artifactoryRepos;
                // An empty filtered list prints the notice instead of a bare heading.
                if ((artifactoryRepos = orm.getRepositories().stream().filter(ArtifactStore.Artifactory.class::isInstance)
                        .map(ArtifactStore.Artifactory.class::cast).toList()).isEmpty()) {
                    return "There is no currently configured Artifactory recipe source.";
                }
                // spotless:off
                var ret = new StringBuilder();
                ret.append("Recipes are resolved from:");
                for (ArtifactStore.Artifactory artifactoryRepo : artifactoryRepos) {
                    // Each URL goes on its own line, indented by two spaces under the heading.
                    ret.append("\n").append("  ").append(artifactoryRepo.getUrl());
                }
                return ret.toString();
                // spotless:on
            });
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes the Artifactory repository configuration.",
            description = "If a URL is provided, only that repository is removed. Otherwise, all Artifactory repositories are removed.",
            descriptionHeading = " ")
    static class Delete extends GlobalConfigCommand {

        @CommandLine.Parameters(index = "0", description = "The URL of the Artifactory repository to remove. If not provided, all Artifactory repositories are removed.", arity = "0..1", converter = URLURIConverter.class)
        URI url;

        @Override
        public void run() {
            // Without a URL argument the whole property is removed, not set to an empty list.
            if (url == null) {
                printAction("Removing all configured Artifactory recipe sources");
                removeProperty(new ArtifactoryRepositoriesProperty("recipes.artifacts.artifactory"));
                return;
            }

            printAction("Removing Artifactory recipe source %s".formatted(url));
            // Same key that add writes; if the two keys differ, delete cannot find what add
            // stored.
            ArtifactoryRepositoriesProperty prop = new ArtifactoryRepositoriesProperty("recipes.artifacts.artifactory");
            List<ArtifactStore.Artifactory> repos = prop.get();
            if (repos == null || repos.isEmpty()) {
                spec.commandLine().getOut().println("No Artifactory repositories configured.");
                return;
            }
            List<ArtifactStore.Artifactory> filtered = repos.stream()
                    .filter(r -> !r.getUrl().equals(url))
                    .toList();
            // An unchanged size means no entry had this URL, so nothing is written.
            if (filtered.size() == repos.size()) {
                spec.commandLine().getOut().println("No repository found with URL " + url);
                return;
            }
            // When the last entry goes, the property is removed instead of being stored as an
            // empty list.
            if (filtered.isEmpty()) {
                removeProperty(prop);
            } else {
                prop.set(filtered);
            }
        }
    }

}
