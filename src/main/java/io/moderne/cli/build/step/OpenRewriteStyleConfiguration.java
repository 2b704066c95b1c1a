package io.moderne.cli.build.step;

import io.moderne.cli.config.Property;

import java.nio.file.Path;

/**
 * An OpenRewrite style YAML whose styles are added to every LST built ({@code mod config build style openrewrite}).
 */
public final class OpenRewriteStyleConfiguration {
    /**
     * Stored under build.style.openrewrite. An environment variable reference or a leading ~ is
     * expanded when read.
     */
    public static final Property<Path> CONFIGURED = new PathConfiguration("build.style.openrewrite");

    private OpenRewriteStyleConfiguration() {
    }
}
