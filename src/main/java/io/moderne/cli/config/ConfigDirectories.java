package io.moderne.cli.config;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Directories the build tools are pointed at: Maven local and the prebuild classpath.
 */
public final class ConfigDirectories {
    /**
     * Static entry points only; not instantiable.
     */
    private ConfigDirectories() {
    }

    /**
     * Installs a bundled build plugin into the Maven local repository the build will use.
     *
     * @param buildDir          The build's root directory; a relative local repository resolves against it.
     * @param resourceName      The plugin's directory under {@code META-INF/}, also its artifactId.
     * @param mavenSettings     The settings file the build uses, if any.
     * @param expectedResources Resources the plugin jar must hold.
     * @return The plugin's Maven coordinates.
     */
    public static String installPlugin(Path buildDir, String resourceName, @Nullable Path mavenSettings, String... expectedResources) {
        // Delegates to installToMavenLocal, which installs each JAR path at most once per run.
        return ClasspathResource.installToMavenLocal(buildDir, resourceName, mavenSettings, expectedResources);
    }

    /**
     * The directory holding the jars the Gradle plugin puts on its classpath.
     */
    public static Path getClasspathDir() {
        // Resolved once per run; later calls return the cached directory.
        return ClasspathResource.resolvePrebuildClasspath();
    }

    /**
     * A relative local repository resolves against buildDir.
     */
    public static Path getMavenLocalRepository(Path buildDir, @Nullable Path mavenSettings) {
        return ClasspathResource.resolveMavenRepo(buildDir, mavenSettings);
    }

    /**
     * Same result as getMavenLocalRepository.
     */
    public static Path localRepository(Path buildDir, @Nullable Path mavenSettings) {
        return getMavenLocalRepository(buildDir, mavenSettings);
    }
}
