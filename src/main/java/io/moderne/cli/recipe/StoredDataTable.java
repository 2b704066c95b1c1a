/*
 * Persists a named data table as three Smile-encoded files in the datatables subdirectory of a
 * recipe run directory: name.dt for the table object itself, name.schema for its descriptor and
 * name.rows for its rows. store writes all three, and loadAll later finds every .dt file and
 * rebuilds one table per file. A rebuilt table gets its directory back and reads its descriptor
 * and rows from disk only when asked. The schema and rows files are read from that directory, so
 * they must exist there, usually from an earlier store, before getDescriptor or getRowData is
 * called.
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

/**
 * A jackson-serializable data table that is stored to and loaded from the filesystem.
 */
public class StoredDataTable {

    /**
     * One mapper, configured once in the static block, is shared by every read and write in this
     * class.
     */
    private static final ObjectMapper mapper;

    static {
        SmileFactory factory = new SmileFactory();
        // Repeated string values can then be written as back-references instead of being written
        // out again each time, which shrinks row files where the same text recurs.
        factory.configure(SmileGenerator.Feature.CHECK_SHARED_STRING_VALUES, true);

        // ParameterNamesModule lets Jackson bind constructor parameters by name, and
        // JavaTimeModule handles java.time values, which are written as text rather than numeric
        // timestamps.
        mapper = JsonMapper.builder(factory)
                .build()
                .registerModule(new ParameterNamesModule())
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    public static List<StoredDataTable> loadAll(Path recipeRunDirectory) {
        List<StoredDataTable> storedDataTables = new ArrayList<>();
        // listFiles returns null when the directory is missing or cannot be read, which the check
        // below turns into an empty list; the order of the returned files is not specified.
        File[] datatables = recipeRunDirectory.resolve("datatables").toFile().listFiles((dir, name) -> name.endsWith(".dt"));
        if (datatables != null) {
            for (File dt : datatables) {
                try {
                    // Each table comes through the name-only constructor; the directory it
                    // was loaded from is set afterwards so its rows can be read.
                    StoredDataTable table = mapper.readValue(dt, StoredDataTable.class);
                    table.recipeRunDirectory = recipeRunDirectory;
                    storedDataTables.add(table);
                } catch (IOException e) {
                    // One unreadable .dt file aborts the whole load, not just that table.
                    throw new UncheckedIOException(e);
                }
            }
        }
        return storedDataTables;
    }

    private final String name;

    /**
     * Not final, because tables built by Jackson get their directory only after construction.
     */
    private Path recipeRunDirectory;

    public StoredDataTable(Path recipeRunDirectory, String name) {
        this.recipeRunDirectory = recipeRunDirectory;
        this.name = name;
    }

    /**
     * Tables built here have a null directory until loadAll sets it, so store, getDescriptor and
     * getRowData cannot be used before then.
     */
    @JsonCreator
    public StoredDataTable(@JsonProperty("name") String name) {
        this.name = name;
    }

    public void store(DataTableDescriptor descriptor, List<?> rows) {
        Path datatables = recipeRunDirectory.resolve("datatables");
        // mkdirs returns false if it could not create the directory, which is reported here.
        if (!Files.exists(datatables) && !datatables.toFile().mkdirs()) {
            throw new CommandException("Unable to create datatables directory " + recipeRunDirectory);
        }
        try {
            // A second store with the same name in the same run directory overwrites all three
            // files.
            mapper.writeValue(datatables.resolve(name + ".dt").toFile(), this);
            mapper.writeValue(getDataTableDescriptorPath().toFile(), descriptor);
            mapper.writeValue(getDataTableRowsPath().toFile(), rows);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * JsonIgnore keeps Jackson from calling this file-reading getter while serializing the table
     * into its .dt file.
     */
    @JsonIgnore
    public DataTableDescriptor getDescriptor() {
        try {
            return mapper.readValue(
                    recipeRunDirectory.resolve("datatables").resolve(name + ".schema").toFile(),
                    DataTableDescriptor.class
            );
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

    @JsonIgnore
    private Path getDataTableRowsPath() {
        return recipeRunDirectory.resolve("datatables").resolve(name + ".rows");
    }

    @JsonIgnore
    private Path getDataTableDescriptorPath() {
        return recipeRunDirectory.resolve("datatables").resolve(name + ".schema");
    }

    /**
     * The name is the base for all three file names, e.g. "results" gives results.dt,
     * results.schema and results.rows.
     */
    public String getName() {
        return name;
    }

    public Path getRecipeRunDirectory() {
        return recipeRunDirectory;
    }
}
