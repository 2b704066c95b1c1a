/*
 * Builds a sorted map from repository ids to relative paths made from each id's partition-free
 * path segments, while tracking which ids already claim each path so that clashes between distinct
 * repositories can be renamed with branch suffixes.
 */
package io.moderne.cli;

import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Maps each repository of an organization to a relative path. When two different
 * repositories would share the same path, both are given a sibling path suffixed
 * with their branch name.
 */
public final class RepositoryPathMapper {

    public static Map<RepositoryId, Path> mapRepositoryPaths(Organization<?> org) {
        // TreeMap keeps the returned entries ordered by RepositoryId.
        Map<RepositoryId, Path> paths = new TreeMap<>();
        Map<Path, Set<RepositoryId>> pathDuplications = new HashMap<>(org.getRepositories().size());
        for (RepositorySpec<?> repository : org.getRepositories()) {
            String[] segments = repository.getId().withoutPartition().getPath().split("/");
            String name = segments[segments.length - 1];
            // Path.of("", segments) turns a path such as "team/app" into team/app using the
            // platform separator.
            Path path = Path.of("", segments);

            if (pathDuplications.containsKey(path)) {
                Set<RepositoryId> duplications = pathDuplications.get(path);
                for (RepositoryId duplicate : duplications) {
                    // Ids that are equal once partitions are dropped keep sharing one path;
                    // otherwise both move. For example, if main's team/app is followed by dev's
                    // team/app from another origin, the first becomes team/app-main and the second
                    // team/app-dev.
                    if (!duplicate.withoutPartition().equals(repository.getId().withoutPartition())) {
                        Path duplicatePath = path.resolveSibling(name + "-" + duplicate.getBranch());
                        paths.put(duplicate, duplicatePath);
                        pathDuplications.computeIfAbsent(duplicatePath, p -> new HashSet<>()).add(duplicate);
                        path = path.resolveSibling(name + "-" + repository.getId().getBranch());
                    }
                }
            }

            paths.put(repository.getId(), path);
            pathDuplications.computeIfAbsent(path, p -> new HashSet<>()).add(repository.getId());
        }
        return paths;
    }
}
