package io.moderne.cli.build;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.Value;

/**
 * The file patterns a build of one partition takes in, handed to the build tool plugins as a file
 * ({@code -Dmoderne.inclusionFile=...}) so that they only parse sources of this partition.
 * The file holds one glob pattern per line, relative to the repository root.
 */
@Value
public class MultiPartitionInclusion {
    List<String> patterns;

    public static MultiPartitionInclusion singlePartition(String pattern) {
        return new MultiPartitionInclusion(List.of(pattern));
    }

    /**
     * Writes the patterns, one per line, to the given file.
     *
     * @return the file written.
     */
    public Path writeToFile(Path file) {
        try {
            // A bare file name has no parent and is written relative to the working directory.
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            // Creates or truncates the file and writes each pattern plus a line separator, so
            // earlier contents never remain.
            return Files.write(file, patterns);
        } catch (IOException e) {
            // Wrapped so callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    public String toDisplayString() {
        return String.join(", ", patterns);
    }
}
