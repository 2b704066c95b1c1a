/*
 * Decides whether the LST store persisted under lstDir can be reused as is, updated incrementally,
 * or must be rebuilt, by checking a JSON cache manifest against git and the working tree. validate
 * runs its checks in order (manifest present, format version 3, a sources directory, the saved
 * tree hash against HEAD's tree) and then classifies each line of git status output. Paths the
 * store covers come from the manifest.csv files under sources. Content hashes of dirty files,
 * saved in the previous manifest, let it skip files unchanged since the last build and catch files
 * reverted to HEAD. Each full-rebuild verdict is appended to build.log with its reason.
 */
package io.moderne.cli.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.build.prebuild.PrebuildHashes;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.openrewrite.jgit.lib.ObjectId;

/**
 * Validates whether a persisted LST store is still usable by checking HEAD,
 * the working tree, and build-config files.
 */
class LstCache {

    /**
     * Read by validate and loadManifest and written by writeManifest, which first writes a sibling
     * file with a ".tmp" suffix and then moves it into place.
     */
    static final String CACHE_MANIFEST_FILENAME = "cache-manifest.json";

    /**
     * Matched against the last path segment only, so any of these names in any directory (for
     * example "sub/module/pom.xml") forces a full rebuild once it shows up in git status.
     */
    static final Set<String> BUILD_CONFIG_FILENAMES = Set.of(
            "build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts",
            "gradle.properties", "pom.xml", "build.sbt",
            "BUILD", "BUILD.bazel", "WORKSPACE", "WORKSPACE.bazel", "MODULE.bazel"
    );

    private final Path repoRoot;
    private final Path lstDir;
    /**
     * Every diagnostic from validation, git failures and manifest writes is appended to this file
     * inside the LST directory.
     */
    private final Path buildLog;

    /**
     * REUSE means there is nothing to re-parse, INCREMENTAL_UPDATE means the result lists name
     * files to re-parse or drop, and FULL_REBUILD carries no paths at all.
     */
    enum CacheOutcome {
        REUSE,
        INCREMENTAL_UPDATE,
        FULL_REBUILD
    }

    /**
     * coveredPaths and deletedFiles hold repo-relative paths with forward slashes, while both Java
     * file lists hold absolute paths resolved against repoRoot. workingTreeHashes maps each dirty
     * path hashed during this run to its content hash, in the same shape validate reads from the
     * manifest's workingTreeHashes key.
     */
    record CacheValidationResult(
            CacheOutcome outcome,
            @Nullable Path v3Path,
            Set<String> coveredPaths,
            List<Path> changedJavaFiles,
            List<Path> newJavaFiles,
            Set<String> deletedFiles,
            Map<String, String> workingTreeHashes
    ) {
        /**
         * Uses null for v3Path and empty immutable collections, so callers must test the outcome
         * before using the path.
         */
        static CacheValidationResult fullRebuild() {
            return new CacheValidationResult(CacheOutcome.FULL_REBUILD, null, Set.of(),
                    List.of(), List.of(), Set.of(), Map.of());
        }

        static CacheValidationResult reuse(Path v3Path, Set<String> coveredPaths,
                                           Map<String, String> workingTreeHashes) {
            return new CacheValidationResult(CacheOutcome.REUSE, v3Path, coveredPaths,
                    List.of(), List.of(), Set.of(), workingTreeHashes);
        }

        static CacheValidationResult incremental(Path v3Path, Set<String> coveredPaths,
                                                 List<Path> changedJavaFiles, List<Path> newJavaFiles,
                                                 Set<String> deletedFiles,
                                                 Map<String, String> workingTreeHashes) {
            return new CacheValidationResult(CacheOutcome.INCREMENTAL_UPDATE, v3Path, coveredPaths,
                    changedJavaFiles, newJavaFiles, deletedFiles, workingTreeHashes);
        }
    }

    /**
     * repoRoot is the working directory for the git commands and the base for resolving status
     * paths; buildLog is derived from lstDir.
     */
    LstCache(Path repoRoot, Path lstDir) {
        this.repoRoot = repoRoot;
        this.lstDir = lstDir;
        this.buildLog = lstDir.resolve("build.log");
    }

    /**
     * The suppression covers the unchecked cast of the manifest's workingTreeHashes entry. The
     * cheapest checks run first, and the first one that fails returns FULL_REBUILD without reading
     * covered paths or hashing any files.
     */
    @SuppressWarnings("unchecked")
    CacheValidationResult validate() {
        Path manifestFile = lstDir.resolve(CACHE_MANIFEST_FILENAME);

        if (!Files.exists(manifestFile)) {
            logRebuildReason("no cache manifest file");
            return CacheValidationResult.fullRebuild();
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            // Jackson maps JSON objects to Maps and small integral numbers to Integer, which is
            // what the formatVersion check below relies on.
            Map<String, Object> manifest = mapper.readValue(manifestFile.toFile(),
                    new TypeReference<>() {});

            // Check V3 format version
            Object formatVersion = manifest.get("formatVersion");
            // A missing key, a string "3" or a floating value such as 3.0 all fail this test and
            // force a rebuild.
            if (!(formatVersion instanceof Integer) || (Integer) formatVersion != 3) {
                logRebuildReason("format version mismatch: " + formatVersion);
                return CacheValidationResult.fullRebuild();
            }

            // V3: the store's sources live directly under the LST dir
            if (!Files.isDirectory(lstDir.resolve("sources"))) {
                logRebuildReason("V3 store not found");
                return CacheValidationResult.fullRebuild();
            }

            // Check tree hash
            String savedTreeHash = (String) manifest.get("treeHash");
            if (savedTreeHash == null) {
                logRebuildReason("no tree hash in manifest");
                return CacheValidationResult.fullRebuild();
            }

            // HEAD^{tree} resolves to the tree object rather than the commit, so a new commit
            // whose tree content is identical still matches the saved hash.
            String currentHead = gitRevParse("HEAD^{tree}");
            if (currentHead == null) {
                logRebuildReason("could not resolve HEAD tree hash");
                return CacheValidationResult.fullRebuild();
            }

            // Any committed change, even to a single Java file, is not handled incrementally; only
            // uncommitted working-tree differences are.
            if (!savedTreeHash.equals(currentHead)) {
                logRebuildReason("committed tree hash changed");
                return CacheValidationResult.fullRebuild();
            }

            // Get list of changed/untracked files from git status
            List<String> statusOutput = gitStatus();
            if (statusOutput == null) {
                logRebuildReason("could not run git status");
                return CacheValidationResult.fullRebuild();
            }

            // Read only after the git checks pass, because walking the store can be much more
            // costly than the earlier checks.
            Set<String> coveredPaths = readCoveredPaths(lstDir);

            // Previously saved hashes for dirty files
            Map<String, String> previousHashes = manifest.get("workingTreeHashes") instanceof Map ?
                    (Map<String, String>) manifest.get("workingTreeHashes") : Map.of();

            List<Path> changedJavaFiles = new ArrayList<>();
            List<Path> newJavaFiles = new ArrayList<>();
            Set<String> deletedFiles = new HashSet<>();
            Map<String, String> currentHashes = new LinkedHashMap<>();

            for (String line : statusOutput) {
                // The shortest usable line is two status characters, a space and a one-character
                // path, so anything shorter is skipped.
                if (line.length() < 4) {
                    continue;
                }
                char index = line.charAt(0);
                char workTree = line.charAt(1);
                // git status --porcelain format: XY PATH (XY = 2-char status, then space, then path)
                String rawFilePath = line.substring(3);

                // Handle renames: R  old -> new — treat old as deleted, new as new
                int arrowIndex = rawFilePath.indexOf(" -> ");
                // For "R  a/Old.java -> a/New.java", "a/Old.java" is recorded as deleted only if
                // the store covers it, and processing goes on with "a/New.java" as the path.
                if (arrowIndex >= 0) {
                    String deletedPath = rawFilePath.substring(0, arrowIndex).replace('\\', '/');
                    rawFilePath = rawFilePath.substring(arrowIndex + 4);
                    if (coveredPaths.contains(deletedPath)) {
                        deletedFiles.add(deletedPath);
                    }
                }

                // Backslashes become forward slashes so the path can be compared with coveredPaths
                // and the prefix checks below.
                String filePath = rawFilePath.replace('\\', '/');

                // Skip files under .moderne/ and .git/
                if (filePath.startsWith(".moderne/") || filePath.startsWith(".git/")) {
                    continue;
                }

                // Check if build config file changed → full rebuild
                String fileName = filePath.contains("/") ?
                        filePath.substring(filePath.lastIndexOf('/') + 1) : filePath;
                // Checked before the deleted test, so removing or renaming a build file also
                // forces a full rebuild.
                if (BUILD_CONFIG_FILENAMES.contains(fileName)) {
                    logRebuildReason("build config file changed: " + filePath);
                    return CacheValidationResult.fullRebuild();
                }
                // The name alone is not enough; it must sit under a gradle/wrapper/ directory.
                if (fileName.equals("gradle-wrapper.properties") && filePath.contains("gradle/wrapper/")) {
                    logRebuildReason("gradle wrapper changed: " + filePath);
                    return CacheValidationResult.fullRebuild();
                }

                // A deletion in either the index or the work-tree column counts. Deleted files are
                // never hashed, so they stay out of currentHashes.
                boolean isDeleted = index == 'D' || workTree == 'D';
                // Check if this is a Java file
                boolean isJavaFile = filePath.endsWith(".java");
                boolean wasTrackedByLst = coveredPaths.contains(filePath);

                if (isDeleted) {
                    if (wasTrackedByLst) {
                        deletedFiles.add(filePath);
                    }
                    continue;
                }

                // Hash the file content for oscillation detection
                String hash = PrebuildHashes.hashFile(repoRoot.resolve(filePath));
                if (hash != null) {
                    currentHashes.put(filePath, hash);

                    // If hash unchanged since last build, skip (oscillation)
                    if (hash.equals(previousHashes.get(filePath))) {
                        continue;
                    }
                }

                // Java files are split by whether the store already holds them: covered ones are
                // re-parsed, uncovered ones are added.
                if (isJavaFile) {
                    if (wasTrackedByLst) {
                        changedJavaFiles.add(repoRoot.resolve(filePath));
                    } else {
                        newJavaFiles.add(repoRoot.resolve(filePath));
                    }
                } else {
                    // Non-Java file changed that was covered by LST
                    if (wasTrackedByLst) {
                        // A covered non-Java file cannot be updated incrementally, so it forces a
                        // full rebuild; uncovered non-Java files are ignored.
                        logRebuildReason("covered non-Java file changed: " + filePath);
                        return CacheValidationResult.fullRebuild();
                    }
                    // Non-Java file not covered by LST — ignore
                }
            }

            // Check for previously-dirty files that have now been reverted (appear in neither status nor deleted)
            for (String prevPath : previousHashes.keySet()) {
                // A path hashed last time but absent from this status is back at HEAD content,
                // which differs from what the store parsed. For example, A.java saved with hash h1
                // and then restored with git checkout no longer appears in status, so it lands in
                // changedJavaFiles here.
                if (!currentHashes.containsKey(prevPath) && !deletedFiles.contains(prevPath)) {
                    // File was previously dirty but is no longer in git status — reverted to HEAD
                    Path absPath = repoRoot.resolve(prevPath);
                    boolean wasTrackedByLst = coveredPaths.contains(prevPath);
                    // A previously dirty file that is now gone from disk counts as a deletion, but
                    // only if the store covers it.
                    if (!Files.exists(absPath)) {
                        if (wasTrackedByLst) {
                            deletedFiles.add(prevPath);
                        }
                        continue;
                    }
                    if (prevPath.endsWith(".java")) {
                        if (wasTrackedByLst) {
                            changedJavaFiles.add(absPath);
                        } else {
                            newJavaFiles.add(absPath);
                        }
                    } else if (wasTrackedByLst) {
                        logRebuildReason("previously-dirty covered non-Java file reverted: " + prevPath);
                        return CacheValidationResult.fullRebuild();
                    }
                }
            }

            if (changedJavaFiles.isEmpty() && newJavaFiles.isEmpty() && deletedFiles.isEmpty()) {
                // Even on reuse, currentHashes is returned so the next manifest can record the
                // present dirty state.
                return CacheValidationResult.reuse(lstDir, coveredPaths, currentHashes);
            }

            return CacheValidationResult.incremental(lstDir, coveredPaths, changedJavaFiles,
                    newJavaFiles, deletedFiles, currentHashes);

        } catch (Exception e) {
            // Catches JSON parse errors, IO errors from readCoveredPaths and ClassCastExceptions
            // from the manifest casts, such as a non-string treeHash, and turns each into a logged
            // full rebuild.
            logRebuildReason("exception: " + e.getClass().getName() + ": " + e.getMessage());
            return CacheValidationResult.fullRebuild();
        }
    }

    @Nullable
    Map<String, Object> loadManifest() {
        Path manifestFile = lstDir.resolve(CACHE_MANIFEST_FILENAME);
        try {
            return new ObjectMapper().readValue(manifestFile.toFile(),
                    new TypeReference<>() {});
        } catch (Exception e) {
            return null;
        }
    }

    void writeManifest(Map<String, Object> manifest) {
        try {
            Files.createDirectories(lstDir);
            ObjectMapper mapper = new ObjectMapper();
            // The temporary file sits in the same directory as the target, so the move that
            // follows stays on one file system.
            Path tempFile = lstDir.resolve(CACHE_MANIFEST_FILENAME + ".tmp");
            mapper.writerWithDefaultPrettyPrinter().writeValue(tempFile.toFile(), manifest);
            Path manifestFile = lstDir.resolve(CACHE_MANIFEST_FILENAME);
            try {
                // Where ATOMIC_MOVE is supported, the old manifest is replaced in a single step;
                // otherwise it falls back to an ordinary replacing move.
                Files.move(tempFile, manifestFile,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tempFile, manifestFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // Write failures are logged and swallowed, so callers get no signal that the manifest
            // was not updated.
            LstManagerUtils.appendLog(buildLog, "Failed to write cache metadata: " + e.getMessage());
        }
    }

    /**
     * Read all source paths from V3 manifests in the store.
     */
    Set<String> readCoveredPaths(Path storeDir) throws IOException {
        // With no sources directory there is nothing covered, and an empty immutable set is
        // returned.
        Path sourcesDir = storeDir.resolve("sources");
        if (!Files.isDirectory(sourcesDir)) {
            return Set.of();
        }
        // A LinkedHashSet drops duplicate paths that appear in several manifests and keeps the
        // order in which they were first seen.
        Set<String> paths = new LinkedHashSet<>();
        try (Stream<Path> walk = Files.walk(sourcesDir)) {
            walk.filter(p -> p.getFileName().toString().equals("manifest.csv"))
                    .filter(Files::isRegularFile)
                    .forEach(manifest -> {
                        try {
                            // An unreadable manifest.csv is silently skipped. Every line of a
                            // readable one contributes its first column, except lines whose first
                            // column is empty.
                            for (String line : Files.readAllLines(manifest)) {
                                String sourcePath = firstCsvColumn(line);
                                if (!sourcePath.isEmpty()) {
                                    paths.add(sourcePath);
                                }
                            }
                        } catch (IOException ignored) {
                        }
                    });
        }
        return paths;
    }

    /**
     * Extract the first CSV column from a line, handling RFC 4180 quoting.
     * Returns an empty string for empty lines.
     */
    static String firstCsvColumn(String line) {
        if (line.isEmpty()) {
            return "";
        }
        // An unquoted field ends at the first comma: "src/A.java,x" gives "src/A.java", and a line
        // with no comma is returned whole.
        if (line.charAt(0) != '"') {
            int comma = line.indexOf(',');
            return comma < 0 ? line : line.substring(0, comma);
        }
        // Quoted field: scan for closing quote, handling "" escapes
        StringBuilder sb = new StringBuilder();
        // For "a,""b""",x the loop appends a and the comma, turns each "" into one quote and stops
        // at the lone closing quote, giving a,"b". A quote that is never closed returns everything
        // after the opening quote.
        for (int i = 1; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    sb.append('"');
                    i++;
                } else {
                    return sb.toString();
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Nullable
    String gitRevParse(String ref) {
        // Because stderr is merged into stdout, an error message from git fails the ObjectId.isId
        // check and yields null instead of being returned as a hash.
        Process process = null;
        try {
            process = new ProcessBuilder("git", "rev-parse", ref)
                    .directory(repoRoot.toFile())
                    .redirectErrorStream(true)
                    .start();
            // readAllBytes returns only once git closes its output, and the 30-second waitFor then
            // bounds the wait for the exit status; the bytes are decoded with the platform default
            // charset.
            String result = new String(process.getInputStream().readAllBytes()).trim();

            // Wait with timeout to avoid hanging
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                return null;
            }
            if (process.exitValue() != 0 || !ObjectId.isId(result)) {
                return null;
            }
            return result;
        } catch (Exception e) {
            LstManagerUtils.appendLog(buildLog, "git rev-parse failed: " + e.getMessage());
            return null;
        } finally {
            if (process != null) {
                // Runs on every path, including the timeout and exception returns, so no git
                // process is left running after the method returns.
                process.destroyForcibly();
            }
        }
    }

    @Nullable
    List<String> gitStatus() {
        // null means git could not be run or failed, which validate treats as a rebuild. An empty
        // list means a clean working tree.
        Process process = null;
        try {
            // --untracked-files=all lists every untracked file on its own line instead of
            // collapsing a new directory to one entry, so new Java files in new directories reach
            // the classification loop.
            process = new ProcessBuilder("git", "status", "--porcelain", "--untracked-files=all")
                    .directory(repoRoot.toFile())
                    .redirectErrorStream(true)
                    .start();
            String output = new String(process.getInputStream().readAllBytes());

            // Wait with timeout to avoid hanging
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                return null;
            }
            if (process.exitValue() != 0) {
                return null;
            }
            // Lines are split on "\n" only, and blank output becomes an empty list rather than a
            // single empty line.
            return output.isBlank() ? List.of() : List.of(output.split("\n"));
        } catch (Exception e) {
            LstManagerUtils.appendLog(buildLog, "git status failed: " + e.getMessage());
            return null;
        } finally {
            if (process != null) {
                process.destroyForcibly();
            }
        }
    }

    private void logRebuildReason(String reason) {
        // Gives every full-rebuild reason the same prefix in build.log.
        LstManagerUtils.appendLog(buildLog, "Cache validation → full rebuild: " + reason);
    }
}
