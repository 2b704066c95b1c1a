/*
 * Synchronizes the local recipe marketplace with Moderne. It reads the configured tenant, artifact
 * settings and repository from the default configuration, creates a new install directory under a
 * random id, and has a CliRunner perform the sync there while a progress bar reports on it.
 * Details of artifact resolution go to a recipes.log file inside that directory, and its location
 * is printed before the sync starts. After the runner returns, a marketplace index named
 * recipe.index is written into the same directory.
 */
package io.moderne.cli.commands.config.recipes.moderne;

import io.moderne.cli.CliRunner;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.ui.Links;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ArtifactConfig;
import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Tenant;
import io.moderne.commons.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;

import java.nio.file.Path;
import java.util.Objects;

import lombok.SneakyThrows;

import org.openrewrite.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

/**
 * A command to sync all moderne recipes into the cli file system.
 */
@CommandLine.Command(name = "sync", header = "Synchronizes the local CLI recipe marketplace with Moderne.",
        description = "Destroys all recipes in the local CLI marketplace and replaces them with " +
                "the latest recipes available in Moderne. " +
                "The recipes defined by these artifacts will then be available to run.")
public class Sync extends StandardCommand {

    @SneakyThrows
    @Override
    public void run() {
        Tenant moderne = defaultConfig.tenant().get();
        ArtifactConfig config = defaultConfig.artifactConfig().get();
        // Throws a NullPointerException when no repository configuration is set, before any
        // directory or progress bar is created.
        ArtifactRepository repository = Objects.requireNonNull(config.repositoryConfig()).toRepository();
        try (IndentProgressBar progressBar = createProgressBar()) {
            Path installDir = RecipeMarketplace.installDir(IdGenerator.randomId());
            Path logFile = Links.touch(installDir.resolve("recipes.log"));

            progressBar.intermediateResult("Details of recipe artifact resolution will be written to " +
                    Links.link(logFile, ConfigurationDirectory.dotModerne()));

            // The receiver's port is passed to the runner below, and the receiver is closed before
            // the index is written.
            try (RemoteProgressBarReceiver recipeStatus = new RemoteProgressBarReceiver(progressBar)) {
                CliRunner runner = CliRunner.builder(installDir, logFile, recipeStatus.getPort())
                        .withJvmOpts(defaultConfig.jvmOpts(null, null, null))
                        .build();

                boolean allArtifacts = Boolean.TRUE.equals(defaultConfig.allArtifacts().get());
                runner.moderneSync(moderne, repository, allArtifacts, installDir);
            }

            RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
            recipeMarketplace.clear();
            recipeMarketplace.save(installDir.resolve("recipe.index"));
        }
    }
}
