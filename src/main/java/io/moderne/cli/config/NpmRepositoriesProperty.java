package io.moderne.cli.config;

/**
 * The configured Npm repositories under one property name.
 */
public class NpmRepositoriesProperty extends RepositoriesProperty<ArtifactStore.Npm> {
    public NpmRepositoriesProperty(String propertyName) {
        // Entries are converted through ArtifactStore.Npm::fromMap.
        super(propertyName, ArtifactStore.Npm::fromMap);
    }
}
