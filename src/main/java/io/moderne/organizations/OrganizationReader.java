/*
 * Reads a CSV of repositories into a tree of Organization objects, turning each data row into a
 * RepositorySpec attached to the organization named by that row's org columns. OrganizationReader
 * holds an optional MaterializationReader set through materialization(), and its fromCsv overloads
 * hand off to a fresh WithMetadata, which also collects "@key value" comment lines as metadata.
 * Input first passes through LineEndingNormalizingReader. The first non-blank row is taken as the
 * header and resolved to Column values, and every later row goes through readRepository and
 * computeOrganization. materialization() must be called before fromCsv, because header resolution
 * checks the configured reader to recognize materialized columns.
 */
package io.moderne.organizations;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.marker.GitProvenance;

/**
 * M is the type of the per-repository materialized value; when no materialization is configured,
 * every spec ends up with a null materialized value.
 */
@NoArgsConstructor
public class OrganizationReader<M> {
    /**
     * Shared with every WithMetadata created from this reader, because WithMetadata is an inner
     * class; it is read during header resolution and again for each row.
     */
    private @Nullable MaterializationReader materializationReader;

    /**
     * Each call gives a WithMetadata with its own empty metadata map and cache, so metadata from
     * separate reads never mixes.
     */
    public WithMetadata withMetadata() {
        return new WithMetadata();
    }

    /**
     * The temporary WithMetadata is dropped after the read, so any "@" metadata is lost; call
     * withMetadata() first to keep it.
     */
    public Organization<M> fromCsv(@Language("csv") String reposCsv) {
        return withMetadata().fromCsv(reposCsv);
    }

    public Organization<M> fromCsv(Path reposCsv) {
        return withMetadata().fromCsv(reposCsv);
    }

    public Organization<M> fromCsv(InputStream reposCsv) {
        return withMetadata().fromCsv(reposCsv);
    }

    public Organization<M> fromCsv(Reader reposCsv) {
        return withMetadata().fromCsv(reposCsv);
    }

    /**
     * Registers only the initial-value function, with no extra columns.
     */
    public OrganizationReader<M> materialization(BiFunction<Organization<M>, RepositorySpec<M>, @Nullable M> initialValue) {
        return materialization(initialValue, row -> row);
    }

    /**
     * The operator receives a new MaterializationReader, usually registers columns on it, and
     * whatever it returns replaces any previously configured reader.
     */
    public OrganizationReader<M> materialization(BiFunction<Organization<M>, RepositorySpec<M>, @Nullable M> initialValue,
                                                 UnaryOperator<MaterializationReader> row) {
        materializationReader = row.apply(new MaterializationReader(initialValue));
        return this;
    }

    @RequiredArgsConstructor
    public class MaterializationReader {
        private final BiFunction<Organization<M>, RepositorySpec<M>, @Nullable M> initialValue;
        /**
         * Insertion-ordered; registering the same name twice keeps the later function. Header
         * cells match these keys exactly after trimming, with case-sensitive containsKey.
         */
        private final Map<String, BiFunction<M, String, M>> columns = new LinkedHashMap<>();

        public MaterializationReader column(String column, BiFunction<M, String, M> value) {
            columns.put(column, value);
            return this;
        }
    }

    @Getter
    public class WithMetadata {
        /**
         * Filled from parser comments whose trimmed text starts with "@"; a later comment with the
         * same key overwrites the earlier value.
         */
        private final Map<String, String> metadata = new LinkedHashMap<>();

        // Lookup cache of children by name for each organization, so that children sets
        // don't have to be scanned while reading.
        // This is discarded immediately after reading.
        private final Map<Organization<M>, Map<String, Organization<M>>> childrenByNameCache = new IdentityHashMap<>();

        public Organization<M> fromCsv(@Language("csv") String reposCsv) {
            return fromCsv(new StringReader(reposCsv));
        }

        /**
         * An IOException raised while opening the file surfaces as IllegalArgumentException.
         */
        public Organization<M> fromCsv(Path reposCsv) {
            try {
                return fromCsv(Files.newBufferedReader(reposCsv));
            } catch (IOException e) {
                throw new IllegalArgumentException("Unable to read from CSV", e);
            }
        }

        /**
         * InputStreamReader without a charset decodes with the platform default charset.
         */
        public Organization<M> fromCsv(InputStream reposCsv) {
            return fromCsv(new InputStreamReader(reposCsv));
        }

        public Organization<M> fromCsv(Reader reposCsv) {
            // Pre-process input to normalize all line endings to \n.
            reposCsv = new LineEndingNormalizingReader(reposCsv);
            CsvParserSettings settings = new CsvParserSettings();
            // After normalization only \n line endings remain for the parser to detect.
            settings.setLineSeparatorDetectionEnabled(true);
            settings.setCommentCollectionEnabled(true);
            // Header extraction is off because the header row is found manually, after skipping
            // blank rows and collecting comments.
            settings.setHeaderExtractionEnabled(false);
            settings.setNullValue("");
            // The delimiter is detected from comma, tab or semicolon, so the same reader accepts
            // CSV, TSV and semicolon-separated files.
            settings.setDelimiterDetectionEnabled(true, ',', '\t', ';');

            final CsvParser parser = new CsvParser(settings);
            parser.beginParsing(reposCsv);

            try {
                Organization<M> root = Organization.root();

                List<NamedColumn> headers = null;
                @Nullable String[] row;
                // Counts every row the parser returns, including the header and blank rows, and is
                // used only in error messages.
                int line = 0;
                while ((row = parser.parseNext()) != null) {
                    line++;
                    // Comments gathered before this row are checked for metadata and then cleared
                    // so each one is handled once. For example, "@owner platform team" stores key
                    // "owner" with value "platform team", while "@flag" alone is ignored because
                    // split yields a single part.
                    if (!parser.getContext().comments().isEmpty()) {
                        for (String comment : parser.getContext().comments().values()) {
                            if (comment.trim().startsWith("@")) {
                                String[] parts = comment.trim().substring(1).split(" ", 2);
                                if (parts.length == 2) {
                                    metadata.put(parts[0], parts[1]);
                                }
                            }
                        }
                        parser.getContext().comments().clear();
                    }

                    // A row with no cells or a single null cell counts as blank, so leading blank
                    // lines never become the header.
                    if (row.length == 0 || (row.length == 1 && row[0] == null)) {
                        continue;
                    }

                    if (headers == null) {
                        headers = new ArrayList<>();
                        for (@Nullable String headerName : row) {
                            if (headerName != null) {
                                headerName = headerName.trim();
                                // The materialization check comes before Column.fromString, so a
                                // registered name such as "branch" is routed to its function
                                // rather than to the built-in field.
                                if (materializationReader != null && materializationReader.columns.containsKey(headerName)) {
                                    headers.add(new NamedColumn(Column.MATERIALIZED, headerName));
                                } else {
                                    //noinspection DataFlowIssue
                                    headers.add(new NamedColumn(Column.fromString(headerName), headerName));
                                }
                            }
                        }
                        // Fails before any data row is read if no header resolves to cloneUrl.
                        // With headers org and branch, for example, the message ends in ". Found
                        // columns: org, branch".
                        if (headers.stream().noneMatch(h -> h.column == Column.CLONE_URL)) {
                            String found = headers.stream().map(h -> h.headerName)
                                    .reduce((a, b) -> a + ", " + b)
                                    .map(s -> ". Found columns: " + s)
                                    .orElse("");
                            throw new IllegalArgumentException("CSV file is missing required column: cloneUrl" + found);
                        }
                        continue;
                    }

                    readRepository(row, root, headers, line);
                }

                // When every repository sits under one top-level organization and the root holds
                // none directly, that organization is returned instead of the synthetic root.
                if (root.getChildren().size() == 1 && root.getRepositories().isEmpty()) {
                    return root.getChildren().iterator().next();
                } else {
                    return root;
                }
            } finally {
                // Runs on failure as well, so the parser is always stopped and the per-read cache
                // is always emptied.
                parser.stopParsing();
                childrenByNameCache.clear();
            }
        }

        /**
         * Collects the row's cells by resolved column, validates them, builds the RepositorySpec,
         * attaches it to its organization and then computes its materialized value.
         */
        private void readRepository(@Nullable String[] row, Organization<M> root,
                                    List<NamedColumn> headers, int line) {
            // Temporary values used for creating a repository object
            String cloneUri = null;
            String branch = null;
            String changeset = null;
            String origin = null;
            String path = null;
            String java = null;
            String jvmOpts = null;
            String mavenArgs = null;
            String gradleArgs = null;
            String nodeOptions = null;
            String nodeVersion = null;
            String gradleVersion = null;
            String publishUri = null;
            String published = null;
            List<String> orgs = new ArrayList<>();
            List<String> alternateCloneUris = new ArrayList<>();
            List<String> alternatePublishUris = new ArrayList<>();
            List<Map.Entry<BiFunction<M, String, M>, String>> materializationColumnValues = new ArrayList<>();

            // Stops at the shorter of the row and the header, so extra cells are ignored and
            // missing trailing cells leave their fields null.
            for (int i = 0; i < row.length && i < headers.size(); i++) {
                String value = row[i];
                // Cells are trimmed and blank ones become null, so every optional field treats
                // whitespace the same as absent.
                if (value != null) {
                    value = value.trim();
                    if (StringUtils.isBlank(value)) {
                        value = null;
                    }
                }
                NamedColumn column = headers.get(i);
                switch (column.column) {
                    case CLONE_URL:
                        cloneUri = value;
                        break;
                    case ORG:
                        if (value != null) {
                            // Inserting at the front reverses the column order. With columns org
                            // and org2 holding "team" and "company", orgs becomes [company, team],
                            // giving the top-level ancestor first for computeOrganization.
                            orgs.add(0, value);
                        }
                        break;
                    case ALTERNATE_CLONE_URL:
                        if (value != null) {
                            alternateCloneUris.add(value);
                        }
                        break;
                    case BRANCH:
                        branch = value;
                        break;
                    case CHANGESET:
                        changeset = value;
                        break;
                    case ORIGIN:
                        origin = value;
                        break;
                    case PATH:
                        path = value;
                        break;
                    case JAVA:
                        java = value;
                        break;
                    case MAVEN_ARGS:
                        mavenArgs = value;
                        break;
                    case GRADLE_ARGS:
                        gradleArgs = value;
                        break;
                    case JVM_OPTS:
                        jvmOpts = value;
                        break;
                    case NODE_OPTIONS:
                        nodeOptions = value;
                        break;
                    case NODE_VERSION:
                        nodeVersion = value;
                        break;
                    case GRADLE_VERSION:
                        gradleVersion = value;
                        break;
                    case PUBLICATION_URI:
                        publishUri = value;
                        break;
                    case ALTERNATE_PUBLISH_URI:
                        if (value != null) {
                            alternatePublishUris.add(value);
                        }
                        break;
                    case PUBLISHED:
                        published = value;
                        break;
                    case MATERIALIZED:
                        if (value != null) {
                            // requireNonNull holds because MATERIALIZED is only assigned to
                            // headers when materializationReader was set at header time.
                            materializationColumnValues.add(new AbstractMap.SimpleEntry<>(
                                    Objects.requireNonNull(materializationReader).columns.get(column.headerName),
                                    value));
                        }
                        break;
                    case UNKNOWN:
                        break;
                }
            }

            // cloneUrl must be non-blank on every row, and a changeset is only accepted together
            // with a branch.
            if (cloneUri == null) {
                throw new IllegalArgumentException(String.format("Line %d is missing a value for 'cloneUrl'", line));
            } else if (changeset != null && branch == null) {
                throw new IllegalArgumentException(String.format("Line %d is missing a value for 'branch' when 'changeset' is specified", line));
            }

            // If either origin or path is missing, both are derived from the clone URL through
            // GitProvenance, which overwrites any single value that was given.
            if (origin == null || path == null) {
                GitProvenance gitProvenance = new GitProvenance(UUID.randomUUID(), cloneUri, branch, changeset, null, null, null);
                origin = gitProvenance.getRepositoryOrigin();
                path = gitProvenance.getRepositoryPath();
            }

            Organization<M> organization = computeOrganization(root, orgs);
            RepositorySpec<M> repositorySpec = new RepositorySpec<>(
                    cloneUri,
                    alternateCloneUris,
                    new RepositoryId(
                            Objects.requireNonNull(origin),
                            Objects.requireNonNull(path),
                            branch),
                    changeset,
                    new IngestSpec(java, jvmOpts, mavenArgs, gradleArgs, nodeOptions, nodeVersion, gradleVersion),
                    new Publication(
                            publishUri == null ? null : URI.create(publishUri),
                            alternatePublishUris.stream().map(URI::create).collect(Collectors.toList()),
                            parsePublished(published, line)),
                    null
            );
            // The spec is added before materialization, so initialValue already sees it inside its
            // organization.
            organization.getRepositories().add(repositorySpec);

            // Folds left to right: initialValue gives the start, then each materialized cell's
            // function is applied in column order to the previous result.
            M materialized = materializationReader == null ?
                    null :
                    materializationReader.initialValue.apply(organization, repositorySpec);
            for (Map.Entry<BiFunction<M, String, M>, String> column : materializationColumnValues) {
                materialized = column.getKey().apply(materialized, column.getValue());
            }
            repositorySpec.setMaterialized(materialized);
        }

        /**
         * Walks down from root one name at a time, reusing existing children through the
         * identity-keyed cache and creating missing ones. Rows with orgs [acme, web] and [acme,
         * api], for example, share a single "acme" node.
         */
        private Organization<M> computeOrganization(Organization<M> root, List<String> orgs) {
            Organization<M> o = root;
            for (String name : orgs) {
                Map<String, Organization<M>> childrenByName = childrenByNameCache.computeIfAbsent(o, k -> new HashMap<>());
                Organization<M> existing = childrenByName.get(name);
                if (existing != null) {
                    o = existing;
                } else {
                    Organization<M> child = new Organization<>(
                            null,
                            name,
                            false,
                            o,
                            new TreeSet<>(),
                            new TreeSet<>()
                    );
                    // The child is recorded both in the organization's own set and in the cache,
                    // so later rows find it without scanning.
                    o.getChildren().add(child);
                    childrenByName.put(name, child);
                    o = child;
                }
            }
            return o;
        }

        /**
         * Parses an ISO-8601 timestamp (e.g. {@code 2025-01-15T10:30:00Z}).
         * Blank values are normalized to null by the caller before this is invoked,
         * so {@code published} here is either a non-blank string or null.
         */
        private @Nullable Instant parsePublished(@Nullable String published, int line) {
            // Null means the column was absent or blank, so the publication has no timestamp.
            if (published == null) {
                return null;
            }
            try {
                return Instant.parse(published);
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException(String.format(
                        "Line %d: invalid 'published' timestamp '%s' (expected ISO-8601 like '2025-01-15T10:30:00Z')",
                        line, published), e);
            }
        }
    }

    /**
     * Wraps a Reader and normalizes all line endings to Unix-style line feed (\n).
     * Converts carriage return (\r) and carriage return + line feed (\r\n) sequences to just line feed (\n).
     */
    private static class LineEndingNormalizingReader extends Reader {
        private final Reader in;
        /**
         * Holds a character read ahead while checking for \n after a \r; -1 means nothing is
         * buffered.
         */
        private int bufferedChar = -1; // Lookahead character read after a lone '\r'

        LineEndingNormalizingReader(Reader in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            int ch;
            // A buffered lookahead character is returned before anything new is read from the
            // wrapped reader.
            if (bufferedChar != -1) {
                ch = bufferedChar;
                bufferedChar = -1;
            } else {
                ch = in.read();
            }

            // For input "a\r\rb" this yields a, \n (buffering \r), then \n (buffering b), then b,
            // so each lone \r becomes one line feed.
            if (ch == '\r') {
                // Look ahead to see if this is \r\n or just \r
                int next = in.read();
                if (next == '\n') {
                    // \r\n -> \n, and we've consumed both characters
                    return '\n';
                } else {
                    // Just \r -> \n, put the next character back in the buffer
                    bufferedChar = next;
                    return '\n';
                }
            }
            return ch;
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            // Simple but not maximally efficient implementation
            int count = 0;
            // Reads one character at a time until len characters are read or the end of input is
            // reached. It returns -1 only when nothing was read, as the Reader contract requires.
            for (int i = 0; i < len; i++) {
                int ch = read();
                if (ch == -1) {
                    return count == 0 ? -1 : count;
                }
                cbuf[off + i] = (char) ch;
                count++;
            }
            return count;
        }

        @Override
        public void close() throws IOException {
            // Closing this wrapper also closes the wrapped reader.
            in.close();
        }
    }

    @Value
    private static class NamedColumn {
        Column column;
        String headerName;
    }

    /**
     * Each constant's columnName is the header text matched case-insensitively; MATERIALIZED and
     * UNKNOWN are assigned by the reader rather than taken from ordinary headers.
     */
    private enum Column {
        CLONE_URL("cloneUrl"),
        // Support multiple alternate clone URLs in separate columns.
        // Each value must begin with "alternateCloneUrl".
        ALTERNATE_CLONE_URL("alternateCloneUrl"),
        // Support nested organizations by allowing multiple org columns, nested in order from
        // immediate parent on the far left to top-level ancestor on the far right.
        // Each value must begin with "org".
        ORG("org"),
        BRANCH("branch"),
        CHANGESET("changeset"),
        ORIGIN("origin"),
        PATH("path"),
        JAVA("java"),
        MAVEN_ARGS("mavenArgs"),
        GRADLE_ARGS("gradleArgs"),
        JVM_OPTS("jvmOpts"),
        NODE_OPTIONS("nodeOptions"),
        NODE_VERSION("nodeVersion"),
        GRADLE_VERSION("gradleVersion"),
        PUBLICATION_URI("publishUri"),
        ALTERNATE_PUBLISH_URI("alternatePublishUri"),
        PUBLISHED("published"),
        MATERIALIZED("_materialized"),
        UNKNOWN("_unknown");

        private final String columnName;

        /**
         * Prefix checks run first and ignore case, so "org2", "Organization" and "orgName" all
         * resolve to ORG. Other headers need an exact case-insensitive name match, and anything
         * unmatched becomes UNKNOWN, whose cells are ignored.
         */
        public static Column fromString(String key) {
            if (key.toLowerCase().startsWith("org")) {
                return ORG;
            } else if (key.toLowerCase().startsWith("alternatecloneurl")) {
                return ALTERNATE_CLONE_URL;
            } else if (key.toLowerCase().startsWith("alternatepublishuri")) {
                return ALTERNATE_PUBLISH_URI;
            }
            for (Column column : values()) {
                if (column.columnName.equalsIgnoreCase(key)) {
                    return column;
                }
            }
            return UNKNOWN;
        }

        Column(String columnName) {
            this.columnName = columnName;
        }
    }
}
