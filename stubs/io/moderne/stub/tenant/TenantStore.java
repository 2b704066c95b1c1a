/*
 * Stand-in for the tenant API server: what the local stand-in receives and keeps, under a directory
 * given at start. Recipe deployments pushed with loadRecipes (recipe-deployments.json, read back at
 * the next start), build results reported by builds (build-results.jsonl) and uploaded telemetry
 * traces (telemetry/traces/TYPE/COMMAND_ID.csv).
 */
package io.moderne.stub.tenant;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class TenantStore {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9._-]{1,200}");

    private final Path dir;
    private final List<Map<String, Object>> deployments = new ArrayList<>();

    TenantStore(Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir);
        Path file = dir.resolve("recipe-deployments.json");
        if (Files.exists(file)) {
            deployments.addAll(JSON.readValue(file.toFile(), new TypeReference<List<Map<String, Object>>>() {
            }));
        }
    }

    Path dir() {
        return dir;
    }

    synchronized List<Map<String, Object>> deployments() {
        return List.copyOf(deployments);
    }

    /**
     * Records a pushed recipe artifact as deployed; an earlier deployment of the same group and
     * artifact is replaced.
     */
    synchronized Map<String, Object> deploy(String groupId, String artifactId, String version, String datedSnapshotVersion) {
        Map<String, Object> artifact = new LinkedHashMap<>();
        artifact.put("groupId", groupId);
        artifact.put("artifactId", artifactId);
        artifact.put("version", version);
        artifact.put("requestedVersion", version);
        artifact.put("datedSnapshotVersion", datedSnapshotVersion);
        artifact.put("repositoryUrl", null);
        Map<String, Object> deployment = new LinkedHashMap<>();
        deployment.put("id", UUID.randomUUID().toString());
        deployment.put("state", "FINISHED");
        deployment.put("stateMessage", null);
        deployment.put("artifact", artifact);
        deployments.removeIf(d -> {
            Map<?, ?> a = (Map<?, ?>) d.get("artifact");
            return Objects.equals(a.get("groupId"), groupId) && Objects.equals(a.get("artifactId"), artifactId);
        });
        deployments.add(deployment);
        write(dir.resolve("recipe-deployments.json"), json(deployments).getBytes(StandardCharsets.UTF_8), false);
        return deployment;
    }

    synchronized void buildResult(Object input) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("received", Instant.now().toString());
        line.put("result", input);
        write(dir.resolve("build-results.jsonl"), (json(line) + "\n").getBytes(StandardCharsets.UTF_8), true);
    }

    /**
     * Keeps one uploaded trace file; false when the type or command id is not a plain file name.
     */
    synchronized boolean trace(String type, String commandId, byte[] csv) {
        if (type == null || commandId == null || !SAFE_NAME.matcher(type).matches() || !SAFE_NAME.matcher(commandId).matches()
            || type.startsWith(".") || commandId.startsWith(".")) {
            return false;
        }
        Path traces = dir.resolve("telemetry").resolve("traces").resolve(type);
        write(traces.resolve(commandId + ".csv"), csv, false);
        return true;
    }

    /**
     * The stored traces as type, commandId and size in bytes.
     */
    synchronized List<Map<String, Object>> traces() {
        Path traces = dir.resolve("telemetry").resolve("traces");
        if (!Files.isDirectory(traces)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(traces, 2)) {
            return files.filter(Files::isRegularFile).sorted().map(f -> {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("type", f.getParent().getFileName().toString());
                entry.put("commandId", f.getFileName().toString().replaceFirst("\\.csv$", ""));
                try {
                    entry.put("bytes", Files.size(f));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return entry;
            }).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String json(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(Path file, byte[] bytes, boolean append) {
        try {
            Files.createDirectories(file.getParent());
            if (append) {
                Files.write(file, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                Files.write(file, bytes);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
