package io.moderne.cli.config;

/**
 * The configured Go repositories under one property name.
 */
public class GoRepositoriesProperty extends RepositoriesProperty<ArtifactStore.Go> {
    public GoRepositoriesProperty(String propertyName) {
        // Entries are converted through ArtifactStore.Go::fromMap.
        super(propertyName, ArtifactStore.Go::fromMap);
    }
}
