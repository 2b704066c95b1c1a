package io.moderne.cli.config;

/**
 * The configured NuGet repositories under one property name.
 */
public class NuGetRepositoriesProperty extends RepositoriesProperty<ArtifactStore.NuGet> {
    public NuGetRepositoriesProperty(String propertyName) {
        // Entries are converted through ArtifactStore.NuGet::fromMap.
        super(propertyName, ArtifactStore.NuGet::fromMap);
    }
}
