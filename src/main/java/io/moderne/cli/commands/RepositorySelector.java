/*
 * Decides whether a repository's git provenance fits the origin, path and branch regex options
 * parsed by picocli, or the patterns passed to the constructor. matches joins the origin and path
 * patterns into one regex that must cover the whole origin URL, then separately requires the
 * branch pattern to match the whole branch name.
 */
package io.moderne.cli.commands;

import io.moderne.cli.Repository;

import java.util.regex.Pattern;

import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.marker.GitProvenance;

import picocli.CommandLine;

public class RepositorySelector {
    @CommandLine.Option(names = "--repository-origin", description = "Restricts the command to only run against repositories that have an origin that matches this.\n\n" +
                                                                     "Supports partial matches (e.g., if the origin is @|italic git@github.com:foo/bar|@ - all of the following would match this: " +
                                                                     "github.com:foo/bar, github.com, foo, and foo/bar).")
    @Nullable
    private Pattern origin;

    @CommandLine.Option(names = "--repository-path", description = "Restricts the command to only run against repositories that have a path (a combination of the organization/project " +
                                                                   "and the repository name) that matches this.\n\n" +
                                                                   "Supports partial matches (e.g., if the repository is in the @|italic foo|@ organization and is called @|italic bar|@ - all of " +
                                                                   "the following would match this: foo/bar, foo/.*, foo, and bar).")
    private Pattern path;

    @CommandLine.Option(names = "--repository-branch", description = "Restricts the command to only run against repositories that are currently on this branch.")
    @Nullable
    private Pattern branch;

    public RepositorySelector() {
    }

    /**
     * Patterns are stored as given; a null one drops that part of the filter in matches.
     */
    public RepositorySelector(Pattern origin, Pattern path, Pattern branch) {
        this.origin = origin;
        this.path = path;
        this.branch = branch;
    }

    public final boolean matches(Repository repo) {
        // The origin URL must end with the optional origin pattern followed by the path pattern,
        // with an optional ".git" suffix.
        String originRegex = ".*";
        if (origin != null) {
            originRegex += origin.pattern();
        }

        String pathRegex;
        if (path != null) {
            pathRegex = originRegex + ".?" + path.pattern();
        } else {
            // With no path option, anything (or nothing) may follow the origin part.
            pathRegex = originRegex + ".*";
        }
        String fullRegex = pathRegex + "(?:\\.git)?$";

        GitProvenance gp;
        // Matcher.matches needs the entire URL to match, so the leading ".*" is what allows
        // partial origins; a repository with no origin is rejected even when no option is set.
        if ((gp = repo.getGitProvenance()).getOrigin() != null && Pattern.compile(fullRegex).matcher(gp.getOrigin()).matches()) {
            // With a branch pattern set, a repository whose branch is null is rejected rather than
            // treated as matching.
            if (branch != null && (gp.getBranch() == null || !branch.matcher(gp.getBranch()).matches())) {
                return false;
            }

            return true;
        }

        return false;
    }
}
