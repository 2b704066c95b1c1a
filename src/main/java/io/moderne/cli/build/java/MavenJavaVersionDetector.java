/*
 * Walks a Maven project tree and infers which Java versions its build accepts, returning the
 * collected JavaVersionConstraint objects. getJavaVersionConstraints first walks the directory
 * tree to gather POM files, and on the way checks `maven.config`/`jvm.config` for module flags and
 * `.sdkmanrc` for a pinned JDK. It then parses all POMs in one batch with an OpenRewrite
 * MavenParser, using a context built by createExecutionContext around an H2 POM cache. POMs that
 * carry a MavenResolutionResult marker go through property, dependency and plugin checks; every
 * other parsed file gets only a property scan of its XML or raw text. Every finding goes into one
 * shared DetectedVersionConstraints, which writes to the build log before its constraints are
 * returned.
 */
package io.moderne.cli.build.java;

import com.fasterxml.jackson.databind.JsonNode;

import io.moderne.cli.LstArtifacts;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.step.MavenSettingsConfiguration;
import io.moderne.cli.constraints.JavaVersionConstraint;
import io.moderne.cli.constraints.VersionRange;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.http.HttpClientSender;
import io.moderne.cli.http.ModHttpClientBuilder;
import io.moderne.cli.maven.H2MvStorePomCache;
import io.moderne.organizations.RepositorySpec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.HttpSenderExecutionContextView;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.maven.MavenExecutionContextView;
import org.openrewrite.maven.MavenParser;
import org.openrewrite.maven.MavenSettings;
import org.openrewrite.maven.internal.MavenParsingException;
import org.openrewrite.maven.tree.Dependency;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.MavenResolutionResult;
import org.openrewrite.maven.tree.Plugin;
import org.openrewrite.maven.tree.Pom;
import org.openrewrite.maven.tree.ResolutionEventListener;
import org.openrewrite.maven.tree.ResolvedPom;
import org.openrewrite.maven.tree.Version;
import org.openrewrite.tree.ParseError;
import org.openrewrite.xml.tree.Xml;

import static io.moderne.cli.utils.LogUtils.logStackTrace;
import static io.moderne.cli.utils.LogUtils.logWarning;

/**
 * Lombok generates a constructor taking only mavenCacheFile, the sole final instance field.
 */
@RequiredArgsConstructor
public class MavenJavaVersionDetector {
    /**
     * Matches `--add-opens` or `--add-exports`. Each match is recorded as a Java 9 lower bound,
     * and the matched text is placed in the constraint label.
     */
    private static final Pattern ADD_OPENS = Pattern.compile("--add-(opens|exports)");
    /**
     * Backing file for the H2 MVStore POM cache; it is opened at the start of each parse phase and
     * closed when that phase ends.
     */
    private final Path mavenCacheFile;

    /**
     * Every name in this list is checked in each POM, so one POM can add several source
     * constraints, e.g. both `maven.compiler.source` and `maven.compiler.target`.
     */
    private static final List<String> JAVA_VERSION_PROPERTIES = List.of(
            "base.java.version", "java.level", "java.version", "java.test.version",
            "javaVersion", "jdk.version", "jdkVersion",
            "maven.compiler.source", "maven.compiler.target", "maven.compiler.release", "maven.compiler.testRelease", "maven.compiler.testSource", "maven.compiler.testTarget",
            "minimalJavaBuildVersion", "release.version",
            "source.level", "version.java", "version.jdk"
    );

    // If one of these properties is defined, JPMS is supported, so Java 9+.
    private static final Set<String> RELEASE_PROPERTIES = Set.of(
            "maven.compiler.release",
            "maven.compiler.testRelease"
    );

    /**
     * Pairs Lombok versions, sorted by Version ordering in the TreeMap, with a Java range that has
     * no lower bound; e.g. the 1.18.30 entry caps Java at 21. Each lambda ignores its argument and
     * returns a fixed range.
     */
    private static final CompatibilityMatrix<Version> LOMBOK_VERSIONS = new CompatibilityMatrix<>(
            new TreeMap<Version, Function<Version, VersionRange>>() {{
                put(new Version("0.0.0"), version -> VersionRange.of(Integer.MIN_VALUE, 8));
                put(new Version("1.16.8"), version -> VersionRange.of(Integer.MIN_VALUE, 9));
                put(new Version("1.16.20"), version -> VersionRange.of(Integer.MIN_VALUE, 10));
                put(new Version("1.16.22"), version -> VersionRange.of(Integer.MIN_VALUE, 11));
                put(new Version("1.18.6"), version -> VersionRange.of(Integer.MIN_VALUE, 12));
                put(new Version("1.18.12"), version -> VersionRange.of(Integer.MIN_VALUE, 14));
                put(new Version("1.18.20"), version -> VersionRange.of(Integer.MIN_VALUE, 16));
                put(new Version("1.18.22"), version -> VersionRange.of(Integer.MIN_VALUE, 17));
                put(new Version("1.18.24"), version -> VersionRange.of(Integer.MIN_VALUE, 18));
                put(new Version("1.18.26"), version -> VersionRange.of(Integer.MIN_VALUE, 19));
                put(new Version("1.18.28"), version -> VersionRange.of(Integer.MIN_VALUE, 20));
                put(new Version("1.18.30"), version -> VersionRange.of(Integer.MIN_VALUE, 21));
                put(new Version("1.18.32"), version -> VersionRange.of(Integer.MIN_VALUE, 22));
                put(new Version("1.18.36"), version -> VersionRange.of(Integer.MIN_VALUE, 23));
                put(new Version("1.18.38"), version -> VersionRange.of(Integer.MIN_VALUE, 24));
                put(new Version("1.18.40"), version -> VersionRange.of(Integer.MIN_VALUE, 25));
            }}
    );

    /**
     * Mockito entries set only a lower bound: 3.0.0 maps to Java 8 and up, 5.0.0 to Java 11 and
     * up.
     */
    private static final CompatibilityMatrix<Version> MOCKITO_VERSION = new CompatibilityMatrix<>(
            new TreeMap<Version, Function<Version, VersionRange>>() {{
                put(new Version("0.0.0"), v -> VersionRange.of(6, Integer.MAX_VALUE));
                put(new Version("3.0.0"), v -> VersionRange.of(8, Integer.MAX_VALUE));
                put(new Version("5.0.0"), v -> VersionRange.of(11, Integer.MAX_VALUE));
            }}
    );

    /**
     * repositorySpec may be null, in which case the gitignore check is skipped and configured
     * settings are looked up with null. An IOException during the walk is rethrown unchecked. Any
     * exception during parsing is only logged, and the constraints found so far are still
     * returned.
     */
    public Collection<JavaVersionConstraint> getJavaVersionConstraints(Path mavenRoot, @Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path buildLog) {
        // Dependency resolution is turned off for this parser. The same parser's accept() also
        // decides which walked files count as POMs.
        MavenParser mavenParser = MavenParser.builder()
                .skipDependencyResolution(true)
                .build();
        // Shared sink written by the file visitor and by every detectJavaVersion overload.
        final DetectedVersionConstraints detected = new DetectedVersionConstraints();
        // Filled during the walk and parsed together in a single call after the walk finishes.
        List<Path> pomFiles = new ArrayList<>();
        try {
            Set<FileVisitOption> followLinks = Set.of(FileVisitOption.FOLLOW_LINKS);
            // With FOLLOW_LINKS, a symlink cycle reaches visitFileFailed. SimpleFileVisitor
            // rethrows that error, so it ends up as the UncheckedIOException below. The depth of
            // Integer.MAX_VALUE places no limit on how deep the walk goes.
            Files.walkFileTree(mavenRoot, followLinks, Integer.MAX_VALUE, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    if (RepositoryDirectory.directoryExcludedByDefault(dir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // Gitignored directories are pruned only when a repository spec is available
                    // to ask.
                    if (repositorySpec != null && repositorySpec.getMaterialized().getDirectory().isGitIgnored(dir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // Path.endsWith compares the last name element, so every directory named
                    // exactly `src` is pruned. POMs and config files under source trees are never
                    // collected.
                    if (dir.endsWith("src")) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                @SneakyThrows
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (mavenParser.accept(file.getFileName())) {
                        pomFiles.add(file);
                    } else if (file.endsWith("maven.config") || file.endsWith("jvm.config")) {
                        Matcher matcher;
                        // The whole file is read as one string in the platform charset. Only the
                        // first flag found is reported, as a Java 9 lower bound.
                        if ((matcher = ADD_OPENS.matcher(new String(Files.readAllBytes(file)))).find()) {
                            detected.atLeast("`%s` use of `%s`".formatted(file.getFileName(), matcher.group(0)), 9);
                        }
                    } else if (file.endsWith(".sdkmanrc")) {
                        // `.sdkmanrc` is read as a Java properties file, so `java=...` becomes the
                        // `java` property.
                        Properties properties = new Properties();
                        try (InputStream stream = Files.newInputStream(file)) {
                            properties.load(stream);
                            String property;
                            if ((property = properties.getProperty("java")) != null) {
                                String versionNumber;
                                // Keeps the leading number, e.g. `11.0.2-open` gives 11 and
                                // `21-tem` gives 21. If the leading part is not an integer (an
                                // empty value, for instance), Integer.parseInt throws
                                // NumberFormatException. That exception is not an IOException, so
                                // it passes through the catch below.
                                if (property.contains(".")) {
                                    // java=11.0.2-open
                                    versionNumber = property.split("\\.")[0];
                                } else {
                                    // java=21-tem
                                    versionNumber = property.split("\\W+")[0];
                                }
                                // Unlike property findings, this is an exact single version, and
                                // it is marked verified.
                                detected.add(new JavaVersionConstraint("`%s` use of `java=%s`".formatted(file.getFileName(), property), VersionRange.of(Integer.parseInt(versionNumber)))
                                        .setVerified(true));
                            }
                        }
                    }
                    // SimpleFileVisitor returns CONTINUE here.
                    return super.visitFile(file, attrs);
                }
            });
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // The cache stays open only while parsing and the checks run. Parsed results are consumed
        // inside this block.
        try (H2MvStorePomCache h2Cache = new H2MvStorePomCache(mavenCacheFile)) {
            // partitioningBy always yields both keys. true holds XML documents with a resolution
            // marker; false holds everything else, including ParseError results and documents
            // without the marker.
            Map<Boolean, List<SourceFile>> parsed = mavenParser
                    .parse(pomFiles, null, createExecutionContext(repositorySpec, h2Cache, buildLog))
                    .collect(Collectors.partitioningBy(sourceFile -> {
                if (sourceFile instanceof Xml.Document) {
                    return sourceFile.getMarkers()
                            .findFirst(MavenResolutionResult.class)
                            .isPresent();
                }
                return false;
            }));
            // The marker lookup is repeated here because the partition kept only the SourceFile.
            parsed.get(true).stream()
                    .map(x -> x.getMarkers().findFirst(MavenResolutionResult.class))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(MavenResolutionResult::getPom)
                    .forEach(pom -> detectJavaVersion(buildLog, mavenRoot, pom, detected));
            // Fallback for unresolved or unparseable POMs: only the property checks apply to
            // these.
            parsed.get(false).forEach(sourceFile -> detectJavaVersion(mavenRoot, sourceFile, detected));
            // Reached only if nothing above threw. On an exception the stack trace is logged
            // instead, and the constraints are not written to the log.
            detected.writeConstraintsToLog(buildLog);
        } catch (Exception e) {
            logStackTrace(buildLog, "Parsing Maven POM files failed with an exception", e);
        }
        return detected.getConstraints();
    }

    /**
     * Problems reported to the context are logged as warnings and do not stop parsing. HTTP
     * sender, POM cache, Maven settings and a logging resolution listener are set on views of the
     * same context.
     */
    private static ExecutionContext createExecutionContext(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec, H2MvStorePomCache h2Cache, Path buildLog) {
        InMemoryExecutionContext ctx = new InMemoryExecutionContext(e -> logStackTrace(buildLog, "Encountered problem during maven java version detection. Treating as a warning and continuing execution.", e));
        // SSL verification is skipped when any repository in the artifact store for this spec asks
        // for it. With no store present, SSL is kept.
        boolean skipSsl = LstArtifacts.artifactStore.isPresent(repositorySpec) && LstArtifacts.artifactStore
                .get(repositorySpec)
                .getRepositories()
                .stream()
                .anyMatch(ArtifactStore.ArtifactRepository::isSkipSsl);
        var httpClient = new ModHttpClientBuilder().skipSsl(skipSsl).build();
        var httpSender = new HttpClientSender(httpClient);
        var httpExecutionContextView = HttpSenderExecutionContextView.view(ctx).setHttpSender(httpSender);
        MavenExecutionContextView mavenExecutionContextView = MavenExecutionContextView.view(httpExecutionContextView)
                .setPomCache(h2Cache);
        // Settings configured for the repository take priority; otherwise the standard on-disk
        // Maven settings are read.
        Path mavenSettingsPath = MavenSettingsConfiguration.CONFIGURED.get(repositorySpec);
        if (mavenSettingsPath != null) {
            MavenSettings mavenSettings = MavenSettings.parse(mavenSettingsPath, mavenExecutionContextView);
            mavenExecutionContextView.setMavenSettings(mavenSettings);
        } else {
            MavenSettings mavenSettings = MavenSettings.readMavenSettingsFromDisk(mavenExecutionContextView);
            mavenExecutionContextView.setMavenSettings(mavenSettings);
        }
        // Routes resolution events to the build log. The MavenParsingException instances are
        // created only to log a stack trace and are never thrown.
        mavenExecutionContextView.setResolutionListener(new ResolutionEventListener() {
            @Override
            public void repositoryAccessFailedPreviously(String uri) {
                logWarning(buildLog, "Repository access has failed previously and this repository is now no longer considered available: " + uri);
            }

            @Override
            public void downloadError(GroupArtifactVersion gav, List<String> attempted, @Nullable Pom containingPom) {
                // The message lists one attempted repository per line, e.g. "Failed to download
                // POM for g:a:v from any of:\n repoA\n repoB\n".
                StringBuilder msg = new StringBuilder(128)
                        .append("Failed to download POM for ")
                        .append(gav)
                        .append(" from any of:\n");
                attempted.forEach(attemptedRepository -> msg.append(' ').append(attemptedRepository).append('\n'));
                logStackTrace(buildLog, "Parsing a Maven POM file failed with an exception", new MavenParsingException(msg.toString()));
            }

            @Override
            public void repositoryAccessFailed(String uri, Throwable e) {
                logStackTrace(buildLog, "Parsing a Maven POM file failed with an exception", new MavenParsingException("Failed to access repository at " + uri, e));
            }
        });
        return mavenExecutionContextView;
    }

    /**
     * Reads only direct children of the root `<properties>` element, using their literal text
     * without any `${}` substitution. For release properties the version is raised to at least 9,
     * e.g. `maven.compiler.release=8` records 9.
     */
    private void detectJavaVersion(Path mavenRoot, SourceFile sourceFile, DetectedVersionConstraints detected) {
        if (sourceFile instanceof Xml.Document) {
            Xml.Document doc = (Xml.Document) sourceFile;
            doc.getRoot().getChild("properties")
                    .ifPresent(properties -> JAVA_VERSION_PROPERTIES.forEach(mavenProperty ->
                            properties.getChild(mavenProperty)
                                    .flatMap(Xml.Tag::getValue)
                                    .ifPresent(propertyValue -> {
                                        Integer javaVersion;
                                        if ((javaVersion = processJavaVersion(propertyValue)) != null) {
                                            String detectedVersionLabel = buildDetectedVersionLabel(mavenRoot.relativize(doc.getSourcePath()), mavenProperty, propertyValue);
                                            if (RELEASE_PROPERTIES.contains(mavenProperty)) {
                                                detected.source(detectedVersionLabel, Math.max(9, javaVersion));
                                            } else {
                                                detected.source(detectedVersionLabel, javaVersion);
                                            }
                                        }
                                    })
                    ));
        } else if (sourceFile instanceof ParseError p) {
            String xmlContents = p.getText();
            for (String mavenProperty : JAVA_VERSION_PROPERTIES) {
                Pattern propertyPattern = Pattern.compile("<" + mavenProperty + ">(.*?)</" + mavenProperty + ">");
                Matcher propertyMatcher = propertyPattern.matcher(xmlContents);
                while (propertyMatcher.find()) {
                    String propertyValue = propertyMatcher.group(1);
                    Integer javaVersion;
                    if ((javaVersion = processJavaVersion(propertyValue)) != null) {
                        String detectedVersionLabel = buildDetectedVersionLabel(mavenRoot.relativize(p.getSourcePath()), mavenProperty, propertyValue);
                        if (RELEASE_PROPERTIES.contains(mavenProperty)) {
                            detected.source(detectedVersionLabel, Math.max(9, javaVersion));
                        } else {
                            detected.source(detectedVersionLabel, javaVersion);
                        }
                    }
                }
            }
        }
    }

    /**
     * Works on a resolved POM, so property placeholders can be expanded. A POM whose directory
     * contains no subdirectories is ignored entirely. If the directory cannot be listed, a warning
     * is logged and detection goes on.
     */
    private static void detectJavaVersion(Path buildLog, Path mavenRoot, ResolvedPom resolvedPom, DetectedVersionConstraints detectedVersionConstraints) {
        Path sourcePath;
        if ((sourcePath = resolvedPom.getRequested().getSourcePath()) != null) {
            Path parent = sourcePath.getParent();
            try (Stream<Path> stream = Files.list(parent)) {
                if (stream.noneMatch(Files::isDirectory)) {
                    // Skip POMs whose directory has no subdirectories.
                    return;
                }
            } catch (IOException ex) {
                logWarning(buildLog, "Failed to list contents of " + parent + ": " + ex.getMessage());
            }
        }
        // The label path is made relative by removing the root prefix from the text, e.g. root
        // `/r` and `/r/app/pom.xml` give `app/pom.xml`. With no source path it is an empty path.
        String sourcePathString = Optional.ofNullable(sourcePath).map(Path::toString).orElse("");
        Path relativePath = Path.of(sourcePathString.replace(mavenRoot + File.separator, ""));
        detectInProperties(relativePath, resolvedPom, detectedVersionConstraints);
        detectInDependencies(relativePath, resolvedPom, detectedVersionConstraints);
        detectInPlugins(relativePath, resolvedPom, detectedVersionConstraints);
    }

    /**
     * Looks up each listed property in the resolved POM's properties and expands it with getValue.
     * A missing property gives a null key, and processJavaVersion drops a null result.
     */
    private static void detectInProperties(Path pomPath, ResolvedPom resolvedPom, DetectedVersionConstraints detected) {
        Map<String, String> properties = resolvedPom.getProperties();
        for (String mavenProperty : JAVA_VERSION_PROPERTIES) {
            String propertyValue = resolvedPom.getValue(properties.get(mavenProperty));
            Integer javaVersion;
            if ((javaVersion = processJavaVersion(propertyValue)) != null) {
                String detectedVersionLabel = buildDetectedVersionLabel(pomPath, mavenProperty, propertyValue);
                if (RELEASE_PROPERTIES.contains(mavenProperty)) {
                    detected.source(detectedVersionLabel, Math.max(9, javaVersion));
                } else {
                    detected.source(detectedVersionLabel, javaVersion);
                }
            }
        }
    }

    /**
     * Looks only at requested (declared) dependencies. Lombok must match both group and artifact,
     * while any `org.mockito` artifact matches. A constraint is added only when a version
     * resolves, e.g. label `app/pom.xml: org.projectlombok:lombok:1.18.30` with range up to Java
     * 21.
     */
    private static void detectInDependencies(Path pomPath, ResolvedPom resolvedPom, DetectedVersionConstraints detected) {
        List<Dependency> dependencies;
        for (Dependency dependency : dependencies = resolvedPom.getRequestedDependencies()) {
            String version = null;
            VersionRange range = null;
            if ("org.projectlombok".equals(dependency.getGroupId()) && "lombok".equals(dependency.getArtifactId())) {
                if ((version = resolvedPom.getValue(dependency.getVersion())) != null) {
                    range = LOMBOK_VERSIONS.map(new Version(version));
                }
            } else if ("org.mockito".equals(dependency.getGroupId())) {
                if ((version = resolvedPom.getValue(dependency.getVersion())) != null) {
                    range = MOCKITO_VERSION.map(new Version(version));
                }
            }
            if (version != null) {
                String coordinate = "%s:%s:%s".formatted(dependency.getGroupId(), dependency.getArtifactId(), version);
                String detectedVersionLabel = pomPath + ": " + coordinate;
                detected.add(new JavaVersionConstraint(detectedVersionLabel, range).setVerified(true));
            }
        }
    }

    /**
     * Plugins and pluginManagement entries are merged, so a plugin declared in both is checked
     * twice and can add the same constraint twice. Plugins are chosen by artifactId alone; the
     * groupId is not checked.
     */
    private static void detectInPlugins(Path pomPath, ResolvedPom resolvedPom, DetectedVersionConstraints detected) {
        List<Plugin> plugins = new ArrayList<>(resolvedPom.getPlugins());
        plugins.addAll(resolvedPom.getPluginManagement());
        for (Plugin plugin : plugins) {
            String artifactId = plugin.getArtifactId();
            switch (artifactId) {
                case "maven-compiler-plugin": {
                    JsonNode config;
                    if ((config = plugin.getConfiguration()) != null) {
                        JsonNode release;
                        // Jackson's findValue also searches nested nodes. A `release` found
                        // anywhere in the configuration takes precedence, and then source, target
                        // and args are not examined at all.
                        if ((release = config.findValue("release")) != null) {
                            // Even when the release value does not parse, a Java 9 lower bound is
                            // still recorded, because the branch below takes any release setting
                            // to mean Java 9 or higher.
                            String propertyValue = Optional.ofNullable(resolvedPom.getValue(release.asText())).orElse("");
                            String detectedVersionLabel = buildDetectedVersionLabel(pomPath, artifactId + ":configuration.release", propertyValue);
                            Integer javaVersion;
                            if ((javaVersion = processJavaVersion(propertyValue)) != null) {
                                detected.source(detectedVersionLabel, Math.max(9, javaVersion));
                            } else {
                                detected.atLeast(detectedVersionLabel, 9);
                            }
                        } else {
                            JsonNode source = config.findValue("source");
                            if (source != null) {
                                Integer javaVersion;
                                String propertyValue = resolvedPom.getValue(source.asText());
                                if ((javaVersion = processJavaVersion(propertyValue)) != null) {
                                    String detectedVersionLabel = buildDetectedVersionLabel(pomPath, artifactId + ":configuration.source", propertyValue);
                                    detected.source(detectedVersionLabel, javaVersion);
                                }
                            }

                            JsonNode target = config.findValue("target");
                            if (target != null) {
                                String propertyValue = resolvedPom.getValue(target.asText());
                                Integer javaVersion;
                                if ((javaVersion = processJavaVersion(propertyValue)) != null) {
                                    String detectedVersionLabel = buildDetectedVersionLabel(pomPath, artifactId + ":configuration.target", propertyValue);
                                    detected.source(detectedVersionLabel, javaVersion);
                                }
                            }
                            // findValues collects every `arg` field at any depth. One `arg` may be
                            // a text node, or an array when several `<arg>` elements exist; the
                            // inner loop covers the array case. The first flag found gives one
                            // Java 9 bound, and the loop then stops.
                            List<JsonNode> args = config.findValues("arg");
                            for (JsonNode arg : args) {
                                Matcher matcher = ADD_OPENS.matcher(arg.asText());
                                String use = null;
                                if (matcher.find()) {
                                    use = matcher.group(0);
                                } else {
                                    for (Iterator<JsonNode> iterator = arg.elements(); use == null && iterator.hasNext(); ) {
                                        JsonNode n = iterator.next();
                                        Matcher matcher2;
                                        if ((matcher2 = ADD_OPENS.matcher(n.asText())).find()) {
                                            use = matcher2.group(0);
                                        }
                                    }
                                }
                                if (use != null) {
                                    detected.atLeast("%s: `%s:configuration.compilerArgs.arg` use of `%s`".formatted(
                                            pomPath, artifactId, use), 9);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                case "maven-toolchains-plugin": {
                    // The toolchain JDK version becomes a lower bound, not an exact version. For
                    // example, `17` records at least 17, while a range string such as `[17,)`
                    // fails processJavaVersion and records nothing.
                    Optional<JsonNode> version = Optional.ofNullable(plugin.getConfiguration())
                            .map(node -> node.findValue("toolchains"))
                            .map(node -> node.findValue("jdk"))
                            .map(node -> node.findValue("version"));
                    String propertyValue;
                    if (version.isPresent()) {
                        Integer javaVersion;
                        if ((javaVersion = processJavaVersion(propertyValue = resolvedPom.getValue(version.get().asText()))) != null) {
                            String detectedVersionLabel = buildDetectedVersionLabel(pomPath, artifactId + ":toolchains.jdk.version", propertyValue);
                            detected.atLeast(detectedVersionLabel, javaVersion);
                        }
                    }
                    break;
                }
                case "maven-enforcer-plugin": {
                    // Only per-execution configuration is read; configuration at the plugin level
                    // is not consulted here. The assert is checked only when the JVM runs with
                    // assertions enabled.
                    for (Plugin.Execution execution : plugin.getExecutions()) {
                        Optional<JsonNode> requireJavaVersion = Optional.ofNullable(execution.getConfiguration())
                                .map(node -> node.findValue("rules"))
                                .map(node -> node.findValue("requireJavaVersion"))
                                .map(node -> node.findValue("version"));
                        if (requireJavaVersion.isPresent()) {
                            String versionExpression = resolvedPom.getValue(requireJavaVersion.get().asText().trim());
                            assert versionExpression != null;
                            VersionRange versionRange;
                            // A range such as `[11,)` becomes Java 11 and up; an expression that
                            // cannot be parsed adds nothing.
                            if ((versionRange = processJavaVersionRange(versionExpression)) != null) {
                                detected.add(buildDetectedVersionLabel(pomPath, artifactId + ":configuration.rules.requireJavaVersion.version", versionExpression), versionRange);
                            }
                        }
                    }
                    break;
                }
                case "maven-surefire-plugin": {
                    Plugin p = plugin;
                    // Only the first module flag in `argLine` is reported.
                    Optional<JsonNode> argLine = Optional.ofNullable(p.getConfiguration())
                            .map(node -> node.findValue("argLine"));
                    Matcher matcher;
                    if (argLine.isPresent() && (matcher = ADD_OPENS.matcher(argLine.get().asText())).find()) {
                        detected.atLeast("%s: `%s:configuration.argLine` use of `%s`".formatted(
                                pomPath, artifactId, matcher.group(0)), 9);
                    }
                    break;
                }
                case "tycho-compiler-plugin": {
                    Plugin p;
                    String v;
                    // Only the first character of the version is compared. For example, `2.7.5`
                    // gives '2', so at least Java 11 is recorded, while `10.0.0` gives '1' and
                    // records nothing.
                    if ((v = resolvedPom.getValue((p = plugin).getVersion())) != null && Character.isDigit(v.charAt(0)) && Integer.parseInt(v.substring(0, 1)) >= 2) {
                        detected.atLeast("%s: `%s.version = %s`".formatted(pomPath, artifactId, v), 11);
                    }
                    break;
                }
                case "maven-jaxb-plugin": {
                    // The plugin's presence alone caps Java at 8. The label uses the fixed value
                    // "8", e.g. "app/pom.xml: `maven-jaxb-plugin = 8`".
                    detected.atMost(buildDetectedVersionLabel(pomPath, artifactId, "8"), 8);
                    break;
                }
            }
        }
    }

    /**
     * Turns a version string into a major number, or null. `1.8` becomes `8` and yields 8; `11`
     * yields 11. Whole numbers of 3 or less are rejected, so `1.3` gives null. Decimals are cut to
     * their integer part without that check: `11.0` yields 11, but `2.5` yields 2. Strings such as
     * `17.0.2` or `21-ea` fail Double parsing and give null.
     */
    private static @Nullable Integer processJavaVersion(@Nullable String javaVersion) {
        Integer version;
        if (javaVersion == null) {
            return null;
        }

        if (javaVersion.startsWith("1.")) {
            javaVersion = javaVersion.substring(2);
        }

        if (StringUtils.isNumeric(javaVersion)) {
            if ((version = Integer.parseInt(javaVersion)) > 3) {
                return version;
            }
            return null;
        }

        try {
            return Double.valueOf(javaVersion).intValue();
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Parses an enforcer-style Java range. A bare whole number is a minimum, e.g. `11` gives 11
     * and up, while `1.8` without brackets gives null. Exclusive bounds shift by one: `(,17)`
     * gives up to 16, `(8,11]` gives 9 to 11, and `[17]` gives exactly 17.
     */
    private static @Nullable VersionRange processJavaVersionRange(String versionRange) {
        if (StringUtils.isNumeric(versionRange)) {
            // Defined as a single version, not really a range.
            return VersionRange.of(Integer.parseInt(versionRange), Integer.MAX_VALUE);
        }

        char first = versionRange.charAt(0);
        char last = versionRange.charAt(versionRange.length() - 1);
        if ((first != '(' && first != '[') || (last != ')' && last != ']')) {
            // Invalid version range
            return null;
        }

        boolean openInclusive = first == '[';
        boolean closeInclusive = last == ']';

        if (versionRange.indexOf(',') != -1) {
            String[] parts;
            // For `(,17]` the inner text `,17` splits into ["", "17"] with the comma at index 1,
            // so only an upper bound applies.
            if ((parts = versionRange.substring(1, versionRange.length() - 1).split(",")).length == 2 && versionRange.indexOf(',') == 1) {
                // Only an upper bound
                Integer version;
                if ((version = processJavaVersion(parts[1].trim())) != null) {
                    return VersionRange.of(Integer.MIN_VALUE, closeInclusive ? version : version - 1);
                }
            } else if (parts.length == 1 && versionRange.indexOf(',') == versionRange.length() - 2) {
                // The minimum version bound
                Integer version;
                if ((version = processJavaVersion(parts[0].trim())) != null) {
                    return VersionRange.of(openInclusive ? version : version + 1, Integer.MAX_VALUE);
                }
            } else if (parts.length == 2) {
                Integer minVersion;
                Integer maxVersion;
                // Both bounds must parse; otherwise the method falls through and returns null.
                if ((minVersion = processJavaVersion(parts[0].trim())) != null && (maxVersion = processJavaVersion(parts[1].trim())) != null) {
                    return VersionRange.of(openInclusive ? minVersion : minVersion + 1, closeInclusive ? maxVersion : maxVersion - 1);
                }
            }
        } else if (openInclusive && closeInclusive) {
            // The specified version must be met
            Integer version;
            if ((version = processJavaVersion(versionRange.substring(1, versionRange.length() - 1).trim())) != null) {
                return VersionRange.of(version);
            }
        }
        return null;
    }

    /**
     * Formats labels such as "app/pom.xml: `java.version = 17`".
     */
    private static String buildDetectedVersionLabel(Path pomPath, String mavenProperty, String propertyValue) {
        return "%s: `%s = %s`".formatted(pomPath, mavenProperty, propertyValue);
    }
}
