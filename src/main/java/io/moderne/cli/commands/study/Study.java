/*
 * Implements the study command, which picks one recipe run and one data table (and optional
 * group), queues per-organization walking actions that build the output, and after the walk either
 * prints JSON to stdout, copies the produced file to --output-file, or reports an error. prepare()
 * settles recipeRunId and the table choice before any action is queued, because StudyCsv receives
 * them as constructor values. organizationsWithRows is shared with StudyCsv, which adds to it
 * during the walk, and complete() reads it to decide whether anything was produced. The output
 * format comes from the --csv/--json flags first and the --output-file extension second.
 */
package io.moderne.cli.commands.study;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.verils.gotemplate.Template;
import io.github.verils.gotemplate.TemplateException;
import io.github.verils.gotemplate.TemplateParseException;
import io.moderne.cli.CommandException;
import io.moderne.cli.OrganizationPaths;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.RecipeRunFilter;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.organizations.Organization;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.openrewrite.CsvDataTableStore;

import picocli.CommandLine;

@CommandLine.Command(name = "study",
        header = "Produces studies from OpenRewrite recipe data tables locally.",
        description = """
                Data tables are an important part of performing large scale impact analyses on source code.\
                """
)
public class Study extends OrganizationWalkingCommand {
    /**
     * Used only in complete() to read the run's JSON file into a list of row maps when a
     * --template is given.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Matched as a substring in ensureDataTableName(); once a table is chosen, the table's full
     * name replaces the value typed by the user.
     */
    @CommandLine.Option(names = "--data-table", description = "The name of the data table to study.")
    public @Nullable String dataTableName;

    /**
     * Compared with equals against each file's group, so a given --group never matches files whose
     * group is null; ensureDataTableName() overwrites it with the chosen table's group.
     */
    @CommandLine.Option(names = "--group", description = "When multiple data tables share a fully-qualified name, disambiguate by group. A null/absent value matches ungrouped tables.")
    public @Nullable String group;

    /**
     * Non-exclusive group, so --json and --template may be given together; the mere presence of
     * this group selects JSON output in outputFormat().
     */
    @NoArgsConstructor
    @AllArgsConstructor
    public static class JsonOptions {
        @CommandLine.Option(names = "--json", split = ",", arity = "0..1", description = "Output the data table in JSON format with the specified fields. If no value is provided, all columns from the data table will be kept.")
        @Nullable
        List<String> jsonFields;

        /**
         * Parsed by Template and executed once over the whole list of rows; it is consulted only
         * when JSON goes to stdout.
         */
        @CommandLine.Option(names = "--template")
        @Nullable
        String template;
    }

    public static class CsvOptions {
        @CommandLine.Option(names = "--csv", description = "Output in CSV format", defaultValue = "false")
        public boolean isCsvOutput;
    }

    /**
     * Picocli argument groups are exclusive by default, so the JSON options and --csv cannot be
     * combined.
     */
    public static class OutputOptions {
        @CommandLine.ArgGroup(exclusive = false, multiplicity = "0..*")
        @Nullable
        JsonOptions jsonOptions;

        @CommandLine.ArgGroup
        public @Nullable CsvOptions csvOptions;
    }

    /**
     * The initialiser lets outputFormat() and isJsonToStdout() read its fields without a null
     * check.
     */
    @CommandLine.ArgGroup
    public OutputOptions outputOptions = new OutputOptions();

    @CommandLine.Option(names = {"-o", "--output-file"}, description = "The location to output the data table. When neither --csv nor --json is given, the format is inferred from this file's extension (.csv, .json, or .xlsx), defaulting to Excel.")
    public @Nullable Path outputFile;

    /**
     * Exactly one run selection is required; prepare() still asks the filter to choose when
     * nothing is selected yet.
     */
    @CommandLine.ArgGroup(multiplicity = "1")
    public RecipeRunFilter runFilter;

    /**
     * Set in prepare() and used by StudyCsv, StudyExcel and complete() to locate each
     * organization's run directory.
     */
    public String recipeRunId;

    /**
     * The output format for {@link io.moderne.cli.commands.study.Study} — derived from --csv/--json flags or, when neither is
     * given, the extension of --output-file (defaulting to Excel). An explicit flag always wins over the file extension.
     */
    enum OutputFormat {
        CSV(".csv"), EXCEL(".xlsx"), JSON(".json");

        /**
         * Suffix used both when naming the per-organization file and when choosing which produced
         * file complete() copies to --output-file.
         */
        final String extension;

        OutputFormat(String extension) {
            this.extension = extension;
        }
    }

    /**
     * StudyCsv adds each organization where it found a matching table file or an existing merged
     * CSV; an empty set makes complete() report that no rows were produced.
     */
    Set<Organization<?>> organizationsWithRows = new HashSet<>();

    @Override
    public final void prepare() {
        // recipeRunId must be set before ensureDataTableName(), which lists data table files by
        // run id.
        if (runFilter.getSelected() == null) {
            runFilter.selectRequired(this);
        }
        recipeRunId = runFilter.getSelected().getId();

        ensureDataTableName();

        // For Excel, StudyCsv is queued before StudyExcel, because StudyExcel only converts a CSV
        // already on disk and skips organizations without one.
        if (outputFormat() != OutputFormat.CSV && !isExcelOutput()) {
            if (outputFormat() == OutputFormat.JSON) {
                addWalkingAction(new StudyJson(this));
            }
        } else {
            addWalkingAction(new StudyCsv(this, "Building CSV output for each organization",
                    recipeRunId, Objects.requireNonNull(dataTableName), group, organizationsWithRows));
            if (isExcelOutput()) {
                addWalkingAction(new StudyExcel(this));
            }
        }
    }

    /**
     * Determine the output format from the explicit --csv/--json flags, or — when neither is present — the
     * extension of --output-file, falling back to Excel.
     */
    private OutputFormat outputFormat() {
        // Example: --output-file report.JSON lowercases to json and selects JSON; report.tar.gz
        // yields gz and falls through to Excel, as does a name with no dot.
        if (outputOptions.csvOptions != null && outputOptions.csvOptions.isCsvOutput) {
            return OutputFormat.CSV;
        }
        // Any JSON option, even --template alone, takes precedence over the file extension.
        if (outputOptions.jsonOptions != null) {
            return OutputFormat.JSON;
        }
        if (outputFile != null) {
            String fileName = outputFile.getFileName().toString();
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0) {
                switch (fileName.substring(dot + 1).toLowerCase(Locale.ROOT)) {
                    case "csv":
                        return OutputFormat.CSV;
                    case "json":
                        return OutputFormat.JSON;
                    case "xlsx":
                        return OutputFormat.EXCEL;
                    default:
                        break;
                }
            }
        }
        return OutputFormat.EXCEL;
    }

    private boolean isExcelOutput() {
        return outputFormat() == OutputFormat.EXCEL;
    }

    private boolean isJsonToStdout() {
        // Needs --json itself (jsonFields non-null), not only --template, and no --output-file;
        // only then is the JSON printed rather than copied.
        return outputOptions.jsonOptions != null && outputOptions.jsonOptions.jsonFields != null && outputFile == null;
    }

    /**
     * The on-disk file name for the currently selected (dataTableName, group) pair, with the given extension.
     */
    public final String dataTableFileName(String ext) {
        return fileNameFor(Objects.requireNonNull(dataTableName), group, ext);
    }

    /**
     * The on-disk file name for a (dataTableName, group) pair. The table's FQN is the file base name; a non-null
     * group appends {@code --<sanitized group>} to disambiguate. A null/self-grouped table keeps the plain
     * {@code <FQN><ext>} name.
     */
    public static String fileNameFor(String fqn, @Nullable String group, String ext) {
        // Example: fqn a.B with group a.B gives a.B.csv, while group x gives a.B-- plus the
        // sanitized x plus .csv; StudyCsv and StudyExcel build names here so every step looks for
        // the same file.
        if (group == null || group.equals(fqn)) {
            return fqn + ext;
        }
        return fqn + "--" + CsvDataTableStore.sanitize(group) + ext;
    }

    @Override
    public final MultiTaskCommand.Completion complete() {
        List<String> nextSteps = new ArrayList<>();
        CommandException.Builder exceptionBuilder = null;
        // The stdout and copy branches below run only when at least one organization recorded
        // rows.
        if (organizationsWithRows.isEmpty()) {
            exceptionBuilder = CommandException.builder("No data table rows were produced").suggest("Double-check that the data table name was spelled correctly or that the recipe produced results.");
        } else {
            try {
                if (isJsonToStdout()) {
                    // Reads the selected table's .json file from the run directory of the loaded
                    // organization, which is passed as both arguments.
                    Path jsonPath = path
                            .resolve(OrganizationPaths.organizationDir(loadOrganization(), loadOrganization(), recipeRunId)
                            .resolve(dataTableFileName(".json")));
                    PrintWriter out = spec.commandLine().getOut();
                    // Without a template, each line of the file is echoed unchanged.
                    if (outputOptions.jsonOptions == null || outputOptions.jsonOptions.template == null) {
                        // Stream the JSON output as-is to stdout
                        try (BufferedReader reader = Files.newBufferedReader(jsonPath)) {
                            reader.lines().forEach(out::println);
                        } catch (IOException e) {
                            throw new CommandException("Failed to write JSON to output", e);
                        }
                    } else {
                        // Apply the template to the JSON array of rows in the JSON output file
                        Template template = new Template("study");
                        try (BufferedReader reader = Files.newBufferedReader(jsonPath)) {
                            template.parse(outputOptions.jsonOptions.template);
                            // The file must hold a JSON array of objects; each object becomes one
                            // map, and the whole list is the template's data.
                            List<Map<String, Object>> rows = mapper.readValue(reader, new TypeReference<>() {
                            });
                            template.execute(out, rows);
                            // Flushes the command's writer so the rendered text is not left in its
                            // buffer.
                            out.flush();
                        } catch (TemplateParseException e) {
                            throw new CommandException("Failed to parse template", e);
                        } catch (TemplateException | IOException e) {
                            throw new CommandException("Failed to execute template", e);
                        }
                    }
                } else if (outputFile != null) {
                    // Copies the file whose extension matches the chosen format, so out.csv
                    // receives the merged .csv and the Excel default receives the .xlsx.
                    Path produced = path
                            .resolve(OrganizationPaths.organizationDir(loadOrganization(), loadOrganization(), recipeRunId)
                            .resolve(dataTableFileName(outputFormat().extension)));
                    Files.copy(produced, outputFile, StandardCopyOption.REPLACE_EXISTING);
                    nextSteps.add(Hyperlinks.linkOrText(
                            "Open " + new Hyperlinks.Link("data table", outputFile),
                            " Open the data table at " + Links.link(outputFile, path)
                    ));
                }
            } catch (Throwable e) {
                // Any failure, including the CommandExceptions thrown above, is carried in the
                // completion instead of propagating.
                exceptionBuilder = CommandException.builder(e.getMessage()).cause(e);
            }
        }
        return MultiTaskCommand.Completion.builder()
                .finishMessage("Data tables for each organization with rows are linked above")
                .exception(exceptionBuilder)
                .nextSteps(nextSteps)
                .exception(exceptionBuilder)
                .build();
    }

    /**
     * A distinct (data-table FQN, group) pair discovered across the selected organization.
     */
    private static final class Bucket {
        /**
         * name is the table's fully-qualified name; instanceName is printed first in the choice
         * list and also accepted as an exact --data-table match.
         */
        final String name;
        final String instanceName;
        final @Nullable String group;

        Bucket(RepositoryDirectory.DataTableFile file) {
            this.name = file.getName();
            this.instanceName = file.getInstanceName();
            this.group = file.getGroup();
        }
    }

    /**
     * Resolve the data table to study. The organization's data table files are collected into distinct
     * (FQN, group) pairs, filtered by {@code --group} and by {@code --data-table} as a substring. When exactly
     * one pair remains, it is used. Otherwise a pair whose name or instance name equals {@code --data-table}
     * is used, and failing that the pairs are listed as numbered choices for the user to pick from.
     */
    private void ensureDataTableName() {
        // The LinkedHashMap keeps the order in which files were found, so the numbered choices
        // follow the walk order; putIfAbsent keeps the first file's instanceName for each pair.
        LinkedHashMap<String, Bucket> faces = new LinkedHashMap<>();
        loadOrganization().forEachOrganization(organization ->
                organization.getRepositories().forEach(repository -> {
                    RepositoryDirectory.Partition materialized = repository.getMaterialized();
                    for (RepositoryDirectory.DataTableFile file : materialized.dataTables(recipeRunId)) {
                        if (group != null && !this.group.equals(file.getGroup())) {
                            continue;
                        }
                        // Example: --data-table Results keeps a file named a.b.SearchResults, or
                        // one whose instance name or group contains Results.
                        if (dataTableName != null && !(file.getName().contains(dataTableName) ||
                                file.getInstanceName().contains(dataTableName) || (file.getGroup() != null &&
                                file.getGroup().contains(dataTableName)))) {
                            continue;
                        }
                        // The NUL separator keeps pairs apart: name a with group bc gives a, NUL,
                        // bc, while name ab with group c gives ab, NUL, c, whereas plain
                        // concatenation would give abc for both; a null group becomes the empty
                        // string and so shares a key with an empty group.
                        String key = file.getName() + "\0" + (file.getGroup() == null ? "" : file.getGroup());
                        faces.putIfAbsent(key, new Bucket(file));
                    }
                })
        );
        // Also thrown when --group or --data-table filtered out every file.
        if (faces.isEmpty()) {
            throw new CommandException("No data tables available");
        }
        // A single remaining pair is taken even if --data-table was only a substring of it, and
        // its full name and group replace the options.
        if (faces.size() == 1) {
            Bucket bucket = faces.values().iterator().next();
            dataTableName = bucket.name;
            group = bucket.group;
            return;
        }
        if (dataTableName != null) {
            Bucket match = null;
            for (Bucket bucket : faces.values()) {
                // The first exact match in discovery order wins.
                if (bucket.name.equals(dataTableName) || bucket.instanceName.equals(dataTableName)) {
                    match = bucket;
                    break;
                }
            }
            if (match != null) {
                dataTableName = match.name;
                group = match.group;
                return;
            }
            // No exact match; fall through to the numbered choice.
        }
        List<Bucket> choices = new ArrayList<>(faces.values());
        spec.commandLine().getOut().println("Available data tables:");
        // Choices are shown 1-based, so the reply is shifted down by one below.
        for (int i = 0; i < choices.size(); i++) {
            Bucket bucket = choices.get(i);
            StringBuilder line = new StringBuilder("[").append(i + 1).append("] ")
                    .append(bucket.instanceName).append(" (").append(bucket.name).append(")");
            if (bucket.group != null) {
                line.append(" — group: ").append(bucket.group);
            }
            spec.commandLine().getOut().println(line);
        }
        String choice = promptUser("Select a data table [1-" + choices.size() + "]:")
                .orElseThrow(() -> CommandException.builder("Data table name must be provided.")
                        .suggest("Choose one of the listed data tables, or pass --group to disambiguate non-interactively")
                        .build());
        // A non-numeric reply makes parseInt throw NumberFormatException; numbers outside 1..size
        // are rejected just after.
        int index = Integer.parseInt(choice) - 1;
        if (index < 0 || index >= choices.size()) {
            throw new CommandException("Select a data table in the range [1-" + choices.size() + "]");
        }
        Bucket chosen = choices.get(index);
        dataTableName = chosen.name;
        group = chosen.group;
    }

    @Override
    public final boolean shouldPrint() {
        // Do not print the summary when JSON is written to stdout
        return !isJsonToStdout();
    }
}
