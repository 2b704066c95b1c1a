/*
 * Appends a data table's rows to a JSON array file by reading the whole existing array, adding one
 * object per row, and rewriting the file in full. Each object starts with the three SCM keys in
 * order, because LinkedHashMap keeps insertion order. After them come either all of the row's
 * columns or only the configured fields.
 */
package io.moderne.cli.modjava.commands.study;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import io.moderne.cli.ui.Icons;
import lombok.RequiredArgsConstructor;
import org.openrewrite.polyglot.ProgressBar;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Appends one repository's rows of a data table to a JSON array file, one object per row. Each
 * object carries the repository (origin, path, branch) and the row's columns, limited to the
 * given fields when any are named.
 */
@RequiredArgsConstructor
public class JsonDataTableWriter {
    /**
     * Pretty-prints the array. The mapper is shared by every writer instance.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private final Path outputFile;
    private final ProgressBar progressBar;
    /**
     * Empty means every column is kept. It must not be null, since isEmpty is called on it.
     */
    private final List<String> jsonFields;

    public void write(RepositoryStoredDataTable table) {
        List<Map<String, Object>> rows = table.getDataTable().getRowData();
        try {
            List<Map<String, Object>> all = new ArrayList<>();
            // A zero-byte file counts as an empty array instead of being parsed.
            if (Files.exists(outputFile) && Files.size(outputFile) > 0) {
                all.addAll(MAPPER.readValue(outputFile.toFile(), new TypeReference<List<Map<String, Object>>>() {
                }));
            }
            for (Map<String, Object> rowData : rows) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String scm : ExcelDataTableWriter.SCM_COLUMNS) {
                    // Unlike the Excel writer, a missing SCM property becomes JSON null here, not
                    // "".
                    row.put(scm, table.getScmProperties().getProperty(scm));
                }
                if (jsonFields.isEmpty()) {
                    row.putAll(rowData);
                } else {
                    // For example, fields ["name"] give {origin, path, branch, name}. A field the
                    // row lacks is written as null, not left out.
                    for (String field : jsonFields) {
                        row.put(field, rowData.get(field));
                    }
                }
                all.add(row);
            }
            Path parent = outputFile.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Overwrites the file with the old objects followed by the new ones.
            MAPPER.writeValue(outputFile.toFile(), all);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        progressBar.intermediateResult(Icons.SUCCESS + " Wrote " + rows.size() + (rows.size() == 1 ? " row" : " rows"));
    }
}
