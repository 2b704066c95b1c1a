package io.moderne.cli.build;

import io.moderne.cli.RepositoryDirectory;

import java.nio.file.Path;
import java.util.List;

import org.openrewrite.polyglot.OmniParser;

/**
 * Picks the files that {@code mod-java build} parses: those the parser accepts under the root
 * directory, outside the directories excluded by default (build output, .git, .moderne…), and
 * holding text.
 */
public class ModJavaBuildFilter {
    /**
     * The text check runs only on files that survive the directory exclusion below.
     */
    private final BuildFilter textFilter = new BuildFilter();

    public List<Path> accepted(OmniParser parser, Path rootDir) {
        return parser.acceptedPaths(rootDir).stream()
                .filter(path -> !underExcludedDirectory(rootDir, path))
                .filter(textFilter)
                .toList();
    }

    private static boolean underExcludedDirectory(Path rootDir, Path path) {
        // Walks up from the file's parent to just below rootDir. rootDir itself is never tested,
        // and a path outside rootDir is never excluded.
        for (Path dir = path.getParent(); dir != null && dir.startsWith(rootDir) && !dir.equals(rootDir); dir = dir.getParent()) {
            if (RepositoryDirectory.directoryExcludedByDefault(dir)) {
                return true;
            }
        }
        return false;
    }
}
