package io.moderne.cli.recipe;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeMarketplace;
import org.openrewrite.marketplace.RecipeMarketplaceReader;
import org.openrewrite.marketplace.RecipeMarketplaceWriter;
import org.openrewrite.polyglot.ProgressBar;

/**
 * The local recipe marketplace, kept as a Recipe Marketplace CSV in the CLI's configuration
 * directory. A repository may add recipes of its own in {@code .moderne/recipes.csv}, which
 * {@link #open(Path)} merges over the global marketplace; only the global one is ever saved.
 */
public class RecipeMarketplaceConfiguration {

    public Path getRecipesCsv() {
        // Reading, saving and clearing all go through this one path, so they always act on the
        // same global file.
        return ConfigurationDirectory.dotModerne().resolve("recipes-v5.csv");
    }

    /**
     * @param repoRoot A repository whose {@code .moderne/recipes.csv}, when present, is merged
     *                 into the global marketplace, or null for the global marketplace alone.
     */
    public RecipeMarketplace open(@Nullable Path repoRoot) {
        RecipeMarketplace marketplace = read(getRecipesCsv());
        if (repoRoot != null) {
            Path projectCsv = repoRoot.resolve(".moderne").resolve("recipes.csv");
            if (Files.exists(projectCsv)) {
                marketplace.merge(read(projectCsv));
            }
        }
        return marketplace;
    }

    private static RecipeMarketplace read(Path csv) {
        // A missing file counts as an empty marketplace rather than an error. This covers a first
        // run and a repository with no file of its own.
        if (!Files.exists(csv)) {
            return new RecipeMarketplace();
        }
        try {
            return new RecipeMarketplaceReader().fromCsv(csv);
        } catch (Exception e) {
            // Any failure while parsing becomes a CommandException, not only an I/O failure. The
            // suggested fix is to delete the marketplace and install again.
            throw CommandException.builder("The recipe marketplace at " + csv + " could not be read")
                    .cause(e)
                    .suggest(Ansi.ansi().render("Run @|bold " + CommandName.get() + " config recipes delete|@ and install the recipes again").toString())
                    .build();
        }
    }

    public void save(RecipeMarketplace marketplace) {
        Path csv = getRecipesCsv();
        try {
            // The configuration directory may not exist yet on the first save.
            Files.createDirectories(csv.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new RecipeMarketplaceWriter().toCsv(marketplace, csv);
    }

    public void clear() {
        try {
            // Clearing when nothing was ever saved is not an error.
            Files.deleteIfExists(getRecipesCsv());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Fails when neither the global marketplace nor the repository's own holds any recipe.
     */
    public void assertInstalled(@Nullable Path repoRoot) {
        if (open(repoRoot).getAllRecipes().isEmpty()) {
            throw CommandException.builder("No recipes are installed.")
                    .suggest(Ansi.ansi().render("Run @|bold " + CommandName.get() + " config recipes|@ to configure the recipe marketplace").toString())
                    .showStack(false)
                    .build();
        }
    }

    /**
     * Resolves the bundle and replaces whatever an earlier install of the same package
     * contributed with the recipes it lists now, then saves the marketplace.
     */
    public void install(RecipeBundleResolver resolver, RecipeBundle bundle, ProgressBar progressBar) {
        // The reader belongs to the resolver, which the caller closes.
        RecipeMarketplace resolved = resolver.resolve(bundle).read();
        // The count covers only the newly resolved bundle, not the whole marketplace.
        progressBar.intermediateResult("Found %d recipes".formatted(resolved.getAllRecipes().size()));

        // Only the global marketplace is opened, so recipes from a repository's own file are never
        // written into the global one.
        RecipeMarketplace marketplace = open(null);
        // Uninstalling before merging removes recipes that the package no longer lists. Merging
        // alone would leave them in place.
        marketplace.uninstall(bundle.getPackageEcosystem(), bundle.getPackageName());
        marketplace.merge(resolved);
        save(marketplace);
    }
}
