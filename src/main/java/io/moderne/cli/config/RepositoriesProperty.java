package io.moderne.cli.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A list of artifact repositories of one kind, stored as a list of mappings (url, authorization,
 * skipSsl and the fields of that kind).
 */
public class RepositoriesProperty<T extends ArtifactStore.ArtifactRepository>
        extends ObjectProperty<List<Map<String, Object>>, List<T>> {

    public RepositoriesProperty(String propertyName, Function<Map<String, Object>, T> fromMap) {
        // The first function turns stored maps into repositories through fromMap and ignores the
        // property name. The second writes each repository's toMap. Both keep the list order.
        super(propertyName,
                (name, maps) -> {
                    List<T> repositories = new ArrayList<>();
                    for (Map<String, Object> map : maps) {
                        repositories.add(fromMap.apply(map));
                    }
                    return repositories;
                },
                repositories -> {
                    List<Map<String, Object>> maps = new ArrayList<>();
                    for (T repository : repositories) {
                        maps.add(repository.toMap());
                    }
                    return maps;
                });
    }

    /**
     * An empty list is stored as nothing, so that removing the last repository removes the key.
     */
    @Override
    public void set(List<T> value) {
        super.set(value == null || value.isEmpty() ? null : value);
    }
}
