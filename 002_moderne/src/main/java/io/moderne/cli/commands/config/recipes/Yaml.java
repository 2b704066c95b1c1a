/*
 * Installs recipes declared in a YAML file into the marketplace, and removes them again by the
 * file's canonical path. Install parses the file through an OpenRewrite Environment and rejects
 * any recipe that lacks a name, display name or description. It then calls installYaml with a
 * recipe.index path under a new random install directory, uninstalls entries for the file's
 * canonical path, and saves the index to that same path. Delete calls uninstall with the same
 * empty first argument and the same canonical path form.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.openrewrite.config.Environment;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.config.YamlResourceLoader;

import picocli.CommandLine;

@CommandLine.Command(name = "yaml",
        header = "Adds or updates a YAML file that contains recipes that should be added to the recipe marketplace in the CLI.",
        description = "The recipes defined in this YAML file will then be available to run.",
        subcommands = {
                Yaml.Install.class,
                Yaml.Delete.class
        })
public class Yaml extends StandardCommand {
    @CommandLine.Command(name = "install",
            header = "Adds or updates a YAML file that contains recipes that should be added to the recipe marketplace in the CLI.",
            description = "The recipes defined in this YAML file will then be available to run.")
    public static class Install extends StandardCommand {
        /**
         * Picocli sets this from the command line; the Install(Path) constructor lets other code
         * set it directly before calling run.
         */
        @CommandLine.Parameters(description = "The path to the YAML file to install. The YAML file will be copied, so if " +
                "further modifications to it are made, make sure to reinstall it.")
        Path path;

        @Override
        public void run() {
            printAction("Installing recipes from a YAML file");

            // Catches only a missing path up front; a directory or an unreadable file passes this
            // check and fails later when opened or parsed.
            if (!Files.exists(path)) {
                throw new CommandException("The file does not exist");
            }

            // A new random ID for each install gives each run its own directory for recipe.index.
            String randomId = IdGenerator.randomId();
            Path installDir = RecipeMarketplace.installDir(randomId);

            try (IndentProgressBar progressBar = createProgressBar()) {
                try (InputStream is = Files.newInputStream(path)) {
                    Environment env = Environment.builder()
                            .load(new YamlResourceLoader(is, URI.create("yaml"), new Properties()))
                            .build();

                    // Copied into a list so that the reported count and the installYaml call both
                    // use the same snapshot.
                    Collection<RecipeDescriptor> descriptors = new ArrayList<>(env.listRecipeDescriptors());

                    // Every recipe is checked before anything is written, so one incomplete recipe
                    // stops the install before save runs. The CommandException thrown here is then
                    // caught below and rewrapped as a parse failure.
                    for (RecipeDescriptor descriptor : descriptors) {
                        if (descriptor.getName() == null) {
                            throw new CommandException("Each recipe must have a 'name' mapping.");
                        }
                        if (descriptor.getDisplayName() == null) {
                            throw new CommandException("Each recipe must have a 'displayName' mapping.");
                        }
                        if (descriptor.getDescription() == null) {
                            throw new CommandException("Each recipe must have a 'description' mapping.");
                        }
                    }

                    progressBar.intermediateResult(String.format("Found %d recipes", descriptors.size()));

                    RecipeMarketplace recipeMarketplace = new RecipeMarketplace();

                    // Order matters here: the recipes are registered against installDir's
                    // recipe.index, entries for the file's canonical path are uninstalled, and
                    // only then is the index saved to that file.
                    recipeMarketplace.installYaml(path, descriptors, installDir.resolve("recipe.index"));
                    recipeMarketplace.uninstall("", path.toFile().getCanonicalFile().toString());
                    recipeMarketplace.save(installDir.resolve("recipe.index"));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (Throwable t) {
                throw new CommandException("Failed to parse recipe YAML", t, "Ensure that the recipe YAML is valid");
            }
        }

        /**
         * Picocli uses this no-argument constructor and then injects path from the command line.
         */
        public Install() {
        }

        public Install(final Path path) {
            this.path = path;
        }
    }

    // Uses the canonical path, so relative and absolute spellings of the same file give the same
    // key to uninstall.
    @CommandLine.Command(name = "delete", header = "Removes an artifact supplying recipes to the marketplace.",
            description = "The recipes defined by this artifact will then no longer be available to run.")
    public static class Delete extends StandardCommand {
        @CommandLine.Parameters(description = "The path to the YAML file to uninstall.")
        Path path;

        @Override
        public void run() {
            printAction("Removing recipes from the marketplace");
            try {
                new RecipeMarketplace().uninstall("", path.toFile().getCanonicalFile().toString());
            } catch(IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
