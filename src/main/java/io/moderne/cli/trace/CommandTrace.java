package io.moderne.cli.trace;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.organizations.RepositoryId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * What one command did to one repository. Each command keeps its trace as {@code trace.json} in
 * the repository's output directory for that command (so later commands can join the stages of
 * earlier ones), and adds it as one row of the session's {@code trace.csv}
 * ({@code <root>/.moderne/<command>/<session>/trace.csv}) with {@link #appendCsv}.
 * <p>
 * CSV columns are the trace's own fields ({@code id}, {@code org}), the repository's
 * ({@code origin}, {@code path}, {@code branch}) and each stage's fields prefixed with the stage
 * name, e.g. {@code runRecipeId}, {@code runSuccess} or {@code syncOutcome}.
 */
@Getter
public abstract class CommandTrace {
    static final String TRACE_JSON = "trace.json";
    /**
     * Properties whose names end with this are stages. join copies only these, merge recurses only
     * into these, and columns strips the suffix to build the column prefix, e.g. runStage gives
     * runRecipeId.
     */
    private static final String STAGE_SUFFIX = "Stage";

    /**
     * Only fields are mapped, so a getter is written only when annotated, as isSuccess is. Null
     * fields are left out, so the merge in write keeps earlier values and columns gets no cell for
     * them. Unknown properties are ignored, so one trace type can read another's file and keep
     * only the stages it declares. Dates are written as ISO text, and their zone is kept on
     * reading.
     */
    static final ObjectMapper MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
            .defaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.USE_DEFAULTS))
            .visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .addMixIn(RepositoryId.class, RepositoryIdMixin.class)
            .build();

    /**
     * One lock per file, so parallel repository tasks of a command can write the same files.
     */
    private static final Map<Path, Object> locks = new ConcurrentHashMap<>();

    /**
     * The command's session id (its output directory name).
     */
    @Nullable
    String id;

    @Nullable
    String org;

    @Nullable
    RepositoryId repository;

    /**
     * Outcome and timing shared by every stage; the rest of a stage's fields are its own.
     */
    @Getter
    public abstract static class Stage {
        @Nullable
        Outcome outcome;

        @Nullable
        ZonedDateTime startTime;

        @Nullable
        ZonedDateTime endTime;

        /**
         * Written as the {@code <stage>Success} column that audits read; never read back.
         */
        @JsonProperty(value = "success", access = JsonProperty.Access.READ_ONLY)
        boolean isSuccess() {
            // A stage without an outcome reads as false.
            return outcome == Outcome.Succeeded;
        }
    }

    /**
     * Appends the trace as one row to a CSV file, creating it with a header when missing. When the
     * row has columns the header lacks (another outcome fills other fields), the file is rewritten
     * once with the wider header, leaving the new cells of earlier rows empty. Tags become extra
     * columns; they never replace a column of the trace itself.
     */
    public static void appendCsv(Path csv, CommandTrace trace, @Nullable Map<String, String> tags) {
        // Trace columns are filled first, so putIfAbsent lets a tag add a column but never
        // overwrite one.
        Map<String, String> row = columns(trace);
        if (tags != null) {
            tags.forEach(row::putIfAbsent);
        }
        // The lock covers read-header-then-write, so two tasks cannot both create the file or both
        // widen it and lose a row.
        synchronized (lockFor(csv)) {
            try {
                Path parent = csv.toAbsolutePath().getParent();
                if (parent != null) {
                    // Lets the first row of a session create the session directory.
                    Files.createDirectories(parent);
                }
                // Null for a missing file or a blank first line; either way the file is written
                // from scratch.
                List<String> header = readHeader(csv);
                if (header == null) {
                    List<String> newHeader = new ArrayList<>(row.keySet());
                    Files.writeString(csv, csvLine(newHeader) + csvLine(valuesOf(newHeader, row)), StandardCharsets.UTF_8);
                } else if (header.containsAll(row.keySet())) {
                    // Cells follow the file's header order; a header column the row lacks gets an
                    // empty cell.
                    Files.writeString(csv, csvLine(valuesOf(header, row)), StandardCharsets.UTF_8,
                            StandardOpenOption.APPEND);
                } else {
                    // Existing columns keep their order and new ones follow, e.g. [id, org] plus
                    // runSuccess gives [id, org, runSuccess].
                    LinkedHashSet<String> wider = new LinkedHashSet<>(header);
                    wider.addAll(row.keySet());
                    // Every earlier row is read back and rewritten under the wider header.
                    List<Map<String, String>> rows = readRows(csv);
                    rows.add(row);
                    writeCsv(csv, new ArrayList<>(wider), rows);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Copies a trace CSV to {@code target}, keeping only the columns {@code includeColumn} accepts.
     * When the target already exists, {@code merge} is given its current content and the newly
     * filtered content, and its result is written. A missing source copies nothing.
     */
    public static void copyTo(Path source, Path target, Predicate<String> includeColumn,
                              BiFunction<String, String, String> merge) {
        if (!Files.exists(source)) {
            return;
        }
        synchronized (lockFor(target)) {
            try {
                // A source whose first line is blank fails here with the source path in the
                // message.
                List<String> header = Objects.requireNonNull(readHeader(source), () -> "empty trace " + source);
                // Kept columns stay in source header order.
                List<String> kept = header.stream().filter(includeColumn).toList();
                StringBuilder filtered = new StringBuilder(csvLine(kept));
                for (Map<String, String> row : readRows(source)) {
                    filtered.append(csvLine(valuesOf(kept, row)));
                }
                String content = filtered.toString();
                if (Files.exists(target)) {
                    // merge receives both texts whole, each with its own header line.
                    content = merge.apply(Files.readString(target, StandardCharsets.UTF_8), content);
                }
                Path parent = target.toAbsolutePath().getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                // The target is replaced, not appended to.
                Files.writeString(target, content, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Queues a session's trace CSV for upload as
     * {@code <config>/trace/<commandType>/trace-<sessionId>.csv}, without the log path columns.
     * A session copied again replaces its earlier copy.
     */
    public static void copyToGlobal(Path traceCsv, String commandType, String sessionId) {
        if (!Files.exists(traceCsv)) {
            return;
        }
        Path target = ConfigurationDirectory.dotModerne("trace")
                .resolve(commandType)
                .resolve("trace-" + sessionId + ".csv");
        // Drops every column whose name ends in Log. The merge returns the new content, so an
        // existing copy is overwritten.
        copyTo(traceCsv, target, column -> !column.endsWith("Log"), (existing, replacement) -> replacement);
    }

    /**
     * The non-blank values of one column, row by row. A missing file or column gives no values.
     */
    public static Stream<String> readCsvColumn(Path csv, String column) {
        if (!Files.exists(csv)) {
            return Stream.empty();
        }
        synchronized (lockFor(csv)) {
            try {
                // The values are collected while the lock is held, so the returned stream no
                // longer touches the file.
                return readRows(csv).stream()
                        .map(row -> row.get(column))
                        .filter(value -> value != null && !value.isBlank())
                        .toList()
                        .stream();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Reads a {@code trace.json} file; null when the file does not exist.
     */
    public static <T extends CommandTrace> @Nullable T fromJson(Path traceJson, Class<T> type) {
        if (!Files.exists(traceJson)) {
            return null;
        }
        synchronized (lockFor(traceJson)) {
            try {
                // A file written by another trace type can be read as this type; stages this type
                // does not declare are dropped.
                return MAPPER.readValue(traceJson.toFile(), type);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Reads the trace of a command output directory and places it in the given organization and
     * repository (an LST built elsewhere carries the builder's names); null when none was recorded.
     */
    static <T extends CommandTrace> @Nullable T readTrace(Path dir, Class<T> type, @Nullable String orgId,
                                                          @Nullable RepositoryId repositoryId) {
        T trace = fromJson(dir.resolve(TRACE_JSON), type);
        if (trace != null) {
            // The given organization and repository replace what the file holds, even when they
            // are null.
            trace.org = orgId;
            trace.repository = repositoryId;
            // Falls back to the directory name when the file records no id.
            if (trace.id == null && dir.getFileName() != null) {
                trace.id = dir.getFileName().toString();
            }
        }
        return trace;
    }

    /**
     * Like {@link #readTrace}, but a directory without a recorded trace gives {@code fresh}, with
     * no stages, in the given organization and repository.
     */
    static <T extends CommandTrace> T readOrFresh(Path dir, Class<T> type, String orgId, RepositoryId repositoryId,
                                                  Supplier<T> fresh) {
        T trace = readTrace(dir, type, orgId, repositoryId);
        // The fresh trace is named through in and its stages stay null.
        return trace != null ? trace : fresh.get().in(orgId, repositoryId, dir);
    }

    /**
     * Names the organization, repository and (from the output directory) the session of a new
     * trace.
     */
    @SuppressWarnings("unchecked")
    final <T extends CommandTrace> T in(@Nullable String orgId, @Nullable RepositoryId repositoryId, Path outputDir) {
        this.id = TraceSample.idOf(outputDir);
        this.org = orgId;
        this.repository = repositoryId;
        // The cast is unchecked: T must match this instance's class, or a mismatch only fails
        // where the result is used.
        return (T) this;
    }

    /**
     * Copies the stages of an earlier command's trace that this kind of trace also carries, e.g.
     * the sync, build and run stages of a run into an apply.
     */
    final void join(@Nullable CommandTrace earlier) {
        if (earlier == null) {
            return;
        }
        // Only stage properties are taken, so id, org and repository of this trace are left alone.
        ObjectNode stages = MAPPER.createObjectNode();
        ((ObjectNode) MAPPER.valueToTree(earlier)).properties().forEach(e -> {
            if (e.getKey().endsWith(STAGE_SUFFIX)) {
                stages.set(e.getKey(), e.getValue());
            }
        });
        try {
            // Sets only the properties present. Each copied stage replaces this trace's stage of
            // that name, and stages the earlier trace left null keep this trace's value.
            MAPPER.readerForUpdating(this).readValue(stages);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the trace as {@code trace.json} into {@code dir} and returns that file. Fields this
     * trace leaves unset keep what an earlier write in the same directory recorded, so a sample
     * continued elsewhere (see {@code RunTrace.Sample.read}) adds to the record rather than
     * erasing it.
     */
    final Path write(Path dir) {
        Path file = dir.resolve(TRACE_JSON);
        synchronized (lockFor(file)) {
            try {
                Files.createDirectories(dir);
                // Null fields are absent from the node, so only the fields this trace set override
                // the recorded ones.
                ObjectNode node = MAPPER.valueToTree(this);
                if (Files.exists(file)) {
                    JsonNode existing = MAPPER.readTree(file.toFile());
                    // A file whose root is not an object is overwritten with this trace alone.
                    if (existing instanceof ObjectNode recorded) {
                        node = merge(recorded, node);
                    }
                }
                MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), node);
                return file;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Writes update into recorded and returns recorded. Keys missing from update keep their
     * recorded value. Stage objects merge field by field; other objects such as repository or
     * recipeOptions are replaced whole. Example: recorded runStage {recipeId: A, filesSearched:
     * 10} merged with {outcome: Succeeded} gives all three fields.
     */
    private static ObjectNode merge(ObjectNode recorded, ObjectNode update) {
        update.properties().forEach(e -> {
            JsonNode current = recorded.get(e.getKey());
            if (current instanceof ObjectNode currentObject && e.getValue() instanceof ObjectNode updateObject &&
                e.getKey().endsWith(STAGE_SUFFIX)) {
                merge(currentObject, updateObject);
            } else {
                recorded.set(e.getKey(), e.getValue());
            }
        });
        return recorded;
    }

    /**
     * Flattens the trace into CSV columns: top-level values as they are, the repository's fields
     * unprefixed and each stage's fields prefixed by the stage name. Nested values (recipe options)
     * are kept as JSON text.
     */
    static Map<String, String> columns(CommandTrace trace) {
        Map<String, String> row = new LinkedHashMap<>();
        ((ObjectNode) MAPPER.valueToTree(trace)).properties().forEach(e -> {
            String name = e.getKey();
            JsonNode value = e.getValue();
            // A non-stage object such as repository gets an empty prefix, so origin, path and
            // branch become bare columns. A later put replaces an equal name.
            if (value.isObject()) {
                // runStage gives the prefix run; then filesSearched becomes runFilesSearched.
                String prefix = name.endsWith(STAGE_SUFFIX) ? name.substring(0, name.length() - STAGE_SUFFIX.length()) : "";
                value.properties().forEach(f -> row.put(prefix.isEmpty() ? f.getKey() :
                        prefix + Character.toUpperCase(f.getKey().charAt(0)) + f.getKey().substring(1), text(f.getValue())));
            } else {
                row.put(name, text(value));
            }
        });
        return row;
    }

    private static String text(JsonNode value) {
        // Scalars are written as plain text; objects and arrays, such as recipe options, as JSON
        // text.
        return value.isValueNode() ? value.asText() : value.toString();
    }

    private static Object lockFor(Path file) {
        // Keyed by the absolute normalized path, so different spellings of one file share a lock.
        // Entries are never removed.
        return locks.computeIfAbsent(file.toAbsolutePath().normalize(), p -> new Object());
    }

    private static CsvParserSettings parserSettings() {
        CsvParserSettings settings = new CsvParserSettings();
        settings.setHeaderExtractionEnabled(true);
        // Rows are written with \n, and detection also reads files using other separators.
        settings.setLineSeparatorDetectionEnabled(true);
        // -1 lifts the per-cell size limit, so large JSON cells such as recipe options still
        // parse.
        settings.setMaxCharsPerColumn(-1);
        // Whitespace is kept so values come back unchanged when a file is rewritten with a wider
        // header.
        settings.setIgnoreLeadingWhitespaces(false);
        settings.setIgnoreTrailingWhitespaces(false);
        // Missing and empty cells both read as "", so a rewrite writes them the same way.
        settings.setNullValue("");
        settings.setEmptyValue("");
        return settings;
    }

    /**
     * Parses only the first physical line.
     */
    private static @Nullable List<String> readHeader(Path csv) throws IOException {
        if (!Files.exists(csv)) {
            return null;
        }
        String first;
        try (BufferedReader reader = Files.newBufferedReader(csv, StandardCharsets.UTF_8)) {
            first = reader.readLine();
        }
        if (first == null || first.isBlank()) {
            return null;
        }
        CsvParserSettings settings = parserSettings();
        // Header extraction is off so that parseLine returns the header cells themselves.
        settings.setHeaderExtractionEnabled(false);
        return List.of(new CsvParser(settings).parseLine(first));
    }

    private static List<Map<String, String>> readRows(Path csv) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        CsvParser parser = new CsvParser(parserSettings());
        try (BufferedReader reader = Files.newBufferedReader(csv, StandardCharsets.UTF_8)) {
            Iterator<String[]> records = parser.iterate(reader).iterator();
            while (records.hasNext()) {
                String[] values = records.next();
                // The header comes from the parser context after the first record is read.
                String[] headers = parser.getContext().headers();
                Map<String, String> row = new LinkedHashMap<>();
                // A short row leaves its trailing columns absent, and valuesOf later writes them
                // as empty. Cells beyond the header are dropped.
                for (int i = 0; i < headers.length && i < values.length; i++) {
                    row.put(headers[i], values[i] == null ? "" : values[i]);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static void writeCsv(Path csv, List<String> header, List<Map<String, String>> rows) throws IOException {
        StringBuilder content = new StringBuilder(csvLine(header));
        for (Map<String, String> row : rows) {
            content.append(csvLine(valuesOf(header, row)));
        }
        Files.writeString(csv, content.toString(), StandardCharsets.UTF_8);
    }

    private static List<String> valuesOf(List<String> header, Map<String, String> row) {
        List<String> values = new ArrayList<>(header.size());
        for (String column : header) {
            // A column the row lacks gets an empty cell.
            values.add(row.getOrDefault(column, ""));
        }
        return values;
    }

    private static String csvLine(List<String> values) {
        CsvWriterSettings settings = new CsvWriterSettings();
        settings.getFormat().setLineSeparator("\n");
        // A value containing a quote is written quoted with the quote escaped, so the parser reads
        // it back unchanged.
        settings.setQuoteEscapingEnabled(true);
        settings.setIgnoreLeadingWhitespaces(false);
        settings.setIgnoreTrailingWhitespaces(false);
        String line = new CsvWriter(new StringWriter(), settings).writeRowToString(values.toArray());
        // The writer returns the row without a separator, so one is added. A null line becomes a
        // bare newline, which readHeader treats as no header.
        return (line == null ? "" : line) + "\n";
    }

    /**
     * Lets Jackson rebuild a {@link RepositoryId}; its derived partition is not stored.
     */
    @JsonIgnoreProperties("partition")
    abstract static class RepositoryIdMixin {
        /**
         * Parameter names match the stored origin, path and branch; partition is ignored on
         * reading because it is derived.
         */
        @JsonCreator
        RepositoryIdMixin(@JsonProperty("origin") String origin,
                          @JsonProperty("path") String path,
                          @JsonProperty("branch") @Nullable String branch) {
        }
    }
}
