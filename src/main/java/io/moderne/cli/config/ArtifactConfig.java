package io.moderne.cli.config;

import java.net.URL;
import java.nio.file.Path;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.maven.MavenSettings;

/**
 * An artifact setting in the older form: one remote repository (Maven-formatted or Artifactory),
 * and/or a volume on disk. Superseded by {@link ArtifactStore}.
 */
@Value
public class ArtifactConfig {
    /**
     * Both the repository and the volume may be null, because neither field is required.
     */
    @Nullable
    Credentials repository;

    @Nullable
    Path volume;

    /**
     * The remote repository with what it takes to reach it, or null when only a volume is set.
     */
    public @Nullable Credentials getCredentials() {
        return repository;
    }

    /**
     * The URL of a remote repository, how requests to it authenticate, and whether SSL is checked.
     */
    public interface Credentials {
        URL getUrl();

        boolean isSkipSsl();

        HttpHeaders getHttpHeaders();
    }

    /**
     * The headers that requests to a repository carry.
     */
    @Value
    public static class HttpHeaders {
        /**
         * A null header means requests carry no authentication header.
         */
        MavenSettings.@Nullable HttpHeader authorization;
    }

    /**
     * A Maven-formatted repository; the authorization is the whole Authorization header value,
     * e.g. "Basic ...".
     */
    @Value
    public static class MavenConfig implements Credentials {
        URL url;

        @Nullable
        String authorization;

        boolean skipSsl;

        @Override
        public HttpHeaders getHttpHeaders() {
            // The value is sent as given, with no scheme added, so it must already include one
            // such as "Basic".
            return new HttpHeaders(authorization == null ? null :
                    new MavenSettings.HttpHeader("Authorization", authorization));
        }
    }

    /**
     * An Artifactory repository, authenticated by an Authorization header value or else a JFrog
     * API token.
     */
    @Value
    public static class ArtifactoryConfig implements Credentials {
        URL url;

        @Nullable
        String authorization;

        @Nullable
        String jfrogApiToken;

        boolean skipSsl;

        @Override
        public HttpHeaders getHttpHeaders() {
            // The API token is used only when no authorization value is set. When both are set,
            // the Authorization header wins.
            if (authorization == null && jfrogApiToken != null) {
                return new HttpHeaders(new MavenSettings.HttpHeader("X-JFrog-Art-Api", jfrogApiToken));
            }
            // With neither an authorization value nor a token, the headers hold no header at all.
            return new HttpHeaders(authorization == null ? null :
                    new MavenSettings.HttpHeader("Authorization", authorization));
        }
    }
}
