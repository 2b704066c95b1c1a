/*
 * Stand-in for the tenant API server: the organizations and repositories the local stand-in
 * serves, read from a repos.csv-shaped file the user names at start (columns as the program's
 * OrganizationReader reads them: cloneUrl, org..., branch, changeset, origin, path, publishUri,
 * published, ...; an optional scmType column names the repository type).
 */
package io.moderne.stub.tenant;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.openrewrite.GitRemote;
import org.openrewrite.marker.GitProvenance;

final class TenantData {

    /**
     * One repository row. origin and path are derived from the clone URL the way the program's
     * reader derives them, unless both columns are given.
     */
    record Repo(String cloneUrl, String origin, String path, String branch, String changeset,
                String published, String publishUri, String scmType, String[] row) {
        String key() {
            return origin + "|" + path + "|" + branch;
        }
    }

    /**
     * An organization; its id is the slash-joined path of names from the top level down, as the
     * program's Organization#getId computes it.
     */
    static final class Org {
        final String id;
        final String name;
        final Org parent;
        final Map<String, Org> children = new TreeMap<>();
        final List<Repo> repositories = new ArrayList<>();

        Org(String id, String name, Org parent) {
            this.id = id;
            this.name = name;
            this.parent = parent;
        }

        boolean isRoot() {
            return parent == null;
        }
    }

    private final String[] header;
    private final Org root = new Org("", "", null);

    private TenantData(String[] header) {
        this.header = header;
    }

    static TenantData load(Path reposCsv) throws IOException {
        CsvParserSettings settings = new CsvParserSettings();
        settings.setLineSeparatorDetectionEnabled(true);
        settings.setHeaderExtractionEnabled(false);
        settings.setNullValue("");
        settings.setDelimiterDetectionEnabled(true, ',', '\t', ';');
        CsvParser parser = new CsvParser(settings);
        try (Reader reader = Files.newBufferedReader(reposCsv)) {
            List<String[]> rows = new ArrayList<>();
            for (String[] row : parser.parseAll(reader)) {
                if (row.length == 0 || (row.length == 1 && (row[0] == null || row[0].isBlank()))) {
                    continue;
                }
                rows.add(row);
            }
            if (rows.isEmpty()) {
                throw new IllegalArgumentException(reposCsv + " has no header row");
            }
            String[] header = rows.getFirst();
            for (int i = 0; i < header.length; i++) {
                header[i] = header[i] == null ? "" : header[i].trim();
            }
            TenantData data = new TenantData(header);
            for (int line = 1; line < rows.size(); line++) {
                data.add(rows.get(line), line + 1);
            }
            return data;
        }
    }

    private void add(String[] row, int line) {
        Map<String, String> values = new LinkedHashMap<>();
        List<String> orgs = new ArrayList<>();
        for (int i = 0; i < header.length && i < row.length; i++) {
            String value = row[i] == null || row[i].isBlank() ? null : row[i].trim();
            String column = header[i].toLowerCase(Locale.ROOT);
            if (column.startsWith("org")) {
                if (value != null) {
                    // Left-most org column is the immediate parent, right-most the top level.
                    orgs.addFirst(value);
                }
            } else if (value != null) {
                values.put(column, value);
            }
        }
        String cloneUrl = values.get("cloneurl");
        if (cloneUrl == null) {
            throw new IllegalArgumentException("Line " + line + " is missing a value for 'cloneUrl'");
        }
        String branch = values.get("branch");
        GitProvenance provenance = new GitProvenance(UUID.randomUUID(), cloneUrl, branch, values.get("changeset"), null, null, null);
        String origin = values.get("origin");
        String path = values.get("path");
        if (origin == null || path == null) {
            origin = provenance.getRepositoryOrigin();
            path = provenance.getRepositoryPath();
        }
        String scmType = values.get("scmtype");
        if (scmType != null && !scmType.endsWith("Repository")) {
            scmType += "Repository";
        } else if (scmType == null) {
            GitRemote.Service service = provenance.getGitRemote() == null ? GitRemote.Service.Unknown : provenance.getGitRemote().getService();
            // A host the parser doesn't recognise is served as a GitHub-style repository, the
            // form whose clone URL is plain https://origin/path.
            scmType = (service == GitRemote.Service.Unknown ? GitRemote.Service.GitHub : service).name() + "Repository";
        }
        Org org = root;
        for (String name : orgs) {
            Org parent = org;
            org = parent.children.computeIfAbsent(name, n -> new Org(parent.isRoot() ? n : parent.id + "/" + n, n, parent));
        }
        org.repositories.add(new Repo(cloneUrl, origin, path, branch, values.get("changeset"),
                values.get("published"), values.get("publishuri"), scmType, row));
    }

    /**
     * Every organization, parents before their children, siblings by name.
     */
    List<Org> organizations() {
        List<Org> all = new ArrayList<>();
        collect(root, all);
        all.removeFirst();
        return all;
    }

    private static void collect(Org org, List<Org> into) {
        into.add(org);
        org.children.values().forEach(child -> collect(child, into));
    }

    Org organization(String id) {
        return organizations().stream().filter(o -> o.id.equals(id)).findFirst().orElse(null);
    }

    List<Org> organizationsNamed(String name) {
        return organizations().stream().filter(o -> o.name.equalsIgnoreCase(name)).toList();
    }

    /**
     * The repositories of an organization and all its descendants, each once, ordered by origin,
     * path and branch.
     */
    List<Repo> repositories(Org org) {
        Map<String, Repo> byKey = new TreeMap<>();
        List<Org> subtree = new ArrayList<>();
        collect(org, subtree);
        subtree.forEach(o -> o.repositories.forEach(r -> byKey.putIfAbsent(r.key(), r)));
        return List.copyOf(byKey.values());
    }

    List<Repo> allRepositories() {
        return repositories(root);
    }

    Org root() {
        return root;
    }

    /**
     * The repository with this origin and path; a blank branch matches any branch.
     */
    Repo repository(String origin, String path, String branch) {
        boolean anyBranch = branch == null || branch.isBlank() || branch.equals("null");
        return allRepositories().stream()
                .filter(r -> r.origin().equals(origin) && r.path().equals(path))
                .filter(r -> anyBranch || branch.equals(r.branch()))
                .min(Comparator.comparing(Repo::key))
                .orElse(null);
    }

    /**
     * repos.csv text of an organization's subtree (or of everything for the root): the original
     * header and rows, so the program's reader rebuilds the same organizations and ids.
     */
    String reposCsv(Org org) {
        StringBuilder csv = new StringBuilder();
        appendRow(csv, header);
        List<Org> subtree = new ArrayList<>();
        collect(org, subtree);
        for (Org o : subtree) {
            for (Repo repo : o.repositories) {
                appendRow(csv, repo.row());
            }
        }
        return csv.toString();
    }

    private static void appendRow(StringBuilder csv, String[] row) {
        for (int i = 0; i < row.length; i++) {
            String value = row[i] == null ? "" : row[i];
            if (i > 0) {
                csv.append(',');
            }
            if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
                csv.append('"').append(value.replace("\"", "\"\"")).append('"');
            } else {
                csv.append(value);
            }
        }
        csv.append('\n');
    }
}
