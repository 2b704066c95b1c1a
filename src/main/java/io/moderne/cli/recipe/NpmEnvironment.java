package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactStore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The environment npm resolves recipe packages with: the npm registries of the recipe artifact
 * store, passed as {@code npm_config_*} variables so that no {@code .npmrc} needs to be written.
 */
public final class NpmEnvironment {
    private NpmEnvironment() {
    }

    /**
     * Only the npm repositories of the store, in their configured order.
     */
    public static List<ArtifactStore.Npm> npmRepositories(ArtifactStore store) {
        return store.getRepositories().stream()
                .filter(ArtifactStore.Npm.class::isInstance)
                .map(ArtifactStore.Npm.class::cast)
                .toList();
    }

    /**
     * The first registry without a scope becomes the default registry; a registry with a scope
     * serves only the packages of that scope. A Bearer authorization becomes the registry's auth
     * token, a Basic one its {@code _auth}. No registries means an empty environment, so npm keeps
     * its own defaults.
     */
    public static Map<String, String> toEnvironment(List<ArtifactStore.Npm> repositories) {
        Map<String, String> env = new LinkedHashMap<>();
        for (ArtifactStore.Npm repository : repositories) {
            String url = repository.getUrl().toString();
            if (repository.getScope() == null) {
                // putIfAbsent keeps the first unscoped registry as the default; later ones still
                // get their credentials below.
                env.putIfAbsent("npm_config_registry", url);
            } else {
                // e.g. scope myorg and scope @myorg both give npm_config_@myorg:registry. A later
                // registry with the same scope replaces an earlier one.
                String scope = repository.getScope().startsWith("@") ? repository.getScope() : "@" + repository.getScope();
                env.put("npm_config_" + scope + ":registry", url);
            }

            String authorization = repository.getAuthorization();
            if (authorization != null) {
                // npm keys credentials by the registry URL without its scheme, e.g. //host/path/
                String key = "npm_config_" + url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*:", "");
                if (!key.endsWith("/")) {
                    key += "/";
                }
                // Any other authorization scheme is left out of the environment.
                if (authorization.startsWith("Bearer ")) {
                    env.put(key + ":_authToken", authorization.substring("Bearer ".length()).trim());
                } else if (authorization.startsWith("Basic ")) {
                    env.put(key + ":_auth", authorization.substring("Basic ".length()).trim());
                }
            }
            if (repository.isSkipSsl()) {
                // Strict SSL is one setting for the whole npm process, so a single registry that
                // skips SSL turns it off for all of them.
                env.put("npm_config_strict_ssl", "false");
            }
        }
        return env;
    }
}
