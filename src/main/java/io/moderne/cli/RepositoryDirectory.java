package io.moderne.cli;

import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.CsvDataTableStore;
import org.openrewrite.config.DataTableDescriptor;
import org.openrewrite.jgit.lib.FileMode;
import org.openrewrite.jgit.lib.Repository;
import org.openrewrite.jgit.storage.file.FileRepositoryBuilder;
import org.openrewrite.jgit.treewalk.FileTreeIterator;
import org.openrewrite.jgit.treewalk.TreeWalk;
import org.openrewrite.jgit.treewalk.WorkingTreeIterator;
import org.openrewrite.jgit.treewalk.filter.PathFilterGroup;
import org.openrewrite.marker.ci.BuildEnvironment;

/**
 * One repository checkout on disk: its root directory, the git repository in it (if any), and the
 * {@code .moderne} folder in which commands keep their output, one folder per command and per
 * command invocation id ({@code .moderne/<command>/<id>}).
 */
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class RepositoryDirectory {

    /**
     * Built once when the class loads from the process environment. Later changes are not seen.
     */
    public static final BuildEnvironment BUILD_ENVIRONMENT = BuildEnvironment.build(System::getenv);

    /**
     * Common folder names to exclude from modernization runs.
     */
    private static final Set<String> EXCLUDED_BY_DEFAULT = Set.of(
            "target", "build", "bin", "out", // Maven, Gradle, Eclipse, IntelliJ
            "CVS", "SCCS", // Source control folders
            "vssver.scc",
            "docker", "node_modules",
            "vendor"
    );

    /**
     * Lines added to .git/info/exclude so that the CLI's own files never show up as changes.
     */
    private static final String DOT_MODERNE_EXCLUDE = ".moderne/";

    /**
     * Checks only the last path segment: dot folders, backup folders ({@code ~}), editor temp
     * folders ({@code #x#}, {@code %x%}) and the well-known build/vendor folder names.
     */
    public static boolean directoryExcludedByDefault(Path dir) {
        Path fileName = dir.getFileName();
        // A file-system root such as "/" has no file name and is never excluded.
        if (fileName == null) {
            return false;
        }
        String s = fileName.toString();
        if (s.startsWith(".") || s.endsWith("~") ||
            (s.startsWith("#") && s.endsWith("#")) || (s.startsWith("%") && s.endsWith("%"))) {
            return true;
        }
        // The lookup is case-sensitive.
        return EXCLUDED_BY_DEFAULT.contains(s);
    }

    /**
     * A directory is a git repository when it holds a {@code .git} folder (or, for worktrees and
     * submodules, a {@code .git} file).
     */
    public static boolean isGitRepository(Path dir) {
        return Files.exists(dir.resolve(".git"));
    }

    /**
     * @return The nearest directory at or above {@code dir} that is a git repository, or null when
     * there is none.
     */
    public static @Nullable Path findGitRoot(Path dir) {
        // The path is made absolute so the walk can reach the file-system root, and normalized so
        // getParent steps through real ancestors rather than "." or "..".
        for (Path p = dir.toAbsolutePath().normalize(); p != null; p = p.getParent()) {
            if (isGitRepository(p)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Equality depends only on rootDir and compares paths as written, so "/r" and "/r/." are
     * unequal.
     */
    @Getter
    @EqualsAndHashCode.Include
    private final Path rootDir;

    /**
     * Written only under the lock. volatile lets lock-free readers see the fully built repository.
     */
    private volatile @Nullable Repository gitRepository;
    private volatile boolean gitRepositoryOpened;

    /**
     * Cache of {@link #isGitIgnored(Path)} answers, cleared by {@link #invalidateGitignore(Path)}.
     */
    private final Map<Path, Boolean> ignoredCache = new ConcurrentHashMap<>();

    public RepositoryDirectory(Path rootDir) {
        this.rootDir = rootDir;
    }

    public boolean isGitRepository() {
        return isGitRepository(rootDir);
    }

    /**
     * @return The git repository at the root, opened on first use, or null when the root is not a
     * git repository (e.g. a repository synced without sources).
     */
    public @Nullable Repository getGitRepository() {
        if (!gitRepositoryOpened) {
            synchronized (this) {
                if (!gitRepositoryOpened) {
                    if (isGitRepository()) {
                        try {
                            // findGitDir starts at rootDir, whose .git was just checked above.
                            // setMustExist makes build fail instead of describing a new, empty
                            // repository.
                            gitRepository = new FileRepositoryBuilder()
                                    .setWorkTree(rootDir.toFile())
                                    .setMustExist(true)
                                    .findGitDir(rootDir.toFile())
                                    .build();
                        } catch (IOException | IllegalArgumentException e) {
                            // Either failure leaves the directory treated as not a git repository.
                            gitRepository = null;
                        }
                    }
                    // Set after the attempt, whether it worked or not. Because the volatile flag
                    // is written after gitRepository, a reader that sees it true also sees the
                    // repository. A failed open is not retried until clearGitRepository.
                    gitRepositoryOpened = true;
                }
            }
        }
        return gitRepository;
    }

    /**
     * Closes and forgets the git repository opened by {@link #getGitRepository()} (and the ignore
     * answers), so the next use sees the repository as it is on disk now, e.g. after a clone.
     */
    public synchronized void clearGitRepository() {
        Repository repo = gitRepository;
        if (repo != null) {
            repo.close();
        }
        gitRepository = null;
        // The cache is cleared as well, because its answers came from the old repository.
        gitRepositoryOpened = false;
        ignoredCache.clear();
    }

    /**
     * @return true when git would ignore the path (through .gitignore, .git/info/exclude or the
     * global excludes). The root itself and anything outside a git repository are never ignored.
     */
    public boolean isGitIgnored(Path path) {
        Repository repo = getGitRepository();
        if (repo == null) {
            return false;
        }
        // A relative path is taken against rootDir. With root /r, both "a/b" and "/r/a/b" give
        // "a/b", and "/r" gives "".
        String pathString = rootDir.relativize(path.isAbsolute() ? path : rootDir.resolve(path))
                .toString().replace(File.separatorChar, '/');
        if (pathString.isEmpty()) {
            return false;
        }
        // The cache key is the path as passed, so "a/b" and "/r/a/b" get separate entries with the
        // same answer. If the walk throws, no entry is stored and the next call walks again.
        return ignoredCache.computeIfAbsent(path, p -> {
            try (TreeWalk treeWalk = new TreeWalk(repo)) {
                treeWalk.addTree(new FileTreeIterator(repo));
                // The filter limits the walk to the target path and its ancestor directories.
                treeWalk.setFilter(PathFilterGroup.createFromStrings(pathString));
                while (treeWalk.next()) {
                    WorkingTreeIterator tree = treeWalk.getTree(0, WorkingTreeIterator.class);
                    if (treeWalk.getPathString().equals(pathString)) {
                        return tree.isEntryIgnored();
                    }
                    if (tree.getEntryFileMode().equals(FileMode.TREE)) {
                        treeWalk.enterSubtree();
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The path does not exist in the working tree.
            return false;
        });
    }

    /**
     * Forgets cached ignore answers after an ignore file ({@code .gitignore} or
     * {@code .git/info/exclude}) changed. A change in one ignore file can affect any path below
     * its folder, so every cached answer is dropped.
     */
    public void invalidateGitignore(Path changedIgnoreFile) {
        ignoredCache.clear();
    }

    /**
     * @return The {@code .moderne} folder of this repository (not created).
     */
    public Path dotModerne() {
        return rootDir.resolve(".moderne");
    }

    /**
     * Adds {@code .moderne/} to {@code .git/info/exclude} unless that line is already there, so the
     * CLI's output is never picked up by git. Does nothing outside a git repository.
     */
    public void excludeDotModerne() {
        Path gitDir = rootDir.resolve(".git");
        // A .git file, as in a worktree or submodule, is skipped here, although isGitRepository
        // counts it.
        if (!Files.isDirectory(gitDir)) {
            return;
        }
        Path exclude = gitDir.resolve("info").resolve("exclude");
        try {
            // Lines are trimmed before comparing, so an entry with surrounding spaces still counts
            // as present.
            if (Files.exists(exclude) && Files.readAllLines(exclude).stream()
                    .anyMatch(l -> l.trim().equals(DOT_MODERNE_EXCLUDE))) {
                return;
            }
            // Does nothing when .git/info already exists.
            Files.createDirectories(exclude.getParent());
            // The leading newline keeps the entry from joining a last line without a line break.
            Files.write(exclude, ("\n" + DOT_MODERNE_EXCLUDE + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failed read also ends up here, so nothing is appended after it.
            throw new CommandException("Unable to add .moderne folder to .git/info/exclude in repository " + rootDir, e);
        }
    }

    /**
     * Output of the default (unnamed) partition.
     */
    public Path commandBaseOutputDir(ModCommand command) {
        return dotModerne().resolve(command.getDirectoryName());
    }

    public Path commandOutputDir(ModCommand command, String commandId) {
        // For example, commandOutputDir(Run, "abc") gives <root>/.moderne/run/abc.
        return commandBaseOutputDir(command).resolve(commandId);
    }

    public @Nullable Path latestCommandOutputDir(ModCommand command) {
        return latestChild(commandBaseOutputDir(command));
    }

    public @Nullable String latestCommandId(ModCommand command) {
        Path latest = latestCommandOutputDir(command);
        return latest == null ? null : latest.getFileName().toString();
    }

    public @Nullable BuildOutput latestBuild() {
        return latestBuild(commandBaseOutputDir(ModCommand.Build));
    }

    public List<DataTableFile> dataTables(String runId) {
        return dataTables(commandOutputDir(ModCommand.Run, runId));
    }

    @Override
    public String toString() {
        return rootDir.toString();
    }

    /**
     * Command ids are time-ordered ({@link IdGenerator}), so the latest invocation is the folder
     * with the greatest name.
     */
    private static @Nullable Path latestChild(Path baseDir) {
        if (!Files.isDirectory(baseDir)) {
            return null;
        }
        // Path.compareTo depends on the platform, so name order is only as reliable as the file
        // system's path ordering.
        try (Stream<Path> children = Files.list(baseDir)) {
            return children
                    .filter(Files::isDirectory)
                    .filter(p -> !p.getFileName().toString().startsWith("."))
                    .max(Path::compareTo)
                    .orElse(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Only finished builds count: a build folder gets its {@code scm.properties} when the LST has
     * been assembled (or downloaded).
     */
    private static @Nullable BuildOutput latestBuild(Path buildBaseDir) {
        if (!Files.isDirectory(buildBaseDir)) {
            return null;
        }
        try (Stream<Path> children = Files.list(buildBaseDir)) {
            // Dot folders are not filtered out here, unlike latestChild.
            return children
                    .filter(Files::isDirectory)
                    .filter(p -> Files.exists(p.resolve("scm.properties")))
                    .max(Path::compareTo)
                    .map(BuildOutput::new)
                    .orElse(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<DataTableFile> dataTables(Path runOutputDir) {
        Path dataTablesDir = runOutputDir.resolve("datatables");
        List<DataTableFile> dataTables = new ArrayList<>();
        if (!Files.isDirectory(dataTablesDir)) {
            return dataTables;
        }
        try (Stream<Path> files = Files.list(dataTablesDir)) {
            // Sorting gives a stable order by path, whatever order the directory listing returns.
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".csv.gz")).sorted().toList()) {
                try (InputStream is = new GZIPInputStream(Files.newInputStream(file))) {
                    DataTableDescriptor descriptor = CsvDataTableStore.readDescriptor(is);
                    dataTables.add(new DataTableFile(descriptor.getName(), descriptor.getInstanceName(),
                            descriptor.getGroup(), file));
                } catch (IOException | RuntimeException e) {
                    // A file without a readable descriptor (e.g. still being written) is left out.
                }
            }
        } catch (IOException e) {
            // Only a failure to list the folder itself is rethrown.
            throw new UncheckedIOException(e);
        }
        return dataTables;
    }

    /**
     * The commands that keep output in a repository's {@code .moderne} folder.
     */
    public enum ModCommand {
        Add,
        Apply,
        Build,
        Checkout,
        Commit,
        Push,
        Run,
        Search,
        Sync;

        public String getDirectoryName() {
            // Locale.ROOT keeps folder names independent of the default locale, e.g. Checkout
            // gives "checkout". Renaming a constant changes its folder, so output under the old
            // name is no longer found.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * A data table written by a recipe run, as a gzipped CSV file.
     */
    @Value
    public static class DataTableFile {
        String name;
        @Nullable
        String instanceName;
        @Nullable
        String group;
        Path path;
    }

    /**
     * One build partition of a repository. The unnamed (default) partition keeps its output
     * directly in the repository's {@code .moderne} folder; a named partition keeps it under
     * {@code .moderne/partitions/<name>}.
     */
    @Value
    public static class Partition {
        RepositoryDirectory directory;

        @Nullable
        String name;

        /**
         * @return true when the partition holding the spec has the output of recipe run
         * {@code runId}. An organization-level run keeps the outputs of all partitions of one
         * repository together, so any of them having the run counts.
         */
        public static boolean repositoryHasRecipeRun(Organization<Partition> organization,
                                                     RepositorySpec<Partition> spec, String runId) {
            // Specs match on id without partition, and specs with no materialized directory are
            // skipped.
            for (RepositorySpec<Partition> candidate : organization.getRepositories()) {
                if (candidate.getId().withoutPartition().equals(spec.getId().withoutPartition()) &&
                    candidate.getMaterialized() != null &&
                    Files.isDirectory(candidate.getMaterialized().commandOutputDir(ModCommand.Run, runId))) {
                    return true;
                }
            }
            return false;
        }

        public Path dotModerne() {
            // For example, name "java17" puts a run's output at
            // .moderne/partitions/java17/run/<id>.
            return name == null ?
                    directory.dotModerne() :
                    directory.dotModerne().resolve("partitions").resolve(name);
        }

        public Path commandBaseOutputDir(ModCommand command) {
            return dotModerne().resolve(command.getDirectoryName());
        }

        public Path commandOutputDir(ModCommand command, String commandId) {
            return commandBaseOutputDir(command).resolve(commandId);
        }

        public @Nullable Path latestCommandOutputDir(ModCommand command) {
            return latestChild(commandBaseOutputDir(command));
        }

        public @Nullable String latestCommandId(ModCommand command) {
            Path latest = latestCommandOutputDir(command);
            return latest == null ? null : latest.getFileName().toString();
        }

        public @Nullable BuildOutput latestBuild() {
            return RepositoryDirectory.latestBuild(commandBaseOutputDir(ModCommand.Build));
        }

        public List<DataTableFile> dataTables(String runId) {
            return RepositoryDirectory.dataTables(commandOutputDir(ModCommand.Run, runId));
        }

        @Override
        public String toString() {
            // The format is "<root>!<name>".
            return name == null ? directory.toString() : directory + "!" + name;
        }
    }
}
