package io.moderne.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * An LST jar a build of a {@link Repository} produced, and when it was built.
 */
@Value
public class BuildArtifact {
    Path jar;

    long buildTimeMillis;

    /**
     * The artifact for a built jar, its build time being the jar's last modification; null when
     * the jar can't be read.
     */
    public static @Nullable BuildArtifact fromJar(Path jar) {
        try {
            // Build time is the file's modification time, so copying the jar without keeping times
            // changes it.
            return new BuildArtifact(jar, Files.getLastModifiedTime(jar).toMillis());
        } catch (IOException e) {
            return null;
        }
    }
}
