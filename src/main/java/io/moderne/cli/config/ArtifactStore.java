/*
 * Models an artifact store as an ordered list of typed remote repositories plus an optional
 * volume, and converts each repository to and from the flat map kept in the settings file. The
 * first repository in the list is the one artifacts are published to. The abstract base holds the
 * URL, the Authorization value and the SSL flag, and implements the shared header, URL and map
 * logic. Each kind's static fromMap reads back what its toMap writes, using the base's url, string
 * and skipSsl helpers. A key is written only when its value is set (or, for skipSsl, true), and an
 * absent key reads back as null or false. Artifactory and NuGet override authorizationHeader to
 * offer other ways of authenticating.
 */
package io.moderne.cli.config;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.maven.MavenSettings;

/**
 * Where artifacts (LSTs or recipes) are published to and resolved from: a list of remote
 * repositories of various kinds, and optionally a local volume.
 */
@Value
public class ArtifactStore {
    /**
     * Where LST-related recipe artifacts are resolved from.
     */
    public static final RequiredProperty<ArtifactStore> RECIPE_ARTIFACTS = RequiredProperty.require(
            new ArtifactStoreProperty("recipes.artifacts"),
            "No recipe artifact repository configured",
            "Run @|bold mod config recipes artifacts maven add|@ to configure a Maven-formatted artifact repository.",
            "Run @|bold mod config recipes artifacts artifactory add|@ to configure Artifactory.");

    /**
     * The LST format version written by builds; 2 unless configured.
     */
    public static final IntegerProperty LST_VERSION = new IntegerProperty("lsts.version", 2, 3);

    /**
     * Whether recipe runs show their diffs inline.
     */
    public static final BooleanProperty INLINE_DIFF = new BooleanProperty("run.inlineDiff");

    /**
     * Whether the MCP server reports agent tool activity to the system tray.
     */
    public static final BooleanProperty AGENT_TOOLS_TRAY = new BooleanProperty("mcp.agentToolsTray");

    /**
     * Must not be null, because getRepository calls isEmpty on it; its order decides which
     * repository is published to.
     */
    List<ArtifactRepository> repositories;

    /**
     * Null when the store has no local volume.
     */
    @Nullable
    Path volume;

    /**
     * The first repository, which is the one artifacts are published to; null when there is none.
     */
    public @Nullable ArtifactRepository getRepository() {
        // For [Maven a, S3 b] this returns Maven a; an empty list gives null instead of an
        // IndexOutOfBoundsException.
        return repositories.isEmpty() ? null : repositories.get(0);
    }

    /**
     * One remote repository of an artifact store.
     */
    @Getter
    @EqualsAndHashCode
    @ToString(exclude = "authorization")
    public abstract static class ArtifactRepository {
        private final URI url;

        /**
         * The full value of the HTTP Authorization header, e.g. "Basic ..." or "Bearer ...".
         */
        private final @Nullable String authorization;

        /**
         * Written to the settings map only when true, so an absent key reads back as false.
         */
        private final boolean skipSsl;

        /**
         * Kinds that never send an Authorization header, S3 and AzureBlob, pass null here, so
         * their authorizationHeader() is null and urlWithBasicCredentials() returns the bare URL.
         */
        protected ArtifactRepository(URI url, @Nullable String authorization, boolean skipSsl) {
            this.url = url;
            this.authorization = authorization;
            this.skipSsl = skipSsl;
        }

        /**
         * The HTTP header that authenticates requests, if any.
         */
        public MavenSettings.@Nullable HttpHeader authorizationHeader() {
            // The stored value is sent unchanged, so it must already carry its scheme word.
            return authorization == null ? null : new MavenSettings.HttpHeader("Authorization", authorization);
        }

        /**
         * The URL with the user and password of a Basic authorization written as its user
         * information, for tools that take credentials only that way (pip, Go). Other kinds of
         * authorization are left out.
         */
        public URI urlWithBasicCredentials() {
            // The prefix check is case-sensitive and needs the trailing space, so "basic ..." or a
            // Bearer value returns the URL untouched, and so does a missing authorization.
            if (authorization == null || !authorization.startsWith("Basic ")) {
                return url;
            }
            String userInfo = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()),
                    StandardCharsets.UTF_8);
            try {
                // The seven-argument URI constructor quotes characters that are illegal in each
                // component. A port of -1 (none in the original URL) stays absent.
                return new URI(url.getScheme(), userInfo, url.getHost(), url.getPort(), url.getPath(), url.getQuery(),
                        url.getFragment());
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("The artifact repository URL " + url + " is not valid", e);
            }
        }

        /**
         * This repository as a remote Maven-style repository to resolve artifacts from over HTTP.
         */
        public io.moderne.cli.config.ArtifactRepository toRemoteArtifactRepository() {
            try {
                // Calls authorizationHeader() rather than reading the field, so subclass overrides
                // such as the JFrog token or NuGet's Basic header also apply to HTTP resolution.
                // toURL throws IllegalArgumentException for a relative URI and
                // MalformedURLException for an unknown scheme; both become IllegalStateException.
                return new io.moderne.cli.config.ArtifactRepository(url.toURL(), skipSsl, authorizationHeader());
            } catch (MalformedURLException | IllegalArgumentException e) {
                throw new IllegalStateException("The artifact repository URL " + url + " is not a valid URL", e);
            }
        }

        /**
         * The fields kept in the settings file.
         */
        Map<String, Object> toMap() {
            // A LinkedHashMap keeps the keys in the order url, authorization, skipSsl, followed by
            // whatever a subclass appends after calling super.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("url", url.toString());
            if (authorization != null) {
                map.put("authorization", authorization);
            }
            if (skipSsl) {
                map.put("skipSsl", true);
            }
            return map;
        }

        /**
         * The only required key; URI.create also throws IllegalArgumentException when the text is
         * not a valid URI.
         */
        static URI url(Map<String, Object> map) {
            Object url = map.get("url");
            if (url == null) {
                throw new IllegalArgumentException("Missing required 'url' property in artifact repository");
            }
            return URI.create(url.toString());
        }

        /**
         * Any non-null value is turned into text, so a number in the settings comes back as its
         * string form.
         */
        static @Nullable String string(Map<String, Object> map, String key) {
            Object value = map.get(key);
            return value == null ? null : value.toString();
        }

        static boolean skipSsl(Map<String, Object> map) {
            Object value = map.get("skipSsl");
            // A Boolean is used as is. Anything else goes through String.valueOf, so an absent key
            // ("null") or "yes" gives false, while "TRUE" gives true.
            return value instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(value));
        }
    }

    /**
     * Adds no fields, so it authenticates with the plain Authorization header of the base class.
     */
    @EqualsAndHashCode(callSuper = true)
    public static class Maven extends ArtifactRepository {
        public Maven(URI url, @Nullable String authorization, boolean skipSsl) {
            super(url, authorization, skipSsl);
        }

        static Maven fromMap(Map<String, Object> map) {
            return new Maven(url(map), string(map, "authorization"), skipSsl(map));
        }
    }

    /**
     * An Artifactory instance, which may authenticate with a JFrog API token instead of an
     * Authorization header.
     */
    @Getter
    @EqualsAndHashCode(callSuper = true)
    public static class Artifactory extends ArtifactRepository {
        /**
         * Used only when no Authorization value is set.
         */
        private final @Nullable String jfrogApiToken;

        public Artifactory(URI url, @Nullable String authorization, @Nullable String jfrogApiToken, boolean skipSsl) {
            super(url, authorization, skipSsl);
            this.jfrogApiToken = jfrogApiToken;
        }

        @Override
        public MavenSettings.@Nullable HttpHeader authorizationHeader() {
            // When both are configured, the Authorization header wins and the token is not sent.
            // When neither is set, the base class returns null.
            if (getAuthorization() == null && jfrogApiToken != null) {
                return new MavenSettings.HttpHeader("X-JFrog-Art-Api", jfrogApiToken);
            }
            return super.authorizationHeader();
        }

        @Override
        Map<String, Object> toMap() {
            // Adds the token after the base keys, so a stored map can hold both authorization and
            // jfrogApiToken.
            Map<String, Object> map = super.toMap();
            if (jfrogApiToken != null) {
                map.put("jfrogApiToken", jfrogApiToken);
            }
            return map;
        }

        static Artifactory fromMap(Map<String, Object> map) {
            return new Artifactory(url(map), string(map, "authorization"), string(map, "jfrogApiToken"), skipSsl(map));
        }
    }

    /**
     * An S3 bucket; credentials come from the AWS profile, or the default AWS credential chain.
     */
    @Getter
    @EqualsAndHashCode(callSuper = true)
    public static class S3 extends ArtifactRepository {
        private final @Nullable String profile;
        private final @Nullable String region;
        private final @Nullable URI endpointUrl;

        public S3(URI url, @Nullable String profile, @Nullable String region, @Nullable URI endpointUrl, boolean skipSsl) {
            // Credentials come from the profile, region and endpoint rather than a header, hence
            // the null authorization.
            super(url, null, skipSsl);
            this.profile = profile;
            this.region = region;
            this.endpointUrl = endpointUrl;
        }

        @Override
        Map<String, Object> toMap() {
            Map<String, Object> map = super.toMap();
            if (profile != null) {
                map.put("profile", profile);
            }
            if (region != null) {
                map.put("region", region);
            }
            if (endpointUrl != null) {
                map.put("endpointUrl", endpointUrl.toString());
            }
            return map;
        }

        static S3 fromMap(Map<String, Object> map) {
            // The endpoint is stored as text by toMap and parsed back with URI.create, which
            // throws on invalid syntax.
            String endpoint = string(map, "endpointUrl");
            return new S3(url(map), string(map, "profile"), string(map, "region"),
                    endpoint == null ? null : URI.create(endpoint), skipSsl(map));
        }
    }

    /**
     * An Azure Blob container, authenticated by a connection string, a SAS token, or otherwise
     * the default Azure credential.
     */
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString(callSuper = true, exclude = {"connectionString", "sasToken"})
    public static class AzureBlob extends ArtifactRepository {
        private final @Nullable String connectionString;
        private final @Nullable String sasToken;

        public AzureBlob(URI url, @Nullable String connectionString, @Nullable String sasToken, boolean skipSsl) {
            // The connection string and SAS token stand in for a header, so the base authorization
            // is null.
            super(url, null, skipSsl);
            this.connectionString = connectionString;
            this.sasToken = sasToken;
        }

        @Override
        Map<String, Object> toMap() {
            Map<String, Object> map = super.toMap();
            // Both secrets are written to the settings map in plain text, even though toString
            // leaves them out.
            if (connectionString != null) {
                map.put("connectionString", connectionString);
            }
            if (sasToken != null) {
                map.put("sasToken", sasToken);
            }
            return map;
        }

        static AzureBlob fromMap(Map<String, Object> map) {
            return new AzureBlob(url(map), string(map, "connectionString"), string(map, "sasToken"), skipSsl(map));
        }
    }

    /**
     * An npm registry, optionally only for one package scope.
     */
    @Getter
    @EqualsAndHashCode(callSuper = true)
    public static class Npm extends ArtifactRepository {
        private final @Nullable String scope;

        public Npm(URI url, @Nullable String authorization, boolean skipSsl, @Nullable String scope) {
            super(url, authorization, skipSsl);
            this.scope = scope;
        }

        @Override
        Map<String, Object> toMap() {
            Map<String, Object> map = super.toMap();
            // The scope key is omitted when null, and fromMap then reads it back as null.
            if (scope != null) {
                map.put("scope", scope);
            }
            return map;
        }

        static Npm fromMap(Map<String, Object> map) {
            return new Npm(url(map), string(map, "authorization"), skipSsl(map), string(map, "scope"));
        }
    }

    @EqualsAndHashCode(callSuper = true)
    public static class Pip extends ArtifactRepository {
        public Pip(URI url, @Nullable String authorization, boolean skipSsl) {
            super(url, authorization, skipSsl);
        }

        static Pip fromMap(Map<String, Object> map) {
            return new Pip(url(map), string(map, "authorization"), skipSsl(map));
        }
    }

    /**
     * A NuGet feed with an optional source name and username/password; a username and password
     * also authenticate as HTTP Basic when no Authorization header is given.
     */
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString(callSuper = true, exclude = "password")
    public static class NuGet extends ArtifactRepository {
        private final @Nullable String name;
        private final @Nullable String username;
        private final @Nullable String password;

        public NuGet(URI url, @Nullable String authorization, boolean skipSsl,
                     @Nullable String name, @Nullable String username, @Nullable String password) {
            super(url, authorization, skipSsl);
            this.name = name;
            this.username = username;
            this.password = password;
        }

        @Override
        public MavenSettings.@Nullable HttpHeader authorizationHeader() {
            // Used only when no Authorization value is set and both username and password are
            // present. For "u" and "p" the header is "Basic " plus the Base64 of "u:p". If only
            // one of the two is set, the base header is used, which is null here.
            if (getAuthorization() == null && username != null && password != null) {
                return new MavenSettings.HttpHeader("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
            }
            return super.authorizationHeader();
        }

        @Override
        Map<String, Object> toMap() {
            Map<String, Object> map = super.toMap();
            if (name != null) {
                map.put("name", name);
            }
            if (username != null) {
                map.put("username", username);
            }
            // The password is written to the settings map, though toString excludes it.
            if (password != null) {
                map.put("password", password);
            }
            return map;
        }

        static NuGet fromMap(Map<String, Object> map) {
            return new NuGet(url(map), string(map, "authorization"), skipSsl(map),
                    string(map, "name"), string(map, "username"), string(map, "password"));
        }
    }

    /**
     * A Go module proxy.
     */
    @EqualsAndHashCode(callSuper = true)
    public static class Go extends ArtifactRepository {
        public Go(URI url, @Nullable String authorization, boolean skipSsl) {
            super(url, authorization, skipSsl);
        }

        /**
         * Like Pip, a Go proxy adds nothing to the base; urlWithBasicCredentials is how its Basic
         * credentials reach the tool.
         */
        static Go fromMap(Map<String, Object> map) {
            return new Go(url(map), string(map, "authorization"), skipSsl(map));
        }
    }
}
