package io.moderne.cli.build;

import java.nio.file.Path;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.openrewrite.PathUtils;

/**
 * Which files of a repository a build step takes in: a glob pattern over paths relative to the
 * repository root, optionally with a size limit. {@link #ALL} takes in every file.
 */
@Getter
@EqualsAndHashCode
public class FileInclusion {
    public static final FileInclusion ALL = new FileInclusion("**/*");

    private final String pattern;

    /**
     * Files larger than this many bytes are left out; -1 for no limit.
     */
    private final long maxFileSizeBytes;

    public FileInclusion(String pattern) {
        this(pattern, -1);
    }

    public FileInclusion(String pattern, long maxFileSizeBytes) {
        this.pattern = pattern;
        this.maxFileSizeBytes = maxFileSizeBytes;
    }

    /**
     * @param relativePath a path relative to the repository root.
     * @return whether the path matches the inclusion pattern.
     */
    public boolean isIncluded(Path relativePath) {
        return this == ALL || PathUtils.matchesGlob(relativePath, pattern);
    }

    /**
     * Whether the given path, relative to the repository root, is a file the pattern matches or
     * a directory under which files the pattern matches could lie. For example, {@code src/main/**}
     * could contain matches in {@code src}, {@code src/main} and {@code src/main/java/A.java}, but not
     * in {@code docs}.
     */
    public boolean couldContainMatches(Path relativePath) {
        if (isIncluded(relativePath)) {
            return true;
        }
        String path = PathUtils.separatorsToUnix(relativePath.toString());
        String[] pathSegments = path.split("/");
        String[] patternSegments = PathUtils.separatorsToUnix(pattern).split("/");
        for (int i = 0; i < pathSegments.length; i++) {
            if (i >= patternSegments.length) {
                return false;
            }
            String patternSegment = patternSegments[i];
            if (patternSegment.contains("**")) {
                // Anything deeper may match from here on
                return true;
            }
            // Each segment is matched on its own, so a single "*" matches exactly one directory
            // name at that depth.
            if (!PathUtils.matchesGlob(Path.of(pathSegments[i]), patternSegment)) {
                return false;
            }
        }
        // Every segment of the path is a prefix of the pattern, so the path is a directory
        // that can hold matching files.
        return true;
    }

    @Override
    public String toString() {
        // Only a positive limit is printed, so both -1 and 0 show the bare pattern.
        return maxFileSizeBytes > 0 ? pattern + " (max " + maxFileSizeBytes + " bytes)" : pattern;
    }
}
