/*
 * Writes an organization tree of repositories as CSV, either to a string, a file or any Writer.
 * Callers first register metadata pairs and named extractor functions on the writer, then call
 * toCsv. The Writer overload first scans the whole tree to size the layout: the largest alternate
 * clone URI count, the largest alternate publish URI count, which optional fields any repository
 * sets, and which extractors yield a non-empty value. It then writes metadata comments and the
 * header. toCsvRecursive writes one row per repository, depth-first, each organization's own
 * repositories before its children's, using the same column sets so every row lines up with the
 * header.
 */
package io.moderne.organizations;

import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

/**
 * M is the type of each repository's materialized value, which the registered column functions
 * read.
 */
public class OrganizationWriter<M> {
    /**
     * Maps a column name to the function that computes that column's cell from a repository's
     * materialized value. Kept in registration order, which is the order the scan tries them;
     * registering a name again replaces its function without moving it.
     */
    private final Map<String, Function<M, @Nullable String>> materializedColumns = new LinkedHashMap<>();

    /**
     * Key/value pairs written as comment lines above the header, in registration order; a repeated
     * key overwrites its earlier value.
     */
    private final Map<String, String> metadata = new LinkedHashMap<>();

    /**
     * Returns this so registrations can be chained. The column appears in the output only if its
     * function returns a non-empty string for at least one repository in the tree.
     */
    public OrganizationWriter<M> materializedColumn(String column, Function<M, @Nullable String> value) {
        materializedColumns.put(column, value);
        return this;
    }

    public OrganizationWriter<M> metadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    @Language("csv")
    public String toCsv(Organization<M> org) {
        StringWriter sw = new StringWriter();
        toCsv(org, sw);
        return sw.toString();
    }

    /**
     * CREATE plus TRUNCATE_EXISTING replaces any earlier file content; I/O failures while opening
     * or closing are rethrown as UncheckedIOException.
     */
    public void toCsv(Organization<M> org, Path reposCsv) {
        try (BufferedWriter writer = Files.newBufferedWriter(reposCsv, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            toCsv(org, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void toCsv(Organization<M> org, Writer writer) {
        CsvWriterSettings settings = new CsvWriterSettings();
        // A fixed \n separator makes the output independent of the platform's line ending.
        settings.getFormat().setLineSeparator("\n");
        // With '#' as the comment character, each metadata entry comes out before the header as a
        // line such as '# @key value'.
        settings.getFormat().setComment('#');
        CsvWriter csv = new CsvWriter(writer, settings);
        try {
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                csv.commentRow(" @" + entry.getKey() + " " + entry.getValue());
            }

            List<String> headers = new ArrayList<>();
            headers.add("origin");
            headers.add("path");
            headers.add("cloneUrl");

            // Every row gets as many alternate clone URL cells as the repository with the most
            // alternates. For example, counts 0, 2 and 1 give the headers alternateCloneUrl1 and
            // alternateCloneUrl2, with blanks where a repository has fewer.
            int maxAlternateUriCount = maxAlternateUriCount(org);
            for (int i = 0; i < maxAlternateUriCount; i++) {
                headers.add("alternateCloneUrl" + (i + 1));
            }

            int maxAlternatePublishUriCount = maxAlternatePublishUriCount(org);

            // TreeSet orders the enum by declaration order, so the headers here and the row loop
            // in toCsvRecursive visit the optional columns identically.
            Set<OptionalColumn> optionalColumns = usedOptionalColumns(org, new TreeSet<>());
            for (OptionalColumn column : optionalColumns) {
                if (column == OptionalColumn.BRANCH) {
                    // branch goes at index 2, right after path and before cloneUrl, matching where
                    // toCsvRecursive writes it; inserting shifts the alternate clone URL headers
                    // right by one.
                    headers.add(2, column.getName());
                } else {
                    headers.add(column.getName());

                    // The alternate publish URI headers follow publishUri directly and exist only
                    // when some repository has a publication remote URI, even if other
                    // repositories list alternates.
                    if (column == OptionalColumn.PUBLICATION_URI) {
                        for (int i = 0; i < maxAlternatePublishUriCount; i++) {
                            headers.add("alternatePublishUri" + (i + 1));
                        }
                    }
                }
            }

            // The set keeps the order in which columns were first found non-empty during the scan,
            // not registration order; rows iterate this same set, so cells still align.
            Set<String> materializedColumnsWithAtLeastOneValue = usedMaterializedColumns(org, new LinkedHashSet<>());
            headers.addAll(materializedColumnsWithAtLeastOneValue);

            // Number of orgN columns; for example, depth 0 with a max descendant depth of 2 gives
            // 0 + 2 + 1 = 3 columns, org1 to org3.
            int orgColumns = org.getMaxDescendentDepth() + org.getDepth() + 1;
            for (int i = 1; i <= orgColumns; i++) {
                headers.add("org" + i);
            }

            csv.writeHeaders(headers);
            toCsvRecursive(csv, org, optionalColumns, materializedColumnsWithAtLeastOneValue, orgColumns, maxAlternateUriCount, maxAlternatePublishUriCount);
        } finally {
            // Closing in finally releases the CsvWriter even when writing a header or row throws.
            csv.close();
        }
    }

    /**
     * Writes rows for o's repositories, then recurses into each child with the same column sets
     * and counts, so rows follow a pre-order walk of the tree.
     */
    private void toCsvRecursive(CsvWriter csv, Organization<M> o,
                                Set<OptionalColumn> optionalColumns, Set<String> optionalMaterializedColumns,
                                int orgColumns, int maxAlternateCloneUrls, int maxAlternatePublishUris) {
        for (RepositorySpec<M> repository : o.getRepositories()) {
            List<String> row = new ArrayList<>();
            row.add(repository.getId().getOrigin());
            row.add(repository.getId().getPath());
            if (optionalColumns.contains(OptionalColumn.BRANCH)) {
                // A null branch becomes an empty cell, which keeps the column position.
                row.add(repository.getId().getBranch() == null ? "" : repository.getId().getBranch());
            }
            row.add(repository.getCloneUri());
            for (int i = 0; i < maxAlternateCloneUrls; i++) {
                // Past this repository's own alternate count, empty cells are written.
                List<String> alternates = repository.getAlternateCloneUris();
                row.add(i < alternates.size() ? alternates.get(i) : "");
            }

            for (OptionalColumn column : optionalColumns) {
                String value;
                switch (column) {
                    case BRANCH:
                        // BRANCH was already written after path, so it is skipped here to avoid a
                        // second cell.
                        continue;
                    case CHANGESET:
                        value = repository.getChangeset();
                        break;
                    case JAVA:
                        value = repository.getIngestSpec().getJava();
                        break;
                    case JVM_OPTS:
                        value = repository.getIngestSpec().getJvmOpts();
                        break;
                    case MAVEN_ARGS:
                        value = repository.getIngestSpec().getMavenArgs();
                        break;
                    case GRADLE_ARGS:
                        value = repository.getIngestSpec().getGradleArgs();
                        break;
                    case NODE_OPTIONS:
                        value = repository.getIngestSpec().getNodeOptions();
                        break;
                    case NODE_VERSION:
                        value = repository.getIngestSpec().getNodeVersion();
                        break;
                    case PUBLICATION_URI:
                        URI remoteUri = repository.getPublication().getRemoteUri();
                        value = remoteUri == null ? null : remoteUri.toString();
                        break;
                    case PUBLISHED:
                        Instant published = repository.getPublication().getPublished();
                        value = published == null ? null : published.toString();
                        break;
                    // Every current constant has a case, so this is reached only for a constant
                    // added without one.
                    default:
                        throw new IllegalArgumentException();
                }
                // Null values become empty cells so every row has the header's column count.
                row.add(value == null ? "" : value);

                if (column == OptionalColumn.PUBLICATION_URI) {
                    for (int i = 0; i < maxAlternatePublishUris; i++) {
                        List<URI> alternates = repository.getPublication().getAlternateRemoteUris();
                        row.add(i < alternates.size() ? alternates.get(i).toString() : "");
                    }
                }
            }

            for (String column : optionalMaterializedColumns) {
                // The extractor receives the repository's materialized value, which may be null; a
                // null result becomes an empty cell.
                String value = materializedColumns.get(column).apply(repository.getMaterialized());
                row.add(value == null ? "" : value);
            }

            // Left padding of orgColumns minus depth minus one blanks; for example, with 3 org
            // columns, an organization of depth 1 gets one blank before its names.
            for (int i = 0; i < orgColumns - o.getDepth() - 1; i++) {
                row.add("");
            }

            // Names are written from this organization upward through its parents. The walk stops
            // at null or at an organization whose id equals the fixed string, and that
            // organization's name is never written.
            for (Organization<?> o2 = o; o2 != null && !Objects.requireNonNull(o2).getId().equals("\u03b5"); o2 = o2.getParent()) {
                row.add(o2.getName());
            }

            csv.writeRow(row.toArray(new String[0]));
        }

        for (Organization<M> child : o.getChildren()) {
            toCsvRecursive(csv, child, optionalColumns, optionalMaterializedColumns, orgColumns, maxAlternateCloneUrls, maxAlternatePublishUris);
        }
    }

    /**
     * Adds to usedColumns each registered column whose function returns a non-empty string for any
     * repository in this subtree. A column already found is not evaluated again, and descent into
     * children stops once every registered column is found.
     */
    private Set<String> usedMaterializedColumns(Organization<M> org, Set<String> usedColumns) {
        for (RepositorySpec<M> repository : org.getRepositories()) {
            for (Map.Entry<String, Function<M, @Nullable String>> column : materializedColumns.entrySet()) {
                if (!usedColumns.contains(column.getKey())) {
                    String value = column.getValue().apply(repository.getMaterialized());
                    if (value != null && !value.isEmpty()) {
                        usedColumns.add(column.getKey());
                    }
                }
            }
        }

        for (Organization<M> child : org.getChildren()) {
            if (usedColumns.size() != materializedColumns.size()) {
                usedMaterializedColumns(child, usedColumns);
            }
        }

        return usedColumns;
    }

    /**
     * Marks an optional column used when any repository has a non-null value for it, so an empty
     * string still counts, unlike for materialized columns. Returns from this level as soon as all
     * ten columns are found.
     */
    private Set<OptionalColumn> usedOptionalColumns(Organization<?> org, Set<OptionalColumn> usedColumns) {
        for (RepositorySpec<?> repository : org.getRepositories()) {
            IngestSpec ingest = repository.getIngestSpec();

            if (repository.getId().getBranch() != null) usedColumns.add(OptionalColumn.BRANCH);
            if (repository.getChangeset() != null) usedColumns.add(OptionalColumn.CHANGESET);
            if (ingest.getJava() != null) usedColumns.add(OptionalColumn.JAVA);
            if (ingest.getJvmOpts() != null) usedColumns.add(OptionalColumn.JVM_OPTS);
            if (ingest.getMavenArgs() != null) usedColumns.add(OptionalColumn.MAVEN_ARGS);
            if (ingest.getGradleArgs() != null) usedColumns.add(OptionalColumn.GRADLE_ARGS);
            if (ingest.getNodeOptions() != null) usedColumns.add(OptionalColumn.NODE_OPTIONS);
            if (ingest.getNodeVersion() != null) usedColumns.add(OptionalColumn.NODE_VERSION);
            if (repository.getPublication().getRemoteUri() != null) usedColumns.add(OptionalColumn.PUBLICATION_URI);
            if (repository.getPublication().getPublished() != null) usedColumns.add(OptionalColumn.PUBLISHED);

            if (usedColumns.size() == OptionalColumn.values().length) {
                return usedColumns;
            }
        }

        for (Organization<?> child : org.getChildren()) {
            usedOptionalColumns(child, usedColumns);
        }

        return usedColumns;
    }

    /**
     * Largest alternate clone URI count over all repositories in the subtree; 0 when none have
     * alternates or the tree has no repositories.
     */
    private int maxAlternateUriCount(Organization<?> org) {
        int max = 0;
        for (RepositorySpec<?> repository : org.getRepositories()) {
            max = Math.max(max, repository.getAlternateCloneUris().size());
        }

        for (Organization<?> child : org.getChildren()) {
            max = Math.max(max, maxAlternateUriCount(child));
        }

        return max;
    }

    /**
     * Works like maxAlternateUriCount for publication alternates, relying on Publication returning
     * an empty list instead of null.
     */
    private int maxAlternatePublishUriCount(Organization<?> org) {
        int max = 0;
        for (RepositorySpec<?> repository : org.getRepositories()) {
            max = Math.max(max, repository.getPublication().getAlternateRemoteUris().size());
        }

        for (Organization<?> child : org.getChildren()) {
            max = Math.max(max, maxAlternatePublishUriCount(child));
        }

        return max;
    }

    /**
     * Optional built-in columns; the string is the header name, and declaration order fixes both
     * header order and cell order.
     */
    @Getter
    @RequiredArgsConstructor
    private enum OptionalColumn {
        BRANCH("branch"),
        CHANGESET("changeset"),
        JAVA("java"),
        JVM_OPTS("jvmOpts"),
        MAVEN_ARGS("mavenArgs"),
        GRADLE_ARGS("gradleArgs"),
        NODE_OPTIONS("nodeOptions"),
        NODE_VERSION("nodeVersion"),
        PUBLICATION_URI("publishUri"),
        PUBLISHED("published");

        private final String name;
    }
}
