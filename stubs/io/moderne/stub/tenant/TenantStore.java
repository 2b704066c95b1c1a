/*
 * Stand-in for the tenant API server: what the local stand-in receives and keeps, under a directory
 * given at start. Recipe deployments pushed with loadRecipes (recipe-deployments.json, read back at
 * the next start), build results reported by builds (build-results.jsonl), uploaded telemetry
 * traces (telemetry/traces/TYPE/COMMAND_ID.csv) and published batch changes
 * (batch/RUN_ID/ORIGIN/PATH/fix.patch with the other fields in fields.json). The recipes of a
 * deployed artifact are read from its jar, downloaded with its dependencies from Maven Central
 * (recipe-artifacts/) on first use.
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeBundleReader;
import org.openrewrite.marketplace.RecipeClassLoader;
import org.openrewrite.marketplace.RecipeListing;
import org.openrewrite.maven.cache.LocalMavenArtifactCache;
import org.openrewrite.maven.marketplace.MavenRecipeBundleResolver;
import org.openrewrite.maven.utilities.MavenArtifactDownloader;

final class TenantStore {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9._-]{1,200}");

    private final Path dir;
    private final List<Map<String, Object>> deployments = new ArrayList<>();
    private final Map<String, List<RecipeListing>> recipes = new ConcurrentHashMap<>();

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

    /**
     * The recipes of a deployed artifact (its groupId, artifactId, version and datedSnapshotVersion).
     */
    List<RecipeListing> recipes(Map<?, ?> artifact) {
        String packageName = artifact.get("groupId") + ":" + artifact.get("artifactId");
        String version = (String) Objects.requireNonNullElse(artifact.get("datedSnapshotVersion"), artifact.get("version"));
        return recipes.computeIfAbsent(packageName + ":" + version, gav -> {
            InMemoryExecutionContext ctx = new InMemoryExecutionContext();
            MavenArtifactDownloader downloader = new MavenArtifactDownloader(
                    new LocalMavenArtifactCache(dir.resolve("recipe-artifacts")), null, t -> {
            }, ctx);
            try (MavenRecipeBundleResolver resolver = new MavenRecipeBundleResolver(ctx, downloader, RecipeClassLoader::new);
                 RecipeBundleReader reader = resolver.resolve(new RecipeBundle("maven", packageName, (String) artifact.get("version"), version, null))) {
                return List.copyOf(reader.read().getAllRecipes());
            } catch (Exception e) {
                throw new Graphql.GraphqlException("The recipes of " + gav + " could not be read: " + e.getMessage());
            }
        });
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

    /**
     * Keeps one published batch change by run id and the origin and path of the repository its git
     * provenance names, replacing an earlier one for the same repository in the same run. Returns
     * RUN_ID/ORIGIN/PATH, or null when the run id, origin or patch is missing or not plain names.
     */
    synchronized String batchChange(Map<String, byte[]> parts) {
        String runId = parts.containsKey("runId") ? new String(parts.get("runId"), StandardCharsets.UTF_8) : null;
        byte[] patch = parts.get("patchFile");
        String originUrl = null;
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            if (!part.getKey().equals("patchFile")) {
                String value = new String(part.getValue(), StandardCharsets.UTF_8);
                try {
                    fields.put(part.getKey(), value.startsWith("{") ? JSON.readValue(value, Object.class) : value);
                } catch (IOException e) {
                    fields.put(part.getKey(), value);
                }
            }
        }
        if (fields.get("gitProvenance") instanceof Map<?, ?> git && git.get("origin") instanceof String o) {
            originUrl = o;
        }
        if (runId == null || patch == null || originUrl == null || !SAFE_NAME.matcher(runId).matches() || runId.startsWith(".")) {
            return null;
        }
        // https://host/acme/res.git and git@host:acme/res.git both give origin "host", path "acme/res".
        String repo = originUrl.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "").replaceFirst("^[^@/]*@", "")
                .replaceFirst("^([^/:]+):\\d*/?", "$1/").replaceFirst("\\.git/?$", "").replaceFirst("/+$", "");
        String[] segments = repo.split("/");
        if (segments.length < 2 || Stream.of(segments).anyMatch(seg -> !SAFE_NAME.matcher(seg).matches() || seg.startsWith("."))) {
            return null;
        }
        Path repoDir = dir.resolve("batch").resolve(runId).resolve(repo);
        write(repoDir.resolve("fix.patch"), patch, false);
        write(repoDir.resolve("fields.json"), json(fields).getBytes(StandardCharsets.UTF_8), false);
        return runId + "/" + repo;
    }

    /**
     * The stored batch changes (of one run, or all) as runId, origin, path, their fields and patch.
     */
    synchronized List<Map<String, Object>> batchChanges(String runId) {
        Path batch = dir.resolve("batch");
        if (!Files.isDirectory(batch)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(batch)) {
            return files.filter(f -> f.getFileName().toString().equals("fix.patch")).sorted().map(f -> {
                Path key = batch.relativize(f.getParent());
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("runId", key.getName(0).toString());
                entry.put("origin", key.getName(1).toString());
                entry.put("path", key.subpath(2, key.getNameCount()).toString().replace('\\', '/'));
                try {
                    entry.put("fields", JSON.readValue(f.resolveSibling("fields.json").toFile(), Object.class));
                    entry.put("patch", Files.readString(f));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return entry;
            }).filter(e -> runId == null || runId.equals(e.get("runId"))).toList();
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
