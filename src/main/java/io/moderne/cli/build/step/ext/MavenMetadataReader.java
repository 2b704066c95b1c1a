/*
 * Reads a JSON metadata file describing a Maven build into immutable records. read parses the
 * whole file into generic maps with Jackson, then walks projects and their sourceSets by hand. It
 * hands each module map to deserializeModule and each source-set map to deserializeSourceSet.
 * Absent keys get defaults (empty strings and lists, format version 1, source set name "main"), so
 * a file holding only {} yields a Metadata with format version 1, an empty Maven version and no
 * projects.
 */
package io.moderne.cli.build.step.ext;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;

public class MavenMetadataReader {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public record Metadata(
            int formatVersion,
            String mavenVersion,
            List<ModuleMetadata> projects
    ) {}

    public record ModuleMetadata(
            String projectPath,
            String projectDir,
            String groupId,
            String artifactId,
            String version,
            List<SourceSetMetadata> sourceSets
    ) {}

    public record SourceSetMetadata(
            String name,
            List<String> javaSourceDirectories,
            List<String> scalaSourceDirectories,
            List<String> resourceDirectories,
            List<String> compileClasspath,
            String outputClassesDir,
            @Nullable String javaSourceVersion,
            @Nullable String javaTargetVersion
    ) {}

    @SneakyThrows
    public static Metadata read(Path metadataJson) {
        // Reading into untyped maps rather than straight into the records lets each missing key
        // fall back to a default. A key that is present with a JSON null is not absent to
        // getOrDefault, so it comes through as null.
        Map<String, Object> root = MAPPER.readValue(metadataJson.toFile(), new TypeReference<Map<String, Object>>() {});

        // Jackson may map a JSON number to Integer, Long or a floating type, so the value is taken
        // as Number; intValue truncates, e.g. 2.7 becomes 2.
        int formatVersion = ((Number) root.getOrDefault("formatVersion", 1)).intValue();
        String mavenVersion = (String) root.getOrDefault("mavenVersion", "");

        // The cast is unchecked: a projects value that is not an array of objects fails with
        // ClassCastException, either here or when the loop reaches the offending element.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> projectsRaw =
                (List<Map<String, Object>>) root.getOrDefault("projects", Collections.emptyList());

        List<ModuleMetadata> projects = new ArrayList<>(projectsRaw.size());
        for (Map<String, Object> rawModule : projectsRaw) {
            projects.add(deserializeModule(rawModule));
        }

        return new Metadata(formatVersion, mavenVersion, projects);
    }

    /**
     * Builds one module from its map; e.g. {"artifactId":"core"} gives a module whose other
     * strings are "" and whose source set list is empty.
     */
    @SuppressWarnings("unchecked")
    private static ModuleMetadata deserializeModule(Map<String, Object> raw) {
        List<Map<String, Object>> sourceSetsRaw =
                (List<Map<String, Object>>) raw.getOrDefault("sourceSets", Collections.emptyList());

        List<SourceSetMetadata> sourceSets = new ArrayList<>(sourceSetsRaw.size());
        for (Map<String, Object> rawSourceSet : sourceSetsRaw) {
            sourceSets.add(deserializeSourceSet(rawSourceSet));
        }

        return new ModuleMetadata(
                (String) raw.getOrDefault("projectPath", ""),
                (String) raw.getOrDefault("projectDir", ""),
                (String) raw.getOrDefault("groupId", ""),
                (String) raw.getOrDefault("artifactId", ""),
                (String) raw.getOrDefault("version", ""),
                sourceSets
        );
    }

    @SuppressWarnings("unchecked")
    private static SourceSetMetadata deserializeSourceSet(Map<String, Object> raw) {
        // The directory and classpath lists are returned as parsed, with their element types
        // unchecked. The two Java version fields use get instead of getOrDefault, so they are null
        // when the key is missing.
        return new SourceSetMetadata(
                (String) raw.getOrDefault("name", "main"),
                (List<String>) raw.getOrDefault("javaSourceDirectories", Collections.emptyList()),
                (List<String>) raw.getOrDefault("scalaSourceDirectories", Collections.emptyList()),
                (List<String>) raw.getOrDefault("resourceDirectories", Collections.emptyList()),
                (List<String>) raw.getOrDefault("compileClasspath", Collections.emptyList()),
                (String) raw.getOrDefault("outputClassesDir", ""),
                (String) raw.get("javaSourceVersion"),
                (String) raw.get("javaTargetVersion")
        );
    }
}
