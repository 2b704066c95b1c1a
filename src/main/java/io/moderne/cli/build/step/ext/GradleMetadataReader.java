/*
 * Reads a Gradle metadata JSON file into untyped maps and builds project and source-set records
 * from them. Missing keys fall back to defaults, and directory strings are rebased onto the given
 * root. Classpath entries are sorted into external, project or local dependencies. When a project
 * or the root carries an embedded gradleProject or gradleSettings object, it is re-serialized to
 * bytes. Project objects are also converted straight into OpenRewrite markers, and the same
 * converters run on stored bytes through readGradleProject and readGradleSettings. Resolved
 * dependencies arrive as a flat table referenced by index, and configurations are built in two
 * passes so that an extendsFrom link can name a configuration that appears later.
 */
package io.moderne.cli.build.step.ext;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.serialization.Dependency;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Tree;
import org.openrewrite.gradle.marker.FeaturePreview;
import org.openrewrite.gradle.marker.GradleBuildscript;
import org.openrewrite.gradle.marker.GradleDependencyConfiguration;
import org.openrewrite.gradle.marker.GradleDependencyConstraint;
import org.openrewrite.gradle.marker.GradlePluginDescriptor;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.gradle.marker.GradleSettings;
import org.openrewrite.maven.tree.GroupArtifact;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.MavenRepository;
import org.openrewrite.maven.tree.ResolvedDependency;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

/**
 * Reads Gradle build metadata JSON into project and source set records, and deserializes the
 * {@link GradleProject} / {@link GradleSettings} data it may carry.
 */
public class GradleMetadataReader {

    /**
     * Shared by every static method here, both for parsing into untyped maps and for writing those
     * maps back to bytes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * formatVersion is 1 and gradleVersion is the empty string when the file omits them, and
     * projects keeps the file's order.
     */
    public record Metadata(int formatVersion, String gradleVersion, List<ProjectMetadata> projects,
                           // Re-serialized gradleSettings JSON; null when absent
                           byte @Nullable [] gradleSettingsJson) {}

    /**
     * projectDir is already rebased onto the root directory. gradleProject is set whenever the
     * JSON held a gradleProject object, but gradleProjectJson can still be null if re-serializing
     * that object threw.
     */
    public record ProjectMetadata(
            String projectPath,
            String projectDir,
            boolean hasKotlinPlugin,
            boolean hasScalaPlugin,
            List<SourceSetMetadata> sourceSets,
            // Parsed gradleProject; null when absent
            @Nullable GradleProject gradleProject,
            // Re-serialized gradleProject JSON; null when absent
            byte @Nullable [] gradleProjectJson,
            @Nullable String javaRuntimeVersion,
            @Nullable String javaVmVendor,
            @Nullable String checkstyleConfigFile,
            @Nullable String jdkHome
    ) {}

    /**
     * The five source and resource directory lists are rebased onto the root, but
     * outputClassesDirs is passed through as read. dependsOn stays null rather than empty when
     * absent.
     */
    public record SourceSetMetadata(
            String name,
            List<String> javaSourceDirectories,
            List<String> kotlinSourceDirectories,
            List<String> groovySourceDirectories,
            List<String> scalaSourceDirectories,
            List<String> resourceDirectories,
            List<Dependency> dependencies,
            List<String> outputClassesDirs,
            @Nullable String javaSourceVersion,
            @Nullable String javaTargetVersion,
            // Whether the compile task was up to date; null when not reported
            @Nullable Boolean compileTaskUpToDate,
            @Nullable String kotlinVersion,
            @Nullable String encoding,
            // Project paths this source set's compile task depends on; null when absent
            @Nullable List<String> dependsOn
    ) {}

    /**
     * The top level must be a JSON object; a field of an unexpected JSON type surfaces as a
     * ClassCastException, not as an IOException.
     */
    @SuppressWarnings("unchecked")
    public static Metadata read(Path metadataJson, Path rootDir) throws IOException {
        Map<String, Object> root = MAPPER.readValue(metadataJson.toFile(), new TypeReference<>() {});

        // Any JSON number is accepted and truncated by intValue, so 2.0 becomes 2.
        int formatVersion = ((Number) root.getOrDefault("formatVersion", 1)).intValue();
        String gradleVersion = (String) root.getOrDefault("gradleVersion", "");

        // projects must be an array of objects; an absent key yields no projects rather than an
        // error.
        List<Map<String, Object>> projectsRaw = (List<Map<String, Object>>) root.getOrDefault("projects", Collections.emptyList());
        var projects = new ArrayList<ProjectMetadata>(projectsRaw.size());

        for (Map<String, Object> projectRaw : projectsRaw) {
            projects.add(deserializeProject(projectRaw, rootDir));
        }

        // The settings object is not parsed here, only copied to bytes for later use by
        // readGradleSettings. A non-object value is ignored, and a write failure is swallowed,
        // leaving the field null.
        byte[] gradleSettingsJson = null;
        Object gradleSettingsRaw;
        if ((gradleSettingsRaw = root.get("gradleSettings")) instanceof Map) {
            try {
                gradleSettingsJson = MAPPER.writeValueAsBytes(gradleSettingsRaw);
            } catch (Exception ignored) {
            }
        }

        return new Metadata(formatVersion, gradleVersion, projects, gradleSettingsJson);
    }

    /**
     * projectPath defaults to ":" and projectDir to the empty string before rebasing. Each source
     * set is built in file order.
     */
    private static ProjectMetadata deserializeProject(Map<String, Object> raw, Path rootDir) {
        String projectPath = (String) raw.getOrDefault("projectPath", ":");
        String projectDir = BuildToolPaths.rebaseOntoRoot((String) raw.getOrDefault("projectDir", ""), rootDir);
        // Absent, null or non-boolean values all count as false.
        boolean hasKotlinPlugin = Boolean.TRUE.equals(raw.get("hasKotlinPlugin"));
        boolean hasScalaPlugin = Boolean.TRUE.equals(raw.get("hasScalaPlugin"));

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> sourceSetsRaw = (List<Map<String, Object>>) raw.getOrDefault("sourceSets",
                Collections.emptyList());

        var sourceSets = new ArrayList<SourceSetMetadata>(sourceSetsRaw.size());
        for (Map<String, Object> sourceSetRaw : sourceSetsRaw) {
            sourceSets.add(deserializeSourceSet(sourceSetRaw, rootDir));
        }

        GradleProject gradleProject = null;
        byte[] gradleProjectJson = null;
        Object gradleProjectRaw;
        // Parsing comes first and its exceptions propagate to the caller. Only the byte copy made
        // afterwards has its failures swallowed.
        if ((gradleProjectRaw = raw.get("gradleProject")) instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> gradleProjectMap = (Map<String, Object>) gradleProjectRaw;
            gradleProject = deserializeGradleProject(gradleProjectMap);
            try {
                gradleProjectJson = MAPPER.writeValueAsBytes(gradleProjectRaw);
            } catch (Exception ignored) {
            }
        }

        // Each of these is null when absent and throws ClassCastException if the JSON holds a
        // non-string.
        String javaRuntimeVersion = (String) raw.get("javaRuntimeVersion");
        String javaVmVendor = (String) raw.get("javaVmVendor");
        String checkstyleConfigFile = (String) raw.get("checkstyleConfigFile");
        String jdkHome = (String) raw.get("jdkHome");
        return new ProjectMetadata(projectPath, projectDir, hasKotlinPlugin, hasScalaPlugin, sourceSets,
                gradleProject, gradleProjectJson, javaRuntimeVersion, javaVmVendor, checkstyleConfigFile,
                jdkHome);
    }

    /**
     * name defaults to "main". compileTaskUpToDate is kept only when it is a real JSON boolean, so
     * a string such as "true" becomes null instead of failing.
     */
    @SuppressWarnings("unchecked")
    private static SourceSetMetadata deserializeSourceSet(Map<String, Object> raw, Path rootDir) {
        List<String> javaSourceDirectories = (List<String>) raw.getOrDefault("javaSourceDirectories", Collections.emptyList());
        List<String> kotlinSourceDirectories = (List<String>) raw.getOrDefault("kotlinSourceDirectories", Collections.emptyList());
        List<String> groovySourceDirectories = (List<String>) raw.getOrDefault("groovySourceDirectories", Collections.emptyList());
        List<String> scalaSourceDirectories = (List<String>) raw.getOrDefault("scalaSourceDirectories", Collections.emptyList());
        List<String> resourceDirectories = (List<String>) raw.getOrDefault("resourceDirectories", Collections.emptyList());
        return new SourceSetMetadata(
                (String) raw.getOrDefault("name", "main"),
                BuildToolPaths.rebaseAllOntoRoot(javaSourceDirectories, rootDir),
                BuildToolPaths.rebaseAllOntoRoot(kotlinSourceDirectories, rootDir),
                BuildToolPaths.rebaseAllOntoRoot(groovySourceDirectories, rootDir),
                BuildToolPaths.rebaseAllOntoRoot(scalaSourceDirectories, rootDir),
                BuildToolPaths.rebaseAllOntoRoot(resourceDirectories, rootDir),
                deserializeClasspathEntries((List<Map<String, String>>) raw.getOrDefault("classpathEntries",
                        Collections.emptyList())),
                (List<String>) raw.getOrDefault("outputClassesDirs", Collections.emptyList()),
                (String) raw.get("javaSourceVersion"),
                (String) raw.get("javaTargetVersion"),
                raw.get("compileTaskUpToDate") instanceof Boolean up ? up : null,
                (String) raw.get("kotlinVersion"),
                (String) raw.get("encoding"),
                (List<String>) raw.get("dependsOn")
        );
    }

    /**
     * Each entry becomes exactly one dependency, chosen by precedence. Full coordinates win: an
     * entry with groupId "g", artifactId "a", version "1" and projectPath ":lib" becomes External
     * with coordinate "g:a". An entry with only projectPath becomes Project, and anything else
     * becomes Local. A missing path falls back to a path built from the empty string.
     */
    private static List<Dependency> deserializeClasspathEntries(List<Map<String, String>> classpathEntries) {
        var dependencies = new ArrayList<Dependency>(classpathEntries.size());

        for (Map<String, String> entry : classpathEntries) {
            Path path = Path.of(entry.getOrDefault("path", ""));
            String groupId = entry.get("groupId");
            String artifactId = entry.get("artifactId");
            String version = entry.get("version");
            String projectPath = entry.get("projectPath");

            if (groupId != null && artifactId != null && version != null) {
                // Group and artifact are joined with a colon into one coordinate, while the
                // version stays a separate argument.
                dependencies.add(new Dependency.External(path, "maven",
                        groupId + ":" + artifactId, version));
            } else if (projectPath != null) {
                dependencies.add(new Dependency.Project(path, projectPath));
            } else {
                dependencies.add(new Dependency.Local(path));
            }
        }

        return dependencies;
    }

    /**
     * Parses serialized {@link GradleProject} JSON.
     */
    public static GradleProject readGradleProject(byte[] json) throws IOException {
        // Takes the same map shape that read copies into gradleProjectJson, so stored project
        // bytes round-trip through this method.
        Map<String, Object> data = MAPPER.readValue(json, new TypeReference<>() {});
        return deserializeGradleProject(data);
    }

    /**
     * Parses serialized {@link GradleSettings} JSON.
     */
    @SuppressWarnings("unchecked")
    public static GradleSettings readGradleSettings(byte[] json) throws IOException {
        // The buildscript's configurations resolve their indexes against the settings object's own
        // resolvedDeps table, which is empty when absent.
        Map<String, Object> data = MAPPER.readValue(json, new TypeReference<>() {});

        List<GradlePluginDescriptor> plugins = deserializePlugins(
                (List<Map<String, Object>>) data.getOrDefault("plugins", Collections.emptyList()));

        Map<String, FeaturePreview> featurePreviews = deserializeFeaturePreviews(
                (Map<String, Object>) data.getOrDefault("featurePreviews", Collections.emptyMap()));

        Map<String, Object> buildscriptRaw = (Map<String, Object>) data.getOrDefault("buildscript", Collections.emptyMap());
        List<Map<String, Object>> resolvedDeps = (List<Map<String, Object>>) data.getOrDefault("resolvedDeps", Collections.emptyList());
        GradleBuildscript buildscript = deserializeBuildscript(buildscriptRaw, resolvedDeps);

        // A fresh random id is generated on every call, so parsing the same bytes twice gives
        // settings markers with different ids.
        return new GradleSettings(
                Tree.randomId(),
                null,
                plugins,
                featurePreviews,
                buildscript
        );
    }

    /**
     * Entries whose value is not an object are skipped. The result keeps the map key, even when
     * the inner name differs, and keeps insertion order. enabled is null unless it is a real
     * boolean, while active defaults to false.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, FeaturePreview> deserializeFeaturePreviews(Map<String, Object> previewsRaw) {
        Map<String, FeaturePreview> previews = new LinkedHashMap<>();
        for (var entry : previewsRaw.entrySet()) {
            Object valueRaw;
            Map<String, Object> previewMap;
            if ((valueRaw = entry.getValue()) instanceof Map) {
                previewMap = (Map<String, Object>) valueRaw;
                String name = (String) previewMap.getOrDefault("name", entry.getKey());
                boolean active = Boolean.TRUE.equals(previewMap.get("active"));
                Object enabledRaw;
                Boolean enabled = (enabledRaw = previewMap.get("enabled")) instanceof Boolean ? (Boolean) enabledRaw : null;
                previews.put(entry.getKey(), new FeaturePreview(name, active, enabled));
            }
        }
        return previews;
    }

    /**
     * group and version may be null, while name and path default to the empty string.
     */
    @SuppressWarnings("unchecked")
    static GradleProject deserializeGradleProject(Map<String, Object> data) {
        List<Map<String, Object>> pluginsRaw = (List<Map<String, Object>>) data.getOrDefault("plugins", Collections.emptyList());
        List<GradlePluginDescriptor> plugins = deserializePlugins(pluginsRaw);

        List<Map<String, Object>> mavenReposRaw = (List<Map<String, Object>>) data.getOrDefault("mavenRepositories", Collections.emptyList());
        List<MavenRepository> mavenRepositories = deserializeRepositories(mavenReposRaw);

        // Resolved-dependency table shared by all configurations, referenced by index.
        List<Map<String, Object>> resolvedDeps = (List<Map<String, Object>>) data.getOrDefault("resolvedDeps", Collections.emptyList());

        // The project's configurations and its buildscript read the same resolvedDeps table.
        // However, each deserializeConfigurations call creates its own memo, so the two never
        // share ResolvedDependency instances.
        Map<String, Object> nameToConfigRaw = (Map<String, Object>) data.getOrDefault("nameToConfiguration", Collections.emptyMap());
        Map<String, GradleDependencyConfiguration> nameToConfiguration = deserializeConfigurations(nameToConfigRaw, resolvedDeps);

        Map<String, Object> buildscriptRaw = (Map<String, Object>) data.getOrDefault("buildscript", Collections.emptyMap());
        GradleBuildscript buildscript = deserializeBuildscript(buildscriptRaw, resolvedDeps);

        // As with settings, every call assigns a new random id.
        return GradleProject.builder()
                .id(Tree.randomId())
                .group((String) data.get("group"))
                .name((String) data.getOrDefault("name", ""))
                .version((String) data.get("version"))
                .path((String) data.getOrDefault("path", ""))
                .plugins(plugins)
                .mavenRepositories(mavenRepositories)
                .nameToConfiguration(nameToConfiguration)
                .buildscript(buildscript)
                .build();
    }

    /**
     * fullyQualifiedClassName defaults to the empty string, while id may be null.
     */
    private static List<GradlePluginDescriptor> deserializePlugins(List<Map<String, Object>> pluginsRaw) {
        var plugins = new ArrayList<GradlePluginDescriptor>(pluginsRaw.size());
        for (Map<String, Object> p : pluginsRaw) {
            plugins.add(new GradlePluginDescriptor(
                    (String) p.getOrDefault("fullyQualifiedClassName", ""),
                    (String) p.get("id")
            ));
        }
        return plugins;
    }

    private static List<MavenRepository> deserializeRepositories(List<Map<String, Object>> reposRaw) {
        var repos = new ArrayList<MavenRepository>(reposRaw.size());
        for (Map<String, Object> r : reposRaw) {
            Object knownToExistRaw;
            // knownToExist is taken only from a real boolean and otherwise defaults to true. id
            // and uri default to the empty string, and the last two constructor arguments are
            // always null.
            repos.add(new MavenRepository(
                    (String) r.getOrDefault("id", ""),
                    (String) r.getOrDefault("uri", ""),
                    (String) r.get("releases"),
                    (String) r.get("snapshots"),
                    (knownToExistRaw = r.get("knownToExist")) instanceof Boolean ? (Boolean) knownToExistRaw : true,
                    (String) r.get("username"),
                    (String) r.get("password"),
                    null,
                    null
            ));
        }
        return repos;
    }

    /**
     * Builds the {@link ResolvedDependency} at one index of the shared resolved-dependency table,
     * memoized by index and depth. An index already on the current ancestor path is built without
     * children, so cyclic input terminates.
     */
    @SuppressWarnings("unchecked")
    private static ResolvedDependency buildResolvedDep(List<Map<String, Object>> resolvedDepsRaw, int idx, int depth,
                                                       Map<Long, ResolvedDependency> memo) {
        // Each top-level lookup starts with an empty ancestor set, while sharing the caller's
        // memo.
        return buildResolvedDep(resolvedDepsRaw, idx, depth, memo, new HashSet<>());
    }

    @SuppressWarnings("unchecked")
    private static ResolvedDependency buildResolvedDep(List<Map<String, Object>> resolvedDepsRaw, int idx, int depth,
                                                       Map<Long, ResolvedDependency> memo, Set<Integer> onPath) {
        // The index goes into the high 32 bits and the depth into the low 32. For example, index 3
        // at depth 2 gives (3 << 32) | 2 = 12884901890. The same table row reached at different
        // depths yields distinct objects, because depth is stored on each one.
        long cacheKey = ((long) idx << 32) | (depth & 0xffffffffL);
        ResolvedDependency cached;
        if ((cached = memo.get(cacheKey)) != null) {
            return cached;
        }
        // An index outside the table throws IndexOutOfBoundsException.
        Map<String, Object> raw = resolvedDepsRaw.get(idx);
        // groupId and artifactId default to the empty string. The first and last constructor
        // arguments are always null.
        ResolvedGroupArtifactVersion gav = new ResolvedGroupArtifactVersion(null,
                (String) raw.getOrDefault("groupId", ""),
                (String) raw.getOrDefault("artifactId", ""),
                (String) raw.get("version"),
                null);

        org.openrewrite.maven.tree.Dependency requested = null;
        // requested is parsed only when it is an object; otherwise it stays null.
        if (raw.get("requested") instanceof Map) {
            requested = deserializeRequestedDependency((Map<String, Object>) raw.get("requested"));
        }

        List<ResolvedDependency> deps;
        // Only recurse into a node not already on the current path (cycle guard).
        if (onPath.add(idx)) {
            List<Number> childIndexes = (List<Number>) raw.getOrDefault("deps", Collections.emptyList());
            deps = new ArrayList<>(childIndexes.size());
            for (Number childIdx : childIndexes) {
                deps.add(buildResolvedDep(resolvedDepsRaw, childIdx.intValue(), depth + 1, memo, onPath));
            }
            // Removing the index after its children are built keeps a diamond, where two siblings
            // reach the same row, from being mistaken for a cycle.
            onPath.remove(idx);
        } else {
            deps = Collections.emptyList();
        }

        // optional is cast directly, so a non-boolean JSON value throws ClassCastException, while
        // an absent one passes null.
        ResolvedDependency resolved = ResolvedDependency.builder()
                .gav(gav)
                .requested(requested)
                .type((String) raw.get("type"))
                .classifier((String) raw.get("classifier"))
                .optional((Boolean) raw.get("optional"))
                .depth(depth)
                .dependencies(deps)
                .build();
        // Caching happens only after the whole subtree is built, so a node seen again at the same
        // depth reuses the finished instance.
        memo.put(cacheKey, resolved);
        return resolved;
    }

    /**
     * Configurations are first created without parents and then linked, so extendsFrom may name a
     * configuration that appears later in the map, or in no particular order.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, GradleDependencyConfiguration> deserializeConfigurations(
            Map<String, Object> nameToConfigRaw, List<Map<String, Object>> resolvedDepsRaw) {
        Map<String, GradleDependencyConfiguration> configurations = new LinkedHashMap<>();
        // First pass: create all configurations, remembering extendsFrom edges by configuration name
        Map<String, List<String>> extendsFromNames = new LinkedHashMap<>();
        // One memo serves every configuration in this call, so two configurations listing the same
        // index at depth 0 share one ResolvedDependency.
        Map<Long, ResolvedDependency> resolvedMemo = new HashMap<>();
        for (var entry : nameToConfigRaw.entrySet()) {
            Map<String, Object> raw = (Map<String, Object>) entry.getValue();
            // The key in the result is the inner name when present, otherwise the outer map key.
            // If two entries resolve to the same name, the later one replaces the earlier one in
            // both maps.
            String name = (String) raw.getOrDefault("name", entry.getKey());

            // Parent names are only recorded here, because the parents may not exist yet.
            extendsFromNames.put(name, (List<String>) raw.getOrDefault("extendsFrom", Collections.emptyList()));

            List<org.openrewrite.maven.tree.Dependency> requested = deserializeRequestedDependencies(
                    (List<Map<String, Object>>) raw.getOrDefault("requested", Collections.emptyList()));

            // directResolved is a list of indexes into the shared resolved-dependency table.
            List<Number> directResolvedIndexes = (List<Number>) raw.getOrDefault("directResolved", Collections.emptyList());
            List<ResolvedDependency> directResolved = new ArrayList<>(directResolvedIndexes.size());
            for (Number idx : directResolvedIndexes) {
                // Direct dependencies are depth 0, and their transitive children count up from
                // there.
                directResolved.add(buildResolvedDep(resolvedDepsRaw, idx.intValue(), 0, resolvedMemo));
            }

            List<GradleDependencyConstraint> constraints = deserializeConstraints(
                    (List<Map<String, Object>>) raw.getOrDefault("constraints", Collections.emptyList()));

            // Attributes are used only when they form an object; their values are not checked to
            // be strings.
            Map<String, String> attributes = raw.get("attributes") instanceof Map ? (Map<String, String>) raw.get("attributes") : Collections.emptyMap();

            // Each of the four boolean flags is false unless the JSON holds a literal true.
            GradleDependencyConfiguration config = new GradleDependencyConfiguration(
                    name,
                    (String) raw.get("description"),
                    Boolean.TRUE.equals(raw.get("isTransitive")),
                    Boolean.TRUE.equals(raw.get("isCanBeResolved")),
                    Boolean.TRUE.equals(raw.get("isCanBeConsumed")),
                    Boolean.TRUE.equals(raw.get("isCanBeDeclared")),
                    Collections.emptyList(), // wired in second pass
                    requested,
                    directResolved,
                    (String) raw.get("exceptionType"),
                    (String) raw.get("message"),
                    constraints,
                    attributes
            );
            configurations.put(name, config);
        }

        // Second pass: wire extendsFrom relationships
        for (var entry : extendsFromNames.entrySet()) {
            GradleDependencyConfiguration config;
            // Configurations without parents keep the empty list set in the first pass. Parent
            // names with no matching configuration are dropped without error.
            if ((config = configurations.get(entry.getKey())) != null && !entry.getValue().isEmpty()) {
                List<GradleDependencyConfiguration> extendsFrom = new ArrayList<>();
                for (String parentName : entry.getValue()) {
                    GradleDependencyConfiguration parent;
                    if ((parent = configurations.get(parentName)) != null) {
                        extendsFrom.add(parent);
                    }
                }
                // This mutates the already-built configuration in place. The parents are the same
                // instances held in the map, so the result forms an object graph rather than
                // copies.
                config.unsafeSetExtendsFrom(extendsFrom);
            }
        }

        return configurations;
    }

    private static List<org.openrewrite.maven.tree.Dependency> deserializeRequestedDependencies(
            List<Map<String, Object>> requestedRaw) {
        var deps = new ArrayList<org.openrewrite.maven.tree.Dependency>(requestedRaw.size());
        for (Map<String, Object> r : requestedRaw) {
            deps.add(deserializeRequestedDependency(r));
        }
        return deps;
    }

    /**
     * groupId may stay null while artifactId defaults to the empty string. optional is kept as
     * text via toString, so a JSON true becomes "true". attributes falls back to an empty map when
     * it is not an object.
     */
    @SuppressWarnings("unchecked")
    private static org.openrewrite.maven.tree.Dependency deserializeRequestedDependency(Map<String, Object> r) {
        GroupArtifactVersion gav = new GroupArtifactVersion(
                (String) r.get("groupId"),
                (String) r.getOrDefault("artifactId", ""),
                (String) r.get("version")
        );

        List<GroupArtifact> exclusions = deserializeExclusions(
                (List<Map<String, Object>>) r.getOrDefault("exclusions", Collections.emptyList()));

        Map<String, String> attributes = r.get("attributes") instanceof Map ? (Map<String, String>) r.get("attributes") : Collections.emptyMap();

        return org.openrewrite.maven.tree.Dependency.builder()
                .gav(gav)
                .classifier((String) r.get("classifier"))
                .type((String) r.get("type"))
                .scope((String) r.get("scope"))
                .exclusions(exclusions)
                .optional(r.get("optional") != null ? r.get("optional").toString() : null)
                .attributes(attributes)
                .build();
    }

    /**
     * groupId may be null, while artifactId defaults to the empty string.
     */
    private static List<GroupArtifact> deserializeExclusions(List<Map<String, Object>> exclusionsRaw) {
        var exclusions = new ArrayList<GroupArtifact>(exclusionsRaw.size());
        for (Map<String, Object> e : exclusionsRaw) {
            exclusions.add(new GroupArtifact((String) e.get("groupId"),
                    (String) e.getOrDefault("artifactId", "")));
        }
        return exclusions;
    }

    /**
     * groupId and artifactId default to the empty string, rejectedVersions to an empty list, and
     * every other version field may be null.
     */
    @SuppressWarnings("unchecked")
    private static List<GradleDependencyConstraint> deserializeConstraints(
            List<Map<String, Object>> constraintsRaw) {
        var constraints = new ArrayList<GradleDependencyConstraint>(constraintsRaw.size());
        for (Map<String, Object> c : constraintsRaw) {
            constraints.add(GradleDependencyConstraint.builder()
                    .groupId((String) c.getOrDefault("groupId", ""))
                    .artifactId((String) c.getOrDefault("artifactId", ""))
                    .requiredVersion((String) c.get("requiredVersion"))
                    .preferredVersion((String) c.get("preferredVersion"))
                    .strictVersion((String) c.get("strictVersion"))
                    .branch((String) c.get("branch"))
                    .reason((String) c.get("reason"))
                    .rejectedVersions((List<String>) c.getOrDefault("rejectedVersions", Collections.emptyList()))
                    .build());
        }
        return constraints;
    }

    /**
     * The buildscript gets its own repositories and configurations, but its indexes refer to the
     * caller's resolved-dependency table.
     */
    @SuppressWarnings("unchecked")
    private static GradleBuildscript deserializeBuildscript(Map<String, Object> buildscriptRaw,
                                                            List<Map<String, Object>> resolvedDepsRaw) {
        List<Map<String, Object>> mavenReposRaw = (List<Map<String, Object>>) buildscriptRaw.getOrDefault(
                "mavenRepositories", Collections.emptyList());
        List<MavenRepository> mavenRepositories = deserializeRepositories(mavenReposRaw);

        Map<String, Object> nameToConfigRaw = (Map<String, Object>) buildscriptRaw.getOrDefault(
                "nameToConfiguration", Collections.emptyMap());
        Map<String, GradleDependencyConfiguration> nameToConfiguration =
                deserializeConfigurations(nameToConfigRaw, resolvedDepsRaw);

        return new GradleBuildscript(Tree.randomId(), mavenRepositories, nameToConfiguration);
    }

}
