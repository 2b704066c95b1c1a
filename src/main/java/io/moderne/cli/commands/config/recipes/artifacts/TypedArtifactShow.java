/*
 * Base for the show subcommands: it reads the global recipe artifact store and prints a heading,
 * then one indented line per repository of the subclass's class, in stored order. Repositories of
 * other types are skipped. When none match, it prints the same none message as when nothing is
 * configured.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ArtifactStore;

import java.util.List;

abstract class TypedArtifactShow<T extends ArtifactStore.ArtifactRepository> extends GlobalConfigCommand {

    protected abstract String repositoryType();

    protected abstract Class<T> repositoryClass();

    /**
     * Subclasses override this to add details; it only ever receives instances of repositoryClass.
     */
    protected String describeRepository(T repo) {
        return repo.getUrl().toString();
    }

    @Override
    public void run() {
        printAction("Retrieving the configured %s artifact recipe sources".formatted(repositoryType()));
        String noneMessage = "There are no currently configured %s artifact recipe sources.".formatted(repositoryType());
        showConfig(ArtifactStore.RECIPE_ARTIFACTS, noneMessage,
                artifactStore -> {
                    StringBuilder result = new StringBuilder();
                    boolean foundAny = false;
                    // The raw double cast lets the list be walked as base repositories, each of
                    // which is type-checked before use.
                    for (ArtifactStore.ArtifactRepository repo : (List<ArtifactStore.ArtifactRepository>) (List) artifactStore.getRepositories()) {
                        if (repositoryClass().isInstance(repo)) {
                            if (!foundAny) {
                                result.append("Recipes are resolved from:");
                                foundAny = true;
                            }
                            result.append("\n  ").append(describeRepository(repositoryClass().cast(repo)));
                        }
                    }
                    return foundAny ? result.toString() : noneMessage;
                });
    }
}
