package io.moderne.cli.build.step;

import io.moderne.cli.config.Property;

import java.nio.file.Path;

/**
 * A Checkstyle configuration whose style is added to every LST built ({@code mod config build style checkstyle}).
 */
public final class CheckstyleConfiguration {
    public static final Property<Path> CONFIGURED = new PathConfiguration("build.style.checkstyle");

    private CheckstyleConfiguration() {
    }
}
