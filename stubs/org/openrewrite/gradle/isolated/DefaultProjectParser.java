/*
 * Stand-in for rewrite-gradle-plugin's org.openrewrite.gradle.isolated.DefaultProjectParser (the only
 * plugin jar on Maven Central, org.openrewrite:plugin:7.0.2, is built for OpenRewrite 8.43 and its
 * parser does not link against 8.89.0): parses a Gradle build from inside Gradle — each project's
 * build script, the Java sources of its source sets against their compile classpath (with a
 * JavaSourceSet marker), their resources, and finally the remaining files under the project
 * directory (overridable). Kotlin and Groovy sources of source sets are left to the last step.
 */
package org.openrewrite.gradle.isolated;

import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.SourceSet;
import org.openrewrite.ExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.gradle.GradleParser;
import org.openrewrite.gradle.RewriteExtension;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.internal.JavaTypeCache;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.SourceFileStream;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class DefaultProjectParser {
    protected final Path baseDir;
    protected final RewriteExtension extension;
    protected final Project project;

    private final JavaTypeCache typeCache = new JavaTypeCache();

    public DefaultProjectParser(Project project, RewriteExtension extension) {
        this.project = project;
        this.extension = extension;
        this.baseDir = project.getRootDir().toPath();
    }

    /**
     * Parses {@code subproject} and all projects below it. Every file handed to a parser is added
     * to {@code alreadyParsed} before the (lazy) parsing starts, so the last step skips it.
     */
    public Stream<SourceFile> parse(Project subproject, Set<Path> alreadyParsed, ExecutionContext ctx) {
        Stream<SourceFile> sources = Stream.empty();
        for (Project p : subproject.getAllprojects()) {
            sources = Stream.concat(sources, parseProject(p, alreadyParsed, ctx));
        }
        return Stream.concat(sources, parseNonProjectResources(subproject, alreadyParsed, ctx));
    }

    private Stream<SourceFile> parseProject(Project p, Set<Path> alreadyParsed, ExecutionContext ctx) {
        Stream<SourceFile> sources = Stream.empty();
        GradleParser gradleParser = GradleParser.builder().build();
        List<Path> buildScripts = new ArrayList<>();
        for (File script : List.of(p.getBuildFile(), new File(p.getProjectDir(), "settings.gradle"))) {
            Path path = script.toPath().toAbsolutePath().normalize();
            if (script.isFile() && gradleParser.accept(path) && alreadyParsed.add(path)) {
                buildScripts.add(path);
            }
        }
        if (!buildScripts.isEmpty()) {
            sources = Stream.concat(sources, gradleParser.parse(buildScripts, baseDir, ctx));
        }

        JavaPluginExtension java = p.getExtensions().findByType(JavaPluginExtension.class);
        if (java == null) {
            return sources;
        }
        for (SourceSet sourceSet : java.getSourceSets()) {
            List<Path> javaFiles = new ArrayList<>();
            for (File f : sourceSet.getAllJava().getFiles()) {
                Path path = f.toPath().toAbsolutePath().normalize();
                if (f.getName().endsWith(".java") && alreadyParsed.add(path)) {
                    javaFiles.add(path);
                }
            }
            List<Path> resources = new ArrayList<>();
            for (File f : sourceSet.getResources().getFiles()) {
                Path path = f.toPath().toAbsolutePath().normalize();
                if (alreadyParsed.add(path)) {
                    resources.add(path);
                }
            }
            List<Path> classpath = compileClasspath(sourceSet);
            JavaSourceSet marker = JavaSourceSet.build(sourceSet.getName(), classpath);
            if (!javaFiles.isEmpty()) {
                sources = Stream.concat(sources, JavaParser.fromJavaVersion()
                        .classpath(classpath)
                        .typeCache(typeCache)
                        .build()
                        .parse(javaFiles, baseDir, ctx)
                        .map(sf -> sf.withMarkers(sf.getMarkers().add(marker))));
            }
            if (!resources.isEmpty()) {
                sources = Stream.concat(sources, OmniParser.builder(OmniParser.defaultResourceParsers())
                        .sizeThresholdMb(extension.getSizeThresholdMb())
                        .build()
                        .parse(resources, baseDir, ctx)
                        .map(sf -> sf.withMarkers(sf.getMarkers().add(marker))));
            }
        }
        return sources;
    }

    private static List<Path> compileClasspath(SourceSet sourceSet) {
        List<Path> classpath = new ArrayList<>();
        for (File f : sourceSet.getCompileClasspath().getFiles()) {
            if (f.exists()) {
                classpath.add(f.toPath());
            }
        }
        return classpath;
    }

    /**
     * The files under the project directory that no earlier step parsed (build output and
     * exclusions left out).
     */
    protected SourceFileStream parseNonProjectResources(Project subproject, Set<Path> alreadyParsed, ExecutionContext ctx) {
        Path projectDir = subproject.getProjectDir().toPath();
        List<Path> exclusions = new ArrayList<>(alreadyParsed);
        for (Project p : subproject.getAllprojects()) {
            exclusions.add(p.getLayout().getBuildDirectory().get().getAsFile().toPath());
        }
        OmniParser parser = OmniParser.builder(OmniParser.defaultResourceParsers())
                .exclusions(exclusions)
                .exclusionMatchers(baseDir, extension.getExclusions())
                .sizeThresholdMb(extension.getSizeThresholdMb())
                .build();
        List<Path> paths = parser.acceptedPaths(baseDir, projectDir);
        alreadyParsed.addAll(paths);
        return SourceFileStream.build("", s -> {
        }).concat(parser.parse(paths, baseDir, ctx), paths.size());
    }

    /**
     * Releases the type information cached across this build's Java parses.
     */
    public void shutdownRewrite() {
        typeCache.clear();
    }
}
