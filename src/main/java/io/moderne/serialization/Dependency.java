package io.moderne.serialization;

import lombok.Value;

import java.nio.file.Path;

/**
 * An entry of a source set's classpath: an artifact from a repository, another project of the same
 * build, or a plain file.
 */
public interface Dependency {
    /**
     * Shared by all three kinds of entry.
     */
    Path getPath();

    /**
     * @param ecosystem  where the coordinates come from, e.g. "maven"
     * @param name       e.g. "org.slf4j:slf4j-api"
     */
    @Value
    class External implements Dependency {
        Path path;
        String ecosystem;
        String name;
        String version;
    }

    /**
     * @param projectPath the project's path within the build, e.g. ":core"
     */
    @Value
    class Project implements Dependency {
        Path path;
        String projectPath;
    }

    /**
     * An entry known only by its path, with neither coordinates nor a project.
     */
    @Value
    class Local implements Dependency {
        Path path;
    }
}
