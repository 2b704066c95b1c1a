package io.moderne.cli.build.step.ext;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the directories a build tool reports into paths under the repository root: a relative
 * directory is taken relative to the root; an absolute one is kept.
 */
final class BuildToolPaths {
    private BuildToolPaths() {
    }

    /**
     * An empty path stands for the root itself. Both other branches normalize, so "a/../b" under
     * the root gives root/b.
     */
    static String rebaseOntoRoot(String path, Path rootDir) {
        if (path.isEmpty()) {
            return rootDir.toString();
        }
        Path p = Path.of(path);
        return p.isAbsolute() ? p.normalize().toString() : rootDir.resolve(p).normalize().toString();
    }

    /**
     * The result keeps the input's order and size, one rebased entry per input path.
     */
    static List<String> rebaseAllOntoRoot(List<String> paths, Path rootDir) {
        List<String> rebased = new ArrayList<>(paths.size());
        for (String path : paths) {
            rebased.add(rebaseOntoRoot(path, rootDir));
        }
        return rebased;
    }
}
