package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactStore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The environment pip installs recipe packages with: the package indexes of the recipe artifact
 * store, in their configured order.
 */
public final class PipEnvironment {
    private PipEnvironment() {
    }

    /**
     * Only the pip repositories of the store, in their configured order, which decides the main
     * index.
     */
    public static List<ArtifactStore.Pip> pipRepositories(ArtifactStore store) {
        return store.getRepositories().stream()
                .filter(ArtifactStore.Pip.class::isInstance)
                .map(ArtifactStore.Pip.class::cast)
                .toList();
    }

    /**
     * The first index becomes {@code PIP_INDEX_URL}, the others {@code PIP_EXTRA_INDEX_URL}. pip
     * takes credentials only as the user information of an index URL, so a Basic authorization is
     * written there. Indexes that skip SSL verification are listed as trusted hosts. No indexes
     * means an empty environment, so pip keeps its own defaults.
     */
    public static Map<String, String> toEnvironment(List<ArtifactStore.Pip> repositories) {
        Map<String, String> env = new LinkedHashMap<>();
        if (!repositories.isEmpty()) {
            // e.g. indexes A, B and C give PIP_INDEX_URL=A and PIP_EXTRA_INDEX_URL="A B C" minus
            // A, that is "B C", separated by spaces.
            env.put("PIP_INDEX_URL", repositories.get(0).urlWithBasicCredentials().toString());
            if (repositories.size() > 1) {
                env.put("PIP_EXTRA_INDEX_URL", repositories.subList(1, repositories.size()).stream()
                        .map(r -> r.urlWithBasicCredentials().toString())
                        .collect(Collectors.joining(" ")));
            }
        }
        // Only the host names go into the list; ports and paths of the URLs are left out.
        if (repositories.stream().anyMatch(ArtifactStore.ArtifactRepository::isSkipSsl)) {
            env.put("PIP_TRUSTED_HOST", repositories.stream()
                    .filter(ArtifactStore.ArtifactRepository::isSkipSsl)
                    .map(r -> r.getUrl().getHost())
                    .collect(Collectors.joining(" ")));
        }
        return env;
    }
}
