/*
 * Runs the study command, which combines one data table from an earlier recipe run across every
 * listed repository into a single file. run() picks the output path: an .xlsx named after the
 * table in the working directory by default, or a .json under the configuration directory when
 * --json is given without -o. It deletes any previous file, then has a CliRunner study each
 * repository that holds the run, stepping a progress bar once per repository. When JSON goes to
 * standard output, the file is printed as it is or rendered through a Go template, and
 * shouldShowOutput turns off the usual console output so only that data appears.
 */
package io.moderne.cli.commands;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.github.verils.gotemplate.GoTemplate;
import io.github.verils.gotemplate.GoTemplateFactory;
import io.github.verils.gotemplate.TemplateExecutionException;
import io.github.verils.gotemplate.TemplateNotFoundException;
import io.github.verils.gotemplate.TemplateParseException;
import io.moderne.cli.CliRunner;
import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.commands.git.PostRecipeRunCommand;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.fusesource.jansi.Ansi;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "study",
        header = "Produces studies from OpenRewrite recipe data tables locally.",
        description = "Data tables are an important part of performing large scale impact analyses on source code.")
public class Study extends PostRecipeRunCommand {
    /**
     * The name goes to the runner unchanged and also names the default output file: a table named
     * Foo gives Foo.xlsx, or Foo.json under --json.
     */
    @Option(names = {"--data-table"}, description = "The name of the data table to study.", required = true)
    String dataTableName;

    /**
     * The group is not exclusive, so --json and --template may be given together; the field stays
     * null when neither is present, and every use checks for that first.
     */
    @ArgGroup(exclusive = false, multiplicity = "0..*")
    @Nullable
    JsonOptions jsonOptions;

    /**
     * Left null when -o is absent; run() resolves its default into a local variable, so
     * writesToStdout can still tell that no path was given.
     */
    @Option(names = {"-o", "--output-file"}, description = "The location to output the data table.")
    Path outputFile;

    public static class JsonOptions {
        /**
         * Being required inside the group, --json must accompany --template for the group to
         * match.
         */
        @Option(names = {"--json"}, split = ",", arity = "0..1", required = true, description = "Output the data table in JSON format with the specified fields. If no value is provided, all columns from the data table will be kept.")
        List<String> jsonFields;

        /**
         * Holds template text itself, not a path. It is read only when the JSON goes to standard
         * output.
         */
        @Option(names = {"--template"})
        @Nullable String template;

        public JsonOptions(final List<String> jsonFields, final String template) {
            this.jsonFields = jsonFields;
            this.template = template;
        }

        public JsonOptions() {
        }
    }

    @Override
    @SneakyThrows
    public void run() {
        // Each repository is studied only if its run directory holds a directory with this run
        // name.
        String runName = requireRecipeRun();
        List<Repository> repositories = listRepositories();

        printAction("Building a combined data table from results on every repository");

        // A local copy, so the chosen default never changes the option field that writesToStdout
        // reads.
        Path outputFile = this.outputFile;
        if (outputFile == null) {
            if (jsonOptions != null && jsonOptions.jsonFields != null) {
                outputFile = ConfigurationDirectory.dotModerne().resolve(dataTableName + ".json");
            } else {
                outputFile = Paths.get(dataTableName + ".xlsx");
            }
        }
        // The old file is removed before any repository is studied, so the existence check after
        // the loop reflects only this run's output.
        if (Files.exists(outputFile) && !outputFile.toFile().delete()) {
            throw new CommandException("Unable to delete existing data table " + Links.link(outputFile));
        }
        // The default path already ends in .json, so this fails only for an explicit -o: --json
        // a,b -o out.xlsx is rejected.
        if (jsonOptions != null && jsonOptions.jsonFields != null && !outputFile.toFile().getName().endsWith(".json")) {
            throw new CommandException(Ansi.ansi().render("Output file must be a JSON file when using @|bold --json|@"));
        }

        try (IndentProgressBar pb = createProgressBar();
             RemoteProgressBarReceiver progressBarReceiver = new RemoteProgressBarReceiver(pb)) {

            // One step per repository, including skipped ones, so the bar ends full.
            pb.setMax(repositories.size());

            // Progress from the runner is reported back through the receiver's port, and its log
            // goes to study.log in the configuration directory.
            CliRunner runner = CliRunner.builder(path, ConfigurationDirectory.dotModerne().resolve("study.log"), progressBarReceiver.getPort())
                    .config(defaultConfig.runnerConfig(null, null, null))
                    .build();

            for (Repository repo : repositories) {
                showRepository(pb, repo);

                pb.indent();
                // A repository without this run directory is skipped with a warning instead of
                // failing the whole study.
                if (Files.exists(repo.runDir().resolve(runName))) {
                    runner.study(
                            repo.runDir(),
                            runName,
                            dataTableName,
                            (jsonOptions == null) ? null : jsonOptions.jsonFields,
                            outputFile);
                } else {
                    // Passing null for the fields when jsonOptions is null asks the runner for the
                    // spreadsheet form rather than JSON.
                    pb.intermediateResult(Icons.WARNING + " No matching recipe run was found in this repository, skipping");
                }
                // Unindent before step so the next repository's header starts at the outer level.
                pb.unindent().step();
            }

            pb.finish("Studied " + repositories.size() + " repositories");

            // A missing file after the loop means no repository produced rows for this table,
            // which the second hint addresses.
            if (outputFile.toFile().exists()) {
                printNextSteps(Collections.singletonList("Open " + Links.link(outputFile)));
            } else {
                printNextSteps(Collections.singletonList("Double-check that the data table name was spelled correctly or " +
                        "that the recipe produced results."));
            }

            // True only for --json without -o, so the file read below is the default one under the
            // configuration directory.
            if (writesToStdout()) {
                PrintWriter out = spec.commandLine().getOut();
                if (jsonOptions != null && jsonOptions.template != null) {
                    GoTemplateFactory templateFactory = new GoTemplateFactory();
                    try (BufferedReader reader = Files.newBufferedReader(outputFile)) {
                        // The template is registered under the name "study" and fetched by that
                        // name below; a parse error surfaces as "Failed to parse template".
                        templateFactory.parse("study", jsonOptions.template);
                        Gson gson = new GsonBuilder().create();
                        // Gson reads the file as a list of rows, each a map from column name to
                        // value; with Object values, JSON numbers become Double.
                        List<Map<String, Object>> data = gson.fromJson(reader, new TypeToken<List<Map<String, Object>>>() {
                        });
                        GoTemplate template = templateFactory.getTemplate("study");
                        // The whole list is the template's root data, so a template walks rows
                        // with range; an IOException while reading is reported as an execution
                        // failure.
                        template.execute(data, out);
                        out.flush();
                    } catch (TemplateParseException | TemplateNotFoundException e) {
                        throw new CommandException("Failed to parse template", e);
                    } catch (TemplateExecutionException | IOException e) {
                        throw new CommandException("Failed to execute template", e);
                    }
                } else {
                    try (BufferedReader reader = Files.newBufferedReader(outputFile)) {
                        reader.lines().forEach(out::println);
                        // Deleted only after every line has been printed, so a read failure leaves
                        // the file in place.
                        Files.delete(outputFile);
                    } catch (IOException e) {
                        throw new CommandException("Failed to write JSON to output", e);
                    }
                }
            }
        }
    }

    /**
     * Final, so subclasses cannot turn console output back on while JSON is written to standard
     * output.
     */
    @Override
    public final boolean shouldShowOutput() {
        if (!writesToStdout()) {
            return true;
        }
        return false;
    }

    private boolean writesToStdout() {
        return jsonOptions != null && jsonOptions.jsonFields != null && outputFile == null;
    }
}
