/*
 * Parses the Groovy and Gradle sources under a root directory into LSTs and writes them as jar
 * fragments to an output directory, while publishing Prometheus metrics and reporting progress to
 * the given progress bar. Files named in build-tool manifest files are excluded from parsing;
 * manifestPaths reads those manifests line by line and turns each line into a path through
 * Manifest. The metrics writer is started before parsing and is closed once writing finishes.
 */
package io.moderne.cli.modjava.commands;

import io.micrometer.core.instrument.Tags;
import io.moderne.cli.Manifest;
import io.moderne.cli.build.ModJavaBuildFilter;
import io.moderne.cli.config.Versions;
import io.moderne.cli.metrics.CoreMetrics;
import io.moderne.cli.metrics.ScheduledMetricsWriter;
import io.moderne.cli.metrics.ScheduledPrometheusMeterRegistryWriter;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import org.openrewrite.SourceFile;
import org.openrewrite.gradle.GradleParser;
import org.openrewrite.groovy.GroovyParser;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "build")
@NoArgsConstructor
@AllArgsConstructor
public class Build extends ModJavaCommand {

    @Parameters(index = "0")
    Path rootDir;

    @Parameters(index = "1..*")
    List<Path> manifests = Collections.emptyList();

    @Option(names = "--output-dir", required = true)
    Path outputDir;

    @SneakyThrows
    @Override
    public void doRun(ProgressBar progressBar) {
        // Try-with-resources closes the metrics writer even when parsing or writing throws.
        try (ScheduledMetricsWriter metricsWriter = new ScheduledPrometheusMeterRegistryWriter(metricsPath,
                CoreMetrics.registry(Tags.of("process", "modjava", "command", "build"), true))) {
            metricsWriter.start();

            // The onParse callback sets the progress bar's maximum, so progress is measured
            // against what the parser reports.
            OmniParser parser = OmniParser.builder(GroovyParser.builder().build(), GradleParser.builder().build())
                    .exclusions(manifestPaths())
                    .onParse(progressBar::setMax)
                    .build();

            // ModJavaBuildFilter decides which files under rootDir this parser accepts; only those
            // are parsed.
            Stream<SourceFile> sourceFiles = parser.parse(new ModJavaBuildFilter().accepted(parser, rootDir), rootDir, ProgressExecutionContext.build(progressBar));

            // Autodetections wraps the parsed sources with resources enabled before they are
            // written under outputDir, stamped with the CLI and AST write versions and Cli
            // provenance.
            new LstJarFileFragmentWriter(Versions.getCliVersion(), Versions.getAstWriteVersion(), LstProvenance.Type.Cli)
                    .write(new Autodetections(sourceFiles).enableResources(), rootDir, outputDir);
        }
    }

    /**
     * Each line of every manifest file becomes one excluded path, so no manifests means no
     * exclusions; an unreadable manifest aborts the build with an UncheckedIOException.
     */
    private List<Path> manifestPaths() {
        try {
            List<Path> paths = new ArrayList<>();
            for (Path buildFiles : manifests) {
                Files.readAllLines(buildFiles).forEach(line -> paths.add(Manifest.fromBuildToolManifest(line).getPath()));
            }
            return paths;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
