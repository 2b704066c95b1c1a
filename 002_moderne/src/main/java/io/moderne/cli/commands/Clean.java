/*
 * Deletes stale per-repository directories left by builds and runs, keeping a chosen number of the
 * highest-named ones. Each subcommand collects candidate directories into a LatestFiles set, which
 * is capped at the --keep count by evicting the lowest name on every add. It then passes that set
 * to deleteStaleDirectories, which removes every other subdirectory and reports a Result per
 * repository. Without --keep the cap is zero, so nothing is kept.
 */
package io.moderne.cli.commands;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.Repository;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.Value;

import org.openrewrite.internal.lang.Nullable;

import picocli.CommandLine;

@SuppressWarnings({"unused", "RedundantSuppression"})
@CommandLine.Command(name = "clean",
        header = "Clean build and run artifacts produced by the CLI.",
        description = "Can be filtered to only clean certain artifacts.",
        subcommands = {
                Clean.Builds.class,
                Clean.Runs.class
        })
public class Clean extends StandardCommand {
    @SuppressWarnings({"unused", "RedundantSuppression"})
    @CommandLine.Command(name = "builds", header = "Clean build artifacts produced by the CLI.",
            description = "Can be filtered to only clean certain artifacts.")
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Builds extends MultiRepositoryCommand {
        // Passing --keep with no value gives 1 through fallbackValue; leaving the option out
        // leaves null, which LatestFiles treats as a cap of zero.
        @CommandLine.Option(names = "--keep",
                fallbackValue = "1",
                description = "Keep this many run artifacts and clean all others.")
        @Nullable
        public Integer keepLatest;

        @Override
        @SneakyThrows
        public void run() {
            List<Repository> repositories = listRepositories();
            printAction("Cleaning builds");
            try (IndentProgressBar progressBar = createProgressBar().setMax(repositories.size())) {
                for (Repository repository : repositories) {
                    printRepository(progressBar, repository);
                    Result result = cleanRepository(repository);
                    // Reports how many directories deleteStaleDirectories removed and, only when
                    // some were kept, how many.
                    progressBar.indent().intermediateResult(Icons.CLEANED + " Cleaned " + result.deleted + " folders " +
                            (result.getKept().isEmpty() ? "" : " (kept latest " + result.kept.size() + ")"));
                    progressBar.unindent().step();
                }
                progressBar.finish("Done cleaning builds");
            }
        }

        // Keeps the highest-named build subdirectories that directly hold a .jar file and deletes
        // the rest. A missing or unreadable build directory, for which listFiles returns null,
        // yields zero deletions and an empty kept set. With --keep 2 and jar-holding folders a, b
        // and c, adding c raises the size to 3 and evicts a, so b and c survive.
        public final Result cleanRepository(Repository repository) {
            LatestFiles latestFiles = new LatestFiles(keepLatest);
            File[] artifactFiles = repository.buildDir().toFile().listFiles();
            if (artifactFiles == null) {
                return new Result(0, Collections.emptySet());
            }

            // keep the build directories that contain an LST jar
            for (File artifactFile1 : artifactFiles) {
                if (artifactFile1.isDirectory()) {
                    // A subdirectory whose contents cannot be listed makes requireNonNull throw a
                    // NullPointerException out of run.
                    for (File artifactFile2 : Objects.requireNonNull(artifactFile1.listFiles())) {
                        if (!artifactFile2.isDirectory() && artifactFile2.getName().endsWith(".jar")) {
                            // A folder with several jars is offered more than once; the
                            // name-ordered set ignores the repeat, so it counts once.
                            latestFiles.add(artifactFile1);
                        }
                    }
                }
            }

            // When no folder holds a jar, the highest-named entry of any kind is offered instead;
            // with a zero cap LatestFiles evicts it at once, so the set stays empty.
            if (latestFiles.isEmpty()) {
                Arrays.stream(Objects.requireNonNull(artifactFiles))
                        .max(Comparator.comparing(File::getName))
                        .ifPresent(latestFiles::add);
            }

            return new Result(deleteStaleDirectories(repository.buildDir(), latestFiles), latestFiles);
        }
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @CommandLine.Command(name = "runs", header = "Clean run artifacts produced by the CLI.",
            description = "Can be filtered to only clean certain artifacts.")
    public static class Runs extends MultiRepositoryCommand {
        @CommandLine.Option(names = "--keep",
                fallbackValue = "1",
                description = "Keep this many run artifacts and clean all others.")
        @Nullable
        public Integer keepLatest;

        @Override
        @SneakyThrows
        public void run() {
            List<Repository> repositories = listRepositories();
            printAction("Cleaning runs");
            try (IndentProgressBar progressBar = createProgressBar().setMax(repositories.size())) {
                for (Repository repository : repositories) {
                    progressBar.intermediateResult(ModerneColors.Yellow.highlight(">") + " " + repository.toAnsi());

                    // Unlike Builds, every run subdirectory is a candidate with no jar check, so
                    // the cap alone decides which survive.
                    LatestFiles latestFiles = new LatestFiles(keepLatest);
                    // A missing run directory counts as empty, as Builds does for a missing
                    // build directory.
                    File[] runArtifacts = repository.runDir().toFile().listFiles();
                    for (File runArtifact : runArtifacts == null ? new File[0] : runArtifacts) {
                        if (runArtifact.isDirectory()) {
                            latestFiles.add(runArtifact);
                        }
                    }

                    // deleteStaleDirectories is skipped for a missing run directory, because its
                    // requireNonNull on the listing would throw.
                    Result result = runArtifacts == null ? new Result(0, latestFiles) :
                            new Result(deleteStaleDirectories(repository.runDir(), latestFiles), latestFiles);
                    progressBar.indent().intermediateResult(Icons.CLEANED + " Cleaned " + result.deleted + " folders " +
                            (result.kept.isEmpty() ? "" : " (kept latest " + result.kept.size() + ")"));
                    progressBar.unindent().step();
                }
                progressBar.finish("Done cleaning runs");
            }
        }
    }

    @SuppressWarnings("rawtypes")
    @SneakyThrows
    private static int deleteStaleDirectories(Path actionDir, Collection<File> keep) {
        int cleaned = 0;
        for (File file : Objects.requireNonNull(actionDir.toFile().listFiles())) {
            if (file.isDirectory() && !keep.contains(file)) {
                cleaned++;
                try (Stream<Path> dirStream = Files.walk(file.toPath())) {
                    dirStream
                            .sorted(Comparator.reverseOrder())
                            .map(Path::toFile)
                            .forEach(f -> {
                                if (!f.delete()) {
                                    throw new CommandException("Failed to delete " + f);
                                }
                            });
                } catch (IOException e) {
                    throw new CommandException("Failed to delete " + file, e);
                }
            }
        }
        return cleaned;
    }

    // A TreeSet of files ordered by name alone that holds at most keepCount entries by dropping
    // the lowest name whenever an add overflows it.
    @SuppressWarnings("NotNullFieldNotInitialized")
    private static class LatestFiles extends TreeSet<File> {
        private final int keepCount;

        LatestFiles(@Nullable Integer keep) {
            super(Comparator.comparing(File::getName));
            // Null becomes 0, and with a cap of 0 every added file is evicted immediately.
            this.keepCount = keep == null ? 0 : keep;
        }

        @Override
        public boolean add(File file) {
            // Returns whether the file was inserted, even if this same call then evicts it; a
            // duplicate name is not inserted and triggers no eviction.
            boolean added = super.add(file);
            if (this.size() > keepCount) {
                //noinspection SortedCollectionWithNonComparableKeys
                pollFirst();
            }
            return added;
        }
    }

    // Immutable per-repository outcome with getters: the number of directories deleted and the
    // entries kept.
    @Value
    public static class Result {
        int deleted;
        Set<File> kept;
    }
}
