package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactStore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The environment the Go tool chain resolves recipe modules with: the Go module proxies of the
 * recipe artifact store, in their configured order.
 */
public final class GoEnvironment {
    private GoEnvironment() {
    }

    public static List<ArtifactStore.Go> goRepositories(ArtifactStore store) {
        // Repositories that are not Go are dropped, and the configured order is kept.
        return store.getRepositories().stream()
                .filter(ArtifactStore.Go.class::isInstance)
                .map(ArtifactStore.Go.class::cast)
                .toList();
    }

    /**
     * {@code GOPROXY} lists the proxies, each tried in turn. Go sends credentials only as the
     * user information of a proxy URL, so a Basic authorization is written there; other kinds of
     * authorization cannot be passed to Go. No proxies means an empty environment, so Go keeps
     * its own defaults.
     */
    public static Map<String, String> toEnvironment(List<ArtifactStore.Go> repositories) {
        // A LinkedHashMap keeps GOPROXY ahead of GOINSECURE in the environment.
        Map<String, String> env = new LinkedHashMap<>();
        if (!repositories.isEmpty()) {
            // With commas between them, Go moves to the next proxy only when one answers 404 or
            // 410, not on every error.
            env.put("GOPROXY", repositories.stream()
                    .map(r -> r.urlWithBasicCredentials().toString())
                    .collect(Collectors.joining(",")));
        }
        if (repositories.stream().anyMatch(ArtifactStore.ArtifactRepository::isSkipSsl)) {
            // GOINSECURE takes hosts only, so the port and path are dropped and skipping SSL
            // applies to the whole host.
            env.put("GOINSECURE", repositories.stream()
                    .filter(ArtifactStore.ArtifactRepository::isSkipSsl)
                    .map(r -> r.getUrl().getHost())
                    .collect(Collectors.joining(",")));
        }
        return env;
    }
}
