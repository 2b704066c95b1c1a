package io.moderne.cli.modjava.commands.run;

import io.moderne.cli.commands.run.RunTask;
import io.moderne.cli.modjava.commands.ModJavaCommand;

import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

    /**
     * The in-process form used by the older runner interface: the recipe runs on the latest build
     * of the repository in {@code repositoryRoot} under a fresh run id. The LST jar, run setting
     * and Maven settings it passes have no counterpart among this command's options.
     */
    public Run(Path repositoryRoot, Path lstJar, boolean runConfigEnabled, @Nullable Path mavenSettings,
               RunTask.RecipeRunInput recipeRunInput, @Nullable Map<String, Object> options, boolean streaming) {
        this.workingDir = repositoryRoot;
        this.repositoryRoot = repositoryRoot;
        this.runId = UUID.randomUUID().toString();
        this.repositoryOrigin = "";
        this.repositoryPath = repositoryRoot.getFileName().toString();
        this.recipeInput = new RecipeInput();
        this.recipeInput.recipe = recipeRunInput.recipe;
        this.recipeInput.activeRecipe = recipeRunInput.activeRecipe;
        if (options != null) {
            this.recipeOptions = new LinkedHashMap<>();
            options.forEach((key, value) -> this.recipeOptions.put(key, String.valueOf(value)));
        }
        this.streaming = streaming;
    }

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
