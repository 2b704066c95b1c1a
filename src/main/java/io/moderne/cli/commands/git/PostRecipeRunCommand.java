/*
 * Base class for git commands that act on the output of a recipe run. Picocli requires exactly one
 * of --recipe-run or --last-recipe-run. Subclasses call resolveRecipeRun when a run is optional
 * and requireRecipeRun when they cannot go on without one.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.RepositoryGroup;
import io.moderne.cli.commands.MultiRepositoryCommand;

import java.util.List;

import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.polyglot.NoopProgressBar;

import picocli.CommandLine;

public abstract class PostRecipeRunCommand extends MultiRepositoryCommand {

    /**
     * With multiplicity 1, picocli rejects a command line that gives neither option or gives both.
     */
    @CommandLine.ArgGroup(multiplicity = "1")
    public RecipeRunSelector recipeRunSelector;

    public static class RecipeRunSelector {
        @CommandLine.Option(names = "--recipe-run",
                description = "The recipe run that generated patch files to apply.")
        public String recipeRun;

        @CommandLine.Option(names = "--last-recipe-run",
                description = "Select whatever the last recipe run was that generated patch files to apply. " +
                        "The last recipe run is determined from the whole repository group, " +
                        "not on an individual repository basis.")
        public boolean lastRecipeRun;

        @SuppressWarnings("unused") // required by picocli
        public RecipeRunSelector() {
        }

        /**
         * Lets code build a selector directly instead of through command-line parsing.
         */
        public RecipeRunSelector(String recipeRun, boolean lastRecipeRun) {
            this.recipeRun = recipeRun;
            this.lastRecipeRun = lastRecipeRun;
        }
    }

    public final String requireRecipeRun() {
        String recipeRun = resolveRecipeRun();
        // A null result comes from --last-recipe-run when no repository in the group reports a
        // latest run.
        if (recipeRun == null) {
            throw new CommandException("Unable to find the recipe run to use for this command. " +
                    "Please specify a recipe run with --recipe-run or --last-recipe-run.");
        }
        return recipeRun;
    }

    @Nullable
    public final String resolveRecipeRun() {
        if (recipeRunSelector.lastRecipeRun) {
            // The search uses a no-op progress bar, so scanning the group prints nothing.
            List<Repository> repositories = new RepositoryGroup(path, repositorySelector).findRepositories(new NoopProgressBar());
            String lastRun = null;
            for (Repository r : repositories) {
                String l = r.latestRun();
                // Null entries are skipped and the largest name by string order wins. For "abc",
                // null and "abd", "abc" is taken first, null is skipped, and "abd" replaces it
                // because it compares greater.
                if (lastRun == null) {
                    lastRun = l;
                } else if (l != null && l.compareTo(lastRun) > 0) {
                    lastRun = l;
                }
            }

            if (lastRun != null && shouldShowOutput()) {
                spec.commandLine().getOut().println("Found recipe run " + lastRun + "\n");
            }
            return lastRun;
        }

        return recipeRunSelector.recipeRun;
    }
}
