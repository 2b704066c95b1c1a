/*
 * Spreads an artifact store over one settings property per repository kind plus a volume property,
 * and joins them back together on load. A static registry maps each kind name to its class and
 * that class to its fromMap reader. Saving sorts the store's repositories by exact class and
 * writes every kind, passing null for kinds with none. Loading reads every kind in registry order
 * and appends the results.
 */
package io.moderne.cli.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * An {@link ArtifactStore} spread over one list property per repository kind
 * ({@code <name>.maven}, {@code <name>.artifactory}, {@code <name>.s3}, {@code <name>.azure-blob},
 * {@code <name>.npm}, {@code <name>.pip}, {@code <name>.nuget}, {@code <name>.go}) and a
 * {@code <name>.volume} path. Loaded repositories are listed kind by kind in that order. A store
 * with no repositories and no volume reads as not configured.
 */
public class ArtifactStoreProperty extends Property<ArtifactStore> {
    /**
     * A LinkedHashMap, so the registration order below fixes both the order kinds are saved in and
     * the order loaded repositories are listed.
     */
    static final Map<String, Class<? extends ArtifactStore.ArtifactRepository>> KINDS = new LinkedHashMap<>();
    private static final Map<Class<?>, Function<Map<String, Object>, ArtifactStore.ArtifactRepository>> READERS = new LinkedHashMap<>();

    static {
        // Reordering these lines changes the order in which a loaded store lists its repositories,
        // and so which repository comes first and is published to.
        kind("maven", ArtifactStore.Maven.class, ArtifactStore.Maven::fromMap);
        kind("artifactory", ArtifactStore.Artifactory.class, ArtifactStore.Artifactory::fromMap);
        kind("s3", ArtifactStore.S3.class, ArtifactStore.S3::fromMap);
        kind("azure-blob", ArtifactStore.AzureBlob.class, ArtifactStore.AzureBlob::fromMap);
        kind("npm", ArtifactStore.Npm.class, ArtifactStore.Npm::fromMap);
        kind("pip", ArtifactStore.Pip.class, ArtifactStore.Pip::fromMap);
        kind("nuget", ArtifactStore.NuGet.class, ArtifactStore.NuGet::fromMap);
        kind("go", ArtifactStore.Go.class, ArtifactStore.Go::fromMap);
    }

    /**
     * Fills both maps together, so any type name found in KINDS also has a reader in READERS.
     */
    private static void kind(String type, Class<? extends ArtifactStore.ArtifactRepository> kind,
                             Function<Map<String, Object>, ArtifactStore.ArtifactRepository> reader) {
        KINDS.put(type, kind);
        READERS.put(kind, reader);
    }

    private final String propertyName;
    private final ObjectProperty<String, Path> volume;

    public ArtifactStoreProperty(String propertyName) {
        this.propertyName = propertyName;
        // The path is stored as text and read back with Path.of.
        this.volume = new ObjectProperty<>(propertyName + ".volume", (name, value) -> Path.of(value), Path::toString);
    }

    @Override
    protected void save(@Nullable Object value, Path configFile) {
        // A null store clears every kind and the volume, because each save below then receives
        // null.
        ArtifactStore store = (ArtifactStore) value;
        for (Map.Entry<String, Class<? extends ArtifactStore.ArtifactRepository>> kind : KINDS.entrySet()) {
            List<ArtifactStore.ArtifactRepository> ofKind = new ArrayList<>();
            if (store != null) {
                for (ArtifactStore.ArtifactRepository repository : store.getRepositories()) {
                    // Exact class equality places each repository under the one kind registered
                    // for its class.
                    if (repository.getClass() == kind.getValue()) {
                        ofKind.add(repository);
                    }
                }
            }
            // Every kind is written on each save; a kind left with no repositories gets null
            // rather than an empty list.
            new ArtifactRepositoryProperty(propertyName, kind.getKey()).save(ofKind.isEmpty() ? null : ofKind, configFile);
        }
        volume.save(store == null ? null : store.getVolume(), configFile);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <V> @Nullable V load(Path configFile) {
        List<ArtifactStore.ArtifactRepository> repositories = new ArrayList<>();
        for (String type : KINDS.keySet()) {
            List<ArtifactStore.ArtifactRepository> ofKind = new ArtifactRepositoryProperty(propertyName, type).load(configFile);
            if (ofKind != null) {
                repositories.addAll(ofKind);
            }
        }
        Path volumePath = volume.load(configFile);
        // For example, a file with only two s3 entries and no volume loads as a store with those
        // two repositories and a null volume.
        if (repositories.isEmpty() && volumePath == null) {
            return null;
        }
        return (V) new ArtifactStore(repositories, volumePath);
    }

    /**
     * The repositories of one kind in an artifact store, e.g. {@code ("lsts.artifacts", "s3")}.
     */
    public static class ArtifactRepositoryProperty extends RepositoriesProperty<ArtifactStore.ArtifactRepository> {
        public ArtifactRepositoryProperty(String storePropertyName, String type) {
            // The key is the store name plus the type, for example "recipes.artifacts.maven".
            super(storePropertyName + "." + type, reader(type));
        }

        private static Function<Map<String, Object>, ArtifactStore.ArtifactRepository> reader(String type) {
            // An unregistered type fails here, when the property is constructed, rather than later
            // when it is loaded.
            Class<? extends ArtifactStore.ArtifactRepository> kind = KINDS.get(type);
            if (kind == null) {
                throw new IllegalArgumentException("Unknown artifact repository type '" + type + "'. Known types: " + KINDS.keySet());
            }
            return READERS.get(kind);
        }
    }
}
