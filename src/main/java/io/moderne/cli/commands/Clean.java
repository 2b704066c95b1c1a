/*
 * Deletes CLI output for repositories through three picocli subcommands, each of which walks an
 * organization's repository partitions. The builds and runs subcommands list a partition's build
 * or run output directory and use LatestFiles to choose which subdirectories to keep: those whose
 * names sort last, up to --keep. They pass that set to cleanUnkeptDirectories, which deletes the
 * other directories and returns a count that goes into a Result. The repos subcommand reads each
 * partition's latest sync trace to decide whether to remove the whole repository, and it records
 * every root it visits. When the root organization ends, it scans the disk for repository-like
 * directories that were never visited. Each complete() turns its counters into a summary message.
 */
package io.moderne.cli.commands;

import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.OrganizationWalker;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.RepositoryWalker;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.trace.Outcome;
import io.moderne.cli.trace.SyncTrace;
import io.moderne.cli.utils.FileUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

/**
 * Parent command that groups the builds, runs and repos subcommands; picocli dispatches to
 * whichever one is named.
 */
@CommandLine.Command(
        name = "clean",
        header = "Clean build and run artifacts produced by the CLI.",
        description = "Can be filtered to only clean certain artifacts.",
        subcommands = {
                Clean.Builds.class,
                Clean.Runs.class,
                Clean.Repos.class
        }
)
public class Clean extends StandardCommand {
    @CommandLine.Command(
            name = "builds",
            header = "Clean build artifacts produced by the CLI.",
            description = "Can be filtered to only clean certain artifacts."
    )
    public static class Builds extends OrganizationWalkingCommand {
        /**
         * When the option is absent, picocli leaves this null and LatestFiles keeps nothing, so
         * every directory is cleaned. A bare --keep takes the fallback value and becomes 1.
         */
        @CommandLine.Option(names = "--keep", arity = "0..1", fallbackValue = "1",
                description = "Keep this many run artifacts and clean all others.")
        public @Nullable Integer keepLatest;

        /**
         * Read by complete() to get the repository count for the summary message.
         */
        final AtomicInteger cleanedCount = new AtomicInteger();

        @Override
        protected final void prepare() {
            addWalkingAction(new CleanBuildsClosure(this, this, "Cleaning builds", this::countRepositories));
        }

        @Override
        public final MultiTaskCommand.Completion complete() {
            // The choice pattern picks the wording by count: 0 gives "0 repositories", 1 gives "1
            // repository", and 3 gives "3 repositories".
            return MultiTaskCommand.Completion.builder()
                    .message(MessageFormat.format("Cleaned builds for " +
                                            "{0,choice,0#0 repositories|1#1 repository|1<{0} repositories}.",
                            cleanedCount.get()))
                    .failure(buildFailure(RepositoryWalker.class, "to clean builds"))
                    .build();
        }

        /**
         * Keeps the newest builds of one partition and deletes the rest, returning the deleted
         * count and the kept paths. A missing build output directory yields a count of 0 and an
         * empty set.
         */
        public final Result cleanPartition(RepositoryDirectory.Partition partition) {
            LatestFiles latestFiles = new LatestFiles(keepLatest);
            Path commandBaseOutputPath = partition.commandBaseOutputDir(RepositoryDirectory.ModCommand.Build);
            if (!Files.exists(commandBaseOutputPath)) {
                return new Result(0, Set.of());
            }

            try (Stream<Path> subdirFiles = Files.list(commandBaseOutputPath)) {
                // Sorted in descending order so that the first element, used as the fallback
                // below, is the entry with the greatest path. LatestFiles ignores this order
                // because it sorts by file name itself.
                List<Path> paths = subdirFiles
                        .sorted(Comparator.reverseOrder())
                        .toList();

                if (paths.isEmpty()) {
                    return new Result(0, Set.of());
                }
                for (Path path : paths) {
                    // Only directories that hold scm.properties are candidates to keep, so a build
                    // directory without one is deleted even if its name sorts last. Example with
                    // --keep 2 and such directories a, b and c: LatestFiles ends up with b and c,
                    // and a is deleted.
                    if (Files.isDirectory(path) && Files.exists(path.resolve("scm.properties"))) {
                        latestFiles.add(path);
                    }
                }
                // When no entry qualifies, the greatest path is kept instead. With keepLatest null
                // or 0, LatestFiles drops it again at once, so nothing is kept.
                if (latestFiles.isEmpty()) {
                    latestFiles.add(paths.getFirst());
                }
            } catch (IOException e) {
                throw new CommandException("Failed to clean builds from " + commandBaseOutputPath, e);
            }
            return new Result(cleanUnkeptDirectories(commandBaseOutputPath, latestFiles), latestFiles);
        }

        /**
         * Sets the keep count directly rather than through picocli option parsing.
         */
        public Builds(final @Nullable Integer keepLatest) {
            this.keepLatest = keepLatest;
        }

        public Builds() {
        }
    }

    @CommandLine.Command(
            name = "runs",
            header = "Clean run artifacts produced by the CLI.",
            description = "Can be filtered to only clean certain artifacts."
    )
    public static class Runs extends OrganizationWalkingCommand {
        @CommandLine.Option(names = "--keep", arity = "0..1", fallbackValue = "1",
                description = "Keep this many run artifacts and clean all others.")
        public @Nullable Integer keepLatest;

        final AtomicInteger cleanedCount = new AtomicInteger();

        @Override
        protected final void prepare() {
            addWalkingAction(new CleanRunsClosure(this, this, "Cleaning runs", this::countRepositories));
        }

        @Override
        public final MultiTaskCommand.Completion complete() {
            return MultiTaskCommand.Completion.builder()
                    .message(MessageFormat.format("Cleaned runs for " +
                                            "{0,choice,0#0 repositories|1#1 repository|1<{0} repositories}.",
                            cleanedCount.get()))
                    .failure(buildFailure(RepositoryWalker.class, "to clean runs"))
                    .build();
        }

        /**
         * Unlike builds, every subdirectory of the run output directory is a candidate. With
         * --keep 1 and runs named r1 and r2, r2 is kept and r1 is deleted. A missing run directory
         * yields 0 and an empty set.
         */
        public final Result cleanPartition(RepositoryDirectory.Partition partition) {
            LatestFiles latestFiles = new LatestFiles(keepLatest);
            Path rootDir = partition.commandBaseOutputDir(RepositoryDirectory.ModCommand.Run);
            if (!Files.exists(rootDir)) {
                return new Result(0, Set.of());
            }

            //Collect the subdirectories of the run directory; only the latest ones by name are kept,
            //the rest are deleted.

            try (Stream<Path> subdirFiles = Files.list(rootDir)) {
                subdirFiles
                        .filter(Files::isDirectory)
                        .forEach(latestFiles::add);
            } catch (IOException e) {
                throw new CommandException("Failed to delete files under " + rootDir, e);
            }

            return new Result(cleanUnkeptDirectories(rootDir, latestFiles), latestFiles);
        }
    }

    @CommandLine.Command(
            name = "repos",
            header = "Clean repositories left in a partial-success state by past sync runs.",
            description = "Removes repositories whose latest sync failed (sync-failed), that " +
                    "completed syncing but never built an LST (no-lst), or that exist on disk " +
                    "but are no longer present in the organization structure (not-in-org). " +
                    "These otherwise show up as partial successes in subsequent operations."
    )
    public static class Repos extends OrganizationWalkingCommand {
        /**
         * Used when none of the three reason flags is given, so by default repositories are
         * cleaned for every reason.
         */
        private static final Set<String> ALL_REASONS = Set.of("sync-failed", "no-lst", "not-in-org");

        @CommandLine.Option(names = {"-n", "--dry-run"},
                description = "List what would be deleted without deleting anything.")
        public boolean dryRun;

        @CommandLine.Option(names = {"-s", "--sync-failed"},
                description = "Remove repositories whose latest sync failed or was canceled.")
        public boolean cleanSyncFailed;

        @CommandLine.Option(names = {"-l", "--no-lst"},
                description = "Remove repositories that completed sync but never built an LST.")
        public boolean cleanNoLst;

        @CommandLine.Option(names = {"-o", "--not-in-org"},
                description = "Remove directories on disk that are not in the current organization structure.")
        public boolean cleanNotInOrg;

        private final AtomicInteger syncFailedCount = new AtomicInteger();
        private final AtomicInteger noLstCount = new AtomicInteger();
        final AtomicInteger notInOrgCount = new AtomicInteger();
        final Set<Path> seenRoots = ConcurrentHashMap.newKeySet();
        final List<Path> notInOrgDirs = new ArrayList<>();

        @Override
        protected final void prepare() {
            // ALL_REASONS is immutable, and the add calls below never reach it: they run only when
            // a flag is set, and in that case a fresh HashSet was chosen. Example: -s -o gives
            // {sync-failed, not-in-org}.
            Set<String> reasons = (!cleanSyncFailed && !cleanNoLst && !cleanNotInOrg) ?
                    ALL_REASONS :
                    new HashSet<>();
            if ((cleanSyncFailed)) {
                reasons.add("sync-failed");
            }
            if ((cleanNoLst)) {
                reasons.add("no-lst");
            }
            if ((cleanNotInOrg)) {
                reasons.add("not-in-org");
            }

            // The label shown during the walk depends on dry-run mode. The anonymous action
            // handles each partition, then sweeps for unreached directories when the root
            // organization ends.
            addWalkingAction(new OrganizationWalkingAction(this, dryRun ? "Inspecting repos" : "Cleaning repos",
                    this::countRepositories) {
                @Override
                public TaskResult visitPartition(RepositoryPartitionTask repositoryPartitionTask) {
                    return runStep(repositoryPartitionTask, work -> {
                        try {
                            RepositoryDirectory.Partition partition = (RepositoryDirectory.Partition)
                                    repositoryPartitionTask.getRepositorySpec().getMaterialized();
                            Path rootDir = partition.getDirectory().getRootDir();
                            // Recorded before the health check, so healthy and unselected
                            // repositories are also excluded from the later not-in-org scan.
                            seenRoots.add(rootDir);

                            String reason = latestSyncReason(partition);
                            // A repository is left alone when its latest sync gives no reason, or
                            // a reason the flags did not select, e.g. a no-lst repository when
                            // only -s was given.
                            if (reason == null || !reasons.contains(reason)) {
                                return work.recordSuccess("Healthy");
                            }

                            // In a dry run the result text reports the reason, but nothing is
                            // deleted or counted.
                            if (dryRun) {
                                return work.recordSuccess("Would remove (" + reason + ")");
                            }
                            // The counter is updated only after deletion returns, so a deletion
                            // that throws is recorded as this partition's failure and is not
                            // counted.
                            FileUtils.deleteDirectory(rootDir);
                            countReason(reason);
                            return work.recordSuccess("Removed (" + reason + ")");
                        } catch (Throwable t) {
                            // Any Throwable, not only an IOException, is recorded as this
                            // partition's failure instead of escaping the step.
                            return work.recordFailed(t);
                        }
                    });
                }

                @Override
                public TaskResult visitOrganizationEnd(OrganizationWalker organizationWalker) {
                    // Restricted to the end of the root organization, and only when not-in-org was
                    // selected. The scan compares what is on disk with the roots collected in
                    // seenRoots.
                    if (reasons.contains("not-in-org") && organizationWalker.getOrganization().isRoot()) {
                        // The base path is made absolute and normalized so that walked paths can
                        // compare equal to the stored roots.
                        List<Path> orphans = findNotInOrgDirs(path.toAbsolutePath().normalize());
                        for (Path orphan : orphans) {
                            if (dryRun) {
                                // Dry-run orphans are collected for complete() to print, and
                                // notInOrgCount stays unchanged.
                                notInOrgDirs.add(orphan);
                            } else {
                                FileUtils.deleteDirectory(orphan);
                                notInOrgCount.incrementAndGet();
                            }
                        }
                    }
                    return TaskResult.CONTINUE;
                }
            });
        }

        @Override
        public final MultiTaskCommand.Completion complete() {
            // Orphans found in a dry run are printed here, after the walk, as an indented list.
            if (dryRun && !notInOrgDirs.isEmpty()) {
                System.out.println();
                System.out.println("Not-in-org directories:");
                for (Path p : notInOrgDirs) {
                    System.out.println("  " + p);
                }
            }

            // Example: 2 sync-failed, 0 no-lst and 1 not-in-org give a total of 3 and the message
            // "Cleaned 3 repositories (2 sync-failed, 1 not-in-org)."; a total of 0 gives "Cleaned
            // 0 repositories.".
            int total = syncFailedCount.get() + noLstCount.get() + notInOrgCount.get();
            String message;
            if (dryRun) {
                message = "Dry run — nothing was deleted.";
            } else {
                StringBuilder sb = new StringBuilder(MessageFormat.format(
                        "Cleaned {0,choice,0#0 repositories|1#1 repository|1<{0} repositories}",
                        total));
                // Zero counts are left out of the breakdown. Because counters never go negative, a
                // positive total means at least one part is present.
                if (total > 0) {
                    List<String> parts = new ArrayList<>();
                    if (syncFailedCount.get() > 0) {
                        parts.add(syncFailedCount.get() + " sync-failed");
                    }
                    if (noLstCount.get() > 0) {
                        parts.add(noLstCount.get() + " no-lst");
                    }
                    if (notInOrgCount.get() > 0) {
                        parts.add(notInOrgCount.get() + " not-in-org");
                    }
                    sb.append(" (").append(String.join(", ", parts)).append(")");
                }
                sb.append(".");
                message = sb.toString();
            }

            return MultiTaskCommand.Completion.builder()
                    .message(message)
                    .failure(buildFailure(RepositoryWalker.class, "to clean repos"))
                    .build();
        }

        /**
         * Inspect the latest sync trace for a partition and return the reason the repository should
         * be cleaned, or null if it does not need cleaning.
         */
        static @Nullable String latestSyncReason(RepositoryDirectory.Partition partition) {
            Path latestSync = partition.latestCommandOutputDir(RepositoryDirectory.ModCommand.Sync);
            if (latestSync == null) {
                return null;
            }
            SyncTrace trace = SyncTrace.read(latestSync);
            if (trace == null) {
                return null;
            }
            // Failed and Canceled both map to sync-failed. A successful sync with no latest build
            // maps to no-lst. Any other outcome, like a missing output dir or a null trace above,
            // means the repository is kept.
            Outcome outcome = trace.getSyncStage().getOutcome();
            if (outcome == Outcome.Failed || outcome == Outcome.Canceled) {
                return "sync-failed";
            }
            if (outcome == Outcome.Succeeded && partition.latestBuild() == null) {
                return "no-lst";
            }
            return null;
        }

        final void countReason(String reason) {
            // Any other string matches no case and leaves every counter unchanged.
            switch (reason) {
                case "sync-failed" -> syncFailedCount.incrementAndGet();
                case "no-lst" -> noLstCount.incrementAndGet();
                case "not-in-org" -> notInOrgCount.incrementAndGet();
            }
        }

        /**
         * Scan the full disk tree under {@code rootPath} for directories that look like a repository
         * but weren't reached by the organization walk. Dot-directories are skipped.
         */
        final List<Path> findNotInOrgDirs(Path rootPath) {
            List<Path> orphans = new ArrayList<>();
            if (!Files.exists(rootPath)) {
                return orphans;
            }
            try {
                // Set.of() passes no visit options, so symbolic links are not followed, and
                // Integer.MAX_VALUE allows any depth. An IOException from the walk, including one
                // from an entry that cannot be read, is wrapped below.
                Files.walkFileTree(rootPath, Set.of(), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) {
                        Path fileName = path.getFileName();
                        // The root itself is exempt, so a base path whose name starts with a dot
                        // is still walked. Every other dot-directory, such as .git or .moderne, is
                        // pruned along with its subtree.
                        if (!path.equals(rootPath) && fileName != null && fileName.toString().startsWith(".")) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        // A repository has a sync history marker or a git metadata directory. The
                        // root is never an orphan, and its own sync history is the workspace's.
                        if (!path.equals(rootPath) && Files.isDirectory(path.resolve(".moderne").resolve("sync")) ||
                                Files.exists(path.resolve(".git"))) {
                            // Paths are compared exactly as walked and as stored, both absolute
                            // and normalized.
                            if (!path.equals(rootPath) && !seenRoots.contains(path)) {
                                orphans.add(path);
                            }
                            // Don't walk inside a repository
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        // Ordinary directories are descended into, so repositories nested in plain
                        // folders are found at any depth.
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                throw new CommandException("Failed to scan for directories not in the organization " +
                                           "structure under " + rootPath, e);
            }
            return orphans;
        }
    }

    // Deletes each directory under baseDir whose file name is not in keptFiles and returns how
    // many were deleted; plain files are left in place. Membership is decided by the LatestFiles
    // comparator, which compares file names only.
    private static int cleanUnkeptDirectories(Path baseDir, LatestFiles keptFiles) {
        AtomicInteger cleanedCount = new AtomicInteger();
        try (Stream<Path> runTime = Files.list(baseDir)) {
            runTime
                    .filter(Files::isDirectory)
                    .filter(f -> keptFiles.contains(f) ? false : true)
                    .forEach(f -> {
                        if (!Files.exists(f) || !Files.isDirectory(f)) {
                            //Don't throw an exception if the file no longer exists
                            return;
                        }
                        FileUtils.deleteDirectory(f);
                        cleanedCount.getAndIncrement();

                    });
        } catch (IOException e) {
            throw new CommandException("Failed to delete files under " + baseDir, e);
        }

        // When nothing was kept, leftovers beside a directory named build are removed too. For
        // /x/build, the siblings /x/prebuild and /x/caches are deleted, and these deletions are
        // not added to the count.
        if (keptFiles.isEmpty()) {
            Path parent;
            // A base directory with no parent or no file name, such as a filesystem root, skips
            // the extra cleanup.
            if ((parent = baseDir.getParent()) == null || baseDir.getFileName() == null) {
                return cleanedCount.intValue();
            }
            if (baseDir.getFileName().toString().equals("build")) {
                //Clean up any other stuff that may be loitering around from the build.
                Path prebuild;
                if (Files.isDirectory(prebuild = parent.resolve("prebuild"))) {
                    FileUtils.deleteDirectory(prebuild);
                }
                //Also clean the caches.
                Path cache;
                if (Files.isDirectory(cache = parent.resolve("caches"))) {
                    FileUtils.deleteDirectory(cache);
                }
                return cleanedCount.intValue();
            }
            if (parent.getFileName() != null && parent.getFileName().toString().equals("build")) {

            }
        }
        return cleanedCount.intValue();
    }

    // Outcome of cleaning one partition: how many directories were deleted and which paths were
    // kept.
    public record Result(int count, Set<Path> files) {
    }


    // A TreeSet ordered by file name that holds at most keepCount entries, keeping those whose
    // names sort last. Paths with the same file name count as duplicates even if their parents
    // differ.
    static class LatestFiles extends TreeSet<Path> {
        private final int keepCount;

        LatestFiles(@Nullable Integer keepCount) {
            super(Comparator.comparing(Path::getFileName));
            // A null keep count becomes 0; then every add is undone at once and the set stays
            // empty.
            this.keepCount = (keepCount == null) ? 0 : keepCount;
        }

        @Override
        public boolean add(Path path) {
            boolean result = super.add(path);
            // Adding beyond the limit evicts the smallest name. Example with keepCount 2 and adds
            // of 03, 01, 02: after 01 the set is {01, 03}; adding 02 makes {01, 02, 03}, then 01
            // is polled, leaving {02, 03}. The return value reports whether the path was inserted,
            // even if it was evicted right away.
            if (size() > keepCount) {
                pollFirst();
            }
            return result;
        }
    }
}
