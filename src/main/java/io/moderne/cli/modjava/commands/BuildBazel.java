/*
 * Builds a Bazel target with an aspect that emits compilation_info.json files, then parses each
 * Java or Kotlin compilation unit they describe into LST jar fragments. The aspect file is copied
 * from the classpath into rootDir/.moderne, and bazel or bazelisk runs the rule with it. The copy
 * is deleted before the exit code is checked. Every compilation_info.json under bazel-out is read
 * into a CompilationInfo, and each Java or Kotlin unit gets its own parser, type cache and project
 * id. Markers are added to every parsed file before it is written to outputDir/projectName, and
 * units of other rule kinds are skipped.
 */
package io.moderne.cli.modjava.commands;

import io.moderne.cli.ExecShell;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Versions;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.internal.JavaTypeCache;
import org.openrewrite.java.marker.JavaProject;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.java.marker.JavaVersion;
import org.openrewrite.marker.BuildTool;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.marker.Markers;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.tree.ParsingExecutionContextView;

import picocli.CommandLine;

@CommandLine.Command(name = "build-bazel")
@NoArgsConstructor
@AllArgsConstructor
public class BuildBazel extends ModJavaCommand {

    @CommandLine.Parameters(index = "0")
    Path rootDir;

    @CommandLine.Parameters(index = "1")
    String rule;

    @CommandLine.Option(names = "--output-dir", required = true)
    Path outputDir;

    @SneakyThrows
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void doRun(ProgressBar progressBar) {
        // The aspect is copied into the workspace so the --aspects label below can address it.
        Path bazelAspect = ConfigurationDirectory.getClasspathResource("aspects.bzl");
        Path moderneDirectory = rootDir.resolve(".moderne");
        // mkdirs returns false when the directory already exists, so the command fails only when
        // the directory is still absent afterwards.
        if (!moderneDirectory.toFile().mkdirs() && !Files.exists(moderneDirectory)) {
            throw new RuntimeException("Unable to create a .moderne directory in the project root directory.");
        }
        Path aspectsToDelete = moderneDirectory.resolve("aspects.bzl");
        try {
            // REPLACE_EXISTING overwrites any aspects.bzl already present in .moderne.
            Files.copy(bazelAspect, aspectsToDelete, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to copy the Bazel aspects file to disk.", e);
        }

        // A bazelisk file in the root directory is used in place of bazel. The aspect label points
        // at the copy made above, and the output groups add jsons and protos to the default
        // outputs.
        ExecShell bazelBuild = new ExecShell(Files.exists(rootDir.resolve("bazelisk")) ? "bazelisk" : "bazel", rootDir)
                .params("build", rule)
                .arg("--aspects", "//:.moderne/aspects.bzl%info_aspect")
                .arg("--experimental_show_artifacts")
                .arg("--experimental_check_output_files")
                .arg("--output_groups", "+default,+jsons,+protos");
        // Output goes to logFile. The copy is deleted before the exit code is checked, so a failed
        // build still removes it.
        int bazelBuildExit = bazelBuild.runAndLog(logFile);

        if (!aspectsToDelete.toFile().delete()) {
            throw new RuntimeException("Unable to delete the Bazel aspects file.");
        }

        if (bazelBuildExit != 0) {
            throw new RuntimeException("Bazel process (" + bazelBuild + ") in " + rootDir + " returned exit code " + bazelBuildExit);
        }

        // The path is derived from the root directory's name: a root of /src/app gives
        // /src/app/bazel-app/bazel-out.
        Path bazelOutDir = rootDir.resolve("bazel-" + rootDir.toFile().getName()).resolve("bazel-out");

        // For each compilation_info.json output, run the OmniParser
        try (Stream<CompilationInfo> compilationInfoStream = Files.walk(bazelOutDir, FileVisitOption.FOLLOW_LINKS)
                .filter(Files::isRegularFile)
                .filter(f -> f.toString().endsWith("compilation_info.json"))
                .map(CompilationInfo::read)) {
            // Links are followed during the walk. All files are read into a list before any
            // parsing, so the walk stream is fully consumed inside the try, and a file that cannot
            // be read stops the command with an UncheckedIOException.
            List<CompilationInfo> compilationInfoList = compilationInfoStream.collect(Collectors.toList());

            for (CompilationInfo compilationInfo : compilationInfoList) {
                // Each unit writes under a subdirectory named for its project, for example
                // outputDir/my-lib.
                Path outputPath = outputDir.resolve(compilationInfo.projectName);
                if (compilationInfo.isJava() || compilationInfo.isKotlin()) {
                    // A fresh type cache per unit is shared by the Java parser and by the source
                    // set built from the same classpath.
                    JavaTypeCache typeCache = new JavaTypeCache();
                    OmniParser parser = OmniParser.builder(
                                    OmniParser.defaultResourceParsers(),
                                    JavaParser.fromJavaVersion()
                                            .classpath(compilationInfo.classpath == null ? Collections.emptyList() : compilationInfo.classpath)
                                            .typeCache(typeCache)
                                            .build()
                            )
                            .onParse(progressBar::setMax)
                            .build();

                    ParsingExecutionContextView pctx = ProgressExecutionContext.build(progressBar);
                    // One project id and one source set for the compilation unit, so all of its files
                    // are grouped as the same project and source set.
                    UUID projectId = Tree.randomId();
                    // Only Java units get a source set, named by the rule kind. For Kotlin it
                    // stays null and is never added as a marker.
                    JavaSourceSet sourceSet = compilationInfo.isJava() ? JavaSourceSet.build(compilationInfo.ruleKind, Optional.ofNullable(compilationInfo.classpath)
                            .orElse(new ArrayList<>()), typeCache, false) : null;
                    // Sources and generated sources are parsed with the same context and joined
                    // into one stream, and the marker mapping below runs lazily as the writer
                    // consumes that stream.
                    Stream<SourceFile> sources = Stream.concat(
                            parser.parse(compilationInfo.getSources(), rootDir, pctx),
                            parser.parse(compilationInfo.getGeneratedSources(), rootDir, pctx)
                    ).map(s -> {
                        String javaVersion = System.getProperty("java.specification.version", "");
                        String vendor = System.getProperty("java.vm.vendor", "");
                        // Compatibility comes from the value after -source or -target in the
                        // compiler options, and defaults to 17 when the option is absent.
                        String sourceCompatibility = Optional.ofNullable(compilationInfo.getOption("-source"))
                                .orElse("17");
                        String targetCompatibility = Optional.ofNullable(compilationInfo.getOption("-target"))
                                .orElse("17");

                        // addIfAbsent keeps any JavaVersion or BuildTool marker the parser already
                        // set, and the Bazel build tool version is recorded as unknown.
                        Markers markers = s.getMarkers()
                                .addIfAbsent(new JavaVersion(Tree.randomId(), javaVersion, vendor, sourceCompatibility, targetCompatibility))
                                .addIfAbsent(new BuildTool(Tree.randomId(), BuildTool.Type.Bazel, "unknown"));

                        markers = markers.addIfAbsent(new JavaProject(projectId, compilationInfo.projectName, null));

                        if (compilationInfo.isJava()) {
                            markers = markers.addIfAbsent(sourceSet);
                        }

                        return (SourceFile) s.withMarkers(markers);
                    });

                    // Resources are always enabled, while Java or Kotlin detection is turned on to
                    // match the rule kind.
                    Autodetections autodetections = new Autodetections(sources).enableResources();
                    if (compilationInfo.isJava()) {
                        autodetections.enableJava();
                    }
                    if (compilationInfo.isKotlin()) {
                        autodetections.enableKotlin();
                    }
                    new LstJarFileFragmentWriter(Versions.getCliVersion(), Versions.getAstWriteVersion(), LstProvenance.Type.Cli)
                            .write(autodetections, rootDir, outputPath);
                }
            }
        }
    }
}
