/*
 * Persists project and settings JSON bytes as Base64 strings inside a small JSON object, and reads
 * that object back into markers through GradleMetadataReader. Either entry may be missing on both
 * sides.
 */
package io.moderne.cli.build.step.ext;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.gradle.marker.GradleSettings;

/**
 * Reads/writes a sidecar file holding the Base64-encoded {@code GradleProject} and
 * {@code GradleSettings} JSON.
 */
final class GradleSidecarStore {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private GradleSidecarStore() {
    }

    /**
     * Creates the parent directories first and replaces any existing file. A null array leaves its
     * key out, rather than writing a null value.
     */
    static void write(Path sidecar, byte @Nullable [] gradleProjectJson,
                      byte @Nullable [] gradleSettingsJson) throws IOException {
        Files.createDirectories(sidecar.getParent());
        Map<String, String> data = new LinkedHashMap<>();
        if (gradleProjectJson != null) {
            data.put("gradleProject", Base64.getEncoder().encodeToString(gradleProjectJson));
        }
        if (gradleSettingsJson != null) {
            data.put("gradleSettings", Base64.getEncoder().encodeToString(gradleSettingsJson));
        }
        MAPPER.writeValue(sidecar.toFile(), data);
    }

    /**
     * A missing key leaves that marker null. Malformed Base64 throws IllegalArgumentException from
     * the decoder, while malformed JSON surfaces as an IOException.
     */
    static GradleBuildStep.GradleSidecar read(byte[] content) throws IOException {
        Map<String, String> data = MAPPER.readValue(content, new TypeReference<>() {});
        GradleProject gradleProject = null;
        GradleSettings gradleSettings = null;

        String project;
        if ((project = data.get("gradleProject")) != null) {
            gradleProject = GradleMetadataReader.readGradleProject(Base64.getDecoder().decode(project));
        }
        String settings;
        if ((settings = data.get("gradleSettings")) != null) {
            gradleSettings = GradleMetadataReader.readGradleSettings(Base64.getDecoder().decode(settings));
        }

        return new GradleBuildStep.GradleSidecar(gradleProject, gradleSettings);
    }
}
