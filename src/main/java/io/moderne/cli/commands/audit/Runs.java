/*
 * Prints each recipe run recorded under the given path's .moderne/run directory, ordered by name
 * in descending order, and it runs only in streaming mode. Each run directory gets a numbered
 * header. When a trace.csv exists, the header is followed by a one-line JSON object with the run's
 * recipe id and display name. Every traced repository is then listed as a "+" or "!" line, using
 * its path@branch key and its success flag. The CSV is read three times with the same settings:
 * once to find the first non-blank recipe id and name, once to capture the header row, and once to
 * walk all records.
 */
package io.moderne.cli.commands.audit;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "runs", header = "(INCUBATING) Perform an audit of recent recipe running activity.",
        description = "Sources information from the activity log kept locally to provide reports on recipe running activity.",
        subcommands = {
                Runs.ListRuns.class
        })
public class Runs extends StandardCommand {

    @CommandLine.Command(
            name = "list", header = "(INCUBATING) Prints recipe run activity to standard output.",
            description = "Provides a form of recipe run activity that can be directly consumed by reading standard output."
    )
    public static class ListRuns extends StandardCommand {

        /**
         * Root of the scan; only its .moderne/run child is read, and a missing or non-directory
         * child yields no output at all.
         */
        @CommandLine.Parameters(
                index = "0",
                description = "The absolute or relative path on disk to a directory containing one or more checked-out Git repositories that you want to operate on. This typically takes the form of targeting a single, checked-out copy of a Git repository or it can be a folder containing a collection of Git repositories that will be discovered by recursively scanning the initial provided directory."
        )
        public Path path;

        @CommandLine.Option(names = {"--streaming"}, description = "(INCUBATING) Stream results from the audit to the console as they are produced. This is intended to be machine readable for the creation of incremental experiences like usage search in the IDE."
        )
        @Nullable
        Boolean streaming;


        @Override
        public final boolean shouldPrint() {
            // Only an explicit true turns streaming on; run rejects every other case.
            if (streaming != null && streaming) {
                return false;
            }
            return true;
        }

        @Override
        public void run() {
            if (shouldPrint()) {
                throw CommandException.builder("This command is only supported in --streaming mode currently.")
                        .showCause(false).showStack(false).build();
            }
            Path runsDir;


            List<File> runDirs = new ArrayList<>();
            // Run directories are ordered by name in descending order, so "b" lists before "a";
            // regular files in run/ are ignored, and a listing failure aborts the whole command.
            if (Files.exists(runsDir = path.resolve(".moderne").resolve("run")) && Files.isDirectory(runsDir)) {
                try (Stream<Path> stream = Files.list(runsDir)) {
                    stream.filter(Files::isDirectory)
                            .map(Path::toFile)
                            .sorted(Comparator.comparing(File::getName).reversed())
                            .forEach(runDirs::add);
                } catch (IOException e) {
                    throw new RuntimeException("Failed to list run directories", e);
                }
            }
            // Headers count from one against the total, for example "[2 of 5] name".
            for (int i = 0; i < runDirs.size(); i++) {
                File runDir = runDirs.get(i);
                // print, not println: the JSON summary written below ends this line, and a run
                // without trace.csv ends it with a bare line terminator.
                spec.commandLine().getOut().print("[" + (i + 1) + " of " + runDirs.size() + "] " + runDir.getName());
                File traceFile = new File(runDir, "trace.csv");
                // Without a trace, the header line is ended here and the run contributes nothing
                // more.
                if (!traceFile.exists()) {
                    spec.commandLine().getOut().println();
                }
                if (traceFile.exists()) {
                    try {
                        // Header extraction keeps the first row out of the records and exposes it
                        // through the parser context; separator detection lets both \n and \r\n
                        // files parse.
                        CsvParserSettings settings = new CsvParserSettings();
                        settings.setHeaderExtractionEnabled(true);
                        settings.setLineSeparatorDetectionEnabled(true);
                        CsvParser parser = new CsvParser(settings);
                        Iterator<String[]> headerIterator = parser.iterate(traceFile, "UTF-8").iterator();
                        String recipeId = "";
                        String displayName = "";
                        String[] headers = null;
                        // Stops as soon as both values are found, or at the end of the file;
                        // either value stays empty if no record has a non-blank value in its
                        // column.
                        while (headerIterator.hasNext() && (recipeId.isEmpty() || displayName.isEmpty())) {
                            String[] data = headerIterator.next();
                            // Headers become available only after the first record is read, so
                            // they are fetched once inside the loop.
                            if (headers == null) {
                                headers = parser.getContext().headers();
                            }
                            if (headers != null) {
                                for (int k = 0; k < headers.length && k < data.length; k++) {
                                    if ("runRecipeId".equals(headers[k]) && recipeId.isEmpty() && data[k] != null && !data[k].isBlank()) {
                                        recipeId = data[k].trim();
                                    } else if ("runRecipeInstanceName".equals(headers[k]) && displayName.isEmpty() && data[k] != null && !data[k].isBlank()) {
                                        displayName = data[k].trim();
                                    }
                                }
                            }
                        }
                        // Values are quoted as they are, then carriage returns and line feeds are
                        // escaped to keep the object on one line; for id a.B and name X this
                        // prints {"recipe": "a.B", "displayName": "X"}.
                        StringJoiner joiner = new StringJoiner(", ", "{", "}");
                        joiner.add("\"recipe\": " + "\"" + recipeId + "\"");
                        joiner.add("\"displayName\": " + "\"" + displayName + "\"");
                        spec.commandLine().getOut().println(joiner.toString().replace("\r", "\\r").replace("\n", "\\n"));

                        // This pass reads one record only to obtain the header row; headers2 stays
                        // null when the file has no records, and the final pass then has nothing
                        // to print.
                        CsvParser traceParser = new CsvParser(settings);
                        Iterator<String[]> headerIt = traceParser.iterate(traceFile, "UTF-8").iterator();
                        String[] headers2 = null;
                        if (headerIt.hasNext()) {
                            headerIt.next();
                            headers2 = traceParser.getContext().headers();
                        }
                        CsvParser traceParser2 = new CsvParser(settings);
                        // Walks every record; header extraction keeps the header row out of them.
                        Iterator<String[]> traceIterator = traceParser2.iterate(traceFile, "UTF-8").iterator();
                        while (traceIterator.hasNext()) {
                            String[] data = traceIterator.next();
                            // This local shadows the path field and holds the trace's path column.
                            String path = "";
                            String branch = "";
                            // Columns missing from a short row keep these defaults;
                            // Boolean.parseBoolean yields true only for "true" in any case, so
                            // blank or other values count as failure.
                            boolean runSuccess = false;
                            if (headers2 != null) {
                                for (int k = 0; k < headers2.length && k < data.length; k++) {
                                    switch (headers2[k]) {
                                        case "path":
                                            path = data[k];
                                            break;
                                        case "branch":
                                            branch = data[k];
                                            break;
                                        case "runSuccess":
                                            runSuccess = Boolean.parseBoolean(data[k]);
                                            break;
                                    }
                                }
                            }
                            String key = path + "@" + branch;
                            // For path org/repo, branch main and runSuccess true, this prints "+
                            // org/repo@main".
                            spec.commandLine().getOut().println((runSuccess ? "+ " : "! ") + key);
                        }
                    } catch (Exception e) {
                        // Any read failure stops the whole command and names the run; lines
                        // already printed for earlier runs stay.
                        throw CommandException.builder("Error reading trace.csv for run " + runDir.getName()).cause(e).build();
                    }
                }
            }
        }
    }
}
