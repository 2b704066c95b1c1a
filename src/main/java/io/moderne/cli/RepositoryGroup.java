/*
 * Collects the Git repositories found beneath one search directory, keeping those the selector
 * accepts. findRepositories expands a leading tilde, resolves the path and walks the tree. A
 * directory counts as a repository when a .git entry or a .moderne/git.properties file yields a
 * provenance with an origin, and the walk does not descend into it once found. Matches are sorted
 * by lowercase root path, reported one by one on the progress bar and counted in its finish
 * message. The progress bar passed in is closed when the method returns or throws.
 */
package io.moderne.cli;

import io.moderne.cli.commands.RepositorySelector;
import io.moderne.cli.ui.ModerneColors;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.ToString;
import org.openrewrite.Tree;
import org.openrewrite.marker.GitProvenance;
import org.openrewrite.polyglot.ProgressBar;

/**
 * A search directory under which Git repositories are discovered, optionally filtered by a selector.
 */
@EqualsAndHashCode
@ToString
@RequiredArgsConstructor
public final class RepositoryGroup {
    private final Path path;

    private final RepositorySelector repositorySelector;

    @SneakyThrows
    public List<Repository> findRepositories(ProgressBar progressBar) {
        List<Repository> repositories = new ArrayList<>();
        // rg holds the same path and selector as this instance; the code below reads the path
        // through it.
        RepositoryGroup rg = new RepositoryGroup(path, repositorySelector);
        try (ProgressBar pb = progressBar) {
            Path searchDir = rg.path;
            if (searchDir.toString().startsWith("~/") || searchDir.toString().startsWith("~\\")) {
                // Only a leading "~/" or "~\" is expanded, so "~/src" becomes the user.home
                // directory followed by "/src"; quoteReplacement stops backslashes or dollar signs
                // in the home path from being read as replacement syntax.
                searchDir = Paths.get(searchDir.toString().replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))));
            }

            // Relative paths resolve against the working directory, and normalize drops "." and
            // ".." segments.
            Path repositoryDir = searchDir.toAbsolutePath().normalize();

            if (!Files.exists(repositoryDir)) {
                // The message shows the path as given, before tilde expansion.
                throw new CommandException("The search directory '" + rg.path + "' does not exist.");
            }

            Files.walkFileTree(repositoryDir, new SimpleFileVisitor<>() {

                @SneakyThrows
                private FileVisitResult visitDirectory(Path p) {
                    progressBar.setExtraMessage(p.toString());

                    Repository repo = null;
                    GitProvenance gp = null;
                    boolean fromGitProperties = false;
                    boolean noLst = false;

                    if (Files.exists(p.resolve(".git"))) {
                        gp = GitProvenance.fromProjectDirectory(p, Repository.BUILD_ENVIRONMENT);
                    } else if(Files.exists(p.resolve(".moderne/git.properties"))) {
                        Properties gitProps = new Properties();
                        try (InputStream is = Files.newInputStream(p.resolve(".moderne/git.properties"))) {
                            gitProps.load(is);
                            // Any value other than a case-insensitive "true", or no entry at all,
                            // gives false.
                            noLst = Boolean.parseBoolean(gitProps.getProperty("no-lst", "false"));
                            // The uri value becomes the provenance origin, with branch and
                            // changeset taken from the file.
                            gp = new GitProvenance(Tree.randomId(), (String) gitProps.get("uri"), (String) gitProps.get("branch"), (String) gitProps.get("changeset"), null, null, null);
                            fromGitProperties = true;
                        } catch (IOException e) {
                            // An unreadable properties file skips this directory and everything
                            // below it instead of failing the whole search.
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                    }

                    // Without an origin the directory is not treated as a repository and the walk
                    // continues into its children.
                    if (gp != null && gp.getOrigin() != null) {
                        repo = new Repository(p, gp, fromGitProperties, noLst);

                        // A null selector accepts every repository.
                        if (repositorySelector == null || repositorySelector.matches(repo)) {
                            repositories.add(repo);
                        }

                        // The subtree is skipped whether or not the selector matched, so
                        // repositories nested inside a found one are never listed.
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult preVisitDirectory(Path p, BasicFileAttributes attrs) {
                    return visitDirectory(p);
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    // Entries that cannot be opened are skipped instead of aborting the walk.
                    return FileVisitResult.SKIP_SUBTREE;
                }
            });

            // Sorting ignores case, so "/work/Beta" comes after "/work/alpha".
            repositories.sort(Comparator.comparing(r -> r.getRootDir().toString().toLowerCase()));
            for (Repository repository : repositories) {
                progressBar.intermediateResult(ModerneColors.Yellow.highlight(">") + " " + repository.toAnsi());
            }

            progressBar.finish("Selected " + repositories.size() + " repositories");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return repositories;
    }
}
