package io.moderne.cli.parsing;

import io.moderne.trigrep.Document;
import io.moderne.trigrep.IndexUpdater;
import io.moderne.trigrep.Repository;
import org.jspecify.annotations.Nullable;
import org.openrewrite.SourceFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * What the search index records about a file beside its text. A build writes the trigram shards
 * ({@code .zoekt}) of each source set beside the set's LST segments, which is what
 * {@code mod search} and the MCP search tools read.
 */
public final class SearchIndexing {
    /**
     * Keys are lower case and matched after lower-casing. Only the last extension counts, so
     * "a.tar.gz" looks up "gz" and gets null.
     */
    private static final Map<String, String> LANGUAGES_BY_EXTENSION = Map.ofEntries(
            Map.entry("java", "java"),
            Map.entry("kt", "kotlin"),
            Map.entry("kts", "kotlin"),
            Map.entry("groovy", "groovy"),
            Map.entry("gradle", "groovy"),
            Map.entry("scala", "scala"),
            Map.entry("js", "javascript"),
            Map.entry("jsx", "javascript"),
            Map.entry("mjs", "javascript"),
            Map.entry("cjs", "javascript"),
            Map.entry("ts", "typescript"),
            Map.entry("tsx", "typescript"),
            Map.entry("py", "python"),
            Map.entry("cs", "csharp"),
            Map.entry("go", "go"),
            Map.entry("rb", "ruby"),
            Map.entry("rs", "rust"),
            Map.entry("c", "c"),
            Map.entry("h", "c"),
            Map.entry("cpp", "cpp"),
            Map.entry("hpp", "cpp"),
            Map.entry("xml", "xml"),
            Map.entry("yml", "yaml"),
            Map.entry("yaml", "yaml"),
            Map.entry("json", "json"),
            Map.entry("properties", "properties"),
            Map.entry("toml", "toml"),
            Map.entry("hcl", "hcl"),
            Map.entry("tf", "hcl"),
            Map.entry("proto", "protobuf"),
            Map.entry("sql", "sql"),
            Map.entry("sh", "shell"),
            Map.entry("md", "markdown"),
            Map.entry("cbl", "cobol"),
            Map.entry("cob", "cobol"),
            Map.entry("cpy", "cobol")
    );

    private SearchIndexing() {
    }

    /**
     * @param path a repository-relative path with forward slashes, e.g. "src/main/java/A.java"
     * @return the language by the file's name (e.g. "java"), or null when it isn't known
     */
    public static @Nullable String detectLanguage(String path) {
        // With no slash, lastIndexOf gives -1 and the whole path is the name. Backslashes are not
        // separators here.
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Checked before the extension, since "Dockerfile.dev" would otherwise look up "dev".
        if (name.equals("Dockerfile") || name.startsWith("Dockerfile.")) {
            return "dockerfile";
        }
        // ".gitignore" looks up "gitignore", not null. "a." looks up the empty extension and gets
        // null.
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return LANGUAGES_BY_EXTENSION.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * The file as the search index holds it: its printed text under its source path.
     *
     * @return null when the file can't be printed (e.g. a file kept only as binary)
     */
    public static @Nullable Document document(SourceFile sourceFile) {
        // Backslashes become '/' so a file gets the same path key whatever the separator of the
        // platform.
        String path = sourceFile.getSourcePath().toString().replace('\\', '/');
        String text;
        try {
            text = sourceFile.printAll();
        } catch (RuntimeException e) {
            return null;
        }
        // The text is stored as UTF-8 bytes, and the language may be null.
        return new Document(path, text.getBytes(StandardCharsets.UTF_8), Collections.emptyList(), null,
                detectLanguage(path), Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Adds the documents to the shards of a source set's directory, replacing those indexed
     * there before under the same paths.
     *
     * @param repositoryName the repository the shards belong to
     */
    public static void writeShards(Path sourceSetDir, String repositoryName, Collection<Document> documents) throws IOException {
        // With no documents, no updater is opened and the shards are not touched.
        if (documents.isEmpty()) {
            return;
        }
        try (IndexUpdater updater = new IndexUpdater(sourceSetDir, Repository.of(repositoryName))) {
            for (Document document : documents) {
                updater.addOrUpdate(document);
            }
        }
    }

    /**
     * Drops the files from the shards of a source set's directory, e.g. files deleted since the
     * last build, so searches no longer find them.
     */
    public static void removeFromShards(Path sourceSetDir, String repositoryName, Collection<String> paths) throws IOException {
        // A directory that doesn't exist has no shards to drop from, so no updater is opened
        // there.
        if (paths.isEmpty() || !Files.isDirectory(sourceSetDir)) {
            return;
        }
        try (IndexUpdater updater = new IndexUpdater(sourceSetDir, Repository.of(repositoryName))) {
            for (String path : paths) {
                updater.remove(path);
            }
        }
    }
}
