/*
 * Models a local source checkout: its root directory, a JGit repository opened at construction if
 * possible, and git provenance used to label it as organization/repository@branch. Working state
 * lives in a .moderne folder at the root, which is created on demand. Every call to dotModerne,
 * and so every call to buildDir and runDir, also makes sure the git exclude file lists that
 * folder. latestBuild, latestBuildLog and latestRun scan those folders and pick the subdirectory
 * with the lexicographically greatest name. Static helpers decide which directory names are
 * skipped by default, and isGitIgnored applies git's ignore rules to a single path.
 */
package io.moderne.cli;

import io.moderne.cli.ui.ModerneColors;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.moderne.cli.config.ModerneConfig;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import org.fusesource.jansi.Ansi;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.lib.FileMode;
import org.openrewrite.jgit.treewalk.FileTreeIterator;
import org.openrewrite.jgit.treewalk.TreeWalk;
import org.openrewrite.jgit.treewalk.WorkingTreeIterator;
import org.openrewrite.jgit.treewalk.filter.PathFilterGroup;
import org.openrewrite.marker.GitProvenance;
import org.openrewrite.marker.ci.BuildEnvironment;

@Getter
@Setter
@EqualsAndHashCode
public class Repository {

    /**
     * Built once, when the class loads, from the process environment variables, and reused by
     * every refresh.
     */
    public static final BuildEnvironment BUILD_ENVIRONMENT = BuildEnvironment.build(System::getenv);

    /**
     * Common folder names to exclude from modernization runs.
     */
    private static final Set<String> EXCLUDED_BY_DEFAULT = Stream.of(
            "target", "build", "bin", "out", // Maven, Gradle, Eclipse, IntelliJ
            "CVS", "SCCS", // Source control folders
            "vssver.scc",
            "docker", "node_modules",
            "vendor"
    ).collect(Collectors.toSet());

    /**
     * A name is excluded if it is hidden (starts with "."), is a backup (ends with "~"), is
     * wrapped in #...# or %...%, or is in the default set. For example, ".git", "notes~", "#tmp#"
     * and "node_modules" are excluded, while "src" is not. Only the last path element is tested.
     */
    public static boolean directoryExcludedByDefault(Path dir) {
        String s;
        // ~ is for backup files.
        if ((s = dir.getFileName().toString()).startsWith(".") || s.endsWith("~") ||
                (s.startsWith("#") && s.endsWith("#")) || (s.startsWith("%") && s.endsWith("%"))) {
            return true;
        }

        return EXCLUDED_BY_DEFAULT.contains(s);
    }

    private final Path rootDir;

    /**
     * Null when rootDir cannot be opened as a git repository; isGitIgnored then reports nothing as
     * ignored.
     */
    @Nullable
    private final org.openrewrite.jgit.lib.Repository gitRepo;

    private GitProvenance gitProvenance;

    private String wrapperVersion;

    /**
     * When set, refresh keeps the current provenance instead of reading git state again.
     */
    private boolean metadataOnly;
    private boolean noLst;

    public Repository(Path rootDir, GitProvenance gitProvenance) {
        this(rootDir, gitProvenance, false, false);
    }

    public Repository(Path rootDir, GitProvenance gitProvenance, boolean metadataOnly, boolean noLst) {
        this.rootDir = rootDir;
        this.gitRepo = getRepository(rootDir);
        this.gitProvenance = gitProvenance;
        this.metadataOnly = metadataOnly;
        this.noLst = noLst;
    }

    /**
     * Without provenance, the name is the folder name with a note that it is not a git repository.
     * A null branch is shown as "detached".
     */
    public Ansi toAnsi() {
        if (gitProvenance == null) {
            return Ansi.ansi()
                    .fgRgb(ModerneColors.Blue.rgb())
                    .a(rootDir.toFile().getName())
                    .reset()
                    .a(" (not a git repository)");
        }

        return Ansi.ansi()
                .fgRgb(ModerneColors.Blue.rgb())
                .a(getRepositoryPath())
                .a('@')
                .a(gitProvenance.getBranch() == null ?
                        "detached" : gitProvenance.getBranch())
                .reset();
    }

    @Nullable
    public String getOrganizationName() {
        String organizationName;
        // A configured organization mapping for this repository takes precedence and is handed to
        // the provenance's overload. Otherwise the provenance derives the name on its own.
        // getRepositoryPath calls this only after it has checked that gitProvenance is non-null.
        if ((organizationName = ModerneConfig.instance().organizations().organizationFor(this)) == null) {
            return gitProvenance.getOrganizationName();
        }

        return gitProvenance.getOrganizationName(organizationName);
    }

    public String getRepositoryPath() {
        if (gitProvenance == null) {
            return rootDir.toFile().getName();
        }
        String organizationName = getOrganizationName();
        return organizationName + "/" + gitProvenance.getRepositoryName();
    }

    @Override
    public String toString() {
        // Matches toAnsi's label without colours, except that a null branch appears as "null"
        // rather than "detached".
        return gitProvenance == null ? getRepositoryPath() : getRepositoryPath() + "@" + gitProvenance.getBranch();
    }

    /**
     * @return A repository with a refreshed git state.
     */
    public Repository refresh() {
        if (!isMetadataOnly()) {
            this.gitProvenance = GitProvenance.fromProjectDirectory(rootDir, BUILD_ENVIRONMENT);
        }
        return this;
    }

    @Nullable
    public BuildArtifact latestBuild() {
        File jarPath = null;
        File latestBuildDirectory = null;

        // A directory is considered only if its name sorts above the best directory found so far
        // that contained a jar. Within a chosen directory, the last jar listed wins. For example,
        // with subdirectories "001" and "002" that each hold a jar, the result comes from "002"
        // whatever the listing order. Directories without a jar never become the best.
        for (File buildDir : Objects.requireNonNull(buildDir().toFile().listFiles())) {
            if (buildDir.isDirectory()) {
                if (latestBuildDirectory == null || latestBuildDirectory.getName().compareTo(buildDir.getName()) < 0) {
                    for (File buildFile : Objects.requireNonNull(buildDir.listFiles())) {
                        if (!buildFile.isDirectory() && buildFile.getName().endsWith(".jar")) {
                            jarPath = buildFile;
                            latestBuildDirectory = buildDir;
                        }
                    }
                }
            }
        }

        if (jarPath == null) {
            return null;
        }

        return BuildArtifact.fromJar(jarPath.toPath());
    }

    @Nullable
    public File latestBuildLog() {
        File latestBuildLog = null;
        File latestBuildDirectory = null;

        for (File buildDir : Objects.requireNonNull(buildDir().toFile().listFiles())) {
            if (buildDir.isDirectory()) {
                if (latestBuildDirectory == null || latestBuildDirectory.getName().compareTo(buildDir.getName()) < 0) {
                    for (File buildFile : Objects.requireNonNull(buildDir.listFiles())) {
                        if (!buildFile.isDirectory() && "build.log".equals(buildFile.getName())) {
                            latestBuildLog = buildFile;
                            latestBuildDirectory = buildDir;
                        }
                    }
                }
            }
        }

        // A build.log of zero bytes counts as no log, so callers get null rather than an empty
        // file.
        if (latestBuildLog == null || latestBuildLog.length() == 0) {
            return null;
        }

        return latestBuildLog;
    }

    @Nullable
    public String latestRun() {
        File runDir = null;
        for (File file : Objects.requireNonNull(runDir().toFile().listFiles())) {
            // Only directories count. The greatest name wins, so run folder names must sort in
            // creation order for this to return the most recent run.
            if (file.isDirectory() && (runDir == null || runDir.getName().compareTo(file.getName()) < 0)) {
                runDir = file;
            }
        }

        return runDir == null ? null : runDir.getName();
    }

    private void ignoreDotModerne() {
        Path self;
        // Only a real .git directory is handled; if .git is absent or is not a directory, nothing
        // is written.
        if (Files.isDirectory(self = rootDir.resolve(".git"))) {
            // adds `.moderne/` ignore statement to `.git/info/exclude`, unless it already exists
            Path exclude = self.resolve("info").resolve("exclude");
            try {
                if (Files.exists(exclude)) {
                    // The check looks only for an exact ".moderne/" line. If that line is there,
                    // none of the other entries are appended again. A read failure is ignored and
                    // falls through to appending.
                    if (Files.readAllLines(exclude).stream().anyMatch(l -> l.equals(".moderne/"))) {
                        return;
                    }
                }
            } catch (IOException e) {
                // Do nothing
            }

            // The info directory may not exist yet in a fresh clone, so it is created before
            // writing.
            if (!Files.exists(exclude.getParent()) && !exclude.getParent().toFile().mkdirs()) {
                throw new CommandException("Unable to create .git/info/exclude in repository " +
                        toAnsi());
            }

            try {
                // The file is created if missing, and the entries are appended with a leading
                // newline, so they start on a new line even when the file does not end with one.
                Files.write(exclude, "\n.moderne/\nmod\n!*.mod/\nmod.cmd\nmod.exe"
                        .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new CommandException("Unable to add .moderne folder to .git/info/exclude in repository " +
                        toAnsi(), e);
            }
        }
    }

    public Path dotModerne() {
        Path dotModerne;
        if (!Files.exists(dotModerne = rootDir.resolve(".moderne"))) {
            // mkdirs returning false means the directory could not be created, so this fails
            // rather than returning a path that does not exist.
            boolean ignore = dotModerne.toFile().mkdirs();
            if (!ignore) {
                throw new CommandException("Unable to create .moderne directory for repository " +
                        toAnsi());
            }
        }
        // Runs on every call, even when .moderne already existed, so each call rereads the exclude
        // file.
        ignoreDotModerne();
        return dotModerne;
    }

    public Path buildDir() {
        return mkdir(dotModerne().resolve("build"));
    }

    public Path runDir() {
        return mkdir(dotModerne().resolve("run"));
    }

    public Path mkdir(Path path) {
        if (!Files.exists(path)) {
            boolean ignore = path.toFile().mkdirs();
            if (!ignore) {
                throw new CommandException("Unable to create " + path + " directory for repository " + toAnsi());
            }
        }
        return path;
    }

    @Nullable
    private static org.openrewrite.jgit.lib.Repository getRepository(Path rootDir) {
        // Opening a folder that is not a git repository throws an IOException, which is turned
        // into a null repository.
        try (Git git = Git.open(rootDir.toFile())) {
            return git.getRepository();
        } catch (IOException e) {
            return null;
        }
    }

    public boolean isGitIgnored(Path path) {
        if (gitRepo == null) {
            return false;
        }
        String pathString;
        // Git patterns use forward slashes and paths relative to the root, so separators are
        // normalised. The root itself relativizes to an empty string and is reported as not
        // ignored.
        if ((pathString = rootDir.relativize(path).toString().replace(File.separatorChar, '/')).isEmpty()) {
            return false;
        }
        try (TreeWalk treeWalk = new TreeWalk(gitRepo)) {
            treeWalk.addTree(new FileTreeIterator(gitRepo));
            treeWalk.setFilter(PathFilterGroup.createFromStrings(pathString));

            // The filter limits the walk to the target path and its ancestors. The walk enters
            // each matching directory until it reaches the exact path and returns that entry's
            // ignore status. If the path never appears in the working tree, the loop ends and the
            // method returns false.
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

        return false;
    }
}
