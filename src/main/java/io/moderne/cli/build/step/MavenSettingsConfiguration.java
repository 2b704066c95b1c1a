package io.moderne.cli.build.step;

import io.moderne.cli.config.Property;

import java.nio.file.Path;

/**
 * The Maven settings.xml used for Maven builds and for resolving dependencies ({@code mod config build maven settings}).
 */
public final class MavenSettingsConfiguration {
    /**
     * Stored under maven.settings. An environment variable reference or a leading ~ is expanded
     * when read.
     */
    public static final Property<Path> CONFIGURED = new PathConfiguration("maven.settings");

    private MavenSettingsConfiguration() {
    }
}
