package io.moderne.cli.build.step.resource;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildJob;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Finds the top-most project directories of a repository: directories holding a file that marks a
 * project, outside git-ignored and default-excluded directories. Directories below a project
 * aren't searched.
 */
public final class ProjectDirectories {
    private ProjectDirectories() {
    }

    /**
     * @param isProjectFile tells the files that mark a project directory.
     * @param limit         the most directories to find; -1 for all.
     */
    public static List<Path> find(BuildJob job, Predicate<Path> isProjectFile, int limit) {
        RepositoryDirectory repository = job.getRepositoryDirectory();
        List<Path> found = new ArrayList<>();
        try {
            Files.walkFileTree(repository.getRootDir(), Set.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    if (limit >= 0 && found.size() >= limit) {
                        return FileVisitResult.TERMINATE;
                    }
                    if (!dir.equals(repository.getRootDir()) &&
                        (RepositoryDirectory.directoryExcludedByDefault(dir) || repository.isGitIgnored(dir))) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    try (var children = Files.list(dir)) {
                        if (children.anyMatch(p -> Files.isRegularFile(p) && isProjectFile.test(p))) {
                            found.add(dir);
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }
}
