/*
 * Stores one data table from a recipe run as three Smile-encoded files in the run directory's
 * "datatables" folder, and reads them back. store writes a name.dt file holding this object's
 * serialized properties, the descriptor as name.schema and the rows as name.rows. loadAll rebuilds
 * instances from the .dt files, and getDescriptor and getRowData then read the other two files
 * against recipeRunDirectory.
 */
package io.moderne.cli.recipe;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.fasterxml.jackson.dataformat.smile.SmileGenerator;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.CommandException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openrewrite.config.DataTableDescriptor;

public class StoredDataTable {
    /**
     * Shared by every instance and by the static loadAll. Smile is binary JSON, so these files are
     * not plain text.
     */
    private static final ObjectMapper mapper;

    static {
        SmileFactory f = new SmileFactory();
        // Lets the Smile generator write back-references for repeated string values, which shrinks
        // row files where the same strings recur.
        f.configure(SmileGenerator.Feature.CHECK_SHARED_STRING_VALUES, true);
        mapper = JsonMapper.builder(f)
                .build()
                .registerModule(new ParameterNamesModule())
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    private final String name;

    /**
     * Not final because the Jackson creator below does not take it. In the shown code only the
     * two-argument constructor assigns it.
     */
    private Path recipeRunDirectory;

    public StoredDataTable(Path recipeRunDirectory, String name) {
        this.recipeRunDirectory = recipeRunDirectory;
        this.name = name;
    }

    /**
     * The creator loadAll uses when it deserializes a .dt file; it receives only the name
     * property.
     */
    @JsonCreator
    public StoredDataTable(@JsonProperty("name") String name) {
        this.name = name;
    }

    /**
     * Writes the .dt marker, then the schema, then the rows. An IOException on a later write
     * leaves the earlier files in place. For example, name "Changes" gives datatables/Changes.dt,
     * Changes.schema and Changes.rows.
     */
    public void store(DataTableDescriptor descriptor, List<?> rows) {
        Path datatables = recipeRunDirectory.resolve("datatables");
        // The exists check comes first because mkdirs returns false for a directory that already
        // exists, which would otherwise be reported as a failure.
        if (!Files.exists(datatables) && !datatables.toFile().mkdirs()) {
            throw new CommandException("Unable to create datatables directory " + recipeRunDirectory);
        }
        try {
            // This file is the one loadAll lists, so a table is found only if this first write
            // succeeded.
            mapper.writeValue(datatables.resolve(name + ".dt").toFile(), this);
            mapper.writeValue(getDataTableDescriptorPath().toFile(), descriptor);
            mapper.writeValue(getDataTableRowsPath().toFile(), rows);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * listFiles returns null when the folder is missing or unreadable, which yields an empty list.
     * One unreadable .dt file aborts the whole load, and the list order follows the file system.
     */
    public static List<StoredDataTable> loadAll(Path recipeRunDirectory) {
        List<StoredDataTable> storedDataTables = new ArrayList<>();
        File[] datatables = recipeRunDirectory.resolve("datatables").toFile()
                .listFiles((dir, name) -> name.endsWith(".dt"));
        if (datatables != null) {
            for (File dt : datatables) {
                try {
                    storedDataTables.add(mapper.readValue(dt, StoredDataTable.class));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return storedDataTables;
    }

    @JsonIgnore
    public DataTableDescriptor getDescriptor() {
        try {
            return mapper.readValue(recipeRunDirectory.resolve("datatables").resolve(name + ".schema").toFile(),
                    DataTableDescriptor.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read data table descriptor", e);
        }
    }

    @JsonIgnore
    public List<Map<String, Object>> getRowData() {
        try {
            return mapper.readValue(recipeRunDirectory.resolve("datatables").resolve(name + ".rows").toFile(), new TypeReference<List<Map<String, Object>>>() {
            });
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to load data table rows", e);
        }
    }

    /**
     * Builds the same path that getRowData reads, so store and the readers agree on file names.
     */
    @JsonIgnore
    private Path getDataTableRowsPath() {
        return recipeRunDirectory.resolve("datatables").resolve(name + ".rows");
    }

    @JsonIgnore
    private Path getDataTableDescriptorPath() {
        return recipeRunDirectory.resolve("datatables").resolve(name + ".schema");
    }

    public String getName() {
        return name;
    }

    public Path getRecipeRunDirectory() {
        return recipeRunDirectory;
    }
}
