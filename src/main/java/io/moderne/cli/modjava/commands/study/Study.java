/*
 * Exports one data table from a single repository's recipe run directory, as Excel by default or
 * as JSON when --json is given. doRun asks loadTable for the table, which looks under
 * runDir/recipeRun for run-error.log and fragments/scm.properties and then picks the data table by
 * name. If a check fails or no table matches, loadTable reports on the progress bar and returns
 * null, so nothing is written. Otherwise it pairs the loaded SCM properties with the table and
 * passes them to the chosen writer.
 */
package io.moderne.cli.modjava.commands.study;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.Links;
import io.moderne.cli.modjava.commands.ModJavaCommand;
import io.moderne.cli.recipe.StoredDataTable;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "study")
@NoArgsConstructor
@AllArgsConstructor
public class Study extends ModJavaCommand {
    @Parameters(index = "0")
    Path runDir;

    @Option(names = "--recipe-run")
    String recipeRun;
    @Option(names = "--data-table")
    String dataTableName;
    /**
     * Null only when the option is absent, which makes doRun choose the Excel writer; a
     * comma-separated value is split into field names.
     */
    @Option(names = "--json", split = ",", arity = "0..1")
    @Nullable
    List<String> jsonFields;
    @Option(names = "--output-file")
    Path outputFile;

    @Override
    public void doRun(ProgressBar progressBar) {
        RepositoryStoredDataTable table = loadTable(progressBar);

        if (table == null) {
            return;
        }

        if (jsonFields == null) {
            new ExcelDataTableWriter(outputFile, progressBar).write(table);
        } else {
            new JsonDataTableWriter(outputFile, progressBar, jsonFields).write(table);
        }
    }

    private @Nullable RepositoryStoredDataTable loadTable(ProgressBar progressBar) {
        Path recipeRunDir = runDir.resolve(recipeRun);
        Path runError = recipeRunDir.resolve("run-error.log");
        // A failed run is skipped before anything else is read.
        if (Files.exists(runError)) {
            progressBar.intermediateResult(Icons.WARNING + " The run for this repository failed (found run-error.log), skipping");
            return null;
        }

        Path scmProperties = recipeRunDir.resolve("fragments").resolve("scm.properties");
        if (!Files.exists(scmProperties)) {
            progressBar.intermediateResult(Icons.WARNING + " The run directory for this repository is corrupt (missing scm.properties), skipping");
            return null;
        }

        List<StoredDataTable> tables = StoredDataTable.loadAll(recipeRunDir);

        StoredDataTable dataTable = null;
        // The loop does not break, so if several tables share the name, the last one in loadAll's
        // order wins.
        for (StoredDataTable table : tables) {
            if (table.getName().equals(dataTableName)) {
                dataTable = table;
            }
        }

        // Fall back to matching the simple name of the data table
        if (dataTable == null) {
            // This runs only when no exact match was found; for example, a dataTableName of
            // SourceFiles matches a stored name ending in ".SourceFiles".
            for (StoredDataTable table : tables) {
                if (table.getName().endsWith("." + dataTableName)) {
                    dataTable = table;
                }
            }
        }

        if (dataTable == null) {
            // A missing table is reported as success because the run simply produced no rows for
            // it.
            progressBar.intermediateResult(Icons.SUCCESS + " Did not produce any rows for this data table");
            return null;
        }

        Properties scmPropertyProperties = new Properties();
        // The file is only read once a table is found, and a read failure aborts the command
        // instead of skipping the repository.
        try (InputStream in = Files.newInputStream(scmProperties)) {
            scmPropertyProperties.load(in);
        } catch (IOException e) {
            throw new CommandException("Unable to load " + Links.link(scmProperties), e);
        }

        return new RepositoryStoredDataTable(scmPropertyProperties, dataTable);
    }

}
