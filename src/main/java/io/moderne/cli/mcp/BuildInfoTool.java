/*
 * Reports a repository's build tool and its compile and test commands by looking for marker files
 * directly in the repository root. handle checks Gradle, Maven, Bazel, npm and .NET in that fixed
 * order, takes the first match, and fills a JSON map with commands, a wrapper flag and a hint.
 * detectBuildSystem applies the same order but returns only the tool name, and hasWrapper checks
 * for either wrapper script. The detection helpers are static and stateless; only handle uses the
 * context, for the root path and for JSON conversion.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class BuildInfoTool implements McpTool {

    private final McpToolContext ctx;

    public BuildInfoTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // The tool takes no arguments, so the input schema has an empty property map.
        McpSchema.Tool tool = new McpSchema.Tool(
                "build_info",
                null,
                """
                Reports the detected build tool plus the canonical compile and test commands for this repository.

                When to use:
                - You are about to run a build or test command and need to know whether to invoke `./gradlew`, `mvn`, `bazel`, `npm`, or `dotnet`.
                - You want to confirm a wrapper script (gradlew, mvnw) is present before assuming the user has a global install.
                - You need a starting hint about offline-build flags or wrapper-vs-system-binary preferences.

                You should:
                1. Call this once at the start of a session that involves building or testing, and reuse the result rather than calling repeatedly.
                2. Prefer the returned `compileCommand` and `testCommand` verbatim — they encode wrapper detection and the project's conventions.
                3. If `buildTool` is "unknown", fall back to reading the README or Makefile rather than guessing.

                Limitations:
                - Detection is by file presence (build.gradle, pom.xml, BUILD, package.json, *.csproj). Polyglot repos report only the first detected build tool.
                - Does not introspect Gradle subprojects, Maven modules, or Bazel target lists. Use the build tool's own query commands for that.
                - Reports nothing about Java version or test framework — those are not yet detected.""",
                new McpSchema.JsonSchema("object", Map.of(), null, null, null, null),
                null, null, null
        );

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        // Every check resolves names against this root only; subdirectories are never inspected.
        Path repoRoot = ctx.getRepoRoot();
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("repositoryRoot", repoRoot.toString());

        // Order decides ties: a root with both build.gradle and pom.xml reports gradle, and one
        // with pom.xml and package.json reports maven.
        if (isGradle(repoRoot)) {
            // The wrapper must be a regular file at the root, so a directory named gradlew does
            // not count.
            boolean hasWrapper = Files.isRegularFile(repoRoot.resolve("gradlew"));
            // With gradlew present this gives "./gradlew classes" and "./gradlew test"; without
            // it, "gradle classes" and "gradle test".
            String cmd = hasWrapper ? "./gradlew" : "gradle";
            response.put("buildTool", "gradle");
            response.put("compileCommand", cmd + " classes");
            response.put("testCommand", cmd + " test");
            response.put("wrapperAvailable", hasWrapper);
            response.put("hint", "Prefer the Gradle wrapper (gradlew) when available. Use --offline for faster builds when dependencies have not changed.");
        } else if (isMaven(repoRoot)) {
            // Mirrors the Gradle branch: with mvnw present, "./mvnw compile"; otherwise "mvn
            // compile".
            boolean hasWrapper = Files.isRegularFile(repoRoot.resolve("mvnw"));
            String cmd = hasWrapper ? "./mvnw" : "mvn";
            response.put("buildTool", "maven");
            response.put("compileCommand", cmd + " compile");
            response.put("testCommand", cmd + " test");
            response.put("wrapperAvailable", hasWrapper);
            response.put("hint", "Prefer the Maven wrapper (mvnw) when available. Use -o for offline mode when dependencies have not changed.");
        } else if (isBazel(repoRoot)) {
            // The Bazel, npm and .NET branches use fixed commands and always report
            // wrapperAvailable as false.
            response.put("buildTool", "bazel");
            response.put("compileCommand", "bazel build //...");
            response.put("testCommand", "bazel test //...");
            response.put("wrapperAvailable", false);
            response.put("hint", "Use 'bazel query' to discover available targets.");
        } else if (isNpm(repoRoot)) {
            response.put("buildTool", "npm");
            response.put("compileCommand", "npm run build");
            response.put("testCommand", "npm test");
            response.put("wrapperAvailable", false);
            response.put("hint", "Check package.json scripts for available commands. Use 'npx' to run project-local binaries.");
        } else if (isDotnet(repoRoot)) {
            response.put("buildTool", "dotnet");
            response.put("compileCommand", "dotnet build");
            response.put("testCommand", "dotnet test");
            response.put("wrapperAvailable", false);
            response.put("hint", "Use 'dotnet restore' first if packages are missing.");
        } else {
            response.put("buildTool", "unknown");
            // Explicit null values keep the compileCommand and testCommand keys in the map, so
            // every branch carries the same keys.
            response.put("compileCommand", null);
            response.put("testCommand", null);
            response.put("wrapperAvailable", false);
            response.put("hint", "No recognized build tool found. Look for a Makefile, shell script, or README with build instructions.");
        }

        return ctx.toJson(response);
    }

    /**
     * Detect the build tool in the given directory. Returns "gradle", "maven",
     * "bazel", "npm", "dotnet", or "unknown".
     */
    public static String detectBuildSystem(Path root) {
        // Uses the same order as handle, so both report the same tool name for a given root.
        if (isGradle(root)) return "gradle";
        if (isMaven(root)) return "maven";
        if (isBazel(root)) return "bazel";
        if (isNpm(root)) return "npm";
        if (isDotnet(root)) return "dotnet";
        return "unknown";
    }

    /**
     * Check whether a Gradle or Maven wrapper script exists in the given directory.
     *
     * @return true if gradlew or mvnw is present
     */
    public static boolean hasWrapper(Path root) {
        // True if either script exists, whatever tool is detected; an mvnw in a Gradle project
        // still returns true.
        return Files.isRegularFile(root.resolve("gradlew"))
                || Files.isRegularFile(root.resolve("mvnw"));
    }

    static boolean isGradle(Path root) {
        // Either settings file alone is enough, so a root holding only settings.gradle counts as
        // Gradle. This helper is package-private, unlike the other detectors.
        return Files.isRegularFile(root.resolve("build.gradle"))
                || Files.isRegularFile(root.resolve("build.gradle.kts"))
                || Files.isRegularFile(root.resolve("settings.gradle"))
                || Files.isRegularFile(root.resolve("settings.gradle.kts"));
    }

    private static boolean isMaven(Path root) {
        // Only a pom.xml at the root counts; poms in module directories are not examined.
        return Files.isRegularFile(root.resolve("pom.xml"));
    }

    private static boolean isBazel(Path root) {
        // Either BUILD or BUILD.bazel at the root marks a Bazel project.
        return Files.isRegularFile(root.resolve("BUILD"))
                || Files.isRegularFile(root.resolve("BUILD.bazel"));
    }

    private static boolean isNpm(Path root) {
        // Any package.json at the root counts, whatever scripts it defines.
        return Files.isRegularFile(root.resolve("package.json"));
    }

    private static boolean isDotnet(Path root) {
        // The glob matches any root entry whose name ends in .csproj or .sln, and one match is
        // enough. try-with-resources closes the stream on every path.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root, "*.{csproj,sln}")) {
            return stream.iterator().hasNext();
        } catch (IOException e) {
            // An unreadable or non-directory root gives false here, so detection falls through to
            // "unknown".
            return false;
        }
    }
}
