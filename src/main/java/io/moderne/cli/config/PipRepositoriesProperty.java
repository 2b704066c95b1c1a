package io.moderne.cli.config;

/**
 * The configured Pip repositories under one property name.
 */
public class PipRepositoriesProperty extends RepositoriesProperty<ArtifactStore.Pip> {
    public PipRepositoriesProperty(String propertyName) {
        // Entries are converted through ArtifactStore.Pip::fromMap.
        super(propertyName, ArtifactStore.Pip::fromMap);
    }
}
