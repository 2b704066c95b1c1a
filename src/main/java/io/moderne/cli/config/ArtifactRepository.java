/*
 * Describes a remote artifact repository (URL, SSL-skip flag, optional HTTP header) and turns it
 * into OpenRewrite Maven settings. toMavenSettings builds a settings XML string and parses it with
 * MavenSettings. If the header is a Basic Authorization header, it is decoded into a server
 * username and password; any other header is passed through unchanged. The XML also holds a
 * default-active profile listing the repository. Instances are immutable, with Lombok generating
 * getters, equality, toString and the all-fields constructor.
 */
package io.moderne.cli.config;

import java.net.URL;
import java.util.Base64;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Parser;
import org.openrewrite.maven.MavenSettings;

/**
 * Lombok's generated constructor takes (url, skipSsl, authorization) in field order, and the
 * public String-based constructor delegates to it.
 */
@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
@Getter
public final class ArtifactRepository {
    private final URL url;

    private final boolean skipSsl;

    /**
     * Null means no credentials, in which case toMavenSettings emits no servers block at all.
     */
    private final MavenSettings.@Nullable HttpHeader authorization;

    /**
     * A repository whose requests carry the given Authorization header value, if any.
     */
    public ArtifactRepository(URL url, @Nullable String authorization, boolean skipSsl) {
        this(url, skipSsl, authorization == null ? null : new MavenSettings.HttpHeader("Authorization", authorization));
    }

    /**
     * Only a header named exactly "Authorization" whose value begins with "Basic" counts as
     * username/password; a Bearer token or any other header goes through the httpHeaders branch of
     * toMavenSettings instead.
     */
    public boolean isUsernamePassword() {
        return authorization != null && authorization.getName().equals("Authorization")
               && authorization.getValue().startsWith("Basic");
    }

    public String getUsername() {
        if (authorization != null && isUsernamePassword()) {
            // Example: "Basic dXNlcjpwYXNz" loses its 6-character prefix, decodes to "user:pass"
            // and splits into ["user", "pass"]. Text that is not valid Base64 makes the decoder
            // throw IllegalArgumentException.
            String[] usernamePassword = new String(Base64.getDecoder()
                    .decode(authorization.getValue().substring("Basic ".length()))).split(":");
            // If the decoded text has no colon, the whole text is returned as the username.
            return usernamePassword[0];
        }
        throw new IllegalStateException("Artifact repository is not configured with a username/password");
    }

    public String getPassword() {
        if (authorization != null && isUsernamePassword()) {
            // Only the first colon separates the username; the password itself may contain colons or be empty
            String[] usernamePassword = new String(Base64.getDecoder()
                    .decode(authorization.getValue().substring("Basic ".length()))).split(":", 2);
            // Continuing the example, "user:pass" yields "pass". Decoded text with no colon splits
            // into a single element, so this index throws ArrayIndexOutOfBoundsException.
            return usernamePassword[1];
        }
        throw new IllegalStateException("Artifact repository is not configured with a username/password");
    }

    /**
     * When addSonatypeFallback is true, a second snapshot repository is listed in the same profile
     * after the configured one.
     */
    public MavenSettings toMavenSettings(boolean addSonatypeFallback) {
        String servers = "";
        // The server id recipe-repo matches the repository id in the profile below, which is how
        // Maven attaches these credentials to that repository.
        if (isUsernamePassword()) {
            servers = "<servers>\n" +
                      "    <server>\n" +
                      "        <id>recipe-repo</id>\n" +
                      "        <username>" + escapeXml(getUsername()) + "</username>\n" +
                      "        <password>" + escapeXml(getPassword()) + "</password>\n" +
                      "    </server>\n" +
                      "</servers>\n";
        } else if (authorization != null) {
            // A non-Basic header is emitted as a server httpHeaders property, so requests to
            // recipe-repo carry the header name and value as configured.
            servers = "<servers>\n" +
                      "    <server>\n" +
                      "        <id>recipe-repo</id>\n" +
                      "        <configuration>\n" +
                      "            <httpHeaders>\n" +
                      "                <property>\n" +
                      "                    <name>" + escapeXml(authorization.getName()) + "</name>\n" +
                      "                    <value>" + escapeXml(authorization.getValue()) + "</value>\n" +
                      "                </property>\n" +
                      "            </httpHeaders>\n" +
                      "        </configuration>\n" +
                      "    </server>\n" +
                      "</servers>\n";
        }

        // This fragment is spliced in after the recipe-repo entry, so it is listed second and
        // carries no server credentials.
        String sonatype = addSonatypeFallback
                ? "                <repository>\n" +
                  "                    <id>sonatype</id>\n" +
                  "                    <url>https://oss.sonatype.org/content/repositories/snapshots/</url>\n" +
                  "                </repository>\n"
                : "";

        // Every interpolated value goes through escapeXml, so a password containing "<" or "&"
        // cannot break the document. requireNonNull turns a null parse result into an immediate
        // NullPointerException here, not at a later use.
        return Objects.requireNonNull(MavenSettings.parse(Parser.Input.fromString("<settings>\n" +
                                                                                 servers +
                                                                                 "    <activeProfiles>\n" +
                                                                                 "        <activeProfile>\n" +
                                                                                 "            recipe-repo-profile\n" +
                                                                                 "        </activeProfile>\n" +
                                                                                 "    </activeProfiles>\n" +
                                                                                 "    <profiles>\n" +
                                                                                 "        <profile>\n" +
                                                                                 "            <id>recipe-repo-profile</id>\n" +
                                                                                 "            <repositories>\n" +
                                                                                 "                <repository>\n" +
                                                                                 "                    <id>recipe-repo</id>\n" +
                                                                                 "                    <url>" + escapeXml(url) + "</url>\n" +
                                                                                 "                </repository>\n" +
                                                                                 sonatype +
                                                                                 "            </repositories>\n" +
                                                                                 "        </profile>\n" +
                                                                                 "    </profiles>\n" +
                                                                                 "</settings>"), new InMemoryExecutionContext()));
    }

    // Escapes a value so it can be embedded as XML element text
    private static String escapeXml(@Nullable Object value) {
        // '&' must be replaced first; doing it later would re-escape the '&' introduced by "&lt;"
        // and "&gt;". A null value becomes the text "null".
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
