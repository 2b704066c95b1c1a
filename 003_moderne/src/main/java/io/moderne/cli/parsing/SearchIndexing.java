package io.moderne.cli.parsing;

import org.jspecify.annotations.Nullable;

import java.util.Locale;
import java.util.Map;

/**
 * What the search index records about a file beside its text.
 */
public final class SearchIndexing {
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
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.equals("Dockerfile") || name.startsWith("Dockerfile.")) {
            return "dockerfile";
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return LANGUAGES_BY_EXTENSION.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
