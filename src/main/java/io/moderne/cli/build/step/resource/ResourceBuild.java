/*
 * Parses the files under a build job's root directory into a resource LST and writes it to a
 * result directory. An omni parser finds the accepted paths. It is either supplied or built from
 * the repository's parser mappings plus a fixed default list. Paths that pass BuildFilter go to
 * the real parsers, and the rest go to a QuarkParser; both groups are first narrowed by the
 * FileInclusion. The two result streams are joined, wrapped with autodetection markers and given
 * to the job's LST writer. A command line and a success or failure summary are logged to the build
 * log. A parsing event listener and parse-error logging can be set before build is called.
 */
package io.moderne.cli.build.step.resource;

import io.moderne.cli.build.BuildFilter;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.step.BuildStepHelper;
import io.moderne.cli.config.KeyValue;
import io.moderne.cli.config.ParserMappingsProperty;
import io.moderne.cli.config.Versions;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Parser;
import org.openrewrite.SourceFile;
import org.openrewrite.docker.DockerParser;
import org.openrewrite.gradle.GradleParser;
import org.openrewrite.groovy.GroovyParser;
import org.openrewrite.hcl.HclParser;
import org.openrewrite.json.JsonParser;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.properties.PropertiesParser;
import org.openrewrite.protobuf.ProtoParser;
import org.openrewrite.quark.QuarkParser;
import org.openrewrite.text.PlainTextParser;
import org.openrewrite.toml.TomlParser;
import org.openrewrite.tree.ParsingEventListener;
import org.openrewrite.tree.ParsingExecutionContextView;
import org.openrewrite.xml.XmlParser;
import org.openrewrite.yaml.YamlParser;

/**
 * Shared resource build logic, parameterized by FileInclusion strategy.
 */
@RequiredArgsConstructor
/**
 * Builds a resource LST by parsing non-source files (JSON, YAML, XML, etc.)
 * using the omni parser.
 */
class ResourceBuild {
    /**
     * When null, every call to hasWork and build assembles a new builder through defaultParser,
     * which reads the repository's parser mappings again.
     */
    private final OmniParser.@Nullable Builder parserBuilder;

    private final FileInclusion inclusion;

    private boolean logParseFailures;
    /**
     * Read once in build, when the execution context is created.
     */
    private volatile @Nullable ParsingEventListener parsingEventListener;

    /**
     * A null builder makes hasWork and build fall back to defaultParser.
     */
    ResourceBuild(FileInclusion inclusion) {
        this(null, inclusion);
    }

    void setParsingEventListener(@Nullable ParsingEventListener parsingEventListener) {
        this.parsingEventListener = parsingEventListener;
    }

    /**
     * Returns this so it can be chained onto construction; once set, the flag is never cleared.
     */
    public ResourceBuild logParseFailures() {
        this.logParseFailures = true;
        return this;
    }

    /**
     * True when the omni parser accepts at least one path under the root. Neither BuildFilter nor
     * the FileInclusion is applied here, so this can be true while build processes zero files.
     */
    public boolean hasWork(BuildJob context) {
        return !(parserBuilder != null ? parserBuilder : defaultParser(context)).build()
                .acceptedPaths(context.getRootDir()).isEmpty();
    }

    public void build(BuildJob context, Path buildResultDir, ProgressBar progressBar) {
        long buildStartTime = System.nanoTime();
        // Both counts start at zero, so a failure before the paths are counted reports "0 (0
        // parsed)".
        int parseableFilesCount = 0;
        int filesProcessed = 0;
        OmniParser omniParser = (parserBuilder != null ? parserBuilder : defaultParser(context))
                .build();
        try {
            try {
                Files.createDirectories(buildResultDir);
                Path rootDir = context.getRootDir();
                List<Path> acceptedPaths = omniParser.acceptedPaths(rootDir);
                BuildFilter buildFilter = new BuildFilter();
                // The same accepted paths are split by the filter and its negation, so each path
                // lands in exactly one list. Inclusion is tested on the path relative to the root:
                // /repo/conf/app.yml under /repo is tested as conf/app.yml.
                List<Path> parseablePaths = acceptedPaths.stream().filter(buildFilter)
                        .filter(rootPath -> inclusion.isIncluded(rootDir.relativize(rootPath))).toList();
                List<Path> binaryPaths = acceptedPaths.stream().filter(buildFilter.negate())
                        .filter(rootPath -> inclusion.isIncluded(rootDir.relativize(rootPath))).toList();

                parseableFilesCount = parseablePaths.size();
                // With 10 parseable and 3 binary paths, the summary reads "Files processed: 13 (10
                // parsed)".
                filesProcessed = parseableFilesCount + binaryPaths.size();

                logCommand(context.getBuildLog(), rootDir);

                // One context is shared by both parsers, so the listener and progress bar see
                // parsed and binary files alike.
                ParsingExecutionContextView parsingExecutionContextView = ProgressExecutionContext.build(
                        this.parsingEventListener,
                        progressBar);

                // The peek added by maybeLogParseErrors is lazy, so errors are logged only as the
                // writer pulls elements from the joined stream.
                @SuppressWarnings("resource")
                Stream<SourceFile> parseable = maybeLogParseErrors(context, omniParser.parse(
                        parseablePaths,
                        rootDir,
                        parsingExecutionContextView));

                @SuppressWarnings("resource")
                Stream<SourceFile> binary = QuarkParser.builder().build()
                        .parse(binaryPaths, rootDir, parsingExecutionContextView);

                // Parsed files come first in the joined stream, followed by the binary ones.
                @SuppressWarnings("resource")
                Autodetections markers = new Autodetections(Stream.concat(parseable, binary))
                        .enableResources();

                context.getLstWriter().write(markers, rootDir, buildResultDir, null);
            } catch (IOException e) {
                // Covers failures from createDirectories and from the LST writer.
                throw new UncheckedIOException(e);
            }
        } catch (Throwable e) {
            logSummary(context.getBuildLog(), filesProcessed, parseableFilesCount, buildStartTime, false);
            throw e;
        }

        logSummary(context.getBuildLog(), filesProcessed, parseableFilesCount, buildStartTime, true);
    }

    /**
     * Adds the logging step only when logParseFailures() was called; otherwise the stream is
     * returned unchanged.
     */
    private Stream<SourceFile> maybeLogParseErrors(BuildJob context, Stream<SourceFile> parseable) {
        if (logParseFailures) {
            parseable = parseable.peek(p -> BuildStepHelper.logParseErrors(context, p));
        }
        return parseable;
    }

    /**
     * Must list the same names as the cases in createParser. defaultParser skips any configured
     * type not in this set, so createParser's error branch is never reached from there.
     */
    private static final Set<String> KNOWN_PARSER_TYPES = Set.of(
            "json", "xml", "yaml", "properties", "proto", "toml",
            "docker", "hcl", "plaintext", "groovy", "gradle");

    /**
     * Mapped parsers are added ahead of every default parser, each wrapped in a DelegatingParser
     * with the inclusion from its mapping entry. A type named twice in the mappings is added
     * twice.
     */
    private static OmniParser.Builder defaultParser(BuildJob context) {
        List<Parser> configuredParsers = new ArrayList<>();

        // Check for custom parser configuration of this repository
        List<KeyValue> parserConfigs = ParserMappingsProperty.PARSERS
                .get(context.getRepositoryDirectory());
        // Null means the repository has no mappings, so only the defaults are used.
        if (parserConfigs != null) {
            for (KeyValue config : parserConfigs) {
                if (KNOWN_PARSER_TYPES.contains(config.getType())) {
                    Parser parser = createParser(config.getType());
                    configuredParsers.add(new DelegatingParser(parser, config.getInclusion()));
                }
            }
        }

        // Add default parsers
        configuredParsers.add(new JsonParser());
        configuredParsers.add(new XmlParser());
        configuredParsers.add(new YamlParser());
        configuredParsers.add(new PropertiesParser());
        configuredParsers.add(new ProtoParser());
        configuredParsers.add(new TomlParser());
        configuredParsers.add(new DockerParser());
        configuredParsers.add(HclParser.builder().build());
        configuredParsers.add(GroovyParser.builder().build());
        configuredParsers.add(GradleParser.builder().build());
        configuredParsers.add(new PlainTextParser());
        // QuarkParser comes last in the default list.
        configuredParsers.add(QuarkParser.builder().build());

        // Exclude build tool manifest files from the Resource LST
        List<Path> exclusions = new ArrayList<>(context.getManifestPaths());

        // Also exclude .moderne directory
        context.getRepositoryDirectory().excludeDotModerne();

        // The exclusions are a copy of the job's manifest paths.
        return OmniParser.builder(configuredParsers).exclusions(exclusions);
    }

    /**
     * Throws IllegalArgumentException for any name outside the switch.
     */
    private static Parser createParser(String type) {
        return switch (type) {
            case "json" -> new JsonParser();
            case "xml" -> new XmlParser();
            case "yaml" -> new YamlParser();
            case "properties" -> new PropertiesParser();
            case "proto" -> new ProtoParser();
            case "toml" -> new TomlParser();
            case "docker" -> new DockerParser();
            case "hcl" -> HclParser.builder().build();
            case "groovy" -> GroovyParser.builder().build();
            case "gradle" -> GradleParser.builder().build();
            case "plaintext" -> new PlainTextParser();
            default -> throw new IllegalArgumentException("Unknown parser type: " + type);
        };
    }

    private void logCommand(Path buildLog, Path rootDir) {
        Map<String, String> env = new HashMap<>();
        env.put("MODERNE_CLI", Versions.getCliVersion());
        env.put("MODERNE_AST_WRITE_VERSION", Versions.getAstWriteVersion());
        String implementationTitle = "ResourceBuild";
        LogUtils.logCommand(buildLog, implementationTitle, env, this.getClass().getPackage() + "." + implementationTitle, rootDir);
    }

    private static void logSummary(
            Path buildLog,
            int filesProcessed,
            int parseableFilesCount,
            long buildStartTime,
            boolean isSuccess) {
        // Converts nanoseconds to seconds, so 2_500_000_000 ns prints as "2.500 s".
        double totalTimeSeconds = (System.nanoTime() - buildStartTime) / 1_000_000_000.0;
        String result = isSuccess ? "RESOURCE BUILD SUCCESS" : "RESOURCE BUILD FAILURE";

        // The text block's leading and trailing blank lines set the summary apart in the build
        // log.
        String logMessage = """

                ------------------------------------
                %s
                ------------------------------------

                Total time:  %.3f s
                Files processed: %d (%d parsed)
                ------------------------------------

                """.formatted(
                result,
                totalTimeSeconds,
                filesProcessed,
                parseableFilesCount);

        LogUtils.logInfo(buildLog, logMessage);
    }
}
