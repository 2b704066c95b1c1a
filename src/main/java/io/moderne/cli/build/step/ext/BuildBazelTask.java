/*
 * Uses Bazel to build JVM targets with an aspect that writes per-target compilation metadata, then
 * parses each target's sources and resources into LSTs and writes them to the output directory.
 * execute copies aspects.bzl into targetDir/.moderne, runs `bazel info` to find the output path
 * and execution root, and runs `bazel query` with XML output to list Java and Kotlin library,
 * binary and test rules. It then builds each listed rule with the aspect. parseTargets finds the
 * resulting compilation_info.json files, reads each into CompilationInfo, checks its classpath,
 * parses it with OmniParser, adds markers and hands the result to LstWriter. The aspect file is
 * removed afterwards, and so is .moderne when it is left empty; executable, timeout, extra
 * arguments and environment are read per repository root.
 */
package io.moderne.cli.build.step.ext;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildEnvironmentVariables;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.DurationProperty;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;
import io.moderne.cli.config.StringProperty;
import io.moderne.cli.config.Versions;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.internal.JavaTypeCache;
import org.openrewrite.java.marker.JavaProject;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.java.marker.JavaVersion;
import org.openrewrite.kotlin.KotlinParser;
import org.openrewrite.marker.BuildTool;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.marker.Marker;
import org.openrewrite.marker.Markers;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.tree.ParsingExecutionContextView;

@AllArgsConstructor
class BuildBazelTask {

    /**
     * Reads compilation_info.json; CompilationInfo maps its snake_case keys and ignores unknown
     * ones.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Parses `bazel query --output xml`; unknown elements and attributes are skipped, so only what
     * BazelQueryXmlResponse declares is bound.
     */
    private static final ObjectMapper XML_PARSER = new XmlMapper()
            .registerModule(new ParameterNamesModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * When unset, bazelExec falls back to plain "bazel", resolved by the shell.
     */
    private static final Property<String> BAZEL_EXECUTABLE = new StringProperty("bazel.executable");

    /**
     * getDefault is overridden to 12 hours; the resolved value bounds the info call, the query and
     * every per-target build.
     */
    private static final DurationProperty BAZEL_BUILD_TIMEOUT = new DurationProperty(
            "bazel.build.timeout", Duration.ofMinutes(10), Duration.ofDays(1)) {
        @Override
        public Duration getDefault() {
            return Duration.ofHours(12);
        }
    };

    /**
     * Entries containing '=' are split at the first '=' into name and value in buildTarget; other
     * entries are passed as single arguments.
     */
    private static final Property<List<String>> BAZEL_BUILD_ARGUMENTS = new ObjectProperty<>("bazel.build.arguments");

    /**
     * Only checked for presence: when non-null, bazelExec lets BuildEnvironmentVariables apply the
     * environment to each command.
     */
    private static final Property<List<String>> BUILD_ENVIRONMENT = new ObjectProperty<>("build.environment");

    /**
     * Build log that the shell commands and readCompilationInfo append to, and that
     * validateCompilationInfo writes missing classpath entries to.
     */
    Path log;
    Path repositoryRoot;
    /**
     * Working directory for every Bazel command; the aspect label `//:.moderne/aspects.bzl`
     * resolves only if this is the workspace root package.
     */
    Path targetDir;
    /**
     * Inserted six times into the query, once per rule kind.
     */
    String targetExpression;
    @Nullable List<String> jvmOptions;
    Path outputDir;
    /**
     * Decides in buildTarget whether --experimental_show_artifacts is passed; only versions below
     * 7 get it.
     */
    int bazelMajorVersion;

    @SneakyThrows
    public void execute(ProgressBar progressBar) {
        Path aspects = ConfigurationDirectory.getClasspathResource("aspects.bzl");
        Path moderneDir = targetDir.resolve(".moderne");
        FileUtils.createDirectoriesIfNotExists(moderneDir);
        Path targetAspects = moderneDir.resolve("aspects.bzl");

        // The finally block removes the copied aspect even when info, query, a build or parsing
        // throws.
        try {
            try {
                Files.copy(aspects, targetAspects, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to copy the Bazel aspects file to disk", e);
            }

            Duration buildTimeout = BAZEL_BUILD_TIMEOUT.get(new RepositoryDirectory(repositoryRoot));

            String infoOutput = bazelExec()
                    .timeout(buildTimeout)
                    .arg("--max_idle_secs", 120)
                    .params("info")
                    .arg("--color", "no")
                    .readString();
            Path outputPath = null;
            Path executionRoot = null;
            // Splits on any line break; if a key appears twice the last one wins, and a missing
            // key leaves null, which parseTargets handles by guessing the output directory and by
            // leaving classpath entries unresolved.
            for (String line : infoOutput.split("\\R")) {
                if (line.startsWith("output_path: ")) {
                    outputPath = Paths.get(line.substring("output_path: ".length()).trim());
                }
                if (line.startsWith("execution_root: ")) {
                    executionRoot = Paths.get(line.substring("execution_root: ".length()).trim());
                }
            }

            String buildXmlOutput = bazelExec()
                    .timeout(buildTimeout)
                    .arg("--max_idle_secs", 120)
                    .params("query", ("kind(\"java_library\", %s) union kind(\"kt_jvm_library\", %s) " +
                            "union kind(\"java_test\", %s) union kind(\"kt_jvm_binary\", %s) " +
                            "union kind(\"java_binary\", %s) union kind(\"kt_jvm_test\", %s)")
                            .formatted(targetExpression, targetExpression, targetExpression, targetExpression,
                                    targetExpression, targetExpression))
                    .arg("--output", "xml")
                    .arg("--color", "no")
                    .arg("--noshow_progress")
                    .arg("--noshow_loading_progress")
                    .readString();

            Set<String> builtTargets = new HashSet<>();
            // Output may carry text before the XML prolog, so parsing starts at "<?xml ". Without
            // it no target is built and builtTargets stays empty, which makes parseTargets accept
            // every compilation_info.json found.
            int xmlStart = buildXmlOutput.indexOf("<?xml ");
            if (xmlStart != -1) {
                BazelQueryXmlResponse response = XML_PARSER.readValue(
                        buildXmlOutput.substring(xmlStart),
                        BazelQueryXmlResponse.class
                );
                for (BazelQueryXmlResponse.Rule rule : response.getRule()) {
                    String target = rule.getName();
                    builtTargets.add(target);
                    // Targets build one at a time in query order; a failed build throws and skips
                    // every remaining target and all parsing.
                    buildTarget(progressBar, target, buildTimeout);
                    progressBar.setExtraMessage("Building " + target);
                }
            }

            parseTargets(progressBar, outputPath, executionRoot, builtTargets);
        } finally {
            Files.deleteIfExists(targetAspects);
            // Only removes .moderne when nothing else is in it, so files placed there by others
            // survive.
            if (moderneDir.toFile().listFiles().length == 0) {
                Files.delete(moderneDir);
            }
        }
    }

    /**
     * Walks the Bazel output tree for compilation_info.json files and turns each accepted one into
     * an LST written to outputDir.
     */
    private void parseTargets(ProgressBar progressBar, @Nullable Path bazelOutputDir, @Nullable Path executionRoot,
                              Set<String> builtTargets) throws IOException {
        if (bazelOutputDir == null) {
            // Fallback is the convenience symlink tree targetDir/bazel-<dir name>/bazel-out; if
            // that does not exist either, nothing is parsed.
            bazelOutputDir = targetDir.resolve("bazel-" + targetDir.toFile().getName())
                    .resolve("bazel-out");
        }
        if (!Files.exists(bazelOutputDir)) {
            return;
        }
        Path root = executionRoot;
        try (Stream<Path> compilationFiles = Files.walk(bazelOutputDir)
                .filter(Files::isRegularFile)
                .filter(it -> it.toString().endsWith("compilation_info.json"))
                .filter(file -> {
                    if (builtTargets.isEmpty()) {
                        return true;
                    }
                    // Derive the target label from the file path:
                    // .../bin/<package>/<target>-compilation_info.json maps to //<package>:<target>
                    String pathStr = file.toString();
                    // The first "/bin/" in the path is used. Example:
                    // .../k8-fastbuild/bin/foo/bar/lib-compilation_info.json gives pkg "foo/bar",
                    // target "lib", label "//foo/bar:lib"; a file directly under bin gives
                    // "//:lib".
                    int binIndex = pathStr.indexOf("/bin/");
                    if (binIndex < 0) {
                        return false;
                    }
                    String afterBin = pathStr.substring(binIndex + 5);
                    int lastSlash = afterBin.lastIndexOf('/');
                    String pkg = lastSlash < 0 ? "" : afterBin.substring(0, lastSlash);
                    String filename = afterBin.substring(lastSlash + 1);
                    String targetPart = filename.substring(0, filename.length() - "-compilation_info.json".length());
                    String label = "//" + pkg + ":" + targetPart;
                    return builtTargets.contains(label);
                })) {
            // Each file is read, given the execution root, validated, parsed, autodetected and
            // written, in that order.
            compilationFiles.forEach(compilationFile -> {
                CompilationInfo info = readCompilationInfo(log, compilationFile);
                // Must come before validation and parsing, because getCompilationClasspath and
                // projectPaths resolve bazel-out paths against it.
                info.setExecutionRoot(root);

                progressBar.intermediateResult(info.getTarget());
                validateCompilationInfo(log, info);
                Stream<SourceFile> sources = parseBazelSourcesAndResources(info, progressBar);
                // Resources are always enabled; Java and Kotlin only when the rule kind has the
                // matching prefix.
                Autodetections autodetections = new Autodetections(sources).enableResources();
                if (info.isJava()) {
                    autodetections.enableJava();
                }
                if (info.isKotlin()) {
                    autodetections.enableKotlin();
                }
                try {
                    // A fresh writer is made for every compilation file; an IOException is
                    // rethrown unchecked and ends the forEach.
                    LstWriter lstWriter = new LstWriter(
                            Versions.getCliVersion(),
                            Versions.getAstWriteVersion(),
                            LstProvenance.Type.Cli,
                            ArtifactStore.LST_VERSION.get()
                    );
                    lstWriter.write(autodetections, targetDir, outputDir, null);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            });
        }
    }

    /**
     * Runs one `bazel build` with the aspect and checks its exit code.
     */
    private void buildTarget(ProgressBar progressBar, String target, Duration buildTimeout) {
        progressBar.setExtraMessage(target);
        ExecShell.Builder bazelBuilder = bazelExec().timeout(buildTimeout);
        if (jvmOptions != null) {
            // Each JVM option becomes its own --host_jvm_args=<option> argument.
            for (String jvmArg : jvmOptions) {
                bazelBuilder.arg("--host_jvm_args=" + jvmArg);
            }
        }
        bazelBuilder
                .arg("--max_idle_secs", 120)
                .params("build", target)
                .arg("--aspects", "//:.moderne/aspects.bzl%info_aspect")
                .argIf(() -> "--experimental_show_artifacts", supportsExperimentalShowArtifacts(bazelMajorVersion))
                .arg("--experimental_check_output_files")
                .arg("--output_groups", "jsons")
                .arg("--color", "no");
        List<String> buildArguments = BAZEL_BUILD_ARGUMENTS.get(new RepositoryDirectory(repositoryRoot));
        if (buildArguments != null) {
            for (String buildArgument : buildArguments) {
                if (buildArgument.contains("=")) {
                    // Example: "--define=a=b" becomes name "--define" and value "a=b", since the
                    // limit of 2 keeps later '=' signs in the value.
                    String[] parts = buildArgument.split("=", 2);
                    bazelBuilder.arg(parts[0], parts[1]);
                } else {
                    bazelBuilder.arg(buildArgument);
                }
            }
        }
        int exitCode = bazelBuilder.run();
        if (exitCode != 0) {
            // Any non-zero exit aborts execute; the message includes the builder's string form and
            // the directory.
            throw new RuntimeException("Bazel process (" + bazelBuilder + ") in " + targetDir + " returned exit code " + exitCode);
        }
    }

    private static boolean supportsExperimentalShowArtifacts(int majorVersion) {
        // Example: 6 gives true, 7 gives false.
        return majorVersion < 7;
    }

    /**
     * Returns a fresh builder on each call, running in targetDir and logging to the build log, so
     * options added by one command never leak into another.
     */
    private ExecShell.Builder bazelExec() {
        RepositoryDirectory directory = new RepositoryDirectory(repositoryRoot);
        String bazelExecutable = BAZEL_EXECUTABLE.get(directory);
        if (bazelExecutable == null) {
            bazelExecutable = "bazel";
        }
        ExecShell.Builder builder = ExecShell.shellCommand(bazelExecutable, targetDir).log(log).tool("Bazel");
        List<String> buildEnvironment = BUILD_ENVIRONMENT.get(directory);
        if (buildEnvironment != null) {
            BuildEnvironmentVariables.applyEnvironment(System.getenv(), directory, builder);
        }
        return builder;
    }

    /**
     * Kotlin targets get a Java and a Kotlin parser sharing one JavaTypeCache over the same
     * resolved classpath; other targets get only the Java parser. Sources and resources are parsed
     * relative to repositoryRoot and each result gets the same marker list.
     */
    private Stream<SourceFile> parseBazelSourcesAndResources(CompilationInfo info, ProgressBar progressBar) {
        JavaTypeCache typeCache = new JavaTypeCache();
        List<Path> compilationClasspath = info.getCompilationClasspath();

        OmniParser.Builder builder;
        if (info.isKotlin()) {
            builder = OmniParser.builder(OmniParser.defaultResourceParsers(),
                    JavaParser.fromJavaVersion()
                            .classpath(compilationClasspath)
                            .typeCache(typeCache)
                            .build(),
                    KotlinParser.builder()
                            .classpath(compilationClasspath)
                            .typeCache(typeCache)
                            .build()
            );
        } else {
            builder = OmniParser.builder(OmniParser.defaultResourceParsers(),
                    JavaParser.fromJavaVersion()
                            .classpath(compilationClasspath)
                            .typeCache(typeCache)
                            .build()
            );
        }

        OmniParser parser = builder.build();

        ParsingExecutionContextView parsingExecutionContext = ProgressExecutionContext.build(progressBar);

        List<Marker> markers = commonMarkers(info);

        return Stream.concat(
                parser.parse(info.getProjectSources(targetDir), repositoryRoot, parsingExecutionContext),
                parser.parse(info.getProjectResources(targetDir), repositoryRoot, parsingExecutionContext)
        ).map(o -> addMarkers(o, markers));
    }

    /**
     * Builds the markers shared by every file of one target.
     */
    private static List<Marker> commonMarkers(CompilationInfo compilationInfo) {
        List<Marker> markers = new ArrayList<>(4);

        String vmSpecVersion = System.getProperty("java.specification.version", "");
        String vmVendor = System.getProperty("java.vm.vendor", "");
        // Falls back to "17" when no -source or -target option is present; javac options
        // ["-source", "11"] give "11".
        String sourceCompatibility = Optional.ofNullable(compilationInfo.getJavaOptions("-source")).orElse("17");
        String targetCompatibility = Optional.ofNullable(compilationInfo.getJavaOptions("-target")).orElse("17");

        // Version and vendor come from the JVM running this code, not from the target's toolchain.
        markers.add(new JavaVersion(Tree.randomId(), vmSpecVersion, vmVendor, sourceCompatibility, targetCompatibility));
        markers.add(new BuildTool(Tree.randomId(), BuildTool.Type.Bazel, "unknown"));
        markers.add(new JavaProject(
                Tree.randomId(),
                compilationInfo.getOriginatingRule(),
                null
        ));
        if (compilationInfo.isJava()) {
            // Only Java kinds get a source set; the kind is non-null there because isJava requires
            // it. The raw classpath field is used, so entries are not resolved against the
            // execution root.
            markers.add(JavaSourceSet.build(
                    Objects.requireNonNull(compilationInfo.getKind()),
                    Optional.ofNullable(compilationInfo.compilationClasspath).orElse(new ArrayList<>())
            ));
        }
        return markers;
    }

    /**
     * Appends the given markers after the file's existing ones and returns the updated copy.
     */
    private static SourceFile addMarkers(SourceFile sourceFile, List<Marker> markersToAdd) {
        Markers markers = sourceFile.getMarkers();
        sourceFile = sourceFile.withMarkers(markers.withMarkers(
                ListUtils.concatAll(markers.getMarkers(), markersToAdd))
        );
        return sourceFile;
    }

    /**
     * Appends a summary of the sources and classpath to the build log; the execution root is not
     * yet set, so the classpath is logged as written in the JSON.
     */
    static CompilationInfo readCompilationInfo(Path buildLog, Path path) {
        try (FileWriter logWriter = new FileWriter(buildLog.toFile(), true)) {
            logWriter.write("\nReading compilation info from " + path + "\n");
            CompilationInfo compilationInfo = MAPPER.readValue(path.toFile(), CompilationInfo.class);
            logWriter.write("Compilation info lists " + compilationInfo.getSrcs().size() + " source " +
                            (compilationInfo.getSrcs().size() == 1 ? "file" : "files") + ":\n    " +
                            compilationInfo.getSrcs().stream().map(Path::toString).collect(Collectors.joining("\n    ")) +
                            "\nand " + compilationInfo.getCompilationClasspath().size() +
                            (compilationInfo.getCompilationClasspath().size() == 1 ? " dependency:" : " dependencies:") + "\n    " +
                            compilationInfo.getCompilationClasspath().stream().map(Path::toString).collect(Collectors.joining("\n    ")));
            logWriter.flush();
            return compilationInfo;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Checks every resolved classpath entry, logging each missing one, then throws once if any was
     * missing; external entries are already filtered out and so are not checked.
     */
    private static void validateCompilationInfo(Path logPath, CompilationInfo compilationInfo) {
        boolean isValid = true;
        try (PrintWriter printWriter = LogUtils.createLogWriter(logPath)) {
            for (Path classpathEntry : compilationInfo.getCompilationClasspath()) {
                if (!Files.exists(classpathEntry)) {
                    isValid = false;
                    printWriter.write("Classpath entry " + classpathEntry + " does not exist" + "\n");
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!isValid) {
            throw new IllegalStateException("Compilation info is invalid. See: " + logPath);
        }
    }

    /**
     * Bound from compilation_info.json, e.g. compilation_classpath and javac_options;
     * executionRoot is excluded from JSON and set afterwards.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @Getter
    @AllArgsConstructor
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class CompilationInfo {
        String target;
        @Nullable List<Path> srcs;
        @Nullable List<Path> resources;
        @Nullable List<Path> compilationClasspath;
        @Nullable List<String> javacOptions;
        String originatingRule;
        @Nullable String kind;

        @JsonIgnore @Setter @Nullable Path executionRoot;

        public List<Path> getSrcs() {
            if (srcs == null) {
                return List.of();
            }
            return srcs;
        }

        /**
         * Kind prefixes decide language: "java_library" is Java, "kt_jvm_library" is Kotlin, a
         * null kind is neither.
         */
        boolean isJava() {
            return kind != null && kind.startsWith("java_");
        }

        boolean isKotlin() {
            return kind != null && kind.startsWith("kt_jvm_");
        }

        /**
         * With no execution root the JSON list is returned as is. Otherwise, with root /er:
         * "bazel-out/k8/bin/a.jar" becomes /er/bazel-out/k8/bin/a.jar, "external/m/b.jar" is
         * dropped and other entries are kept unchanged.
         */
        public List<Path> getCompilationClasspath() {
            if (compilationClasspath == null) {
                return List.of();
            }
            if (executionRoot == null) {
                return compilationClasspath;
            } else {
                List<Path> classpath = new ArrayList<>(compilationClasspath.size());
                for (Path entry : compilationClasspath) {
                    // Entries under bazel-out are resolved against the execution root,
                    // external entries are left out.
                    if (entry.startsWith("bazel-out")) {
                        classpath.add(executionRoot.resolve(entry));
                    } else if (!entry.startsWith("external")) {
                        classpath.add(entry);
                    }
                }
                return classpath;
            }
        }

        public List<Path> getProjectSources(Path rootDir) {
            return projectPaths(rootDir, srcs);
        }

        public List<Path> getProjectResources(Path rootDir) {
            return projectPaths(rootDir, resources);
        }

        /**
         * External paths are skipped, bazel-out paths are resolved against the execution root or
         * dropped when it is unknown, and others are resolved against rootDir, so "src/A.java"
         * becomes rootDir/src/A.java.
         */
        private List<Path> projectPaths(Path rootDir, @Nullable List<Path> paths) {
            if (paths == null) {
                return List.of();
            }
            List<Path> classpath = new ArrayList<>(paths.size());
            for (Path source : paths) {
                if (source.startsWith("external")) {
                    continue;
                }
                if (source.startsWith("bazel-out") && executionRoot != null) {
                    classpath.add(executionRoot.resolve(source));
                } else if (!source.startsWith("bazel-out")) {
                    classpath.add(rootDir.resolve(source));
                }
            }
            return classpath;
        }

        /**
         * Returns the element following the first occurrence of option: ["-target", "21"] gives
         * "21". An option that is the last element, or absent, gives null.
         */
        public @Nullable String getJavaOptions(String option) {
            if (javacOptions == null) {
                return null;
            }
            Iterator<String> iterator = javacOptions.iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                if (next.equals(option) && iterator.hasNext()) {
                    return iterator.next();
                }
            }
            return null;
        }
    }
}
