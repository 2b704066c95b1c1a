/*
 * Collects a repository URL, an SSL-skip flag and an optional authorization header pair from
 * command-line options, and turns them into an ArtifactRepository. The header options form a
 * picocli non-exclusive argument group, so the Authorization object stays null when neither header
 * option is given.
 */
package io.moderne.cli.modjava;

import io.moderne.cli.config.ArtifactRepository;

import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import org.openrewrite.maven.MavenSettings;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Option;

@NoArgsConstructor
@AllArgsConstructor
public class ArtifactRepositoryOptions {
    @Option(names = "--repository", required = true)
    URL repository;

    @Option(names = "--skip-ssl", defaultValue = "false")
    boolean skipSsl;

    @ArgGroup(exclusive = false)
    Authorization authorization;

    /**
     * Passes a null header when no authorization options were supplied; otherwise key and value
     * are wrapped together into one MavenSettings.HttpHeader, as given.
     */
    public final ArtifactRepository toArtifactRepository() {
        return new ArtifactRepository(
                repository,
                skipSsl,
                authorization == null ? null : new MavenSettings.HttpHeader(authorization.key, authorization.value)
        );
    }

    public final URL repositoryUrl() {
        return repository;
    }

    public final boolean isSkipSsl() {
        return skipSsl;
    }

    @NoArgsConstructor
    @AllArgsConstructor
    public static class Authorization {
        @Option(names = "--authorization-header-key")
        String key;

        @Option(names = "--authorization-header-value")
        String value;
    }
}
