package io.moderne.cli.build.node;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.constraints.JavaVersionConstraint;
import io.moderne.cli.constraints.VersionRange;
import io.moderne.cli.utils.LogUtils;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Detects Node.js version requirements from common project configuration files.
 * Produces {@link JavaVersionConstraint}s used to determine the appropriate tool version.
 */
public class NodeVersionDetector {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // Matches semver like "v18.0.0", "18.0.0", "18", "20.x"
    private static final Pattern MAJOR_VERSION = Pattern.compile("v?(\\d+)");

    // Matches comparator patterns in semver ranges like ">=14 <=17", ">=14.0.0 <18.0.0"
    private static final Pattern COMPARATOR = Pattern.compile("([><=!]+)?\\s*v?(\\d+)(?:\\.\\S*)?");

    /**
     * Detect Node.js version constraints from all supported files under {@code projectRoot}.
     * Directories excluded by default are skipped, and so are those gitignored by
     * {@code repositorySpec}, unless {@code repositorySpec} is {@code null}.
     */
    public static Collection<JavaVersionConstraint> getNodeVersionConstraints(Path projectRoot,
                                                                          @Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec,
                                                                          @Nullable Path buildLog) {
        List<JavaVersionConstraint> constraints = new ArrayList<>();

        try {
            // Symbolic links are followed; a link cycle is reported by the walker as an
            // IOException and ends up in the warning below.
            Files.walkFileTree(projectRoot, Set.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // The root itself is never skipped, even if it would match the default
                    // exclusions or a gitignore rule.
                    if (!dir.equals(projectRoot)) {
                        if (RepositoryDirectory.directoryExcludedByDefault(dir)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }

                        if (repositorySpec != null && repositorySpec.getMaterialized().getDirectory().isGitIgnored(dir)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    String name = file.getFileName().toString();
                    switch (name) {
                        case "package.json" -> detectFromPackageJson(file, projectRoot, constraints, buildLog);
                        case ".nvmrc" -> detectFromVersionFile(file, projectRoot, ".nvmrc", constraints, buildLog);
                        case ".node-version" ->
                                detectFromVersionFile(file, projectRoot, ".node-version", constraints, buildLog);
                        case ".tool-versions" -> detectFromToolVersions(file, projectRoot, constraints, buildLog);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // A walk failure keeps whatever constraints were found before it; the method still
            // returns them.
            LogUtils.logWarning(buildLog, "Error walking project tree for Node version detection: " + e.getMessage());
        }

        writeConstraintsToLog(constraints, buildLog);

        return constraints;
    }

    // -----------------------------------------------------------------------
    // Per-file detection
    // -----------------------------------------------------------------------

    private static void detectFromPackageJson(Path packageJson, Path projectRoot,
                                              List<JavaVersionConstraint> constraints,
                                              @Nullable Path buildLog) {
        try {
            JsonNode root = MAPPER.readTree(packageJson.toFile());
            String relativePath = projectRoot.relativize(packageJson).toString();

            // engines.node — soft constraint
            JsonNode engines = root.get("engines");
            if (engines != null && engines.has("node")) {
                String nodeRange = engines.get("node").asText();
                if (!nodeRange.isBlank()) {
                    List<VersionRange> ranges = parseSemverRange(nodeRange);
                    if (!ranges.isEmpty()) {
                        // engines.node is always soft: it records a preference, not a requirement.
                        constraints.add(new JavaVersionConstraint(
                                "%s: `engines.node = %s`".formatted(relativePath, nodeRange), ranges).withSoft(true));
                    }
                }
            }

            // devEngines.runtime — hard constraint unless onFail says otherwise
            JsonNode devEngines = root.get("devEngines");
            if (devEngines != null) {
                JsonNode runtime = devEngines.get("runtime");
                // path() yields a missing node whose asText() is empty, so an absent name or
                // version falls out through the equality and isBlank checks without null handling.
                if (runtime != null && "node".equals(runtime.path("name").asText())) {
                    String version = runtime.path("version").asText();
                    if (!version.isBlank()) {
                        List<VersionRange> ranges = parseSemverRange(version);
                        if (!ranges.isEmpty()) {
                            // "warn" and "ignore" produce soft constraints; anything else (default "error") is hard
                            String onFail = runtime.path("onFail").asText("error");
                            boolean soft = "warn".equals(onFail) || "ignore".equals(onFail);
                            constraints.add(new JavaVersionConstraint(
                                    "%s: `devEngines.runtime = %s`".formatted(relativePath, version), ranges).withSoft(soft));
                        }
                    }
                }
            }
        } catch (IOException e) {
            LogUtils.logWarning(buildLog, "Failed to parse " + packageJson + ": " + e.getMessage());
        }
    }

    /**
     * Handles {@code .nvmrc} (nvm) and {@code .node-version} (fnm, nodenv, n).
     * The file contains a bare version number: {@code 18.0.0}, {@code v18.0.0}, {@code 18}, {@code 20.x}.
     */
    private static void detectFromVersionFile(Path file, Path projectRoot, String fileName, List<JavaVersionConstraint> constraints, @Nullable Path buildLog) {
        try {
            String content = Files.readString(file).trim();
            if (content.isEmpty()) {
                return;
            }

            Integer major = extractMajorVersion(content);
            if (major != null) {
                String relativePath = projectRoot.relativize(file).toString();
                constraints.add(new JavaVersionConstraint(
                        "%s: `%s`".formatted(relativePath, content), VersionRange.of(major)).withSoft(true));
            }
        } catch (IOException e) {
            LogUtils.logWarning(buildLog, "Failed to read " + file + ": " + e.getMessage());
        }
    }

    /**
     * Handles {@code .tool-versions} (asdf).
     * Uses Java's {@link Properties} loader for parsing (handles comments etc.).
     * Each line is a space-separated key-value pair: {@code nodejs 18.0.0}.
     */
    private static void detectFromToolVersions(Path file, Path projectRoot, List<JavaVersionConstraint> constraints, @Nullable Path buildLog) {
        try {
            Properties props = new Properties();
            try (var is = Files.newInputStream(file)) {
                // Properties splits a "nodejs 18.0.0" line at the first whitespace, giving key
                // "nodejs" and value "18.0.0".
                props.load(is);
            }

            // asdf uses space-separated "key value" lines; Properties expects "key=value" or "key value"
            // so it handles this format natively
            String nodeVersion = props.getProperty("nodejs");
            // The line scan runs only if Properties found no "nodejs" key.
            if (nodeVersion == null) {
                // Fall back to scanning the lines directly
                for (String line : Files.readAllLines(file)) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith("nodejs ")) {
                        // For "nodejs 18.0.0 20.1.0" the whole remainder is kept, and
                        // extractMajorVersion reads only the leading 18.
                        nodeVersion = trimmed.substring("nodejs ".length()).trim();
                        break;
                    }
                }
            }

            if (nodeVersion != null) {
                Integer major = extractMajorVersion(nodeVersion);
                if (major != null) {
                    String relativePath = projectRoot.relativize(file).toString();
                    constraints.add(new JavaVersionConstraint(
                            "%s: `nodejs %s`".formatted(relativePath, nodeVersion), VersionRange.of(major)).withSoft(true));
                }
            }
        } catch (IOException e) {
            LogUtils.logWarning(buildLog, "Failed to read " + file + ": " + e.getMessage());
        }
    }

    // -----------------------------------------------------------------------
    // Semver range parsing
    // -----------------------------------------------------------------------

    /**
     * Extract the major version number from a string like "18.0.0", "v18.0.0", "18", "20.x".
     * Returns null if no positive major version can be found.
     */
    static @Nullable Integer extractMajorVersion(String versionString) {
        String trimmed = versionString.strip();
        Matcher m = MAJOR_VERSION.matcher(trimmed);
        // lookingAt anchors at the start only, so "18.x" gives 18 while "lts" gives null.
        if (m.lookingAt()) {
            try {
                int major = Integer.parseInt(m.group(1));
                // Zero is rejected, so "0.12" yields no constraint.
                return major > 0 ? major : null;
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    /**
     * Parse a semver range string into {@link VersionRange} objects.
     * Handles caret ranges ({@code ^18.0.0}), tilde ranges ({@code ~18.1.0}),
     * bare versions ({@code 18.0.0}, {@code v18.0.0}), x-ranges ({@code 18.x}),
     * comparators ({@code >=18.0.0}), and compound ranges ({@code >=14 <=17}).
     * Multiple OR-ranges separated by {@code ||} are each parsed independently.
     */
    @SuppressWarnings("ExtractMethodRecommender")
    static List<VersionRange> parseSemverRange(String range) {
        String trimmed = range.strip();

        // Wildcard — matches everything
        if (trimmed.equals("*")) {
            return List.of(VersionRange.ALL);
        }

        // OR-ranges
        if (trimmed.contains("||")) {
            List<VersionRange> result = new ArrayList<>();
            // Each "||" alternative is parsed on its own; unparseable alternatives add nothing, so
            // "^18 || foo" gives only the 18 range.
            for (String part : trimmed.split("\\|\\|")) {
                result.addAll(parseSemverRange(part.strip()));
            }
            return result;
        }

        // Caret range: ^18.0.0 → single major version
        if (trimmed.startsWith("^")) {
            Integer major = extractMajorVersion(trimmed.substring(1));
            if (major != null) {
                // Only the major is kept: "^18.2.0" becomes 18..18, as does "~18.1.0" below.
                return List.of(VersionRange.of(major, major));
            }
            return List.of();
        }

        // Tilde range: ~18.1.0 → single major version
        if (trimmed.startsWith("~")) {
            Integer major = extractMajorVersion(trimmed.substring(1));
            if (major != null) {
                return List.of(VersionRange.of(major, major));
            }
            return List.of();
        }

        // X-range: 18.x, 18.x.x, 18.* → single major version
        if (trimmed.matches("v?\\d+\\.[xX*].*")) {
            Integer major = extractMajorVersion(trimmed);
            if (major != null) {
                return List.of(VersionRange.of(major, major));
            }
            return List.of();
        }

        // Try to parse comparators (>=, >, <=, <, =)
        // Build a range from the parsed comparators
        record Comparator(String op, int major) {}
        List<Comparator> comparators = new ArrayList<>();
        Matcher m = COMPARATOR.matcher(trimmed);
        while (m.find()) {
            String op = m.group(1);
            // group(2) is all digits, yet a run past Integer.MAX_VALUE throws
            // NumberFormatException out of this method.
            int major = Integer.parseInt(m.group(2));
            comparators.add(new Comparator(op != null ? op : "", major));
        }

        // All comparators narrow one range: ">=14 <18" gives lower 14, upper 17; a hyphen range
        // "14 - 16" gives 14..14 because both bare numbers count as exact.
        if (comparators.size() >= 2) {
            // Compound range: lower bound and upper bound
            int lower = Integer.MIN_VALUE;
            int upper = Integer.MAX_VALUE;

            for (var c : comparators) {
                switch (c.op()) {
                    case ">=" -> lower = Math.max(lower, c.major());
                    // ">" and "<" move the bound by one major: ">17" means from 18, "<18" means up
                    // to 17.
                    case ">" -> lower = Math.max(lower, c.major() + 1);
                    case "<=" -> upper = Math.min(upper, c.major());
                    case "<" -> upper = Math.min(upper, c.major() - 1);
                    default -> {
                        // Exact version appears as both bounds
                        lower = Math.max(lower, c.major());
                        upper = Math.min(upper, c.major());
                    }
                }
            }

            VersionRange result = VersionRange.of(lower, upper);
            // A bound pair that VersionRange.of reports as NONE, such as ">=18 <16", produces no
            // range.
            return result == VersionRange.NONE ? List.of() : List.of(result);
        }

        if (comparators.size() == 1) {
            Comparator c = comparators.getFirst();
            if (c.op().isEmpty() || "=".equals(c.op())) {
                // A lone bare or "=" version is exact: "18.0.0" or "=18" means 18 only.
                return List.of(VersionRange.of(c.major(), c.major()));
            }
            return switch (c.op()) {
                case ">=" -> List.of(VersionRange.of(c.major(), Integer.MAX_VALUE));
                case ">" -> List.of(VersionRange.of(c.major() + 1, Integer.MAX_VALUE));
                case "<=" -> List.of(VersionRange.of(Integer.MIN_VALUE, c.major()));
                case "<" -> List.of(VersionRange.of(Integer.MIN_VALUE, c.major() - 1));
                // Operators such as "!=" or "=>" fall through here and yield no range.
                default -> List.of();
            };
        }

        return List.of();
    }

    private static void writeConstraintsToLog(Collection<JavaVersionConstraint> constraints, @Nullable Path log) {
        if (log != null && !constraints.isEmpty()) {
            LogUtils.logCommandInfo(log, Map.of("Detected the following Node.js version constraints", constraints));
        }
    }
}
