package io.moderne.cli.build.prebuild;

import java.nio.file.Path;

/**
 * Where the prebuild tree of a repository lives: {@code .moderne/prebuild} under its root. The
 * tree mirrors the source sets of the LST, one directory per source set, each holding what the
 * build steps recorded about it (e.g. {@code jvm-sourceset.json}).
 */
public final class PrebuildStore {
    private PrebuildStore() {
    }

    /**
     * Only builds the path and creates nothing on disk. Example: /work/repo gives
     * /work/repo/.moderne/prebuild.
     */
    public static Path treeRoot(Path repositoryRoot) {
        return repositoryRoot.resolve(".moderne").resolve("prebuild");
    }
}
