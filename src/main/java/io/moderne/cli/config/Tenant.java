package io.moderne.cli.config;

import io.moderne.cli.CommandName;

import java.net.URI;
import java.net.URL;
import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.With;

import org.jspecify.annotations.Nullable;

/**
 * A connection to a Moderne tenant: its UI host, its API gateway, where to log in, and the
 * Authorization header value requests carry.
 */
@Value
@AllArgsConstructor
public class Tenant {
    private static final Property<String> HOST = new StringProperty("tenant.host");
    private static final Property<String> API_HOST = new StringProperty("tenant.apiHost");
    private static final Property<String> AUTH_BASE_URL = new StringProperty("tenant.authBaseUrl");
    private static final Property<String> AUTHORIZATION = new StringProperty("tenant.authorization");
    private static final Property<Boolean> SKIP_SSL = new BooleanProperty("tenant.skipSsl");

    /**
     * The tenant kept in the settings, under {@code tenant.*}. Saving null removes it.
     */
    public static final RequiredProperty<Tenant> CONFIGURED = RequiredProperty.require(new Property<>() {
                @Override
                protected void save(@Nullable Object value, Path configFile) {
                    Tenant tenant = (Tenant) value;
                    HOST.save(tenant == null ? null : tenant.getHost().toString(), configFile);
                    API_HOST.save(tenant == null ? null : tenant.getApiHost().toString(), configFile);
                    // authBaseUrl is optional, so a tenant without one saves null for that key.
                    AUTH_BASE_URL.save(tenant == null || tenant.authBaseUrl == null ? null : tenant.authBaseUrl.toString(), configFile);
                    AUTHORIZATION.save(tenant == null ? null : tenant.getAuthorization(), configFile);
                    // Only a true skipSsl is written, so a tenant that checks SSL leaves no key.
                    SKIP_SSL.save(tenant == null || !tenant.isSkipSsl() ? null : true, configFile);
                }

                @Override
                protected @Nullable Object load(Path configFile) {
                    String host = HOST.load(configFile);
                    // The host decides whether a tenant exists; the API host defaults to it.
                    if (host == null) {
                        return null;
                    }
                    // A missing apiHost falls back to host, which makes the loaded tenant a DX one
                    // by checkIsDx.
                    String apiHost = API_HOST.load(configFile);
                    String authBaseUrl = AUTH_BASE_URL.load(configFile);
                    Boolean skipSsl = SKIP_SSL.load(configFile);
                    // URI.create throws IllegalArgumentException on a malformed address, so a
                    // badly hand-edited host or apiHost fails the whole load.
                    return new Tenant(URI.create(host),
                            URI.create(apiHost == null ? host : apiHost),
                            authBaseUrl == null ? null : URI.create(authBaseUrl),
                            AUTHORIZATION.load(configFile),
                            Boolean.TRUE.equals(skipSsl));
                }
            },
            "No Moderne tenant is configured.",
            "Run @|bold " + CommandName.get() + " config moderne edit|@ to configure a Moderne tenant.");

    URI host;

    URI apiHost;

    @Nullable
    URI authBaseUrl;

    /**
     * The whole Authorization header value, e.g. "Bearer ...".
     */
    @With
    @Nullable
    String authorization;

    @With
    boolean skipSsl;

    /**
     * A tenant authenticated with a personal access token, sent as a Bearer token.
     */
    public Tenant(URI host, URI apiHost, @Nullable String apiToken, boolean skipSsl) {
        // The token is stored with its "Bearer " prefix, which getApiToken strips again. A null
        // token leaves the tenant with no authorization.
        this(host, apiHost, null, apiToken == null ? null : "Bearer " + apiToken, skipSsl);
    }

    /**
     * A tenant at the given addresses authenticated with a personal access token, checking SSL.
     */
    public Tenant(URL host, URL apiHost, @Nullable String apiToken) {
        // Converts through the text, so a URL that is not a valid URI throws
        // IllegalArgumentException.
        this(URI.create(host.toString()), URI.create(apiHost.toString()), apiToken, false);
    }

    /**
     * The token of a Bearer authorization, or the authorization value as it is otherwise.
     */
    public @Nullable String getApiToken() {
        // The match is case-sensitive and needs the space, so "bearer abc" or a bare "Bearer" is
        // returned unchanged.
        if (authorization != null && authorization.startsWith("Bearer ")) {
            return authorization.substring("Bearer ".length());
        }
        return authorization;
    }

    /**
     * A DX instance serves its UI and its API from one address (as a locally running instance
     * does), while the hosted service has a separate API gateway.
     */
    public boolean checkIsDx() {
        return host.equals(apiHost);
    }
}
