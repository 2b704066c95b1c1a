/*
 * Checks the two questions FileInclusion answers for a glob pattern: whether a file matches, and
 * whether a directory could contain a match.
 */
package io.moderne.cli.build;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileInclusionTest {

    @Test
    void partitionPatternSelectsFilesAndTheDirectoriesLeadingToThem() {
        FileInclusion inclusion = new FileInclusion("services/api/**");

        assertTrue(inclusion.isIncluded(Path.of("services/api/src/main/java/A.java")));
        assertFalse(inclusion.isIncluded(Path.of("services/web/src/main/java/B.java")));

        // A run targeting a directory skips partitions that can't hold files below it
        assertTrue(inclusion.couldContainMatches(Path.of("services")));
        // Both an ancestor of the pattern's fixed prefix (services) and a directory inside it
        // (services/api/src) can hold matches; a sibling (services/web) and an unrelated directory
        // (docs) cannot.
        assertTrue(inclusion.couldContainMatches(Path.of("services/api/src")));
        assertFalse(inclusion.couldContainMatches(Path.of("services/web")));
        assertFalse(inclusion.couldContainMatches(Path.of("docs")));

        // ALL matches any path.
        assertTrue(FileInclusion.ALL.isIncluded(Path.of("any/where/file.txt")));
    }
}
