/*
 * Registers self-hosted SCM servers with a single shared GitRemote parser and parses remote URLs
 * with it. migrateLegacyUrls() merges the older GitLab and Bitbucket base-URL lists into
 * scm.configurations and then registers every configuration's base and alternate URLs. It must run
 * before parseRemote() for self-hosted hosts to be recognized. parseRemote() falls back to an
 * alternate URL only when the primary URL's service is Unknown.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;
import io.moderne.cli.config.ScmConfiguration;
import io.moderne.cli.config.ScmConfigurationProperty;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.openrewrite.GitRemote;

/**
 * Parses git remotes, taking into account the self-hosted SCM servers configured
 * under the {@code scm.configurations} config property.
 */
@Deprecated
@SuppressWarnings({"unused", "DeprecatedIsStillUsed"})
public class GitRemoteParseService {
    // Static, so registrations made by migrateLegacyUrls() are shared by parseRemote() and
    // getParser() callers.
    private static final GitRemote.Parser parser = new GitRemote.Parser();
    public static final ScmConfigurationProperty scmConfigurations = new ScmConfigurationProperty("scm.configurations");
    private static Property<List<String>> gitlabBaseUrls = new ObjectProperty<>("scm.gitlab.baseUrls");
    private static Property<List<String>> bitbucketBaseUrls = new ObjectProperty<>("scm.bitbucket.baseUrls");

    public static void migrateLegacyUrls() {
        List<String> gitlabBaseUrl = gitlabBaseUrls.get();
        List<String> bitbucketBaseUrl = bitbucketBaseUrls.get();
        // Base and alternate URLs already configured, used to avoid adding a legacy URL that an
        // existing configuration already covers.
        Set<URI> urls = new LinkedHashSet<>();
        // Migration happens only when at least one legacy list is set. The merged list keeps
        // existing configurations first, then GitLab entries, then Bitbucket entries.
        if (gitlabBaseUrl != null || bitbucketBaseUrl != null) {
            List<ScmConfiguration> configurations = new ArrayList<>();
            if (scmConfigurations.get() != null) {
                Objects.requireNonNull(scmConfigurations.get()).forEach(config -> {
                    urls.add(config.getBaseUrl());
                    urls.addAll(config.getAlternateUrls());
                    configurations.add(config);
                });
            }

            if (gitlabBaseUrl != null) {
                for (String url : gitlabBaseUrl) {
                    URI uri = URI.create(url);
                    if (!urls.contains(uri)) {
                        configurations.add(new ScmConfiguration(uri, GitRemote.Service.GitLab, null));
                    }
                }
            }

            if (bitbucketBaseUrl != null) {
                for (String url : bitbucketBaseUrl) {
                    URI uri = URI.create(url);
                    if (!urls.contains(uri)) {
                        configurations.add(new ScmConfiguration(uri, GitRemote.Service.Bitbucket, null));
                    }
                }
            }
            // The merged list replaces scm.configurations, and both legacy properties are set to
            // null.
            scmConfigurations.set(configurations);
            gitlabBaseUrls.set(null);
            bitbucketBaseUrls.set(null);
        }

        // Registration runs on every call, whether or not a migration happened above.
        Optional.ofNullable(scmConfigurations.get())
                .ifPresent(configurations ->
                        configurations.forEach(configuration -> parser.registerRemote(configuration.getType(), configuration.getBaseUrl(), configuration.getAlternateUrls())));
    }

    public static GitRemote parseRemote(String url, @Nullable String alternateUrl) {
        GitRemote remote = parser.parse(url);
        // Example: if url parses as Unknown and alternateUrl parses as GitLab, the GitLab result
        // is returned. If both are Unknown, the result for url is kept.
        if (remote.getService() == GitRemote.Service.Unknown &&
            alternateUrl != null) {
            GitRemote alternateRemote = parser.parse(alternateUrl);
            if (alternateRemote.getService() != GitRemote.Service.Unknown) {
                remote = alternateRemote;
            }
        }
        return remote;
    }

    public static GitRemote.Parser getParser() {
        return parser;
    }
}
