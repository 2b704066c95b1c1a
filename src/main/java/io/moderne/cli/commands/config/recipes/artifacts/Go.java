/*
 * Configures Go module proxies as recipe sources by filling in the type-specific hooks of the
 * shared add, delete and show commands. Each command supplies the label "Go", and add and show
 * also supply the ArtifactStore.Go class. add also supplies how an entry is built from a URL, an
 * optional authorization value and an SSL flag, and delete supplies the property stored under
 * recipes.artifacts.go.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.GoRepositoriesProperty;
import io.moderne.cli.config.RepositoriesProperty;

import java.net.URI;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "go",
        header = "Configures a Go module proxy that recipes will be resolved from.",
        description = "All subsequent `recipes go install` commands will use the configured feeds.",
        subcommands = {
                Go.Add.class,
                Go.Delete.class,
                Go.Show.class
        })
public class Go extends StandardCommand {

    @CommandLine.Command(
            name = "add",
            header = "Configures a Go module proxy that recipes will be resolved from.",
            description = "If a feed with the same URL already exists, it will be updated. Otherwise, the feed will be appended to the list of Go feeds."
    )
    static class Add extends TypedArtifactAdd {

        @Override
        protected final String repositoryType() {
            return "Go";
        }

        @Override
        protected final Class<ArtifactStore.Go> repositoryClass() {
            return ArtifactStore.Go.class;
        }

        @Override
        protected final ArtifactStore.ArtifactRepository createRepository(URI url, @Nullable String authorization, boolean skipSsl) {
            return new ArtifactStore.Go(url, authorization, skipSsl);
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes a Go feed from the recipe artifact repository configuration.",
            description = "If a URL is provided, only that feed is removed. Otherwise, all Go feeds are removed.",
            descriptionHeading = " ")
    static class Delete extends TypedArtifactDelete<ArtifactStore.Go> {

        @Override
        protected final String repositoryType() {
            return "Go";
        }

        @Override
        protected final RepositoriesProperty<ArtifactStore.Go> repositoriesProperty() {
            return new GoRepositoriesProperty("recipes.artifacts.go");
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the configured Go recipe artifact feeds.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends TypedArtifactShow<ArtifactStore.Go> {

        @Override
        protected final String repositoryType() {
            return "Go";
        }

        @Override
        protected final Class<ArtifactStore.Go> repositoryClass() {
            return ArtifactStore.Go.class;
        }
    }
}
