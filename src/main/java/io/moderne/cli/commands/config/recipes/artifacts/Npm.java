/*
 * Configures npm registries as recipe sources by filling in the type-specific hooks of the shared
 * add, delete and show commands. Each command supplies the label "npm", and add and show also
 * supply the ArtifactStore.Npm class. add also takes an optional package scope that is stored on
 * the entry, and delete supplies the property stored under recipes.artifacts.npm. show overrides
 * how a registry is described so that the scope appears next to the URL.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.NpmRepositoriesProperty;
import io.moderne.cli.config.RepositoriesProperty;

import java.net.URI;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "npm",
        header = "Configures an npm registry that recipes will be resolved from.",
        description = "All subsequent `recipes npm install` commands will use the configured registries.",
        subcommands = {
                Npm.Add.class,
                Npm.Delete.class,
                Npm.Show.class
        })
public class Npm extends StandardCommand {

    @CommandLine.Command(
            name = "add",
            header = "Configures an npm registry that recipes will be resolved from.",
            description = "If a registry with the same URL already exists, it will be updated. Otherwise, the registry will be appended to the list of npm registries."
    )
    static class Add extends TypedArtifactAdd {

        /**
         * Null when --scope is omitted; the entry is then built with a null scope, which show
         * prints as the URL alone.
         */
        @CommandLine.Option(names = "--scope", description = "The npm package scope (e.g. @myorg) that this registry serves. If omitted, this registry is configured as the default for unscoped packages.")
        @Nullable
        String scope;

        @Override
        protected final String repositoryType() {
            return "npm";
        }

        @Override
        protected final Class<ArtifactStore.Npm> repositoryClass() {
            return ArtifactStore.Npm.class;
        }

        @Override
        protected final ArtifactStore.ArtifactRepository createRepository(URI url, @Nullable String authorization, boolean skipSsl) {
            // Unlike the other types, the npm entry also carries the scope option, so add reads
            // that field as well as the passed arguments.
            return new ArtifactStore.Npm(url, authorization, skipSsl, scope);
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes an npm registry from the recipe artifact repository configuration.",
            description = "If a URL is provided, only that registry is removed. Otherwise, all npm registries are removed.",
            descriptionHeading = " ")
    static class Delete extends TypedArtifactDelete<ArtifactStore.Npm> {

        @Override
        protected final String repositoryType() {
            return "npm";
        }

        @Override
        protected final RepositoriesProperty<ArtifactStore.Npm> repositoriesProperty() {
            // A new property object per call, keyed recipes.artifacts.npm; delete only finds
            // registries stored under this exact key.
            return new NpmRepositoriesProperty("recipes.artifacts.npm");
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the configured npm recipe artifact registries.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends TypedArtifactShow {

        @Override
        protected final String repositoryType() {
            return "npm";
        }

        @Override
        protected final Class<ArtifactStore.Npm> repositoryClass() {
            return ArtifactStore.Npm.class;
        }

        @Override
        protected final String describeRepository(ArtifactStore.ArtifactRepository r) {
            ArtifactStore.Npm npm = (ArtifactStore.Npm) r;
            if (npm.getScope() == null) {
                return npm.getUrl().toString();
            }
            return "%s (scope %s)".formatted(npm.getUrl(), npm.getScope());
        }
    }
}
