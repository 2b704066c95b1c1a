package io.moderne.cli.commands.git;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.Clean;
import io.moderne.cli.commands.ListRepositories;
import io.moderne.cli.commands.exec.Exec;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The multi-repository git commands on a directory cloned from a repos.csv that points at two local
 * bare repositories.
 */
class GitCommandsTest {
    /**
     * Holds one test's seeds, bare remotes, CSV, workspace and configuration root.
     */
    @TempDir
    Path tmp;

    /**
     * Exit code of the last command started through run.
     */
    int exitCode;

    @BeforeEach
    void useTempConfigurationDirectory() {
        // Settings and stashes written by the commands go here instead of the real configuration
        // directory.
        ConfigurationDirectory.setRootDir(tmp.resolve("cli"));
    }

    @AfterEach
    void restoreConfigurationDirectory() {
        ConfigurationDirectory.setRootDir(ConfigurationDirectory.DEFAULT_ROOT_DIR);
    }

    @Test
    void cloneListExecCheckoutCommitPushAndStatus() throws Exception {
        Path alpha = bareRepository("alpha");
        Path beta = bareRepository("beta");
        Path csv = reposCsv(alpha, beta);
        Path dir = tmp.resolve("workspace");

        String out = run(new Git(), "clone", "csv", dir.toString(), csv.toString());
        assertEquals(0, exitCode, out);
        List<Path> clones = clones(dir);
        assertEquals(2, clones.size(), out);
        // The clone is picked by a path containing alpha rather than by position, since the walk
        // order is not fixed.
        Path alphaClone = clones.stream().filter(p -> p.toString().contains("alpha")).findFirst().orElseThrow();

        out = run(new ListRepositories(), dir.toString());
        assertEquals(0, exitCode, out);
        assertTrue(out.contains("Listed 2 partitions."), out);

        // Everything after -- is run in each clone, and -o Console sends its output to the
        // console, where each seed commit's subject appears.
        out = run(new Exec(), dir.toString(), "-o", "Console", "--", "git", "log", "-1", "--format=%s");
        assertEquals(0, exitCode, out);
        assertTrue(out.contains("Seed alpha") && out.contains("Seed beta"), out);
        assertTrue(out.contains("Executed on 2 repositories."), out);

        // With -b the branch feature is created in each clone, and the check reads HEAD of the
        // alpha clone.
        out = run(new Git(), "checkout", dir.toString(), "feature", "-b");
        assertEquals(0, exitCode, out);
        assertEquals("feature", git(alphaClone, "rev-parse", "--abbrev-ref", "HEAD").trim());

        // A recipe run that changed alpha's README: its fix.patch is what apply, add and commit use.
        Files.writeString(alphaClone.resolve("README.md"), "changed by a recipe\n");
        // The diff is taken and the working copy restored, so the change exists only in the patch
        // and apply has work to do.
        String patch = git(alphaClone, "diff");
        git(alphaClone, "checkout", "--", "README.md");
        // The patch goes in a run directory named 01RUN under the run command's directory in
        // .moderne, where --last-recipe-run is expected to find it.
        Path runDir = alphaClone.resolve(".moderne").resolve(RepositoryDirectory.ModCommand.Run.getDirectoryName()).resolve("01RUN");
        Files.createDirectories(runDir);
        Files.writeString(runDir.resolve("fix.patch"), patch);

        // The steps run in order, each building on the last: apply the patch, stage it, commit,
        // and push with upstream set so that feature is created on the bare remote.
        for (String[] step : List.of(
                new String[]{"apply", dir.toString(), "--last-recipe-run"},
                new String[]{"add", dir.toString(), "--last-recipe-run"},
                new String[]{"commit", dir.toString(), "-m", "Recipe change", "--last-recipe-run"},
                new String[]{"push", dir.toString(), "--last-recipe-run", "--set-upstream"})) {
            out = run(new Git(), step);
            assertEquals(0, exitCode, step[0] + ":\n" + out);
        }
        // The bare remote is read directly to check that both the commit and its README content
        // arrived on feature.
        assertTrue(git(alpha, "log", "-1", "--format=%s", "feature").startsWith("Recipe change"));
        assertEquals("changed by a recipe\n", git(alpha, "show", "feature:README.md"));

        out = run(new Git(), "status", dir.toString());
        assertEquals(0, exitCode, out);
        assertTrue(out.contains("Listed status for 2 repositories."), out);
        // With limit -1 trailing empty pieces are kept, so pieces minus one counts the message
        // exactly: two, one for each clean clone.
        assertEquals(2, out.split("No changes to commit", -1).length - 1, out);
    }

    @Test
    void badCloneUrlIsReportedAndTheOtherRepositoryIsCloned() throws Exception {
        Path alpha = bareRepository("alpha");
        // The second URL names a bare repository that was never created, so only its clone fails.
        Path csv = reposCsv(alpha, tmp.resolve("remotes").resolve("missing.git"));
        Path dir = tmp.resolve("workspace");

        String out = run(new Git(), "clone", "csv", dir.toString(), csv.toString());

        assertNotEquals(0, exitCode, out);
        assertTrue(out.contains("The clone failed"), out);
        // One failed row makes the exit non-zero while the other clone is still made.
        assertTrue(out.contains("1 repository failed to sync"), out);
        assertEquals(1, clones(dir).size(), out);
    }

    @Test
    void stashsetPushThenApplyRestoresChangesAndKeepsTheStashWhenApplyFails() throws Exception {
        Path dir = tmp.resolve("workspace");
        run(new Git(), "clone", "csv", dir.toString(), reposCsv(bareRepository("alpha")).toString());
        // With a single CSV row, the only clone found is alpha.
        Path alpha = clones(dir).getFirst();
        Files.writeString(alpha.resolve("README.md"), "work in progress\n");

        String out = run(new Git(), "stashset", "push", dir.toString());
        assertEquals(0, exitCode, out);
        // Both the porcelain status and git's own stash list are empty, so the change left the
        // tree without using a git stash entry.
        assertEquals("", git(alpha, "status", "--porcelain") + git(alpha, "stash", "list"));

        // A conflicting local edit makes apply fail with git's "would be overwritten" message, and
        // the saved changes must survive for the next apply.
        Files.writeString(alpha.resolve("README.md"), "in the way\n");
        out = run(new Git(), "stashset", "apply", dir.toString());
        assertNotEquals(0, exitCode, out);
        assertTrue(out.contains("would be overwritten"), out);

        // Restoring README clears the conflict, so the second apply succeeds.
        git(alpha, "checkout", "--", "README.md");
        out = run(new Git(), "stashset", "apply", dir.toString());
        assertEquals(0, exitCode, out);
        assertEquals("work in progress\n", Files.readString(alpha.resolve("README.md")));
        // After a successful apply, no entry is left in the stash directory under .moderne.
        try (Stream<Path> stashes = Files.list(ConfigurationDirectory.dotModerne().resolve("stash"))) {
            assertEquals(0, stashes.count());
        }
    }

    @Test
    void syncOverExistingClonesChecksOutTheChangesetAndBranchOfTheCsv() throws Exception {
        Path alpha = bareRepository("alpha");
        Path beta = bareRepository("beta");
        // beta gets a dev branch with one extra commit pushed to its bare remote, so the sync has
        // to move that clone off main.
        git(tmp.resolve("seed-beta"), "checkout", "-q", "-b", "dev");
        git(tmp.resolve("seed-beta"), "commit", "-q", "--allow-empty", "-m", "On dev");
        git(tmp.resolve("seed-beta"), "push", "-q", beta.toString(), "dev");
        Path dir = tmp.resolve("workspace");
        run(new Git(), "clone", "csv", dir.toString(), reposCsv(alpha, beta).toString());

        // alpha's remote main moves ahead after the clone, and pinned is that new commit, which
        // the changeset column then names.
        git(tmp.resolve("seed-alpha"), "commit", "-q", "--allow-empty", "-m", "After the clone");
        git(tmp.resolve("seed-alpha"), "push", "-q", alpha.toString(), "main");
        String pinned = git(alpha, "rev-parse", "main").trim();
        // The CSV puts alpha on main at the pinned changeset and beta on dev with an empty
        // changeset, so beta is expected at dev's tip.
        Path csv = Files.writeString(tmp.resolve("repos.csv"), "cloneUrl,branch,changeset\n" +
                "file://" + alpha + ",main," + pinned + "\nfile://" + beta + ",dev,\n");

        String out = run(new Git(), "sync", "csv", dir.toString(), csv.toString(), "--with-sources");
        assertEquals(0, exitCode, out);
        Path alphaClone = clones(dir).stream().filter(p -> p.endsWith("alpha")).findFirst().orElseThrow();
        Path betaClone = clones(dir).stream().filter(p -> p.endsWith("beta")).findFirst().orElseThrow();
        String dev = git(beta, "rev-parse", "dev").trim();
        assertEquals(pinned + "\n", git(alphaClone, "rev-parse", "HEAD"));
        assertEquals("dev\n" + dev + "\n", git(betaClone, "branch", "--show-current") + git(betaClone, "rev-parse", "HEAD"));
        // The lock file records each repository's URL, ending in alpha.git or beta.git, next to
        // the commit it was checked out at.
        String lock = Files.readString(dir.resolve(".moderne").resolve("repos-lock.csv"));
        assertTrue(lock.contains("alpha.git," + pinned) && lock.contains("beta.git," + dev), lock);
    }

    @Test
    void addAndCommitOfAMovedFileRemoveItsOldPathAndKeepTheMessage() throws Exception {
        Path dir = tmp.resolve("workspace");
        run(new Git(), "clone", "csv", dir.toString(), reposCsv(bareRepository("alpha")).toString());
        Path alpha = clones(dir).getFirst();
        // A 21-line README is committed first. Twenty unchanged lines after the move let git diff
        // -M report a rename rather than a delete and an add.
        Files.writeString(alpha.resolve("README.md"), "# alpha\n" + "line\n".repeat(20));
        git(alpha, "commit", "-q", "-am", "Longer README");

        // A recipe run that moved and edited the README: its fix.patch names the old and new path.
        git(alpha, "mv", "README.md", "GUIDE.md");
        Files.writeString(alpha.resolve("GUIDE.md"), "# alpha guide\n" + "line\n".repeat(20));
        git(alpha, "add", "-A");
        // The staged diff records the rename; reset --hard then puts README.md back, so only the
        // patch holds the move.
        String patch = git(alpha, "diff", "--cached", "-M");
        git(alpha, "reset", "-q", "--hard");
        Path runDir = alpha.resolve(".moderne").resolve(RepositoryDirectory.ModCommand.Run.getDirectoryName()).resolve("01RUN");
        Files.createDirectories(runDir);
        Files.writeString(runDir.resolve("fix.patch"), patch);

        for (String[] step : List.of(
                new String[]{"apply", dir.toString(), "--last-recipe-run"},
                new String[]{"add", dir.toString(), "--last-recipe-run"},
                new String[]{"commit", dir.toString(), "-m", "Recipe change", "--last-recipe-run"})) {
            String out = run(new Git(), step);
            assertEquals(0, exitCode, step[0] + ":\n" + out);
        }
        // Only GUIDE.md remains in the committed tree, so the old path was removed, and the
        // message is exactly the one passed with -m.
        assertEquals("GUIDE.md\n", git(alpha, "ls-tree", "--name-only", "HEAD"));
        assertEquals("Recipe change", git(alpha, "log", "-1", "--format=%B").strip());
    }

    @Test
    void cleanReposKeepsTheWorkspaceRootAndHealthyClones() throws Exception {
        Path dir = tmp.resolve("workspace");
        run(new Git(), "clone", "csv", dir.toString(), reposCsv(bareRepository("alpha"), bareRepository("beta")).toString());
        // A stray repository that is not in the CSV is created inside the workspace.
        git(Files.createDirectories(dir.resolve("stray")), "init", "-q");

        // The workspace is given as a path relative to the current directory. --not-in-org is
        // expected to clean only the stray, leaving the root and the two clones.
        String out = run(new Clean(), "repos", Path.of("").toAbsolutePath().relativize(dir).toString(), "--not-in-org");

        assertEquals(0, exitCode, out);
        assertTrue(out.contains("Cleaned 1 repository (1 not-in-org)."), out);
        assertEquals(2, clones(dir).size(), out);
    }

    @Test
    void execWithLastSearchRunsOnTheRepositoriesWithSearchMatches() throws Exception {
        Path dir = tmp.resolve("workspace");
        run(new Git(), "clone", "csv", dir.toString(), reposCsv(bareRepository("alpha"), bareRepository("beta")).toString());
        Path alpha = clones(dir).stream().filter(p -> p.endsWith("alpha")).findFirst().orElseThrow();
        // Only alpha gets a search result file under 01SEARCH, so --last-search narrows exec to
        // one repository.
        Path searchDir = alpha.resolve(".moderne").resolve(RepositoryDirectory.ModCommand.Search.getDirectoryName()).resolve("01SEARCH");
        Files.createDirectories(searchDir);
        Files.writeString(searchDir.resolve("changes.json"), "[]");

        String out = run(new Exec(), dir.toString(), "-o", "Console", "--last-search", "--", "git", "status");

        assertEquals(0, exitCode, out);
        assertTrue(out.contains("Executed on 1 repository."), out);
    }

    @Test
    void listWithJsonPrintsOnlyTheJsonArray() throws Exception {
        Path dir = tmp.resolve("workspace");
        run(new Git(), "clone", "csv", dir.toString(), reposCsv(bareRepository("alpha"), bareRepository("beta")).toString());

        String out = run(new ListRepositories(), dir.toString(), "--json");

        assertEquals(0, exitCode, out);
        // FAIL_ON_TRAILING_TOKENS makes parsing fail if anything follows the array, so the output
        // must be the JSON alone, with its two entries.
        assertEquals(2, new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(out).size(), out);
    }

    /**
     * Standard error shares the writer with standard out, so failure messages are part of the
     * returned text.
     */
    private String run(Object command, String... args) {
        StringWriter out = new StringWriter();
        exitCode = new CommandLine(command)
                .setOut(new PrintWriter(out, true))
                .setErr(new PrintWriter(out, true))
                .execute(args);
        return out.toString().replaceAll("\u001B\\[[;\\d]*m", "");
    }

    private Path reposCsv(Path... remotes) throws IOException {
        StringBuilder csv = new StringBuilder("cloneUrl,branch\n");
        for (Path remote : remotes) {
            csv.append("file://").append(remote.toAbsolutePath()).append(",main\n");
        }
        return Files.writeString(tmp.resolve("repos.csv"), csv.toString());
    }

    /**
     * A bare repository on branch main with one commit, "Seed name".
     */
    private Path bareRepository(String name) throws Exception {
        // The seed working copy stays at tmp/seed-name, so tests can commit there later and push
        // to the bare remote.
        Path seed = tmp.resolve("seed-" + name);
        Files.createDirectories(seed);
        git(seed, "init", "-q", "-b", "main");
        Files.writeString(seed.resolve("README.md"), "# " + name + "\n");
        git(seed, "add", "README.md");
        git(seed, "commit", "-q", "-m", "Seed " + name);
        Path bare = tmp.resolve("remotes").resolve(name + ".git");
        Files.createDirectories(bare.getParent());
        git(tmp, "clone", "-q", "--bare", seed.toString(), bare.toString());
        return bare;
    }

    private static List<Path> clones(Path dir) throws IOException {
        // A workspace that was never created gives an empty list instead of an exception from the
        // walk.
        if (!Files.exists(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            List<Path> roots = new ArrayList<>();
            // Every directory named .git marks its parent as a clone, in the order of the walk.
            files.filter(p -> p.getFileName().toString().equals(".git") && Files.isDirectory(p))
                    .forEach(p -> roots.add(p.getParent()));
            return roots;
        }
    }

    private static String git(Path dir, String... args) throws Exception {
        // The -c options give every call an identity, unsigned commits and main as the default
        // branch, whatever the machine's git settings.
        List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=Test", "-c", "user.email=test@example.com",
                "-c", "commit.gpgsign=false", "-c", "init.defaultBranch=main"));
        command.addAll(List.of(args));
        // Output and error are merged and read fully before waitFor, so a full pipe cannot stall
        // the process.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test with the arguments and output. The raw text is returned,
        // which is why callers trim it or compare it with trailing newlines.
        assertEquals(0, process.waitFor(), String.join(" ", args) + ": " + output);
        return output;
    }
}
