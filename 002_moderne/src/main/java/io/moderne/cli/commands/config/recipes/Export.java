/*
 * Adds `export json` and `export csv`, which both walk `RecipeMarketplace.listByArtifact()` and
 * emit one record per recipe descriptor. Each record holds the artifact coordinate, recipe name,
 * display name and description. Both commands first make the output path absolute and create any
 * missing parent directories, then overwrite the target file. JSON collects all records in memory
 * and writes them with Gson. CSV streams rows after a header line.
 */
package io.moderne.cli.commands.config.recipes;

import com.google.gson.GsonBuilder;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.recipe.RecipeMarketplace;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine;

@CommandLine.Command(name = "export",
        header = "Export the recipe catalog for study by different tools.",
        subcommands = {Export.Json.class, Export.Csv.class},
        description = "",
        descriptionHeading = " ")
public class Export extends StandardCommand {
    @CommandLine.Command(name = "json",
            header = "Export recipe details as JSON.",
            description = "",
            descriptionHeading = " ")
    static class Json extends StandardCommand {
        @CommandLine.Parameters(arity = "1", description = "The path to the output JSON file.")
        Path output;

        @Override
        public void run() {
            RecipeMarketplace marketplace = new RecipeMarketplace();
            // Each recipe becomes its own map, so a recipe listed under two artifacts yields two
            // entries.
            List<Map<String, String>> recipeMaps = new ArrayList<>();

            for (Map.Entry<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> entry : marketplace.listByArtifact().entrySet()) {
                for (RecipeDescriptor rd : entry.getValue()) {
                    // LinkedHashMap keeps the JSON key order as artifact, id, name, description.
                    Map<String, String> map = new LinkedHashMap<>();
                    map.put("artifact", entry.getKey().toString());
                    map.put("id", rd.getName());
                    map.put("name", rd.getDisplayName());
                    map.put("description", rd.getDescription());
                    recipeMaps.add(map);
                }
            }

            // Making the path absolute guarantees `getParent()` is non-null even for a bare name
            // like "out.json", whose relative parent would be null.
            output = output.toAbsolutePath();
            if (!Files.exists(output.getParent())) {
                // `mkdirs` returning false means the directory could not be created, and the
                // command stops before writing.
                if (!output.getParent().toFile().mkdirs()) {
                    throw new CommandException("Could not create directory for output file " + output);
                }
            }

            try {
                // `Files.write` creates or truncates the file. `getBytes()` encodes with the
                // platform default charset.
                Files.write(output, new GsonBuilder()
                        .setPrettyPrinting()
                        .create()
                        .toJson(recipeMaps)
                        .getBytes());
            } catch (IOException e) {
                throw new CommandException("Could not write to output file " + output, e);
            }
        }
    }

    @CommandLine.Command(name = "csv",
            header = "Export recipe details as CSV.",
            description = "",
            descriptionHeading = " ")
    static class Csv extends StandardCommand {
        @CommandLine.Parameters(arity = "1", description = "The path to the output CSV file.")
        Path output;

        @SneakyThrows
        @Override
        public void run() {
            RecipeMarketplace marketplace = new RecipeMarketplace();
            // Same absolute-path and parent-directory handling as the JSON export.
            output = output.toAbsolutePath();
            if (!Files.exists(output.getParent())) {
                if (!output.getParent().toFile().mkdirs()) {
                    throw new CommandException("Could not create directory for output file " + output);
                }
            }

            // Try-with-resources closes the writer and then the stream, which flushes buffered
            // rows even when an exception is thrown.
            try (OutputStream out = Files.newOutputStream(output);
                 PrintWriter writer = new PrintWriter(out)) {
                // The header column order differs from the JSON key order.
                writer.println("id,name,description,artifact");
                for (Map.Entry<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> entry : marketplace.listByArtifact().entrySet()) {
                    for (RecipeDescriptor rd : entry.getValue()) {
                        // Commas are removed from the display name and description, and newlines
                        // become spaces in the description. For example, "Find, then replace"
                        // becomes "Find then replace". The id and artifact are written unchanged.
                        writer.println(rd.getName() + ","
                                       + rd.getDisplayName().replace(",", "") + ","
                                       + rd.getDescription().replace('\n', ' ').replace(",", "") + ","
                                       + entry.getKey().toString());
                    }
                }
            } catch (IOException e) {
                throw new CommandException("Could not write to output file " + output, e);
            }
        }

    }
}
