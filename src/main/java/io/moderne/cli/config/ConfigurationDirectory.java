package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.utils.OperatingSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

public class ConfigurationDirectory {
    /**
     * Read once from user.home at class load time; setRootDir overrides it for later calls.
     */
    public static final Path DEFAULT_ROOT_DIR = Paths.get(System.getProperty("user.home"), ".moderne", "cli");
    private static Path rootDir;

    /**
     * Always returns an absolute path, creating the directory on first use.
     */
    public static Path dotModerne() {
        Path dotModerne = getRootDir();
        if (!Files.exists(dotModerne)) {
            try {
                Files.createDirectories(dotModerne);
            } catch (IOException e) {
                throw new CommandException("Unable to create a .moderne directory in the user home directory.", e);
            }
        }
        return dotModerne.toAbsolutePath();
    }

    /**
     * A directory under the configuration directory, created if missing, e.g.
     * {@code dotModerne("recipes", sessionId)}.
     */
    public static Path dotModerne(String first, String... more) {
        Path dir = dotModerne().resolve(Paths.get(first, more));
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new CommandException("Unable to create the directory " + dir, e);
        }
        return dir;
    }

    /**
     * Where files extracted from the program itself (native libraries, classpath jars) are kept.
     */
    public static Path getDistDir() {
        return dotModerne().resolve("dist");
    }

    /**
     * Files kept in the configuration directory.
     */
    public enum ConfigPath {
        /**
         * The cache of Maven poms downloaded while building.
         */
        MavenPomCacheFile("maven-pom-cache.mv");

        private final String fileName;

        ConfigPath(String fileName) {
            this.fileName = fileName;
        }

        public Path getAbsolutePath() {
            return dotModerne().resolve(fileName);
        }
    }

    public static void setRootDir(Path path) {
        rootDir = path;
    }

    public static Path getRootDir() {
        if(rootDir == null) {
            rootDir = DEFAULT_ROOT_DIR;
        }
        return rootDir;
    }

    /**
     * Copies the resource to the configuration directory if the file doesn't exist in an atomic operation.
     *
     * @param resourceName The name of the resource to load.
     * @return The resource as a path.
     */
    public static Path getClasspathResource(String resourceName) {
        // Throws NullPointerException when the resource is missing from the classpath; the stream
        // is not closed here.
        InputStream resourceStream = Objects.requireNonNull(ConfigurationDirectory.class.getResourceAsStream("/" + resourceName));
        return getResource(resourceStream, resourceName);
    }

    private static Path getResource(InputStream resourceStream, String resourceName) {
        Path resourcePath = dotModerne().resolve(resourceName);
        return getResource(resourceStream, resourcePath);
    }

    private static Path getResource(InputStream resourceStream, Path resourcePath) {
        Path tempFile = null;
        try {
            Files.createDirectories(resourcePath.getParent());
            // Any path containing SNAPSHOT is copied over directly, without the temp-file step, so
            // concurrent readers may see a partial file.
            if (resourcePath.toString().contains("SNAPSHOT")) {
                //Snapshot resources are always overwritten
                Files.copy(resourceStream, resourcePath, StandardCopyOption.REPLACE_EXISTING);
            }
            else if (!Files.exists(resourcePath)) {
                //Copy to a temp file first so the final move is atomic
                tempFile = Files.createTempFile(resourcePath.getParent(), resourcePath.getFileName().toString(), ".tmp");
                Files.copy(resourceStream, tempFile, StandardCopyOption.REPLACE_EXISTING);

                //Atomic move if the target path doesn't exist
                Files.move(tempFile, resourcePath, StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (FileAlreadyExistsException ignored) {
            //Another writer already created the file, so it is used as is
        } catch (IOException e) {
            //On Windows, this particular exception can happen, so we return the file directly.
            if (e instanceof AccessDeniedException && OperatingSystem.isWindows()) {
                // The path is returned even though the copy may not have completed, on the
                // assumption that another process already holds the file.
                return resourcePath;
            }
            if (e instanceof FileSystemException && e.getMessage().contains("being used by another process")) {
                return resourcePath;
            }
            throw new UncheckedIOException(e);
        } finally {
            // After a successful move the temp file is gone, so the delete does nothing; it only
            // removes leftovers from a failed copy.
            if (tempFile != null) {
                try {
                    //Delete the temp file if it is still there
                    Files.deleteIfExists(tempFile);
                } catch (IOException ignored) {
                }
            }
        }
        return resourcePath;

    }
}
