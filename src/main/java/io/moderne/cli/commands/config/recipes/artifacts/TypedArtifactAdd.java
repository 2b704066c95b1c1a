/*
 * Base for the add subcommands: it parses a repository URL, optional credentials and an SSL flag,
 * then asks the subclass to build a typed repository entry. It then rewrites the global recipe
 * artifact configuration with that entry. An existing entry of the same repository class and an
 * equal URL is replaced in its current position; otherwise the new entry is appended to the end of
 * the list.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.URLURIConverter;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.commands.config.UsernamePassword;
import io.moderne.cli.config.ArtifactStore;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@SuppressWarnings("NotNullFieldNotInitialized")
abstract class TypedArtifactAdd<T extends ArtifactStore.ArtifactRepository> extends GlobalConfigCommand {

    @CommandLine.Parameters(index = "0",
            description = "The URL of the artifact repository that recipes will be resolved from.",
            converter = URLURIConverter.class)
    URI url;

    /**
     * picocli leaves this null when no credential option is given. Arg groups are exclusive by
     * default, so a username/password pair and --authorization cannot be combined.
     */
    @CommandLine.ArgGroup
    Authorization authorization;

    static class Authorization {
        @CommandLine.ArgGroup(exclusive = false, multiplicity = "1")
        UsernamePassword usernamePassword;

        @CommandLine.Option(names = "--authorization", description = "The authorization header value to use.")
        String authorization;
    }

    @CommandLine.Option(names = "--skip-ssl",
            defaultValue = "false",
            description = "If this parameter is included, SSL verification will be skipped."
    )
    boolean skipSsl;

    protected abstract String repositoryType();

    protected abstract Class<T> repositoryClass();

    protected abstract T createRepository(
            java.net.URI url,
            @Nullable String authorizationHeader,
            boolean skipSsl);

    @Override
    public void run() {
        printAction("Configuring %s artifact repository recipe source %s".formatted(repositoryType(), url));

        String authorizationHeader = null;
        if (authorization != null) {
            // A username/password pair wins and is turned into a header; otherwise the raw
            // --authorization value is passed on unchanged.
            authorizationHeader = authorization.usernamePassword == null ? authorization.authorization : authorization.usernamePassword.toAuthorizationHeader();
        }

        // Built once, outside the update function, and captured by it.
        ArtifactStore.ArtifactRepository newRepository = createRepository(url, authorizationHeader, skipSsl);
        updateConfig(ArtifactStore.RECIPE_ARTIFACTS,
                existingArtifacts -> {
                    // Works on a fresh list filled from the current repositories; when no store
                    // exists yet, the list starts empty.
                    List<ArtifactStore.ArtifactRepository> repositories = new ArrayList<>();
                    if (existingArtifacts != null) {
                        repositories.addAll(existingArtifacts.getRepositories());
                    }

                    boolean updated = false;
                    for (int i = 0; i < repositories.size(); i++) {
                        ArtifactStore.ArtifactRepository current = repositories.get(i);
                        // A match needs both the same class and an equal URI. The same URL set up
                        // as a pip index and as a NuGet feed therefore stays as two entries, and
                        // only the first match of the right type is replaced.
                        if (repositoryClass().isInstance(current) && current.getUrl().equals(url)) {
                            repositories.set(i, newRepository);
                            updated = true;
                            break;
                        }
                    }
                    if (!updated) {
                        repositories.add(newRepository);
                    }
                    return new ArtifactStore(repositories, null);
                });
    }
}
