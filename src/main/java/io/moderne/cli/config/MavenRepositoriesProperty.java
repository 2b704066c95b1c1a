package io.moderne.cli.config;

/**
 * The configured Maven repositories under one property name.
 */
public class MavenRepositoriesProperty extends RepositoriesProperty<ArtifactStore.Maven> {
    public MavenRepositoriesProperty(String propertyName) {
        // Entries are converted through ArtifactStore.Maven::fromMap.
        super(propertyName, ArtifactStore.Maven::fromMap);
    }
}
