/*
 * Implements two export subcommands over the local recipe marketplace. json opens the marketplace,
 * maps every recipe to an ordered map of artifact, id, name, description and any options and data
 * tables, and writes the list as pretty-printed JSON. csv copies the installed marketplace CSV
 * file as is. Both make the output path absolute and create its parent directory before writing.
 */
package io.moderne.cli.commands.config.recipes;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.cli.utils.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openrewrite.marketplace.RecipeMarketplace;

import picocli.CommandLine;

@CommandLine.Command(name = "export",
        header = "Export the recipe catalog for study by different tools.",
        description = "",
        descriptionHeading = " ",
        subcommands = {
                Export.Json.class,
                Export.Csv.class
        }
)
public class Export extends StandardCommand {
    @CommandLine.Command(name = "json",
            header = "(DEPRECATED) Export recipe details as JSON.",
            description = "This format has been superseded by the standard Recipe Marketplace CSV format.")
    static class Json extends StandardCommand {
        /**
         * One mapper is shared by all invocations; an ObjectMapper may be reused across threads
         * once configured, as it is here at class initialization.
         */
        private static final ObjectMapper objectMapper = new ObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);

        @CommandLine.Parameters(arity = "1", description = "The path to the output JSON file.")
        Path output;

        @Override
        public void run() {
            RecipeMarketplace marketplace = new RecipeMarketplaceConfiguration().open(null);
            List<Map<String, Object>> allMappedListings = marketplace.getAllRecipes().stream()
                    .map(l -> {
                        // LinkedHashMap keeps insertion order, so each JSON object lists artifact,
                        // id, name and description first; artifact joins package name and version
                        // with a colon, so package x and version 1.0 give x:1.0.
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("artifact", l.getBundle().getPackageName() + ":" + l.getBundle().getVersion());
                        m.put("id", l.getName());
                        m.put("name", l.getDisplayName());
                        m.put("description", l.getDescription());
                        // Options and data tables are added only when non-empty, so recipes
                        // without them omit those keys entirely.
                        if(!l.getOptions().isEmpty()) {
                            m.put("options", l.getOptions());
                        }
                        if(!l.getDataTables().isEmpty()) {
                            m.put("dataTables", l.getDataTables());
                        }
                        return m;
                    }).toList();

            // Making the path absolute guarantees a parent: a bare relative name such as out.json
            // has a null parent until resolved against the working directory.
            output = output.toAbsolutePath();
            FileUtils.createDirectoriesIfNotExists(output.getParent());
            try {
                Files.write(output, objectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(allMappedListings));
                printAction("Wrote " + allMappedListings.size() + " recipes.");
                printNextSteps(
                        Hyperlinks.linkOrText("Open " + new Hyperlinks.Link(output.toFile().getName(), output), "Open " + Links.link(output))
                );
            } catch (IOException e) {
                throw new CommandException(Hyperlinks.linkOrText("Could not write to " + new Hyperlinks.Link("output file", output), "Could not write to output file " + Links.link(output)), e);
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

        @Override
        public void run() {
            // Absolute for the same reason as in json, so getParent is non-null for a bare file
            // name.
            output = output.toAbsolutePath();
            FileUtils.createDirectoriesIfNotExists(output.getParent());
            try {
                // The installed marketplace CSV is copied byte for byte. An existing output file is
                // replaced.
                Files.copy(new RecipeMarketplaceConfiguration().getRecipesCsv(), output, StandardCopyOption.REPLACE_EXISTING);
                printNextSteps(
                        Hyperlinks.linkOrText("Open " + new Hyperlinks.Link("exported recipes", output), "Open " + Links.link(output))
                );
            } catch (IOException e) {
                // A missing installed CSV also makes Files.copy throw an IOException, so it is
                // reported with this same write-failure message.
                throw new CommandException(Hyperlinks.linkOrText("Could not write to " + new Hyperlinks.Link("output file", output), "Could not write to output file " + Links.link(output)), e);
            }
        }
    }
}
