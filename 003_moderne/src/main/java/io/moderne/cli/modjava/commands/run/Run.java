package io.moderne.cli.modjava.commands.run;

import io.moderne.cli.commands.run.RunTask;
import io.moderne.cli.modjava.commands.ModJavaCommand;

import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Runs one recipe over the latest LST of one repository partition in its own process, writing the
 * results into the partition's run output directory, as {@link RunTask} does in process. The
 * license check belongs to the caller, which starts this only for repositories it let through.
 */
@Command(name = "run")
@NoArgsConstructor
public class Run extends ModJavaCommand {
    /**
     * The directory the run was started from, where the recipe marketplace is looked up.
     */
    @Parameters(index = "0")
    Path workingDir;

    /**
     * The root of the repository whose LST is run on.
     */
    @Parameters(index = "1")
    Path repositoryRoot;

    @Option(names = "--run-id", required = true)
    String runId;

    @Option(names = "--repository-origin", required = true)
    String repositoryOrigin;

    @Option(names = "--repository-path", required = true)
    String repositoryPath;

    @Option(names = "--repository-branch")
    String repositoryBranch = "";

    @Option(names = "--organization")
    @Nullable List<String> organizations;

    @Option(names = "--partition")
    @Nullable String partitionName;

    @ArgGroup(multiplicity = "1")
    RecipeInput recipeInput;

    @Option(names = {"-P", "--recipe-option"})
    @Nullable Map<String, String> recipeOptions;

    @Option(names = "--streaming")
    boolean streaming;

    @Option(names = "--no-patch")
    boolean noPatch;

    @Option(names = "--npx")
    @Nullable Path npxPath;

    @Option(names = "--python")
    @Nullable Path pythonPath;

    @Option(names = "--dotnet")
    @Nullable Path dotnetPath;

    @Option(names = "--rpc-timeout")
    @Nullable Duration rpcTimeout;

    static class RecipeInput {
        @Option(names = "--recipe", required = true)
        @Nullable String recipe;

        @Option(names = "--active-recipe", required = true)
        boolean activeRecipe;
    }

    @Override
    public void doRun(ProgressBar progressBar) {
        Map<String, Object> options = recipeOptions == null ? Map.of() : new LinkedHashMap<>(recipeOptions);
        new RunTask(
                logFile,
                metricsPath,
                workingDir,
                repositoryRoot,
                runId,
                repositoryOrigin,
                repositoryPath,
                repositoryBranch,
                organizations,
                partitionName,
                new RunTask.RecipeRunInput(recipeInput.activeRecipe ? null : recipeInput.recipe, recipeInput.activeRecipe),
                options,
                streaming,
                noPatch,
                () -> npxPath,
                () -> pythonPath,
                () -> dotnetPath,
                rpcTimeout,
                null,
                null
        ).run(progressBar);
    }
}
