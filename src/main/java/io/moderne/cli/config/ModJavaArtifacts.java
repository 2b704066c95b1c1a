package io.moderne.cli.config;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * The artifacts the {@code mod-java} worker needs: its own jar and the build plugins it installs.
 */
public final class ModJavaArtifacts {
    private ModJavaArtifacts() {
    }

    /**
     * The worker jar, copied out of the program into the configuration directory on first use.
     */
    public static Path jarPath() {
        // Reused once extracted, unless the full path contains SNAPSHOT, in which case it is
        // copied again on every call.
        return ConfigurationDirectory.getClasspathResource("META-INF/modjava/modjava-all.jar");
    }

    /**
     * Installs a bundled plugin into Maven local (the one the settings file names, if any).
     *
     * @return The plugin's Maven coordinates.
     */
    public static String install(String resourceName, @Nullable Path mavenSettings, String... expectedResources) {
        // Path.of("") is the working directory, made absolute before it is passed on.
        return ClasspathResource.installToMavenLocal(Path.of("").toAbsolutePath(), resourceName, mavenSettings, expectedResources);
    }
}
