package io.moderne.cli.config;

/**
 * The configured Artifactory repositories under one property name.
 */
public class ArtifactoryRepositoriesProperty extends RepositoriesProperty<ArtifactStore.Artifactory> {
    public ArtifactoryRepositoriesProperty(String propertyName) {
        // Entries are read with Artifactory.fromMap, so each one needs a url key.
        super(propertyName, ArtifactStore.Artifactory::fromMap);
    }
}
