package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactStore;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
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
        Map<String, String> env = new LinkedHashMap<>();
        if (!repositories.isEmpty()) {
            env.put("GOPROXY", repositories.stream()
                    .map(GoEnvironment::proxyUrl)
                    .collect(Collectors.joining(",")));
        }
        if (repositories.stream().anyMatch(ArtifactStore.ArtifactRepository::isSkipSsl)) {
            env.put("GOINSECURE", repositories.stream()
                    .filter(ArtifactStore.ArtifactRepository::isSkipSsl)
                    .map(r -> r.getUrl().getHost())
                    .collect(Collectors.joining(",")));
        }
        return env;
    }

    private static String proxyUrl(ArtifactStore.Go repository) {
        URI url = repository.getUrl();
        String authorization = repository.getAuthorization();
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return url.toString();
        }
        String userInfo = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()),
                StandardCharsets.UTF_8);
        try {
            return new URI(url.getScheme(), userInfo, url.getHost(), url.getPort(), url.getPath(), url.getQuery(),
                    url.getFragment()).toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("The Go proxy URL " + url + " is not valid", e);
        }
    }
}
