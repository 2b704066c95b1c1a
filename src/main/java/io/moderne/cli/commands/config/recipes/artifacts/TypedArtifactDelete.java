/*
 * Base for the delete subcommands. With no URL it deletes the whole per-type property; with a URL
 * it removes every entry of that type whose URI equals it. If that removal leaves the list empty,
 * the property is deleted rather than set to an empty list. Nothing is written when none are
 * configured or no entry matched.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.URLURIConverter;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.RepositoriesProperty;

import java.net.URI;
import java.util.List;

import picocli.CommandLine;

@SuppressWarnings("NotNullFieldNotInitialized")
abstract class TypedArtifactDelete<T extends ArtifactStore.ArtifactRepository> extends GlobalConfigCommand {

    @CommandLine.Parameters(index = "0",
            arity = "0..1",
            description = "The URL of the repository to remove. If not provided, all repositories of this type are removed.",
            converter = URLURIConverter.class)
    URI url;

    protected abstract String repositoryType();

    protected abstract RepositoriesProperty<T> repositoriesProperty();

    @Override
    public void run() {
        RepositoriesProperty<T> property = repositoriesProperty();
        if (url == null) {
            printAction("Removing all configured %s artifact repository recipe sources".formatted(repositoryType()));
            deleteProperty(property);
            return;
        }

        printAction("Removing %s artifact repository recipe source %s".formatted(repositoryType(), url));

        List<T> existing = property.get();
        if (existing == null || existing.isEmpty()) {
            spec.commandLine().getOut().println("No %s repositories configured.".formatted(repositoryType()));
            return;
        }

        List<T> filtered = existing.stream()
                .filter(repo -> !repo.getUrl().equals(url))
                .toList();

        // Equal sizes mean the filter dropped nothing (for example 2 configured and 2 kept), so
        // the URL was not found and the configuration is left as it is.
        if (filtered.size() == existing.size()) {
            spec.commandLine().getOut().println("No repository found with URL " + url);
            return;
        }

        if (filtered.isEmpty()) {
            deleteProperty(property);
        } else {
            property.set(filtered);
        }
    }
}
